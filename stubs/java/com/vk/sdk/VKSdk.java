// Stand-in for the VK SDK (a sign-in service that cannot be had here): keeps the context and the current token;
// login goes through VKServiceActivity, whose result onActivityResult turns into the current token and the
// callback.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public class VKSdk {
	private static VKSdk instance;

	private final Context context;

	private VKSdk(Context context) {
		this.context = context;
	}

	public static VKSdk initialize(Context applicationContext) {
		instance = new VKSdk(applicationContext);
		return instance;
	}

	public static boolean isLoggedIn() {
		return VKAccessToken.currentToken != null;
	}

	public static void logout() {
		VKAccessToken.currentToken = null;
	}

	public static boolean wakeUpSession(Context context, VKCallback<LoginState> loginStateCallback) {
		if (VKAccessToken.currentToken == null) {
			return false;
		}
		loginStateCallback.onResult(LoginState.LoggedIn);
		return true;
	}

	/**
	 * The scope is ignored here, while the real SDK requests those permissions at login.
	 */
	public static void login(Activity activity, String... scope) {
		activity.startActivityForResult(new Intent(activity, VKServiceActivity.class), VKServiceActivity.AUTHORIZATION_CODE);
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> vkCallback) {
		if (requestCode != VKServiceActivity.AUTHORIZATION_CODE) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			VKAccessToken token = new VKAccessToken();
			token.accessToken = data.getStringExtra("access_token");
			token.email = data.getStringExtra("email");
			token.userId = data.getStringExtra("user_id");
			VKAccessToken.currentToken = token;
			vkCallback.onResult(token);
		} else {
			vkCallback.onError(new VKError(data == null ? VKError.VK_CANCELED : data.getIntExtra("error_code", VKError.VK_CANCELED)));
		}
		return true;
	}

	public enum LoginState {
		LoggedIn
	}
}
