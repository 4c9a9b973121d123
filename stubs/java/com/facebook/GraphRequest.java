// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): a Graph request; with no account
// signed in here it is answered on the main thread without data.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.callback = callback;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(new GraphResponse(null));
			}
		});
	}

	public interface Callback {
		void onCompleted(GraphResponse response);
	}
}
