// Stand-in for the VK SDK (a sign-in service that cannot be had here): the answer to a request.
package com.vk.sdk.api;

public class VKResponse {
	public Object parsedModel;
}
