package ru.oblerex.asteriumapp.push;

import android.app.IntentService;
import android.content.Intent;

/**
 * Registers the app for push messages with the server.
 */
public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		throw new UnsupportedOperationException("pending: Social sign-in and sharing");
	}
}
