// Stand-in for the VK SDK (a sign-in service that cannot be had here): the wall section of the VK API.
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiWall {
	public VKRequest post(VKParameters params) {
		return new VKRequest("wall.post", params);
	}
}
