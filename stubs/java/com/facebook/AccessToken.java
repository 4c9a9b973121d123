// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): the signed-in account's token,
// none until a login.
package com.facebook;

import java.util.Collection;
import java.util.Date;

public final class AccessToken {
	private static AccessToken currentAccessToken;

	private String token;
	private String userId;

	public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
			Collection<String> declinedPermissions, AccessTokenSource accessTokenSource, Date expirationTime, Date lastRefreshTime) {
		// Only the token and user id are kept, unlike the SDK.
		this.token = accessToken;
		this.userId = userId;
	}

	public static AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}
}
