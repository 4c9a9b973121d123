// Stand-in for the VK SDK (a sign-in service that cannot be had here): the signed-in account's token, none until
// a login.
package com.vk.sdk;

public class VKAccessToken {
	static VKAccessToken currentToken;

	public String accessToken;
	public String email;
	public String userId;

	public static VKAccessToken currentToken() {
		return currentToken;
	}
}
