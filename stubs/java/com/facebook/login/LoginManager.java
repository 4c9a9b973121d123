// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): a login signs in, on the main thread,
// the account its setting names (standin.social.SocialAccounts, network "Facebook"), which becomes the current
// token; the setting "cancel" cancels it and "fail" fails it. logOut forgets the current token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

import standin.social.SocialAccounts;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	/**
	 * The callback manager is ignored, so results reach the callback without onActivityResult,
	 * unlike the SDK's login screen.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	private void logIn(final Collection<String> permissions) {
		final FacebookCallback<LoginResult> loginCallback = callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (loginCallback == null) {
					return;
				}
				JSONObject account = SocialAccounts.signedIn("Facebook");
				if (account != null) {
					AccessToken token = new AccessToken(account.optString("token"), null, account.optString("id"), permissions, null,
							AccessTokenSource.WEB_VIEW, null, null);
					AccessToken.setCurrentAccessToken(token);
					loginCallback.onSuccess(new LoginResult(token, new HashSet<>(permissions), new HashSet<String>()));
				} else if (SocialAccounts.FAIL.equals(SocialAccounts.signIn("Facebook"))) {
					loginCallback.onError(new FacebookException("the Facebook sign-in failed"));
				} else {
					loginCallback.onCancel();
				}
			}
		});
	}
}
