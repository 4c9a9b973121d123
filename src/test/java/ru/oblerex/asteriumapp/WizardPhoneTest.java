/*
 * Tests registering this phone itself as a tracker, end to end against the test server. A fixed
 * Android ID is set before each test, and the registration screen is built and clicked directly.
 * The outcome is then checked in Prefs, in Core's object list and on the map. On success the new
 * object is named Build.MODEL, its tracker password matches the one the server stored for the
 * device id, and the map selects it. When the server's record for the phone already carries
 * another password, a failure toast is shown and no tracker id is saved.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.core.Prefs;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

/** This phone registered as one of the user's trackers. */
public class WizardPhoneTest extends ServerTest {

	@Before
	public void giveThePhoneAnId() {
		// Set before every test, so each run reads the same ANDROID_ID from secure settings
		// whatever earlier tests wrote there.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	private RegisterSoftTrackerActivity register() throws InterruptedException {
		// Registration is only started once Prefs holds a software password.
		Screens.waitFor(() -> Prefs.getInstance().getSoftwarePassword() != null);
		RegisterSoftTrackerActivity screen = Robolectric.buildActivity(RegisterSoftTrackerActivity.class).setup().get();
		// Called directly rather than through a click, so the View argument is null.
		screen.onRegisterClick(null);
		return screen;
	}

	@Test
	public void phoneIsRegisteredAndSelectedOnTheMap() throws Exception {
		MapsActivity map = openMap();
		RegisterSoftTrackerActivity screen = register();
		// The saved tracker id and password are only read after the screen has finished.
		Screens.waitFor(screen::isFinishing);
		long oid = Prefs.getInstance().getSoftTrackerId();
		assertEquals(Build.MODEL, Core.getInstance().getObject(oid).name);
		String deviceId = Utils.getDeviceIdentifier(RuntimeEnvironment.getApplication());
		// The password saved on the phone must be the one the server keeps for this deviceId.
		assertEquals(server.find("phones", "deviceId", deviceId).getString("password"), Prefs.getInstance().getTrackerPassword());
		// Passes only once the map's active-object label shows the model name, that is, once the
		// new phone has been selected.
		Screens.waitFor(() -> Build.MODEL.equals(((TextView) map.findViewById(R.id.lbActiveObjectName)).getText().toString()));
	}

	@Test
	public void refusalIsTold() throws Exception {
		openMap();
		synchronized (server) {
			// With the server's record for this device holding a different password, the test
			// expects registration to be refused.
			server.find("phones", "deviceId", Utils.getDeviceIdentifier(RuntimeEnvironment.getApplication())).put("password", "another");
		}
		RegisterSoftTrackerActivity screen = register();
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.abc_err_registration_failed), ShadowToast.getTextOfLatestToast());
		// A refused registration must leave no soft tracker id in Prefs.
		assertEquals(null, Prefs.getInstance().getSoftTrackerId());
	}
}
