// Stand-in for the VK SDK (a sign-in service that cannot be had here): a link attachment.
package com.vk.sdk.api.model;

public class VKApiLink extends VKAttachments.VKApiAttachment {
	public String url;

	public VKApiLink(String url) {
		this.url = url;
	}
}
