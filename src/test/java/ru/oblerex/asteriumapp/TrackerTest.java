/*
 * Robolectric tests of the phone tracking itself. The map drawer's switch starts
 * ConnectionService, which connects the phone to the server's gateway and sends fixes, battery
 * levels and power events as the phone's object. Each test first registers the phone with
 * registerPhone, which writes the device id to Settings.Secure, the passwords to Prefs, and an
 * object and a phone record to the server. Robolectric does not run started services on its own,
 * so runStartedService builds the last one started and runs its start command, and destroyService
 * tears it down after the test. The connection state is read from the text of notification 1.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.mikepenz.materialdrawer.model.SwitchDrawerItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.core.Prefs;
import ru.oblerex.tracker.ConnectionService;
import ru.umka.umkaapp.R;

public class TrackerTest extends ServerTest {
	private static final long PHONE = 150;
	private static final String DEVICE_ID = "a1b2c3d4e5f60718";
	private static final String PASSWORD = "k3y9";
	private static final double LAT = 55.70, LON = 37.50;
	private Application app;
	/**
	 * The running service's controller; it is null when no service was started or a test has
	 * already destroyed it.
	 */
	private ServiceController<ConnectionService> service;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A sticky battery broadcast of 80 out of 100, which the tests later expect as the
		// object's batteryCharge of 80.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	@After
	public void destroyService() {
		// What Android does to a stopped service; it ends the service's connection to the gateway.
		if (service != null) {
			service.destroy();
		}
	}

	/**
	 * What registering the phone as a tracker leaves behind: the phone's object on the server, kept with
	 * the phone's device id and password, and the password on the phone (which logging in keeps).
	 */
	private void registerPhone(String phonePassword) throws JSONException {
		// The device id is stored as ANDROID_ID, and the server object's imei is ANDROID_ plus the
		// same id, which ties the phone to its object.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		Prefs.getInstance().setSoftwarePassword(phonePassword);
		// Both stored passwords take the given value, while the server's phone record always holds
		// PASSWORD.
		Prefs.getInstance().setTrackerPassword(phonePassword);
		server.list("objects").put(new JSONObject().put("oid", PHONE).put("owner", 1).put("name", "My phone").put("status", 0)
				.put("iconStyle", 1).put("vehicleType", 1).put("online", false).put("hue", 0).put("createdAt", System.currentTimeMillis())
				.put("settings", new JSONObject().put("imei", "ANDROID_" + DEVICE_ID)));
		server.list("phones").put(new JSONObject().put("deviceId", DEVICE_ID).put("password", PASSWORD).put("oid", PHONE));
	}

	private static CompoundButton trackingSwitch(MapsActivity map) {
		// Idles first so the drawer's views exist before the switch is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return (CompoundButton) map.drawer.getSlider().findViewById(R.id.material_drawer_switch);
	}

	private static boolean switchedOn(MapsActivity map) {
		// Drawer item 3's checked state, which is held by the drawer item rather than by the
		// switch view.
		return ((SwitchDrawerItem) map.drawer.getDrawerItem(3)).isChecked();
	}

	private void grant(MapsActivity map, String permission, int requestCode) {
		// The last permission request must carry the expected code before the grant is answered.
		assertEquals(requestCode, shadowOf(map).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(permission);
		map.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
	}

	/** Creates the service the switch started last (binding counts as a start here), as Android would, and lets it connect. */
	private void runStartedService() {
		Intent started = null;
		// Drains the started-service queue and keeps only the last intent, since the switch may
		// start or bind more than once.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			started = next;
		}
		assertEquals(ConnectionService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(ConnectionService.class, started).create();
		// Creating the service alone already posts notification 1 with the connecting text, before
		// any start command.
		assertEquals(app.getString(R.string.abc_tracker_connecting), notificationText());
		service.startCommand(0, 1);
	}

	private String notificationText() {
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// Null once notification 1 is gone, which is how a stopped service shows here.
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private void waitUntilConnected() throws InterruptedException {
		Screens.waitFor(() -> app.getString(R.string.abc_tracker_connected).equals(notificationText()));
	}

	private void waitUntilStopped() throws InterruptedException {
		Screens.waitFor(() -> {
			// Each call takes one stopped service off the queue, so the wait consumes stops until
			// it reaches ConnectionService's.
			Intent stopped = shadowOf(app).getNextStoppedService();
			return stopped != null && ConnectionService.class.getName().equals(stopped.getComponent().getClassName());
		});
	}

	/** The events the gateway has kept for the phone. */
	private JSONArray phoneEvents() {
		// Locked on server because the gateway thread writes the phone's record; a missing events
		// list reads as empty.
		synchronized (server) {
			try {
				JSONArray events = server.find("phones", "deviceId", DEVICE_ID).optJSONArray("events");
				return events == null ? new JSONArray() : events;
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void thePhoneTracksItselfFromTheDrawerOntoTheMap() throws Exception {
		registerPhone(PASSWORD);
		Prefs.getInstance().setActiveObjectId(PHONE);
		MapsActivity map = openMap();

		// on: the phone's permissions are asked one by one, then the service starts and connects
		trackingSwitch(map).performClick();
		// The switch stays off until both permissions are granted.
		assertFalse(switchedOn(map));
		// The permissions are asked one at a time: READ_PHONE_STATE with code 103, then
		// ACCESS_FINE_LOCATION with code 105.
		grant(map, Manifest.permission.READ_PHONE_STATE, 103);
		grant(map, Manifest.permission.ACCESS_FINE_LOCATION, 105);
		assertTrue(switchedOn(map));
		runStartedService();
		waitUntilConnected();
		Screens.waitFor(() -> Core.getInstance().getObject(PHONE).online);

		// a fix goes to the gateway as telemetry and moves the phone's object on the open map
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		Screens.waitFor(() -> !locations.getLocationUpdateListeners().isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		locations.simulateLocation(fix);
		// Exact equality works because the fix's latitude reaches the map's camera unchanged.
		Screens.waitFor(() -> MapsActivity.getMap().getCameraPosition().target.latitude == LAT);
		assertEquals(LON, Core.getInstance().getObject(PHONE).getPosition().lon, 1e-9);
		assertEquals(80, Core.getInstance().getObject(PHONE).batteryCharge, 0);

		// off: the service is stopped, its notification goes and the phone's object goes offline
		trackingSwitch(map).performClick();
		waitUntilStopped();
		// Destroyed by hand, as Android would after a stop, then set to null so destroyService
		// does not destroy it a second time.
		service.destroy();
		service = null;
		assertNull(notificationText());
		Screens.waitFor(() -> !Core.getInstance().getObject(PHONE).online);
	}

	@Test
	public void aRefusedPasswordStopsTrackingAndTurnsTheSwitchOff() throws Exception {
		// The phone keeps the password old while the gateway's record holds PASSWORD, so the
		// connection is refused.
		registerPhone("old");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		MapsActivity map = openMap();
		trackingSwitch(map).performClick();
		runStartedService();

		waitUntilStopped();
		Screens.waitFor(() -> !switchedOn(map));
		// The refusal also clears the stored tracker password.
		assertNull(Prefs.getInstance().getTrackerPassword());
		assertFalse(Core.getInstance().getObject(PHONE).online);
	}

	@Test
	public void powerConnectedAndDisconnectedAreSentAsEvents() throws Exception {
		registerPhone(PASSWORD);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		MapsActivity map = openMap();
		trackingSwitch(map).performClick();
		runStartedService();
		waitUntilConnected();

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		Screens.waitFor(() -> phoneEvents().length() == 2);
		JSONArray events = phoneEvents();
		// The first event, power connected, is not an alarm; the second, power disconnected, is an
		// alarm with code 1100.
		assertFalse(events.getJSONObject(0).getBoolean("alarm"));
		assertTrue(events.getJSONObject(1).getBoolean("alarm"));
		assertEquals(1100, events.getJSONObject(1).getInt("code"));
		// each event is followed by telemetry with the battery level
		Screens.waitFor(() -> Core.getInstance().getObject(PHONE).batteryCharge == 80);
	}

	@Test
	public void trackingAtStartupStartsTrackingWhenThePhoneStarts() throws Exception {
		registerPhone(PASSWORD);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		// With tracking at startup off, a boot broadcast starts no service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		// With the setting on, the same broadcast starts the service, which must then connect.
		Prefs.getInstance().setTrackingAtStartup(true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		waitUntilConnected();
	}
}
