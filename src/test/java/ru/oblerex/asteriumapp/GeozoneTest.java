/*
 * Tests the geozone panels of MapsActivity as the demo user, who starts with two zones: Home, id
 * 12, and Office, id 11. It covers the list, selection, the editor for adding, changing,
 * cancelling and deleting, and server refusals. Panels are fragments looked up by tag in the map's
 * fragment manager. After each click the main looper is idled, so the fragment transactions and
 * posted work finish before the next lookup. Map state is read through reflection on GoogleMap's
 * private circles list and each Circle's fields. Results are compared with Core's geozones and the
 * server's records.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.geozone.GeozoneData;
import ru.oblerex.asteriumapp.geozone.GeozoneEditFragment;
import ru.oblerex.asteriumapp.geozone.Geozone;
import ru.oblerex.core.Prefs;
import ru.umka.umkaapp.R;

public class GeozoneTest extends ServerTest {

	private MapsActivity map;

	/** Opens the map as the demo user and its geozone list from the menu. */
	private ListView openList() throws Exception {
		map = openMap();
		// The list is opened only after both the map and Core's two zones are ready, so it is not
		// built empty.
		Screens.waitFor(() -> MapsActivity.getMap() != null && Core.getInstance().getGeozoneCount() == 2);
		shadowOf(map).clickMenuItem(R.id.action_geozone_list);
		// Fragment commits run later on the main looper; without idling, the tag lookup below
		// would find nothing.
		idle();
		return panel("GEOZONE_LIST_FRAGMENT_TAG").getView().findViewById(R.id.geozoneListView);
	}

	private Fragment panel(String tag) {
		return map.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Opens the editor from the list row's edit button. */
	private View edit(ListView list, int position) {
		row(list, position).findViewById(R.id.btnEdit).performClick();
		idle();
		return panel("GEOZONE_EDIT_FRAGMENT_TAG").getView();
	}

	private GeozoneData editing() {
		// The presenter holds the editor's working values, including ones not yet saved.
		return ((GeozoneEditFragment) panel("GEOZONE_EDIT_FRAGMENT_TAG")).getPresenter().getData();
	}

	private void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	private void waitEditorClosed() throws InterruptedException {
		Screens.waitFor(() -> panel("GEOZONE_EDIT_FRAGMENT_TAG") == null);
	}

	private static void assertToast(int res, Object... args) throws InterruptedException {
		String expected = RuntimeEnvironment.getApplication().getString(res, args);
		Screens.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	private JSONObject serverZone(long id) throws Exception {
		return server.find("geozones", "id", id);
	}

	/** The map stand-in's circle with this centre and radius (it keeps its circles to itself). */
	@SuppressWarnings("unchecked")
	private static Circle circle(double lat, double lon, double radius) throws Exception {
		// GoogleMap has no public getter for its circles, so the private field is read directly;
		// renaming that field breaks every circle check.
		Field field = GoogleMap.class.getDeclaredField("circles");
		field.setAccessible(true);
		for (Circle c : (List<Circle>) field.get(MapsActivity.getMap())) {
			LatLng center = (LatLng) get(c, "center");
			// Centres match within 1e-4 degrees to absorb rounding, while the radius must match
			// exactly; null means no circle matched.
			if (Math.abs(center.latitude - lat) < 1e-4 && Math.abs(center.longitude - lon) < 1e-4 && (double) get(c, "radius") == radius) {
				return c;
			}
		}
		return null;
	}

	private static boolean visible(Circle circle) throws Exception {
		return (boolean) get(circle, "visible");
	}

	private static Object get(Circle circle, String name) throws Exception {
		Field field = Circle.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(circle);
	}

	@Test
	public void listShowsTheUsersGeozonesAndAlwaysShowTurnsThemOnAndOff() throws Exception {
		ListView list = openList();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Home", text(row(list, 0), R.id.lbGeozoneName));
		assertEquals("Office", text(row(list, 1), R.id.lbGeozoneName));
		// Office covers two objects, shown as their names joined by a comma.
		assertEquals("Car, Watch", text(row(list, 1), R.id.lbObjects));
		assertEquals(View.GONE, panel("GEOZONE_LIST_FRAGMENT_TAG").getView().findViewById(R.id.lbNoGeozones).getVisibility());

		Circle office = circle(55.7558, 37.6173, 1000);
		Circle home = circle(55.73, 37.58, 250);
		// Both circles exist, but they stay hidden until the switch is turned on.
		assertFalse(visible(office) || visible(home));
		View always = panel("GEOZONE_LIST_FRAGMENT_TAG").getView().findViewById(R.id.swAlwaysShow);
		always.performClick();
		// The switch stores its state in Prefs as well as showing the circles.
		assertTrue(Prefs.getInstance().isAlwaysShowGeozones());
		assertTrue(visible(office) && visible(home));
		always.performClick();
		assertFalse(visible(office) || visible(home));
	}

	@Test
	public void selectingAGeozoneFitsTheCameraToItAndHighlightsIt() throws Exception {
		ListView list = openList();
		// Position 1 is Office; the adapter's own id for it is passed with the click.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		idle();
		LatLng target = MapsActivity.getMap().getCameraPosition().target;
		assertEquals(55.7558, target.latitude, 1e-4);
		assertEquals(37.6173, target.longitude, 1e-4);
		// Only the selected zone's circle is shown, and Home's stays hidden.
		assertTrue(visible(circle(55.7558, 37.6173, 1000)));
		assertFalse(visible(circle(55.73, 37.58, 250)));
	}

	@Test
	public void addingAtTheCameraCentreAndSavingItWithAnEmptyName() throws Exception {
		ListView list = openList();
		// A new zone is placed at the camera target, so the camera is moved before adding.
		MapsActivity.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.8, 37.7), 12f));
		click(panel("GEOZONE_LIST_FRAGMENT_TAG").getView(), R.id.btnAddGeozone);
		View editor = panel("GEOZONE_EDIT_FRAGMENT_TAG").getView();
		assertEquals(map.getString(R.string.abc_new_geozone_name), text(editor, R.id.teGeozoneName));
		assertEquals(55.8, editing().getCenter().lat, 1e-4);
		assertEquals(37.7, editing().getCenter().lon, 1e-4);
		// Delete is invisible, while keeping its space, for a zone that has not been stored yet.
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.btnDeleteGeozone).getVisibility());

		((TextView) editor.findViewById(R.id.teGeozoneName)).setText("");
		click(editor, R.id.btnSave);
		waitEditorClosed();
		// The stored toast takes the zone's name as its argument, which is empty here.
		assertToast(R.string.abc_geozone_stored, "");
		Screens.waitFor(() -> Core.getInstance().getGeozoneCount() == 3);
		// The new zone is taken to be the one with the largest id among Core's zones.
		long id = 0;
		for (long each : Core.getInstance().getGeozones().keySet()) {
			id = Math.max(id, each);
		}
		assertEquals("", serverZone(id).getString("name"));
		assertEquals(55.8, serverZone(id).getJSONObject("center").getDouble("lat"), 1e-4);
		// A new zone is saved with a radius of 50.
		assertEquals(50, serverZone(id).getInt("radius"));
		// With an empty name the row shows "ID: " and the id, and the new zone is listed first.
		assertEquals("ID: " + id, text(row(list, 0), R.id.lbGeozoneName));
	}

	@Test
	public void editingNameRadiusCentreAndObjectsAndSavingIt() throws Exception {
		View editor = edit(openList(), 0);
		assertEquals("Home", text(editor, R.id.teGeozoneName));
		assertEquals("Home", text(editor, R.id.lbObjects));
		((TextView) editor.findViewById(R.id.teGeozoneName)).setText("Cottage");
		((SeekBar) editor.findViewById(R.id.sbGeozoneRadius)).setProgress(Geozone.indexOfRadius(1000));
		// indexOfRadius turns 1000 m into its seek bar step, and the label reads the radius back
		// in metres.
		assertEquals(map.getString(R.string.abc_label_radius_meter, 1000), text(editor, R.id.lbGeozoneRadius));
		// Moving the camera while editing moves the zone's centre, which is saved below as 55.74.
		MapsActivity.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(55.74, 37.59)));

		click(editor, R.id.btnSetObjects);
		View objects = panel("GEOZONE_OBJ_LIST_FRAGMENT_TAG").getView();
		click(objects, R.id.btnSelectAll);
		// Select all picks all three of the user's objects.
		assertEquals(3, editing().getObjectIds().size());
		click(objects, R.id.btnClearSelection);
		assertTrue(editing().getObjectIds().isEmpty());
		// With nothing selected, the editor's objects label is empty.
		assertEquals("", text(editor, R.id.lbObjects));
		ListView rows = objects.findViewById(R.id.objectListView);
		View car = row(rows, 0);
		assertEquals("Car", text(car, R.id.lbObjectName));
		// Clicking the row adds Car to the selection, and the editor's label follows at once.
		car.performClick();
		assertEquals("Car", text(editor, R.id.lbObjects));
		// Back closes the object list alone.
		map.onBackPressed();
		idle();
		// After back, neither the object list nor the geozone list panel remains; the editor's
		// view is still used for the save below.
		assertNull(panel("GEOZONE_OBJ_LIST_FRAGMENT_TAG"));
		assertNull(panel("GEOZONE_LIST_FRAGMENT_TAG"));

		click(editor, R.id.btnSave);
		waitEditorClosed();
		assertToast(R.string.abc_geozone_stored, "Cottage");
		JSONObject saved = serverZone(12);
		assertEquals("Cottage", saved.getString("name"));
		assertEquals(1000, saved.getInt("radius"));
		assertEquals(55.74, saved.getJSONObject("center").getDouble("lat"), 1e-6);
		// Only Car, id 101, is left after clearing the selection and picking Car.
		assertEquals("[101]", saved.getJSONArray("objects").toString());
		// The alert flags were not touched in the editor and keep the stored zone's values.
		assertTrue(saved.getBoolean("enableLeaveAlert"));
		assertFalse(saved.getBoolean("enableEnterAlert"));
		Screens.waitFor(() -> "Cottage".equals(Core.getInstance().getGeozone(12).name));
	}

	@Test
	public void deletingAfterTheConfirmation() throws Exception {
		View editor = edit(openList(), 1);
		click(editor, R.id.btnDeleteGeozone);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.abc_are_you_sure_to_delete_geozone, "Office"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitEditorClosed();
		assertToast(R.string.abc_geozone_deleted, "Office");
		// find gives null once the server no longer holds id 11.
		assertNull(serverZone(11));
		Screens.waitFor(() -> Core.getInstance().getGeozone(11) == null && Core.getInstance().getGeozoneCount() == 1);
	}

	@Test
	public void cancelLeavesTheGeozoneAsItWas() throws Exception {
		View editor = edit(openList(), 1);
		((TextView) editor.findViewById(R.id.teGeozoneName)).setText("Gym");
		((SeekBar) editor.findViewById(R.id.sbGeozoneRadius)).setProgress(0);
		// The editor previews on the map: radius step 0 draws a 50 m circle at Office's centre
		// before anything is saved.
		assertTrue(circle(55.7558, 37.6173, 50) != null);
		click(editor, R.id.btnCancel);
		assertNull(panel("GEOZONE_EDIT_FRAGMENT_TAG"));
		// Cancel removes the preview, and neither Core's copy nor the server record changes.
		assertNull(circle(55.7558, 37.6173, 50));
		assertEquals("Office", Core.getInstance().getGeozone(11).name);
		assertEquals("Office", serverZone(11).getString("name"));
	}

	@Test
	public void serverRefusalsShowTheirMessages() throws Exception {
		ListView list = openList();
		// With free geozones limited to 2 on the server, saving a third zone brings the
		// premium-required dialog.
		server.data.put("freeGeozones", 2);
		click(panel("GEOZONE_LIST_FRAGMENT_TAG").getView(), R.id.btnAddGeozone);
		View editor = panel("GEOZONE_EDIT_FRAGMENT_TAG").getView();
		click(editor, R.id.btnSave);
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(map.getString(R.string.abc_premium_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Save is enabled again after the refusal, so the user can retry.
		assertTrue(editor.findViewById(R.id.btnSave).isEnabled());
		assertEquals(2, Core.getInstance().getGeozoneCount());
		click(editor, R.id.btnCancel);

		editor = edit(list, 1);
		// Removing Office's server record makes both the save and the delete below fail; each
		// toast carries the name and the server's code.
		server.list("geozones").remove(0); // another session of the user deletes "Office"
		click(editor, R.id.btnSave);
		assertToast(R.string.abc_unable_to_store_geozone, "Office", 8005);
		assertTrue(editor.findViewById(R.id.btnSave).isEnabled());

		click(editor, R.id.btnDeleteGeozone);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertToast(R.string.abc_unable_to_delete_geozone, "Office", 8005);
		// A failed delete leaves the editor open.
		assertTrue(panel("GEOZONE_EDIT_FRAGMENT_TAG") != null);
	}
}
