// Stand-in for the VK SDK (a sign-in service that cannot be had here): a VK API call; with no account signed in
// here it is answered on the main thread with VKError.VK_CANCELED.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

public class VKRequest {
	public final String methodName;
	private final VKParameters parameters;

	public VKRequest(String method, VKParameters parameters) {
		this.methodName = method;
		this.parameters = parameters;
	}

	public void executeWithListener(final VKRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new VKError(VKError.VK_CANCELED));
			}
		});
	}

	public static abstract class VKRequestListener {
		public void onComplete(VKResponse response) {
			// The SDK's listener ignores what its subclass does not handle.
		}

		public void onError(VKError error) {
			// The SDK's listener ignores what its subclass does not handle.
		}
	}
}
