package ru.oblerex.asteriumapp.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import ru.oblerex.asteriumapp.core.Core;
import ru.umka.umkaapp.R;

/**
 * Registers the app for push messages with the server.
 */
public class RegistrationIntentService extends IntentService {

	/**
	 * IntentService runs onHandleIntent on a worker thread it names with this string.
	 */
	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// getToken blocks on the network, which is allowed here off the main thread. On
		// IOException no token reaches Core.
		try {
			// Play services gives the token of the app's push sender, in the push ("GCM") scope; Core takes it on
			// the main thread.
			final String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), "GCM");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Core.getInstance().setRegistrationToken(token);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
