// Stand-in for the VK SDK (a sign-in service that cannot be had here): the friends section of the VK API.
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiFriends {
	public VKRequest get(VKParameters params) {
		return new VKRequest("friends.get", params);
	}
}
