// Stand-in for the VK SDK (a sign-in service that cannot be had here): the SDK's login screen; no account can
// sign in here, so it finishes at once as cancelled and VKSdk.onActivityResult reports VKError.VK_CANCELED.
package com.vk.sdk;

import android.app.Activity;
import android.os.Bundle;

public class VKServiceActivity extends Activity {
	static final int AUTHORIZATION_CODE = 10485;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
