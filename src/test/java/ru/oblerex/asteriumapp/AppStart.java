package ru.oblerex.asteriumapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.oblerex.asteriumapp.core.Core;
import ru.umka.umkaapp.R;
import standin.server.StandInServer;

/**
 * The start: runs the server stand-in, launches SplashActivity in Robolectric (the app's host), follows each
 * activity it starts (signing in as the demo user on the login screen) and saves a screenshot of every screen under target/screens/.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		StandInServer server = Screens.startServer();
		Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Screens.save(activity, "01-" + activity.getClass().getSimpleName());
		Intent next = shadowOf(activity).getNextStartedActivity();
		// The n < 10 cap stops a chain of screens starting each other, and keeps the names
		// two-digit, "02" to "09".
		for (int n = 2; next != null && n < 10; n++) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			Screens.save(activity, "0" + n + "-" + activity.getClass().getSimpleName());
			System.out.println("screen: " + activity.getClass().getName());
			next = shadowOf(activity).getNextStartedActivity();
			if (activity instanceof LoginActivityNew) {
				// Signs in as the demo user, as the Demo button does, and follows to the map.
				activity.findViewById(R.id.btnDemo).performClick();
				// The lambda needs a variable that is never reassigned; activity changes on every
				// pass.
				Activity login = activity;
				// Sign-in finishes on another thread, so no screen has been started yet right
				// after the click.
				Screens.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
				// Replaces the null taken before the click with the screen started by the demo
				// sign-in.
				next = shadowOf(activity).getNextStartedActivity();
			}
		}
		// The last screen's object list arrives after the screen is shown.
		Screens.waitFor(() -> Core.getInstance().isDeviceListLoaded());
		Screens.save(activity, "10-" + activity.getClass().getSimpleName() + "-objects");
		server.stop();
	}
}
