/*
 * Logs a user in, opens the map screen and works its navigation drawer. It checks the header's
 * name, skytag, balance, premium state and photo, the hiding of the keyboard, the screen each item
 * id starts, the back key on each drawer screen, and the settings reached from the drawer. The
 * controller built by open is torn down by closeMap after each test. closeMap also clears the
 * photo address Core keeps, because Core outlives a single test. Items are chosen by numeric
 * identifier, and the next started intent shows where each one leads.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.oblerex.asteriumapp.addwizard.AddTrackerActivity;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.dialogs.DialogActivity;
import ru.oblerex.asteriumapp.friends.FriendsActivity;
import ru.oblerex.asteriumapp.hubs.HubsActivity;
import ru.oblerex.asteriumapp.mytrackers.MyTrackersActivity;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.core.Prefs;
import ru.umka.umkaapp.R;

/** The drawer of the map screen and the screens its items open. */
public class MapDrawerTest extends ServerTest {
	private ActivityController<MapsActivity> controller;

	/**
	 * Core's device list and then the GoogleMap arrive asynchronously after login, so each is
	 * waited for in turn before the map is used.
	 */
	private MapsActivity open(String user, String password) throws InterruptedException {
		Intent next = login(user, password);
		Screens.waitFor(() -> Core.getInstance().isDeviceListLoaded());
		controller = Robolectric.buildActivity(MapsActivity.class, next).setup();
		Screens.waitFor(() -> MapsActivity.getMap() != null);
		return controller.get();
	}

	@After
	public void closeMap() {
		if (controller != null) {
			// Running the lifecycle to its end keeps this map from staying open into the next
			// test.
			controller.pause().stop().destroy();
		}
		// Core is a singleton, so the photo address set by the premium test would otherwise leak
		// into later tests.
		Core.getInstance().setPhotoUrl(null);
	}

	private static String text(MapsActivity map, int id) {
		return ((TextView) map.drawer.getHeader().findViewById(id)).getText().toString();
	}

	/** Opens the drawer at once: the slide's animation needs frames that are never drawn here. */
	static void openDrawer(MapsActivity map) {
		map.drawer.getDrawerLayout().openDrawer(map.drawer.getSlider(), false);
	}

	/** Taps a drawer item, and returns the screen it starts. */
	private static Intent tap(MapsActivity map, long item) throws InterruptedException {
		// The second argument makes the selection act as a click, and that click starts the item's
		// screen.
		map.drawer.setSelection(item, true);
		return nextScreen(map);
	}

	@Test
	public void theHeaderShowsTheUserAndTheirBalance() throws Exception {
		MapsActivity map = open("alice", "alice1");
		assertEquals("alice", text(map, R.id.lbUsername));
		assertEquals("alice#0002", text(map, R.id.lbUserSkytag));
		assertEquals("150 coins", text(map, R.id.lbUserBalance));
		assertEquals(View.INVISIBLE, map.drawer.getHeader().findViewById(R.id.lbPremium).getVisibility());
		assertEquals(View.VISIBLE, map.drawer.getHeader().findViewById(R.id.btnGetPremium).getVisibility());
		assertEquals(View.GONE, map.drawer.getHeader().findViewById(R.id.lbSocialDomain).getVisibility());
		ImageView photo = map.drawer.getHeader().findViewById(R.id.imgPhoto);
		assertEquals(R.drawable.ic_default_userpic, shadowOf(photo.getDrawable()).getCreatedFromResId());

		// A payment of 40 from the balance of 150 should bring the header to 110 coins once the
		// server's update reaches the app, hence the wait.
		server.pay(server.userBySkytag("alice#0002"), 40);
		Screens.waitFor(() -> "110 coins".equals(text(map, R.id.lbUserBalance)));

		map.drawer.getHeader().findViewById(R.id.btnChangeSkytag).performClick();
		Intent next = nextScreen(map);
		assertEquals(ChangeSkytagActivity.class.getName(), next.getComponent().getClassName());
		// Opened from the header, the skytag screen must receive edit set to true.
		assertTrue(next.getBooleanExtra("edit", false));
	}

	@Test
	public void theHeaderShowsPremiumAndTheProfilePhoto() throws Exception {
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The social sign-in hands over the photo's address before it logs in.
		Core.getInstance().setPhotoUrl(file.toURI().toString());
		// Premium runs ten days plus one hour from now. The spare hour keeps the remaining time
		// above ten whole days while the test runs, so the label ends with (10 days).
		server.find("users", "login", "alice").put("premiumUntil", System.currentTimeMillis() + 86400000L * 10 + 3600000L);
		MapsActivity map = open("alice", "alice1");

		assertEquals(View.VISIBLE, map.drawer.getHeader().findViewById(R.id.lbPremium).getVisibility());
		assertEquals(View.GONE, map.drawer.getHeader().findViewById(R.id.btnGetPremium).getVisibility());
		assertTrue(text(map, R.id.lbPremiumUntil).endsWith("(10 days)"));
		ImageView star = map.drawer.getHeader().findViewById(R.id.imgStar);
		assertEquals(R.mipmap.ic_star_prem, shadowOf(star.getDrawable()).getCreatedFromResId());

		ImageView photo = map.drawer.getHeader().findViewById(R.id.imgPhoto);
		// The photo loads in the background, so the test waits until the default picture gives way
		// to a bitmap.
		Screens.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		assertNotNull(Core.getInstance().getProfilePhoto());
		// The header shows the very bitmap object that Core keeps.
		assertSame(Core.getInstance().getProfilePhoto(), ((BitmapDrawable) photo.getDrawable()).getBitmap());
	}

	@Test
	public void openingTheDrawerHidesTheKeyboard() throws Exception {
		MapsActivity map = open("demo", "demo");
		InputMethodManager keyboard = (InputMethodManager) map.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(map.findViewById(R.id.toolbar), 0);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		openDrawer(map);
		assertTrue(map.drawer.isDrawerOpen());
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void everyItemOpensItsScreen() throws Exception {
		MapsActivity map = open("alice", "alice1");
		// The hint is hidden and marked as shown so that item 8 can be seen to bring it back and
		// clear the flag.
		map.findViewById(R.id.hintLayout).setVisibility(View.GONE);
		Prefs.getInstance().setHintShown(true);
		map.drawer.setSelection(8, true);
		assertEquals(View.VISIBLE, map.findViewById(R.id.hintLayout).getVisibility());
		assertFalse(Prefs.getInstance().isHintShown());

		assertEquals(SettingsActivity.class.getName(), tap(map, 9).getComponent().getClassName());
		Intent about = tap(map, 0);
		AboutActivityNew aboutScreen = Robolectric.buildActivity(AboutActivityNew.class, about).setup().get();
		assertTrue(((TextView) aboutScreen.findViewById(R.id.lbVersion)).getText().toString().startsWith("Version "));
		assertEquals(MyTrackersActivity.class.getName(), tap(map, 11).getComponent().getClassName());
		Intent add = tap(map, 12);
		assertEquals(AddTrackerActivity.class.getName(), add.getComponent().getClassName());
		// showList defaults to true in this call, so false can only come from the intent itself.
		assertFalse(add.getBooleanExtra("showList", true));
		assertFalse(map.isFinishing());

		Intent friends = tap(map, 4);
		assertEquals(FriendsActivity.class.getName(), friends.getComponent().getClassName());
		assertEquals(0, friends.getIntExtra("tab", -1));
		// Unlike the items before it, friends finishes the map. The later taps still go through
		// the finishing activity's drawer.
		assertTrue(map.isFinishing());
		Intent hubs = tap(map, 2);
		assertEquals(HubsActivity.class.getName(), hubs.getComponent().getClassName());
		// demo has an invite to a hub: the invites tab opens.
		assertEquals(1, hubs.getIntExtra("tab", -1));

		// Item 5 logs out. The login intent carries socialLogout set to true, and Wire no longer
		// holds a session.
		Intent login = tap(map, 5);
		assertEquals(LoginActivityNew.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("socialLogout", false));
		assertNull(Wire.getInstance().getSession());
	}

	@Test
	public void theMapItemOfAnotherScreenOpensTheMap() throws Exception {
		MapsActivity map = open("demo", "demo");
		// Builds my trackers from the intent the map started, to test the drawer of a screen other
		// than the map.
		MyTrackersActivity trackers = Robolectric.buildActivity(MyTrackersActivity.class, tap(map, 11)).setup().get();
		// From this screen, item 1 starts the map and finishes the trackers screen.
		trackers.drawer.setSelection(1, true);
		Intent next = nextScreen(trackers);
		assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(trackers.isFinishing());
		// "Help" elsewhere opens the map with its hint again.
		trackers.drawer.setSelection(8, true);
		assertEquals(MapsActivity.class.getName(), nextScreen(trackers).getComponent().getClassName());
		assertFalse(Prefs.getInstance().isHintShown());
	}

	@Test
	public void backClosesTheOpenDrawerOfAScreenElseLeavesIt() throws Exception {
		// demo has a hub invite waiting.
		open("demo", "demo");
		// On each drawer screen, back with the drawer open only closes it and the screen keeps
		// running. With the drawer closed, back finishes the screen.
		for (Class<? extends DrawerActivity> type : Arrays.asList(MyTrackersActivity.class, FriendsActivity.class, HubsActivity.class, DialogActivity.class)) {
			DrawerActivity screen = Robolectric.buildActivity(type, new Intent().putExtra("skytag", "alice#0002")).setup().get();
			screen.drawer.getDrawerLayout().openDrawer(screen.drawer.getSlider(), false);
			screen.onBackPressed();
			assertFalse(screen.isFinishing());
			screen.drawer.getDrawerLayout().closeDrawer(screen.drawer.getSlider(), false);
			screen.onBackPressed();
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void settingsKeepTheirOptionsAndAutosharingGoesThroughTheServer() throws Exception {
		MapsActivity map = open("alice", "alice1");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, tap(map, 9)).setup().get();
		// Autosharing starts off for alice. A click asks the server, and Core's flag turns on only
		// after the reply, hence the wait.
		CheckBox autosharing = settings.findViewById(R.id.cbAutosharingEnabled);
		assertFalse(autosharing.isChecked());
		autosharing.performClick();
		Screens.waitFor(() -> Core.getInstance().isAutosharingEnabled());
		assertTrue(server.find("users", "login", "alice").getBoolean("autosharing"));

		settings.findViewById(R.id.cbScreenAlwaysOn).performClick();
		settings.findViewById(R.id.cbTrackingAtStartup).performClick();
		settings.findViewById(R.id.cbHideStatusIcon).performClick();
		assertTrue(Prefs.getInstance().isScreenAlwaysOn());
		assertTrue(Prefs.getInstance().isTrackingAtStartup());
		assertTrue(Prefs.getInstance().isStatusIconHidden());
		// Pausing and resuming makes the map apply the settings again, so the keep-screen-on
		// window flag can then be read.
		controller.pause().resume();
		Screens.waitFor(() -> MapsActivity.getMap() != null);
		assertTrue((map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// A refused change puts the box back.
		server.stop();
		// The server is stopped and the loss of connection is seen first, so the next toggle
		// cannot reach the server.
		Screens.waitFor(() -> !Wire.getInstance().isConnected());
		autosharing.performClick();
		// The click unchecks the box, and the failed request checks it again, so Core's flag stays
		// on.
		Screens.waitFor(() -> autosharing.isChecked());
		assertTrue(Core.getInstance().isAutosharingEnabled());
		server = Screens.startServer();
	}
}
