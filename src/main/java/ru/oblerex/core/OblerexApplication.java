package ru.oblerex.core;

import android.app.Application;
import android.content.Context;

/**
 * Base application that keeps the application context for static callers.
 */
public class OblerexApplication extends Application {

	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Set before onCreate, so startup callers get it; it is null until then.
		appContext = this;
	}
}
