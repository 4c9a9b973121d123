// Stand-in for the VK SDK (a sign-in service that cannot be had here): a VK user's profile.
package com.vk.sdk.api.model;

public class VKApiUserFull {
	public int id;
	public String first_name;
	public String last_name;
	public String photo_50;
}
