package ru.oblerex.asteriumapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.umka.umkaapp.R;
import standin.server.StandInServer;

/**
 * Tests that run the app against the server stand-in, started in-process for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		// The app's singletons outlive a test in Robolectric's sandbox: drop the receivers of
		// earlier tests' screens,
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// the map an earlier test's screen kept (only onPause clears it), and the photos an earlier
		// test's server gave or failed to give.
		Field map = MapsActivity.class.getDeclaredField("googleMap");
		map.setAccessible(true);
		map.set(null, null);
		Field photos = Core.class.getDeclaredField("imageCache");
		photos.setAccessible(true);
		// imageCache is set to null on the Core singleton, which persists across tests.
		photos.set(Core.getInstance(), null);
		server = Screens.startServer();
	}

	@After
	public void stopServer() throws Exception {
		// Wire is a singleton, so its connection is closed here before the server stops. Otherwise
		// it would carry into the next test.
		Wire.getInstance().disconnect();
		server.stop();
	}

	/** Logs in on the login screen with Enter, as a user does, and waits for the next screen. */
	protected Intent login(String user, String password) throws InterruptedException {
		final LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		((EditText) screen.findViewById(R.id.teUsername)).setText(user);
		((EditText) screen.findViewById(R.id.tePassword)).setText(password);
		screen.findViewById(R.id.btnEnter).performClick();
		return nextScreen(screen);
	}

	/** Logs in as the demo user and opens the map once the object map has come. */
	protected MapsActivity openMap() throws InterruptedException {
		return openMap("demo", "demo");
	}

	protected MapsActivity openMap(String user, String password) throws InterruptedException {
		Intent next = login(user, password);
		Screens.waitFor(() -> Core.getInstance().isDeviceListLoaded());
		// The login's intent is passed on so the map starts with whatever extras the login put in
		// it.
		return Robolectric.buildActivity(MapsActivity.class, next).setup().get();
	}

	/** The app's notifications. */
	protected static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Waits until the activity starts another one, and returns its intent. */
	protected static Intent nextScreen(Activity activity) throws InterruptedException {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent from the queue, so it is kept when first seen.
		// The array carries it out of the lambda, which can only capture effectively final locals.
		Screens.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
