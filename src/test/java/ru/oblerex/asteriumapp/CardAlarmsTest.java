/*
 * Robolectric tests of the watch's alarm-clock screens reached from object 102's card: adding,
 * editing and deleting an alarm, and a save refused by the server. Each test opens the list with
 * openAlarms, opens the edit screen from the intent the list started, then drives the edit
 * screen's widgets and dialogs. Results are checked in object 102's stored settings under
 * alarmClock. After each save the list controller is paused and resumed so the list picks up the
 * change before its rows are checked.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.oblerex.asteriumapp.device_control.g36.AlarmClockEditActivity;
import ru.oblerex.asteriumapp.device_control.g36.AlarmClocksActivity;
import ru.umka.umkaapp.R;

public class CardAlarmsTest extends CardTestBase {
	/**
	 * Set by openAlarms; save and the delete steps pause and resume this controller to refresh the
	 * list.
	 */
	private ActivityController<AlarmClocksActivity> alarms;

	/** The watch's alarm clocks, from its card over the map. */
	private AlarmClocksActivity openAlarms() throws InterruptedException {
		// The click makes the map start the list screen, and nextScreen takes the intent that
		// started it.
		openCard(102).getView().findViewById(R.id.btnAlarmClocks).performClick();
		alarms = Robolectric.buildActivity(AlarmClocksActivity.class, nextScreen(map)).setup();
		return alarms.get();
	}

	private AlarmClockEditActivity edit(AlarmClocksActivity list) throws InterruptedException {
		return Robolectric.buildActivity(AlarmClockEditActivity.class, nextScreen(list)).setup().get();
	}

	/** Saves, and comes back to the list once the watch has the alarms. */
	private JSONArray save(AlarmClockEditActivity edit, int button) throws Exception {
		edit.findViewById(button).performClick();
		// The edit screen finishes only after the save has been answered, so this wait puts the
		// settings check after the alarms are stored.
		Screens.waitFor(edit::isFinishing);
		alarms.pause().resume();
		// These tests hold at most one alarm, so index 0 of the returned array is the one just
		// saved.
		return new JSONArray(settings(102).get("alarmClock").toString());
	}

	@Test
	public void alarmsAreAddedEditedAndDeleted() throws Exception {
		AlarmClocksActivity list = openAlarms();
		// Before any alarm exists the empty pane shows; after the first save it is hidden.
		assertEquals(View.VISIBLE, list.findViewById(R.id.paneNoAlarms).getVisibility());
		list.findViewById(R.id.btnAddAlarmClock).performClick();
		AlarmClockEditActivity add = edit(list);
		// Delete is hidden for a new alarm and shown when an existing alarm is opened, as the
		// delete step below relies on.
		assertEquals(View.GONE, add.findViewById(R.id.btnDeleteAlarm).getVisibility());
		type(add.getWindow().getDecorView(), R.id.teAlarmName, "School");
		add.findViewById(R.id.lbAlarmTime).performClick();
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Setting the time to 6:45 and pressing OK must leave the label reading "06:45",
		// zero-padded.
		time.updateTime(6, 45);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> "06:45".equals(text(add.getWindow().getDecorView(), R.id.lbAlarmTime)));
		add.findViewById(R.id.btnDayOfWeek).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Only items 5 and 6 are clicked, yet the summary then reads every day, so days 0 to 4
		// start ticked on a new alarm.
		shadowOf(days).clickOnItem(5);
		shadowOf(days).clickOnItem(6);
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> add.getString(R.string.abc_alarm_everyday).equals(text(add.getWindow().getDecorView(), R.id.lbWeekdays)));
		JSONObject saved = save(add, R.id.btnSaveAlarm).getJSONObject(0);
		assertEquals("School", saved.getString("name"));
		assertEquals(6, saved.getInt("hours"));
		assertEquals(45, saved.getInt("minutes"));
		// repeat is indexed by the dialog's item positions, so index 6 is one of the two days just
		// ticked.
		assertEquals(true, saved.getJSONArray("repeat").getBoolean(6));

		ListView rows = list.findViewById(R.id.listView);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(View.GONE, list.findViewById(R.id.paneNoAlarms).getVisibility());
		// Clicking the row opens the edit screen for that alarm.
		shadowOf(rows).performItemClick(0);
		AlarmClockEditActivity change = edit(list);
		((SwitchCompat) change.findViewById(R.id.swAlarmEnabled)).setChecked(false);
		// An alarm without a name gets the default title.
		type(change.getWindow().getDecorView(), R.id.teAlarmName, "");
		// The emptied name is stored as the default alarm-clock title, not as an empty string.
		saved = save(change, R.id.btnSaveAlarm).getJSONObject(0);
		assertFalse(saved.getBoolean("enabled"));
		assertEquals(change.getString(R.string.abc_title_alarm_clock), saved.getString("name"));

		shadowOf(rows).performItemClick(0);
		// The controller is kept so the screen can be paused while the deletion is still being
		// answered.
		ActivityController<AlarmClockEditActivity> removing = Robolectric.buildActivity(AlarmClockEditActivity.class, nextScreen(list)).setup();
		AlarmClockEditActivity remove = removing.get();
		remove.findViewById(R.id.btnDeleteAlarm).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The result that comes while the screen is paused still closes it.
		removing.pause();
		Screens.waitFor(remove::isFinishing);
		// After the refresh, the stored alarm array is empty and the empty pane shows again.
		alarms.pause().resume();
		assertEquals(0, new JSONArray(settings(102).get("alarmClock").toString()).length());
		assertEquals(View.VISIBLE, list.findViewById(R.id.paneNoAlarms).getVisibility());
	}

	@Test
	public void refusedSaveIsReported() throws Exception {
		AlarmClocksActivity list = openAlarms();
		list.findViewById(R.id.btnAddAlarmClock).performClick();
		AlarmClockEditActivity edit = edit(list);
		// The watch has been given to another user meanwhile.
		object(102).put("owner", 2);
		// Because the watch now has another owner, the save is refused. The screen shows the
		// try-later message and stays open, and no alarmClock entry is stored.
		edit.findViewById(R.id.btnSaveAlarm).performClick();
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& edit.getString(R.string.abc_saving_failed_try_later).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(edit.isFinishing());
		assertFalse(settings(102).has("alarmClock"));
	}
}
