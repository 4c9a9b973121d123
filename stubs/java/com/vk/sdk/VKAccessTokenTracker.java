// Stand-in for the VK SDK (a sign-in service that cannot be had here): told of token changes once tracking.
package com.vk.sdk;

public abstract class VKAccessTokenTracker {
	private boolean tracking;

	public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

	/**
	 * Only sets a flag, so onVKAccessTokenChanged is never called here; the real SDK calls it when
	 * the token changes.
	 */
	public void startTracking() {
		tracking = true;
	}
}
