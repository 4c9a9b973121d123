// Stand-in for the VK SDK (a sign-in service that cannot be had here): the SDK's login screen. It signs in the
// account its setting names (standin.social.SocialAccounts, network "VK") and finishes at once: RESULT_OK with
// "access_token", "email" and "user_id", or RESULT_CANCELED, with "error_code" VKError.VK_API_ERROR when the
// setting is "fail"; VKSdk.onActivityResult turns the result into the callback.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.api.VKError;

import org.json.JSONObject;

import standin.social.SocialAccounts;

public class VKServiceActivity extends Activity {
	static final int AUTHORIZATION_CODE = 10485;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONObject account = SocialAccounts.signedIn("VK");
		if (account != null) {
			setResult(RESULT_OK, new Intent().putExtra("access_token", account.optString("token"))
					.putExtra("email", account.optString("email")).putExtra("user_id", account.optString("id")));
		} else if (SocialAccounts.FAIL.equals(SocialAccounts.signIn("VK"))) {
			setResult(RESULT_CANCELED, new Intent().putExtra("error_code", VKError.VK_API_ERROR));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
