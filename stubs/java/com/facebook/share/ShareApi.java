// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): a post succeeds for the signed-in
// account and fails with none, reported on the main thread.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

public final class ShareApi {
	/**
	 * The content is ignored here; the SDK posts it.
	 */
	public static void share(ShareLinkContent shareContent, final FacebookCallback<Sharer.Result> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (AccessToken.getCurrentAccessToken() != null) {
					callback.onSuccess(new Sharer.Result());
				} else {
					callback.onError(new FacebookException("no Facebook account is signed in"));
				}
			}
		});
	}
}
