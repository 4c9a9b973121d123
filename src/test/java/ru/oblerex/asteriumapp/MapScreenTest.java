/*
 * Logs in, opens the map screen and checks what it draws and how it reacts. It covers markers,
 * titles, polylines and the accuracy circle, selection and camera following, live changes from the
 * server, the property grid, map layers, traffic and the location source. It also covers the hint
 * and panes, the back key, ads, low memory and an invite link. The GoogleMap's state is read by
 * reflection: get climbs a class chain for a named field, and markers, position, camera, text and
 * property wrap it for common lookups. Work the server delivers asynchronously is awaited with
 * Screens.waitFor, and idle drains the main looper for posted UI work.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ru.oblerex.asteriumapp.core.BitmapCache;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.MapMarkers;
import ru.oblerex.asteriumapp.friends.FriendsActivity;
import ru.oblerex.asteriumapp.properties.PropertyItem;
import ru.oblerex.asteriumapp.tiles.AlternateTileProvider;
import ru.oblerex.asteriumapp.tiles.MapQuestTileProvider;
import ru.oblerex.asteriumapp.tiles.OsmTileProvider;
import ru.oblerex.asteriumapp.watch.AddDeviceActivity;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.core.MapPosition;
import ru.oblerex.core.Prefs;
import ru.umka.umkaapp.R;

/** The map screen on the map stand-in, with the objects of the server stand-in. */
public class MapScreenTest extends ServerTest {
	/**
	 * Holds the map built by open, or built directly in the invite test, for closeMap and for
	 * pause and resume within tests. The ads test sets it to null after destroying the first map
	 * so that closeMap does not destroy that map twice.
	 */
	private ActivityController<MapsActivity> controller;

	/** Logs in, opens the map and waits until the map has drawn the objects. */
	MapsActivity open(String user, String password) throws InterruptedException {
		// Only the objects are drawn: the user's geozones would add their own circles and titles.
		server.data.remove("geozones");
		Intent next = login(user, password);
		// Core's device list and then the GoogleMap arrive asynchronously after login, so each is
		// waited for in turn before anything reads them.
		Screens.waitFor(() -> Core.getInstance().isDeviceListLoaded());
		controller = Robolectric.buildActivity(MapsActivity.class, next).setup();
		Screens.waitFor(() -> MapsActivity.getMap() != null);
		return controller.get();
	}

	/** The map keeps its GoogleMap in a static field until paused: the next test gets a fresh one. */
	@After
	public void closeMap() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** A field of the app's or the stand-in's state. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object object, String name) throws Exception {
		// Starts at the object's runtime class and climbs toward Object until some class declares
		// the field, and setAccessible opens private fields. If even the top class lacks the
		// field, the NoSuchFieldException is rethrown, so a misspelt name fails the test instead
		// of returning null. The cast to the caller's type is unchecked, so a wrong type only
		// shows up as a ClassCastException where the value is used.
		for (Class<?> c = object.getClass(); ; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(object);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	static MapMarkers markers(MapsActivity map, long oid) throws Exception {
		// markersByObject maps each object id to its marker pair, and an id with no markers gives
		// null.
		return MapScreenTest.<Map<Long, MapMarkers>>get(map, "markersByObject").get(oid);
	}

	static LatLng position(Marker marker) throws Exception {
		return get(marker, "position");
	}

	static CameraPosition camera() {
		return MapsActivity.getMap().getCameraPosition();
	}

	static String text(MapsActivity map, int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	static PropertyItem property(MapsActivity map, int row) {
		return (PropertyItem) ((GridView) map.findViewById(R.id.objectPropertiesView)).getAdapter().getItem(row);
	}

	/**
	 * Runs every task already queued on the main looper, such as the fragment transaction posted
	 * after a menu click.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONObject fix(double lat, double lon, int acc) throws Exception {
		// A GPS fix in the form the server sends it: latitude, longitude, accuracy in metres and a
		// fixed time.
		return new JSONObject().put("lat", lat).put("lon", lon).put("acc", acc).put("time", 1765000100000L);
	}

	@Test
	public void drawsEveryObjectWithItsTitleAndTheSelectedOnesAccuracyCircle() throws Exception {
		MapsActivity map = open("demo", "demo");
		GoogleMap googleMap = MapsActivity.getMap();
		// Each of the three objects draws an object marker and a title marker, six in all, and the
		// map also holds three polylines.
		assertEquals(6, MapScreenTest.<List<Marker>>get(googleMap, "markers").size());
		assertEquals(3, MapScreenTest.<List<?>>get(googleMap, "polylines").size());
		for (long oid : new long[] {101, 102, 103}) {
			MapMarkers m = markers(map, oid);
			// Each title marker sits at exactly the latitude of its object's marker.
			assertEquals(position(m.objectMarker).latitude, position(m.titleMarker).latitude, 0);
		}
		assertEquals(55.76, position(markers(map, 102).objectMarker).latitude, 1e-9);

		// Car, object 101, is selected on opening. It is drawn at full opacity and Watch at 0.6,
		// the camera is centred on Car, and the first circle is Car's 10 m ring around its
		// longitude.
		assertEquals("Car", text(map, R.id.lbActiveObjectName));
		assertEquals(1f, (float) get(markers(map, 101).objectMarker, "alpha"), 0);
		assertEquals(0.6f, (float) get(markers(map, 102).objectMarker, "alpha"), 0);
		assertEquals(55.7558, camera().target.latitude, 1e-9);
		Object circle = MapScreenTest.<List<?>>get(googleMap, "circles").get(0);
		assertTrue(get(circle, "visible"));
		assertEquals(10.0, (double) get(circle, "radius"), 0);
		assertEquals(37.6173, ((LatLng) get(circle, "center")).longitude, 1e-9);
	}

	@Test
	public void selectsAnObjectByItsMarkerItsTitleOrTheListAndFollowsIt() throws Exception {
		MapsActivity map = open("demo", "demo");
		GoogleMap.OnMarkerClickListener click = get(MapsActivity.getMap(), "onMarkerClickListener");

		// A marker click is simulated by calling the listener stored on the map, which reports the
		// click as handled.
		assertTrue(click.onMarkerClick(markers(map, 102).objectMarker));
		assertEquals("Watch", text(map, R.id.lbActiveObjectName));
		assertEquals(55.76, camera().target.latitude, 1e-9);
		assertEquals(102, Prefs.getInstance().getActiveObjectId());
		// The selected object is lifted to z-index 200 while Car, now unselected, sits at 199, so
		// the selection draws on top.
		assertEquals(200f, (float) get(markers(map, 102).objectMarker, "zIndex"), 0);
		assertEquals(199f, (float) get(markers(map, 101).objectMarker, "zIndex"), 0);

		assertTrue(click.onMarkerClick(markers(map, 103).titleMarker));
		assertEquals("Home", text(map, R.id.lbActiveObjectName));

		// The list is a fragment that appears only after the main looper runs, hence idle before
		// its view is looked up.
		shadowOf(map).clickMenuItem(R.id.action_object_list);
		idle();
		ListView list = map.findViewById(R.id.objectListView);
		// Looks for the row whose id is 101 and clicks it. If no such row exists nothing is
		// clicked and the name check below fails.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == 101) {
				list.performItemClick(null, i, 101);
			}
		}
		assertEquals("Car", text(map, R.id.lbActiveObjectName));
		assertEquals(55.7558, camera().target.latitude, 1e-9);

		// The camera is moved away; the object's name brings it back, and "zoom to object" zooms in.
		MapsActivity.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50, 30), 5));
		// Tapping the name recentres the camera on the object but keeps zoom 5. The third child of
		// the name's parent is then clicked and takes the camera to zoom 16.
		map.findViewById(R.id.lbActiveObjectName).performClick();
		assertEquals(55.7558, camera().target.latitude, 1e-9);
		assertEquals(5f, camera().zoom, 0);
		((ViewGroup) map.findViewById(R.id.lbActiveObjectName).getParent()).getChildAt(2).performClick();
		assertEquals(16f, camera().zoom, 0);
	}

	@Test
	public void aMovedCameraIsSavedAndNoLongerFollowsTheObject() throws Exception {
		MapsActivity map = open("demo", "demo");
		MapsActivity.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50, 30), 9));
		// moveCamera alone stores the new position in Prefs: latitude 50 at zoom 9.
		MapPosition saved = Prefs.getInstance().getMapPosition();
		assertEquals(50, saved.lat, 1e-9);
		assertEquals(9f, saved.zoom, 0);

		server.changeObject(101, new JSONObject().put("gps", fix(55.8, 37.7, 30)));
		// Core takes the new position first, and idle then lets the map move the marker. The
		// camera stays at 50 because it no longer follows once it has been moved.
		Screens.waitFor(() -> Core.getInstance().getObject(101).getPosition().lat == 55.8);
		idle();
		assertEquals(55.8, position(markers(map, 101).objectMarker).latitude, 1e-9);
		assertEquals(50, camera().target.latitude, 1e-9);
	}

	@Test
	public void liveUpdatesReachTheOpenMap() throws Exception {
		MapsActivity map = open("demo", "demo");

		// position: the marker and the accuracy circle move, the camera follows the selected object
		server.changeObject(101, new JSONObject().put("gps", fix(55.8, 37.7, 30)));
		// The camera was not moved here, so following the selected object brings it to 55.8, and
		// the circle takes the new 30 m accuracy.
		Screens.waitFor(() -> camera().target.latitude == 55.8);
		assertEquals(55.8, position(markers(map, 101).objectMarker).latitude, 1e-9);
		Object circle = MapScreenTest.<List<?>>get(MapsActivity.getMap(), "circles").get(0);
		assertEquals(30.0, (double) get(circle, "radius"), 0);

		// online: the object is drawn again, and its speed lamp goes grey-orange
		assertEquals(0, property(map, 0).lamp);
		// The title marker is kept so that going offline can be seen to replace it with a new
		// marker object.
		Marker title = markers(map, 101).titleMarker;
		server.changeObject(101, new JSONObject().put("online", false));
		Screens.waitFor(() -> property(map, 0).lamp == 1);
		assertNotSame(title, markers(map, 101).titleMarker);

		// card: the new name shows; the object's marker stays
		Marker marker = markers(map, 101).objectMarker;
		server.changeObject(101, new JSONObject().put("name", "Van"));
		Screens.waitFor(() -> "Van".equals(text(map, R.id.lbActiveObjectName)));
		assertSame(marker, markers(map, 101).objectMarker);

		// colour: the object is drawn again in its new hue
		server.changeObject(102, new JSONObject().put("hue", 120));
		// The wait ends when a marker object different from the one read here has taken its place.
		// Reflection errors surface as IllegalStateException.
		Marker other = markers(map, 102).objectMarker;
		Screens.waitFor(() -> {
			try {
				return markers(map, 102).objectMarker != other;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The recoloured marker keeps the unselected 0.6 alpha and the total stays at six, so the
		// old marker was removed and not left beside the new one.
		assertEquals(0.6f, (float) get(markers(map, 102).objectMarker, "alpha"), 0);
		assertEquals(6, MapScreenTest.<List<Marker>>get(MapsActivity.getMap(), "markers").size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theInfoPanelShowsThePropertyGridAndFolds() throws Exception {
		MapsActivity map = open("demo", "demo");
		// Car's first four rows are speed, a status text, a percentage and a voltage with two
		// decimals.
		assertEquals("42 km/h", property(map, 0).value);
		assertEquals("On hand", property(map, 1).value);
		assertEquals("80 %", property(map, 2).value);
		assertEquals("12.60 V", property(map, 3).value);

		// Folding the panel changes the toggle picture's colour. NATIVE graphics mode is what
		// makes the pixels readable.
		int collapse = colour(map.findViewById(R.id.objectInfoViewTogglerImage));
		map.findViewById(R.id.objectInfoViewTogglerImage).performClick();
		assertNotEquals(collapse, colour(map.findViewById(R.id.objectInfoViewTogglerImage)));
		assertEquals(View.GONE, map.findViewById(R.id.objectInfoLayout).getVisibility());
		assertFalse(Prefs.getInstance().isObjectInfoVisible());
		// Folding drops the map's bottom padding, index 3 of left, top, right, bottom, to 0.
		// Unfolding sets it back to the pane height in pixels.
		assertEquals(0, MapScreenTest.<int[]>get(MapsActivity.getMap(), "padding")[3]);
		map.findViewById(R.id.objectInfoViewTogglerImage).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.objectInfoLayout).getVisibility());
		assertEquals(map.getResources().getDimensionPixelSize(R.dimen.abc_object_info_pane_height), MapScreenTest.<int[]>get(MapsActivity.getMap(), "padding")[3]);

		GoogleMap.OnMarkerClickListener click = get(MapsActivity.getMap(), "onMarkerClickListener");
		click.onMarkerClick(markers(map, 102).objectMarker);
		// Selecting Watch refills row 3 with Watch's own value.
		assertEquals("64 %", property(map, 3).value);
	}

	@Test
	public void theInfoPanelShowsThePowerAndBatteryStatesAndTheWifiTimeFromTheData() throws Exception {
		MapsActivity map = open("demo", "demo");
		// Car: its board voltage lamp is orange (state 1); in WiFi mode the time is the WiFi fix's
		assertEquals(1, property(map, 3).lamp);
		View source = map.findViewById(R.id.btnLbsSwitch);
		source.performClick();
		// WiFi mode takes the time from the WiFi fix in the data, formats it with the map's
		// DATE_FORMAT and tags it (WiFi).
		assertEquals(MapsActivity.DATE_FORMAT.format(new Date(1765000060000L)) + " (WiFi)", property(map, 5).value);
		// back to GPS through LBS: the mode outlives the test in Core
		source.performClick();
		source.performClick();

		// Watch: its battery charge lamp is red (state 2)
		GoogleMap.OnMarkerClickListener click = get(MapsActivity.getMap(), "onMarkerClickListener");
		click.onMarkerClick(markers(map, 102).objectMarker);
		assertEquals(3, property(map, 3).lamp);

		// Home: on its reserve power supply until the server says it is back on the main one
		click.onMarkerClick(markers(map, 103).objectMarker);
		assertEquals("Reserve", property(map, 2).value);
		assertEquals(3, property(map, 2).lamp);
		assertEquals(2, property(map, 3).lamp);
		server.changeObject(103, new JSONObject().put("reservePower", false));
		Screens.waitFor(() -> "Main".equals(property(map, 2).value));
		assertEquals(2, property(map, 2).lamp);
	}

	@Test
	public void zoomButtons() throws Exception {
		MapsActivity map = open("demo", "demo");
		// One zoom in followed by two zoom outs leaves the camera one step below where it began.
		float zoom = camera().zoom;
		map.findViewById(R.id.btnZoomIn).performClick();
		assertEquals(zoom + 1, camera().zoom, 0);
		map.findViewById(R.id.btnZoomOut).performClick();
		map.findViewById(R.id.btnZoomOut).performClick();
		assertEquals(zoom - 1, camera().zoom, 0);
	}

	private static Object tileProvider() throws Exception {
		// Returns the provider of the first tile overlay, or null when the map has no overlay.
		List<?> overlays = get(MapsActivity.getMap(), "tileOverlays");
		return overlays.isEmpty() ? null : get(overlays.get(0), "tileProvider");
	}

	@Test
	public void mapLayersSwitchAndAreKept() throws Exception {
		MapsActivity map = open("demo", "demo");
		GoogleMap googleMap = MapsActivity.getMap();
		shadowOf(map).clickMenuItem(R.id.action_google_sat);
		// Satellite uses Google's hybrid type with no overlay. Each tile layer sets the type to
		// none and adds its own overlay.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int) get(googleMap, "mapType"));
		assertNull(tileProvider());
		shadowOf(map).clickMenuItem(R.id.action_osm);
		assertEquals(GoogleMap.MAP_TYPE_NONE, (int) get(googleMap, "mapType"));
		assertTrue(tileProvider() instanceof OsmTileProvider);
		shadowOf(map).clickMenuItem(R.id.action_mapquest);
		assertTrue(tileProvider() instanceof MapQuestTileProvider);
		shadowOf(map).clickMenuItem(R.id.action_2gis);
		assertTrue(tileProvider() instanceof AlternateTileProvider);
		// Switching among tile layers replaces the overlay instead of stacking them.
		assertEquals(1, MapScreenTest.<List<?>>get(googleMap, "tileOverlays").size());

		// The chosen layer is applied again after pause and resume.
		controller.pause().resume();
		Screens.waitFor(() -> MapsActivity.getMap() != null);
		assertTrue(tileProvider() instanceof AlternateTileProvider);

		shadowOf(map).clickMenuItem(R.id.action_google_maps);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, (int) get(googleMap, "mapType"));
		assertNull(tileProvider());
		// Choosing Google Maps stores layer 0 in Prefs.
		assertEquals(0, Prefs.getInstance().getMapLayer());
	}

	@Test
	public void trafficOnAndOff() throws Exception {
		MapsActivity map = open("demo", "demo");
		Toolbar toolbar = map.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().findItem(R.id.action_traffic_show).isVisible());
		assertFalse(toolbar.getMenu().findItem(R.id.action_traffic_hide).isVisible());

		shadowOf(map).clickMenuItem(R.id.action_traffic_show);
		assertTrue(get(MapsActivity.getMap(), "trafficEnabled"));
		// The menu is rebuilt by hand so that the two traffic items swap their visibility.
		map.invalidateOptionsMenu();
		idle();
		assertFalse(toolbar.getMenu().findItem(R.id.action_traffic_show).isVisible());
		assertTrue(toolbar.getMenu().findItem(R.id.action_traffic_hide).isVisible());

		shadowOf(map).clickMenuItem(R.id.action_traffic_hide);
		assertFalse(get(MapsActivity.getMap(), "trafficEnabled"));
		assertFalse(Prefs.getInstance().isTrafficEnabled());
	}

	/** The colour in the middle of an image view's picture. */
	private static int colour(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(12, 12);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theLocationSourceCyclesThroughGpsWifiAndLbs() throws Exception {
		MapsActivity map = open("demo", "demo");
		View button = map.findViewById(R.id.btnLbsSwitch);
		assertEquals(View.VISIBLE, button.getVisibility());
		// Starts a set with the GPS colour. Each source adds its own, three distinct colours in
		// all.
		Set<Integer> colours = new HashSet<>(List.of(colour(button)));
		Object circle = MapScreenTest.<List<?>>get(MapsActivity.getMap(), "circles").get(0);

		// The button cycles GPS, WiFi, LBS and back to GPS. Each step moves Car's marker and
		// circle to that source's fix: 55.7561 with 40 m, then 55.754 with 500 m, then 55.7558
		// with 10 m.
		button.performClick();
		assertEquals(R.drawable.ic_wifi_white_24dp, shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId());
		assertEquals(55.7561, position(markers(map, 101).objectMarker).latitude, 1e-9);
		assertEquals(55.7561, camera().target.latitude, 1e-9);
		assertEquals(40.0, (double) get(circle, "radius"), 0);
		colours.add(colour(button));

		button.performClick();
		assertEquals(R.drawable.ic_radio_tower_white_24dp, shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId());
		assertEquals(55.754, position(markers(map, 101).objectMarker).latitude, 1e-9);
		assertEquals(500.0, (double) get(circle, "radius"), 0);
		// each source shows in its own colour
		colours.add(colour(button));
		assertEquals(3, colours.size());

		button.performClick();
		assertEquals(55.7558, position(markers(map, 101).objectMarker).latitude, 1e-9);
		assertEquals(10.0, (double) get(circle, "radius"), 0);

		GoogleMap.OnMarkerClickListener click = get(MapsActivity.getMap(), "onMarkerClickListener");
		click.onMarkerClick(markers(map, 103).objectMarker);
		// The switch is gone while Home is the selected object.
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void theFirstRunHintShowsOnceUntilOk() throws Exception {
		MapsActivity map = open("alice", "alice1");
		View hint = map.findViewById(R.id.hintLayout);
		assertEquals(View.VISIBLE, hint.getVisibility());
		((ViewGroup) hint).getChildAt(2).performClick();
		assertEquals(View.GONE, hint.getVisibility());
		assertTrue(Prefs.getInstance().isHintShown());
		controller.pause().resume();
		Screens.waitFor(() -> MapsActivity.getMap() != null);
		assertEquals(View.GONE, hint.getVisibility());
	}

	@Test
	public void theDemoPaneLogsOutToTheLoginScreen() throws Exception {
		MapsActivity map = open("demo", "demo");
		View pane = map.findViewById(R.id.paneDemo);
		assertEquals(View.VISIBLE, pane.getVisibility());
		// Demo users see the demo pane and never the first-run hint.
		assertEquals(View.GONE, map.findViewById(R.id.hintLayout).getVisibility());

		((ViewGroup) pane).getChildAt(1).performClick();
		// The pane's second child logs out. The reconnect popup stays hidden, so the deliberate
		// logout is not shown as a lost connection.
		Intent next = nextScreen(map);
		assertEquals(LoginActivityNew.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("socialLogout", false));
		assertTrue(next.hasExtra("socialDomain"));
		assertTrue(map.isFinishing());
		assertNull(Wire.getInstance().getSession());
		assertEquals(View.GONE, map.findViewById(R.id.reconnectPopup).getVisibility());
	}

	@Test
	public void theReconnectPopupShowsWhileTheConnectionIsLost() throws Exception {
		MapsActivity map = open("demo", "demo");
		View popup = map.findViewById(R.id.reconnectPopup);
		assertEquals(View.GONE, popup.getVisibility());
		server.stop();
		// The popup appears once Wire notices that the server has stopped.
		Screens.waitFor(() -> popup.getVisibility() == View.VISIBLE);
		server = Screens.startServer();
		// Wire tries again after a delay on the main looper's clock.
		Screens.waitFor(() -> {
			// Each poll advances the main looper's clock by 500 ms so that Wire's delayed retry
			// gets to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return popup.getVisibility() == View.GONE;
		});
		assertTrue(Wire.getInstance().isConnected());
	}

	@Test
	public void withoutObjectsTheAddDevicePaneShows() throws Exception {
		// bob is given a skytag so that login reaches the map instead of the skytag screen. He has
		// no objects, so the add-device pane shows.
		server.find("users", "login", "bob").put("skytag", "bob#0003");
		MapsActivity map = open("bob", "bob123");
		ViewGroup pane = map.findViewById(R.id.paneAddDeviceInto);
		assertEquals(View.VISIBLE, pane.getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.lbNoObject).getVisibility());

		// The pane's second and third children both start the add-device screen.
		pane.getChildAt(1).performClick();
		assertEquals(AddDeviceActivity.class.getName(), nextScreen(map).getComponent().getClassName());
		pane.getChildAt(2).performClick();
		assertEquals(AddDeviceActivity.class.getName(), nextScreen(map).getComponent().getClassName());
		// The phone as a tracker first asks for the phone state.
		map.findViewById(R.id.btnAddSoftTracker).performClick();
		// The phone tracker button first asks for a permission with request code 103.
		assertEquals(103, shadowOf(map).getLastRequestedPermission().requestCode);
	}

	@Test
	public void backClosesThePanelThenTheDrawerThenGoesHome() throws Exception {
		MapsActivity map = open("demo", "demo");
		shadowOf(map).clickMenuItem(R.id.action_object_list);
		idle();
		// The first back removes the object list fragment, which is found by its tag after the
		// looper runs.
		map.onBackPressed();
		idle();
		assertNull(map.getSupportFragmentManager().findFragmentByTag("OBJ_LIST_FRAGMENT_TAG"));

		MapDrawerTest.openDrawer(map);
		assertTrue(map.drawer.isDrawerOpen());
		map.onBackPressed();
		// The drawer starts sliding closed (its animation needs frames that are never drawn here).
		int closing = 4;
		// Masks openState with 4, the closing bit, so other bits set while the drawer slides do
		// not affect the check.
		assertEquals(closing, (int) get(map.drawer.getSlider().getLayoutParams(), "openState") & closing);
		// Closing without animation completes what back started.
		map.drawer.getDrawerLayout().closeDrawer(map.drawer.getSlider(), false);

		// With nothing left open, back starts the home screen and leaves the map alive.
		map.onBackPressed();
		Intent home = nextScreen(map);
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(map.isFinishing());
	}

	@Test
	public void adsShowOnlyWithoutPremium() throws Exception {
		MapsActivity map = open("demo", "demo");
		ViewGroup ads = map.findViewById(R.id.adFrame);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		// The first map is destroyed and the controller is set to null so that closeMap does not
		// destroy it twice. Disconnecting lets alice log in from scratch.
		controller.pause().stop().destroy();
		controller = null;
		Wire.getInstance().disconnect();

		// Thirty days of premium for alice leave the ad frame with no children.
		server.find("users", "login", "alice").put("premiumUntil", System.currentTimeMillis() + 86400000L * 30);
		map = open("alice", "alice1");
		assertEquals(0, ((ViewGroup) map.findViewById(R.id.adFrame)).getChildCount());
	}

	@Test
	public void theShareBonusBannerShowsTheBonus() throws Exception {
		server.find("users", "login", "alice").put("shareBonus", 30);
		MapsActivity map = open("alice", "alice1");
		assertEquals(View.VISIBLE, map.findViewById(R.id.friendTellBonus).getVisibility());
		// The bonus of 30 from the user record fills the banner text.
		assertEquals("Share the app with friends and get 30 coins", text(map, R.id.lbTellBonus));
	}

	@Test
	public void lowMemoryFreesTheMarkerIcons() throws Exception {
		MapsActivity map = open("demo", "demo");
		// BitmapCache's internal cache map holds the marker icons once the map is drawn, and
		// onLowMemory empties it.
		Map<?, ?> icons = get(BitmapCache.getInstance(), "cache");
		assertFalse(icons.isEmpty());
		map.onLowMemory();
		assertTrue(icons.isEmpty());
	}

	@Test
	public void anInviteLinkRunsThroughLoginAndTheMapToAFriendshipRequest() throws Exception {
		// %23 is the URL encoding of #, so the link carries the skytag alice#0002.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ru.umka.umkaapp://app/invite_by/alice%230002"));
		// The package manager must resolve this link to ParseDeepLinkActivity.
		assertEquals(ParseDeepLinkActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ParseDeepLinkActivity parse = Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup().get();
		LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class, nextScreen(parse)).setup().get();
		((TextView) screen.findViewById(R.id.teUsername)).setText("demo");
		((TextView) screen.findViewById(R.id.tePassword)).setText("demo");
		screen.findViewById(R.id.btnEnter).performClick();
		Intent next = nextScreen(screen);
		assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
		Screens.waitFor(() -> Core.getInstance().isDeviceListLoaded());
		// The map is built by hand here, not by open, because the login ran from the link's
		// intent.
		controller = Robolectric.buildActivity(MapsActivity.class, next).setup();
		Screens.waitFor(() -> MapsActivity.getMap() != null);

		// Once the map is up, it starts the friends screen on tab 3 with alice's skytag.
		Intent friends = nextScreen(controller.get());
		assertEquals(FriendsActivity.class.getName(), friends.getComponent().getClassName());
		assertEquals("alice#0002", friends.getStringExtra("skytag"));
		assertEquals(3, friends.getIntExtra("tab", 0));
		// Used once: the map opening again stays on the map.
		controller.pause().resume();
		Screens.waitFor(() -> MapsActivity.getMap() != null);
		// After the resume no further screen starts, so the invite is acted on only once.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
