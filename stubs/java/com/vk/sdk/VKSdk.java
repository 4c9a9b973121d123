// Stand-in for the VK SDK (a sign-in service that cannot be had here): keeps the context and the current token;
// login goes through VKServiceActivity, whose result onActivityResult turns into the callback.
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

	public static void login(Activity activity, String... scope) {
		activity.startActivityForResult(new Intent(activity, VKServiceActivity.class), VKServiceActivity.AUTHORIZATION_CODE);
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> vkCallback) {
		if (requestCode != VKServiceActivity.AUTHORIZATION_CODE) {
			return false;
		}
		vkCallback.onError(new VKError(VKError.VK_CANCELED));
		return true;
	}

	public enum LoginState {
		LoggedIn
	}
}
