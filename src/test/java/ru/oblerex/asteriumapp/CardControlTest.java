/*
 * Robolectric tests of the control card shown over the map: setting the interval, flipping
 * switches, sending commands, and opening the alarm and properties screens. Further tests cover
 * refusals by the server and the card for an object that has no controls. Each action is checked
 * by the toast that clickForToast waits for and by what the server then holds, either in the
 * object's settings or in its command list. Object 101 is the car, 102 the watch and 103 the
 * object without controls.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.SeekBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.device_control.DeviceControlFragment;
import ru.oblerex.asteriumapp.device_control.IntervalUtils;
import ru.oblerex.asteriumapp.device_control.UnavailableControlFragment;
import ru.oblerex.asteriumapp.device_control.g36.AlarmClocksActivity;
import ru.oblerex.asteriumapp.object_settings.ObjectSettingsActivity;
import ru.umka.umkaapp.R;

public class CardControlTest extends CardTestBase {

	/**
	 * The most recent command the server got is the last entry of its commands list. An empty list
	 * makes getJSONObject(-1) throw JSONException.
	 */
	private String lastCommand() throws JSONException {
		JSONArray commands = server.list("commands");
		return commands.getJSONObject(commands.length() - 1).getString("command");
	}

	/**
	 * Used for buttons that ask first: it clicks, presses OK in the confirmation dialog, and waits
	 * for the toast.
	 */
	private void confirm(View button, String done) throws InterruptedException {
		button.performClick();
		clickForToast(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE), done);
	}

	@Test
	public void cardSetsTheIntervalAndOptionsAndSendsCommands() throws Exception {
		DeviceControlFragment fragment = (DeviceControlFragment) openCard(101);
		View card = fragment.getView();
		String done = map.getString(R.string.abc_command_done);
		assertEquals("Car", text(card, R.id.lbObjectName));
		// A fresh car has no interval set, and the card shows it as Off.
		assertEquals("Off", text(card, R.id.lbInterval));

		((SeekBar) card.findViewById(R.id.sbInterval)).setProgress(IntervalUtils.nearestIndex(10));
		// The seek bar was moved to the position nearestIndex gives for 10 minutes. Once applied,
		// the interval is stored as 600 seconds.
		assertEquals("10 min", text(card, R.id.lbInterval));
		clickForToast(card.findViewById(R.id.btnApplyInterval), map.getString(R.string.abc_checkin_period_saved));
		assertEquals(600, settings(101).getLong("checkinPeriod"));

		clickForToast(card.findViewById(R.id.swStepCounter), done);
		// The switch is stored on the server as the string "1", while the object in Core reads it
		// as the boolean true.
		assertEquals("1", settings(101).getString("stepCounter"));
		assertTrue(Core.getInstance().getObject(101).settings.getBoolean("stepCounter"));

		clickForToast(card.findViewById(R.id.btnRing), done);
		assertEquals("ring", lastCommand());
		clickForToast(card.findViewById(R.id.btnFind), done);
		assertEquals("find", lastCommand());
		confirm(card.findViewById(R.id.btnRestart), done);
		assertEquals("restart", lastCommand());
		confirm(card.findViewById(R.id.btnShutdown), done);
		assertEquals("shutdown", lastCommand());
		// After shutdown, the object in Core is marked offline.
		assertFalse(Core.getInstance().getObject(101).online);

		card.findViewById(R.id.btnAlarmClocks).performClick();
		Intent alarms = nextScreen(map);
		assertEquals(AlarmClocksActivity.class.getName(), alarms.getComponent().getClassName());
		// Both screens get the object id under oid, and properties is opened with readonly false.
		assertEquals(101, alarms.getLongExtra("oid", 0));
		card.findViewById(R.id.btnProperties).performClick();
		Intent properties = nextScreen(map);
		assertEquals(ObjectSettingsActivity.class.getName(), properties.getComponent().getClassName());
		assertEquals(101, properties.getLongExtra("oid", 0));
		assertFalse(properties.getBooleanExtra("readonly", true));
	}

	@Test
	public void refusedRequestsAreReported() throws Exception {
		// The failure toasts carry the server's code: 8005 while the watch is offline and takes no
		// command, and 9002 once it belongs to another user.
		View card = openCard(102).getView();
		assertEquals("Watch", text(card, R.id.lbObjectName));
		// The watch is offline: it takes no command.
		clickForToast(card.findViewById(R.id.btnRing), map.getString(R.string.abc_command_failed, 8005));

		// The watch has been given to another user meanwhile.
		object(102).put("owner", 2);
		clickForToast(card.findViewById(R.id.swSmsAlert), map.getString(R.string.abc_command_failed, 9002));
		// A refused switch change flips the switch back off.
		assertFalse(((SwitchCompat) card.findViewById(R.id.swSmsAlert)).isChecked());
		clickForToast(card.findViewById(R.id.btnApplyInterval), map.getString(R.string.abc_checkin_period_failed, 9002));
	}

	@Test
	public void objectWithoutControlsGetsTheUnavailableCard() throws Exception {
		// Object 103 gets the unavailable card, whose properties button still opens the settings
		// screen with the object's id.
		assertTrue(openCard(103) instanceof UnavailableControlFragment);
		map.getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG").getView().findViewById(R.id.btnProperties).performClick();
		Intent properties = nextScreen(map);
		assertEquals(ObjectSettingsActivity.class.getName(), properties.getComponent().getClassName());
		assertEquals(103, properties.getLongExtra("oid", 0));
	}
}
