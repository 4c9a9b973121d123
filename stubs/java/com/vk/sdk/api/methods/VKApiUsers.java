// Stand-in for the VK SDK (a sign-in service that cannot be had here): the users section of the VK API.
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiUsers {
	public VKRequest get(VKParameters params) {
		return new VKRequest("users.get", params);
	}
}
