/*
 * Starts the app through its splash screen under Robolectric and checks that the splash screen
 * opens the login screen and then finishes itself. It then builds the login screen from that same
 * intent and checks that each listed sign-in control is shown and enabled.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.umka.umkaapp.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherOpensLoginScreenWithItsControls() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivityNew.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Building from the captured intent starts the login screen exactly as the splash screen
		// asked for it.
		LoginActivityNew login = Robolectric.buildActivity(LoginActivityNew.class, next).setup().get();
		for (int id : new int[] {R.id.teUsername, R.id.tePassword, R.id.cbRememberMe, R.id.btnEnter, R.id.btnDemo,
				R.id.btnLoginGoogle, R.id.btnLoginVk, R.id.btnLoginFacebook}) {
			View view = login.findViewById(id);
			assertTrue(view.isShown());
			assertTrue(view.isEnabled());
		}
	}
}
