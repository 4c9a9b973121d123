// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): no Facebook screen returns
// results here, so an activity result is never one of its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// Never claims a result, unlike the SDK.
					return false;
				}
			};
		}
	}
}
