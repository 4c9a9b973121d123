/*
 * Robolectric tests of the panic alert. From the map's panic button, AlertActivity counts down
 * from 9, waits for a GPS fix and sends an alert, which the test server records under user 1's
 * alerts. The helpers drive this flow: panic opens the screen and keeps its controller so
 * closeAlert can tear it down, locate injects one fix once something listens, waitLong pumps the
 * main looper for up to about 20 s, and alerts copies the server's list under the server's lock.
 * Further tests cover a send without a fix, a refused send that is retried, a send across a server
 * restart and a cancel. Two more share the SOS text or the coordinates through a chooser, from the
 * login screen and from the drawer.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class SosTest extends ServerTest {
	private static final double LAT = 55.7512, LON = 37.6184;
	/**
	 * Holds the controller so closeAlert can run pause, stop and destroy; it stays null in tests
	 * that never open the alert screen.
	 */
	private ActivityController<AlertActivity> alert;

	@After
	public void closeAlert() {
		// Ends the screen's endless wait for a fix, which would hold AsyncTask's one thread.
		if (alert != null) {
			alert.pause().stop().destroy();
		}
	}

	private static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Opens the map as demo, presses the panic button and opens the screen it starts. */
	private AlertActivity panic() throws InterruptedException {
		grantLocation();
		MapsActivity map = openMap();
		map.findViewById(R.id.btnPanicAlert).performClick();
		Intent next = nextScreen(map);
		assertEquals(AlertActivity.class.getName(), next.getComponent().getClassName());
		alert = Robolectric.buildActivity(AlertActivity.class, next).setup();
		return alert.get();
	}

	/** The phone gets a GPS fix, once someone listens for one. */
	private static void locate() throws InterruptedException {
		ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// A fix simulated before any listener has registered would reach no one, so the wait has
		// to come first.
		Screens.waitFor(() -> !manager.getLocationUpdateListeners().isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		// An accuracy of 12 is what the sent alert's acc field must echo.
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		manager.simulateLocation(fix);
	}

	/** Runs the main looper until the condition holds; long enough for the 9 s countdown and a 5 s retry. */
	private static void waitLong(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds with a 20 ms sleep, about 20 s of wall time; each round idles the
		// main looper so that posted countdown ticks and retries actually run.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The condition is checked once more after the loop, so one that turns true on the last
		// round still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The alerts the server recorded for demo. */
	private JSONArray alerts() {
		// Locked on server because the server thread writes the same JSON. The list is reparsed
		// from its text, so callers get a snapshot that later writes cannot change. A user with no
		// alerts yields an empty array, not null.
		synchronized (server) {
			try {
				JSONArray alerts = server.user(1).optJSONArray("alerts");
				return new JSONArray(alerts == null ? "[]" : alerts.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static String counter(AlertActivity screen) {
		return ((TextView) screen.findViewById(R.id.lbCounter)).getText().toString();
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void click(Activity screen, int textRes) {
		ArrayList<View> found = new ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(textRes), View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first view whose text matches; if no view matches, get(0) throws.
		found.get(0).performClick();
	}

	/** The text handed to the app the user picks in the chooser. */
	private static String sharedText(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual share intent in EXTRA_INTENT, and its EXTRA_TEXT is what
		// the chosen app would receive.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String danger() {
		return RuntimeEnvironment.getApplication().getString(R.string.abc_i_am_in_danger);
	}

	@Test
	public void panicCountsDownThenSendsTheAlertWithThePosition() throws Exception {
		AlertActivity screen = panic();
		long start = System.currentTimeMillis();
		// The counter starts at 9 and must read 0 once the alert has been sent.
		assertEquals("9", counter(screen));
		locate();
		waitLong(() -> shown(screen, R.id.lbSent));
		assertEquals("0", counter(screen));
		JSONObject sent = alerts().getJSONObject(0);
		assertEquals(1, alerts().length());
		// The alert's time must be at least 8 s after the press, which shows the countdown was not
		// skipped. For example, a press at t followed by ticks from 9 down to 0 sends at about t +
		// 9000.
		assertTrue(sent.getLong("time") - start >= 8000);
		// The text is the danger string, a newline, and then the maps URL built from the fix.
		assertEquals(danger() + "\n" + Utils.buildMapsUrl(LAT, LON), sent.getString("text"));
		assertEquals(LAT, sent.getDouble("lat"), 1e-9);
		assertEquals(12, sent.getDouble("acc"), 1e-9);
	}

	@Test
	public void withoutAPositionTheAlertGoesAloneThenAgainWithTheFix() throws Exception {
		AlertActivity screen = panic();
		// With no fix the alert goes out with text only. The wait also requires Core's last alarm
		// time to equal the recorded time, so the client has registered its own send.
		waitLong(() -> alerts().length() == 1 && Core.getInstance().getLastAlarmTime() == alerts().optJSONObject(0).optLong("time"));
		assertEquals(danger(), alerts().getJSONObject(0).getString("text"));
		assertFalse(alerts().getJSONObject(0).has("lat"));
		assertFalse(shown(screen, R.id.lbSent));
		assertTrue(shown(screen, R.id.locatingProgress));

		// The fix that arrives after the first send produces a second alert, this time with a
		// position, and only then is lbSent shown.
		locate();
		waitLong(() -> shown(screen, R.id.lbSent));
		assertEquals(2, alerts().length());
		assertEquals(LON, alerts().getJSONObject(1).getDouble("lon"), 1e-9);
	}

	@Test
	public void aRefusedAlertIsSentAgainFiveSecondsLater() throws Exception {
		AlertActivity screen = panic();
		synchronized (server) {
			// Marking ALERTS as blocked for user 1 makes the server refuse the send; the test then
			// waits for Core's ALARM_FAILED local broadcast.
			server.user(1).put("blocked", new JSONArray().put("ALERTS"));
		}
		locate();
		// A one-element array lets the anonymous receiver set a flag that the lambda can read.
		boolean[] failed = new boolean[1];
		MyApp.registerLocalReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				failed[0] = true;
			}
		}, new IntentFilter("Oblerex.Core.ALARM_FAILED"));
		waitLong(() -> failed[0]);
		long failedAt = System.currentTimeMillis();
		synchronized (server) {
			// Unblocked right after the failure so the retry can succeed; the retried alert must
			// then be at least 4 s later than failedAt.
			server.user(1).remove("blocked");
		}
		assertEquals(0, alerts().length());
		assertFalse(shown(screen, R.id.lbSent));

		waitLong(() -> shown(screen, R.id.lbSent));
		assertEquals(1, alerts().length());
		assertTrue(alerts().getJSONObject(0).getLong("time") - failedAt >= 4000);
	}

	@Test
	public void anAlertDueWhileDisconnectedGoesOnceReconnected() throws Exception {
		AlertActivity screen = panic();
		locate();
		// The server is stopped with the counter at 4, so the alert falls due while the connection
		// is down.
		waitLong(() -> "4".equals(counter(screen)));
		server.stop();
		waitLong(() -> "0".equals(counter(screen)));
		assertFalse(Wire.getInstance().isConnected());
		// The new server is assigned to the field so that alerts() and later calls use the running
		// instance.
		server = Screens.startServer();
		// Wire's reconnect waits 2 s on the main looper's clock, which only the test moves on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitLong(() -> shown(screen, R.id.lbSent));
		assertEquals(1, alerts().length());
	}

	@Test
	public void cancelStopsTheCountdown() throws Exception {
		AlertActivity screen = panic();
		waitLong(() -> "8".equals(counter(screen)));
		click(screen, R.string.abc_cancel_alarm);
		assertTrue(screen.isFinishing());
		// Waits 2.5 s more, longer than one countdown tick, to show that the counter stays at 8
		// and nothing is sent.
		long until = System.currentTimeMillis() + 2500;
		waitLong(() -> System.currentTimeMillis() > until);
		assertEquals("8", counter(screen));
		assertEquals(0, alerts().length());
	}

	@Test
	public void sosOnTheLoginScreenSharesTheSosTextWithoutALogin() throws Exception {
		grantLocation();
		LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		click(screen, R.string.abc_login_sos);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		locate();
		assertEquals(danger() + "\n" + Utils.buildMapsUrl(LAT, LON), sharedText(nextScreen(screen)));
		assertFalse(progress.isShowing());
		// No session is opened: the SOS share from the login screen needs no sign-in.
		assertNull(Wire.getInstance().getSession());
	}

	@Test
	public void drawerAsksForThePermissionThenSharesMyCoordinates() throws Exception {
		MapsActivity map = openMap();
		map.drawer.setSelection(10, true);
		// Selecting entry 10 without the location permission requests it with code 104.
		assertEquals(104, shadowOf(map).getLastRequestedPermission().requestCode);
		// Drops the activity started by the permission request, so nextScreen later returns the
		// chooser.
		shadowOf(map).getNextStartedActivity();
		grantLocation();
		// The permission result is delivered by hand, after the grant, so the callback finds the
		// permission held.
		map.onRequestPermissionsResult(104, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		locate();
		// The drawer shares only the maps URL, without the danger text.
		assertEquals(Utils.buildMapsUrl(LAT, LON), sharedText(nextScreen(map)));
		assertFalse(progress.isShowing());
	}
}
