package ru.oblerex.asteriumapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

/**
 * The start: runs the server stand-in, launches SplashActivity in Robolectric (the app's host), follows each
 * activity it starts and saves a screenshot of every screen under target/screens/.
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
		for (int n = 2; next != null && n < 10; n++) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			Screens.save(activity, "0" + n + "-" + activity.getClass().getSimpleName());
			System.out.println("screen: " + activity.getClass().getName());
			next = shadowOf(activity).getNextStartedActivity();
		}
		server.stop();
	}
}
