// Stand-in for the VK SDK (a sign-in service that cannot be had here): a photo attachment named
// "photo<owner_id>_<id>".
package com.vk.sdk.api.model;

public class VKApiPhoto extends VKAttachments.VKApiAttachment {
	public int id;
	public int owner_id;

	public VKApiPhoto(String photoAttachmentString) {
		if (photoAttachmentString.startsWith("photo")) {
			String[] ids = photoAttachmentString.substring("photo".length()).split("_");
			owner_id = Integer.parseInt(ids[0]);
			id = Integer.parseInt(ids[1]);
		}
	}
}
