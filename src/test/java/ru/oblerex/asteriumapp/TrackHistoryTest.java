/*
 * Robolectric tests of the track history panel on the map and of the track model behind it, run
 * with the default time zone set to Europe/Moscow and restored afterwards. The helpers open the
 * panel from the menu, pick days in its DatePickerDialogs, press show and wait for the progress to
 * hide, render list rows through the adapter, and read the map's private fields by reflection. The
 * tests check the day, drive and stop rows and what tapping them does to routes, markers and the
 * camera. They also cover an empty range and a refused load, how Core splits a hand-made track
 * into drives and stops, and the distance and duration formats.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.track.DayItem;
import ru.oblerex.asteriumapp.track.DistanceFormatter;
import ru.oblerex.asteriumapp.track.DriveItem;
import ru.oblerex.asteriumapp.track.IdleItem;
import ru.oblerex.asteriumapp.track.TrackFormat;
import ru.oblerex.asteriumapp.track.TrackItem;
import ru.umka.umkaapp.R;

public class TrackHistoryTest extends ServerTest {
	/**
	 * The default zone from before the test, which ownTime puts back so later tests see their own
	 * zone.
	 */
	private TimeZone zone;

	/** The demo tracks are laid out in Moscow time. */
	@Before
	public void moscowTime() {
		zone = TimeZone.getDefault();
		// Dates built by moscow() and the times shown in the rows both depend on this zone, so it
		// is set before each test.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
	}

	@After
	public void ownTime() {
		TimeZone.setDefault(zone);
	}

	private static View openPanel(MapsActivity map) {
		shadowOf(map).clickMenuItem(R.id.action_track_history);
		// Idling lets the fragment transaction commit, so the fragment can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		return map.getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG").getView();
	}

	private static void pickDay(View panel, int button, int day) {
		panel.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Every pick falls in December 2025; only the day varies.
		dialog.updateDate(2025, Calendar.DECEMBER, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Taps "show": the progress shows until the track has come. */
	private static void show(View panel) throws InterruptedException {
		View progress = panel.findViewById(R.id.trackProgress);
		panel.findViewById(R.id.btnShowTrack).performClick();
		// The progress must be visible right after the tap, before the track arrives, and hidden
		// once it has come.
		assertTrue(progress.isShown());
		Screens.waitFor(() -> !progress.isShown());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString().trim();
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row without a recycled view, so each call reflects the adapter's current
		// state.
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(ListView list, int position) {
		// Hands the row, its position and its id to the list's click listener, as a real tap
		// would.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so inherited fields are not
		// found.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}

	private static Date moscow(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so the time is exact to the minute and
		// compares equal to the track's times.
		c.clear();
		c.set(2025, Calendar.DECEMBER, day, hour, minute);
		return c.getTime();
	}

	@Test
	public void rangeIsListedByDayAndDrivesAndStopsShowOnTheMap() throws Exception {
		MapsActivity map = openMap();
		View panel = openPanel(map);
		pickDay(panel, R.id.btnFromDate, 4);
		pickDay(panel, R.id.btnToDate, 5);
		assertEquals("04.12.2025", text(panel, R.id.btnFromDate));
		show(panel);

		ListView list = panel.findViewById(R.id.trackListView);
		// Ten rows for two days: day 4 takes rows 0 to 5 and day 5 rows 6 to 9, each day opening
		// with its date row.
		assertEquals(10, list.getCount());
		assertEquals("4 December", text(row(list, 0), R.id.lbTs));
		assertEquals("08:00 \u2014 08:20", text(row(list, 1), R.id.lbTs));
		assertEquals("20 min", text(row(list, 1), R.id.lbDuration));
		assertEquals("08:20 \u2014 08:45", text(row(list, 2), R.id.lbTs));
		assertEquals("3.7 km", text(row(list, 2), R.id.lbDistance));
		// Its bar takes its share of the track's distance.
		assertEquals(0.35, ((LinearLayout.LayoutParams) row(list, 2).findViewById(R.id.bar).getLayoutParams()).weight, 0.01);
		assertEquals("3 h 45 min", text(row(list, 3), R.id.lbDuration));
		assertEquals("5 December", text(row(list, 6), R.id.lbTs));
		Map<TrackItem, Polyline> routes = field(map, "routePolylines");
		// Three polylines, each keyed by its track item.
		assertEquals(3, routes.size());

		// A drive: its route alone, fitted, with start and finish markers.
		tap(list, 2);
		DriveItem drive = (DriveItem) list.getAdapter().getItem(2);
		// Visibility is read from the polyline's own field; after the tap the selected drive's
		// route is shown and another route is hidden.
		assertTrue(field(routes.get(drive), "visible"));
		assertFalse(field(routes.get(list.getAdapter().getItem(4)), "visible"));
		CameraPosition camera = MapsActivity.getMap().getCameraPosition();
		// The camera is fitted to the drive, so its centre is the midpoint of start and finish:
		// (55.73 + 55.7558) / 2 = 55.7429 and (37.58 + 37.6173) / 2 = 37.59865.
		assertEquals((55.73 + 55.7558) / 2, camera.target.latitude, 1e-9);
		assertEquals((37.58 + 37.6173) / 2, camera.target.longitude, 1e-9);
		// A new adapter renders the info windows of the markers the map keeps in its fields.
		MapInfoWindowAdapter windows = new MapInfoWindowAdapter(map);
		View start = windows.getInfoWindow(field(map, "startMarker"));
		assertEquals("Start", text(start, R.id.lbName));
		assertEquals("55.73, 37.58", text(start, R.id.lbCoords));
		View finish = windows.getInfoWindow(field(map, "finishMarker"));
		assertEquals("Finish", text(finish, R.id.lbName));
		assertEquals("55.7558, 37.6173", text(finish, R.id.lbCoords));
		// The finish window shows the drive time of 25 min, 08:20 to 08:45, which matches row 2.
		assertEquals("25 min", text(finish, R.id.lbDriveTime));
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.lamp).getVisibility());

		// A stop: its marker with the info window open, the camera on it, all routes shown.
		tap(list, 3);
		Marker idle = field(map, "idleMarker");
		// Tapping a stop opens its marker's info window straight away.
		assertTrue(field(idle, "infoWindowShown"));
		View window = windows.getInfoWindow(idle);
		// The stop runs from 08:45 to 12:30, the 3 h 45 min of row 3; lbFromLast is the 3.7 km of
		// the drive before it.
		assertEquals("04.12.2025 08:45:00", text(window, R.id.lbFromDate));
		assertEquals("04.12.2025 12:30:00", text(window, R.id.lbToDate));
		assertEquals("3.7 km", text(window, R.id.lbFromLast));
		// Selecting a stop removes the drive's start marker.
		assertNull(field(map, "startMarker"));
		camera = MapsActivity.getMap().getCameraPosition();
		// The camera zooms to 17 on the stop, which sits at the previous drive's finish latitude
		// of 55.7558.
		assertEquals(17f, camera.zoom, 0);
		assertEquals(55.7558, camera.target.latitude, 1e-9);
		assertTrue(field(routes.get(list.getAdapter().getItem(4)), "visible"));

		// Cancel: no route marker, no selected row.
		panel.findViewById(R.id.btnCancelSelection).performClick();
		assertNull(field(map, "idleMarker"));
		// Cancelling also hides the selection lamp on the stop row.
		assertEquals(View.INVISIBLE, row(list, 3).findViewById(R.id.lamp).getVisibility());

		// Clear: no track, no route, no panel.
		panel.findViewById(R.id.btnClearTrack).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing drops Core's track periods too, so a later load starts from null.
		assertNull(Core.getInstance().getTrackPeriods());
		assertTrue(((Map<?, ?>) field(map, "routePolylines")).isEmpty());
		assertNull(map.getSupportFragmentManager().findFragmentByTag("TRACK_HISTORY_FRAGMENT_TAG"));
	}

	@Test
	public void rangeWithoutPointsIsEmptyAndARefusalFails() throws Exception {
		MapsActivity map = openMap();
		View panel = openPanel(map);
		pickDay(panel, R.id.btnFromDate, 6);
		pickDay(panel, R.id.btnToDate, 6);
		show(panel);
		assertEquals(0, ((ListView) panel.findViewById(R.id.trackListView)).getCount());
		assertTrue(panel.findViewById(R.id.lbNoTrack).isShown());
		// An empty range is not a failure, so no toast is shown.
		assertNull(ShadowToast.getTextOfLatestToast());

		// The object is no longer the user's.
		server.find("objects", "oid", 101).put("owner", 2);
		show(panel);
		assertEquals(map.getString(R.string.abc_track_load_failed), ShadowToast.getTextOfLatestToast());
		// After the refusal the track periods are null, not the earlier empty result.
		assertNull(Core.getInstance().getTrackPeriods());
	}

	private static JSONObject point(Date time, double lat, double lon, double speed) throws Exception {
		return new JSONObject().put("time", time.getTime()).put("lat", lat).put("lon", lon).put("speed", speed);
	}

	@Test
	public void standingLongEnoughIsAStopAndShorterAPauseOfTheDrive() throws Exception {
		login("demo", "demo");
		server.list("tracks").put(new JSONObject().put("oid", 103).put("points", new JSONArray()
				// Moving from the first point: a drive starts there.
				.put(point(moscow(10, 10, 0), 55.73, 37.58, 30))
				.put(point(moscow(10, 10, 5), 55.74, 37.59, 30))
				// Standing for 2 minutes: a pause of the drive.
				.put(point(moscow(10, 10, 6), 55.741, 37.591, 0))
				.put(point(moscow(10, 10, 8), 55.741, 37.591, 0))
				.put(point(moscow(10, 10, 10), 55.75, 37.60, 30))
				// Standing for 15 minutes: a stop.
				.put(point(moscow(10, 10, 15), 55.76, 37.61, 0))
				.put(point(moscow(10, 10, 30), 55.76, 37.61, 0))
				// Moving at the end: the last drive.
				.put(point(moscow(10, 10, 40), 55.77, 37.62, 30))
				// A day of standing only: one stop.
				.put(point(moscow(11, 8, 0), 55.77, 37.62, 0))
				.put(point(moscow(11, 9, 0), 55.77, 37.62, 0))));
		// Reset to null so the wait below only passes once this request has filled the periods.
		Core.getInstance().setTrackPeriods(null);
		Core.getInstance().requestTrackPeriods(103, moscow(10, 0, 0), moscow(12, 0, 0));
		// Waits for both the periods to be set and the pending count to reach zero.
		Screens.waitFor(() -> Core.getInstance().getTrackPeriods() != null && Core.getInstance().getTrackPeriodsLeft() == 0);

		List<TrackItem> day = Core.getInstance().getTrackPeriods().segments.get(0).items;
		assertEquals(4, day.size());
		assertTrue(day.get(0) instanceof DayItem);
		DriveItem drive = (DriveItem) day.get(1);
		assertEquals(moscow(10, 10, 0), drive.startTime);
		assertEquals(moscow(10, 10, 15), drive.stopTime);
		// Six points: the five up to 10:10 plus the standing point at 10:15, which ends the drive.
		// The 2-minute standstill at 10:06 to 10:08 stays inside the drive.
		assertEquals(6, drive.route.segments.get(0).points.size());
		IdleItem stop = (IdleItem) day.get(2);
		assertEquals(moscow(10, 10, 30), stop.stopTime);
		// 900 s is the 15 minutes from 10:15 to 10:30.
		assertEquals(900, stop.duration);
		assertEquals(drive.distance, stop.distFromLast);
		// The stop's driveTime of 900 s matches the drive from 10:00 to 10:15, pause included.
		assertEquals(900, stop.driveTime);
		DriveItem last = (DriveItem) day.get(3);
		// The last drive starts where the stop ends, at 10:30, and ends at the final point at
		// 10:40.
		assertEquals(moscow(10, 10, 30), last.startTime);
		assertEquals(moscow(10, 10, 40), last.stopTime);

		day = Core.getInstance().getTrackPeriods().segments.get(1).items;
		assertEquals(2, day.size());
		// Day 11 holds its date row and one stop of 3600 s, from 08:00 to 09:00.
		assertEquals(3600, ((IdleItem) day.get(1)).duration);
	}

	@Test
	public void distancesAndDurationsAreFormatted() {
		Context context = RuntimeEnvironment.getApplication();
		// 950 stays in metres, while 1500 shows as 1.5 km with one decimal.
		assertEquals("950 m", DistanceFormatter.formatDistance(context, 950));
		assertEquals("1.5 km", DistanceFormatter.formatDistance(context, 1500));
		// 3725 s is 1 h 2 min 5 s; passing true drops the seconds.
		assertEquals("1 h 2 min 5 s", TrackFormat.formatDuration(context, 3725, false).trim());
		assertEquals("1 h 2 min", TrackFormat.formatDuration(context, 3725, true).trim());
		// 7205 s is 2 h 0 min 5 s, and the zero minutes part is left out.
		assertEquals("2 h 5 s", TrackFormat.formatDuration(context, 7205, false).trim());
		assertEquals("2 h", TrackFormat.formatDuration(context, 7205, true).trim());
		// Compared without trim, so the seconds-only form must carry no surrounding space.
		assertEquals("45 s", TrackFormat.formatDuration(context, 45, false));
	}
}
