// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): a login is cancelled on the main
// thread, since no account can sign in here; logOut forgets the current token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		cancelLogin();
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		cancelLogin();
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	private void cancelLogin() {
		final FacebookCallback<LoginResult> loginCallback = callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (loginCallback != null) {
					loginCallback.onCancel();
				}
			}
		});
	}
}
