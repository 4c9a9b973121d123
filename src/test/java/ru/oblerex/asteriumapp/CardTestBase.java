package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.mytrackers.MyTrackersActivity;
import ru.oblerex.asteriumapp.object_settings.ObjectSettingsActivity;
import ru.oblerex.core.Prefs;
import ru.umka.umkaapp.R;

/** What the tests of the object card and settings share: opening the card and the settings, and reading results. */
public abstract class CardTestBase extends ServerTest {
	protected MapsActivity map;

	/** Opens the map on the object, then its card from the menu. */
	protected Fragment openCard(long oid) throws InterruptedException {
		// The active object is set before the map opens, so the map and its card start on this
		// object and not on one left active by an earlier test.
		Prefs.getInstance().setActiveObjectId(oid);
		map = openMap();
		Shadows.shadowOf(map).clickMenuItem(R.id.action_object_card);
		// The card may not be attached right after the menu click, so looking it up at once can
		// return null. Waiting first means the method never returns null.
		Screens.waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG") != null);
		return map.getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG");
	}

	/** Opens My trackers, as the drawer does, once the user's objects have come. */
	protected MyTrackersActivity openTrackers(String user, String password) throws InterruptedException {
		login(user, password);
		// Building My trackers before the device list has loaded would show an empty or partial
		// list.
		Screens.waitFor(() -> Core.getInstance().isDeviceListLoaded());
		return Robolectric.buildActivity(MyTrackersActivity.class).setup().get();
	}

	/** The row of the object in My trackers. */
	protected static View row(MyTrackersActivity trackers, long oid) {
		ListView list = trackers.findViewById(R.id.listView);
		// Rows are matched by item id, so the list's order doesn't matter. A missing object fails
		// with its id.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == oid) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row of " + oid);
	}

	/** Opens the object's settings with the gear of its row in My trackers. */
	protected ObjectSettingsActivity openSettings(String user, String password, long oid) throws InterruptedException {
		MyTrackersActivity trackers = openTrackers(user, password);
		row(trackers, oid).findViewById(R.id.config).performClick();
		// The gear click only starts an intent. The settings screen is built from that intent, so
		// it gets the row's "oid" and "readonly" extras.
		return Robolectric.buildActivity(ObjectSettingsActivity.class, nextScreen(trackers)).setup().get();
	}

	/** Clicks the view and waits for a toast, which must be the given text. */
	protected static void clickForToast(View view, String expected) throws InterruptedException {
		// Earlier toasts are cleared first, so the wait below ends on this click's toast and not
		// on a leftover one.
		ShadowToast.reset();
		view.performClick();
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The id must name a TextView, or a subclass of it, under root; otherwise the cast fails.
	 */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	/** The object as the server holds it. */
	protected JSONObject object(long oid) throws JSONException {
		return server.find("objects", "oid", oid);
	}

	/**
	 * Throws JSONException if the server's object has no "settings" object.
	 */
	protected JSONObject settings(long oid) throws JSONException {
		return object(oid).getJSONObject("settings");
	}
}
