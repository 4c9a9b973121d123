/*
 * Application class that installs MultiDex, starts VK token tracking and the VK SDK, clears caches
 * on low memory, and holds a shared GoogleApiClient. Its static helpers wrap LocalBroadcastManager
 * on the application context; the activities register their receivers through them in onResume and
 * unregister them in onPause.
 */
package ru.oblerex.asteriumapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.core.OblerexApplication;

public class MyApp extends OblerexApplication {

	/**
	 * Shared by all callers; null until setApiClient is called.
	 */
	private static GoogleApiClient apiClient = null;

	VKAccessTokenTracker vkListener = new VKAccessTokenTracker() {
		@Override
		public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {

		}
	};

	public static GoogleApiClient getApiClient() {
		return apiClient;
	}

	public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(receiver);
	}

	public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(receiver, filter);
	}

	public static void sendLocalBroadcast(Intent i) {
		// The flag is added to the caller's own intent object, so it stays on that intent
		// afterwards.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(i);
	}

	public static void setApiClient(GoogleApiClient client) {
		apiClient = client;
	}

	public static void sendGlobalBroadcast(Intent i) {
		// The same intent is delivered in-process first, then system-wide through the context.
		sendLocalBroadcast(i);
		getAppContext().sendBroadcast(i);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext after super, so secondary dex files are available before other
		// classes are loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		vkListener.startTracking();
		VKSdk.initialize(getApplicationContext());
	}

	@Override
	public void onLowMemory() {
		CoreUtils.clearCaches(null);
		super.onLowMemory();
	}
}
