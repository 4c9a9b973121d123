/*
 * Tests the watch-adding form. Once Core's device list has loaded, the form's fields are filled
 * and onClickAdd is called directly. Local checks write their error to lbError and open no dialog.
 * Valid input is sent over REST, and the reply appears in an alert dialog after a progress dialog.
 * ApiClient's singleton token is cleared by reflection before each test, and the two set-up SMS
 * buttons are checked for their address and text prefixes.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.oblerex.asteriumapp.api2.ApiClient;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.watch.AddDeviceActivity;
import ru.umka.umkaapp.R;

/** The watch form: its checks, creation over REST with the login's credentials, its error codes, its set-up SMS. */
public class WizardWatchTest extends ServerTest {
	private AddDeviceActivity screen;

	@Before
	public void forgetRestToken() throws Exception {
		// The REST client keeps its token for the process; an earlier test's server gave it.
		Field token = ApiClient.class.getDeclaredField("authToken");
		token.setAccessible(true);
		// Clearing authToken on the singleton means the next REST request carries no token from an
		// earlier test.
		token.set(ApiClient.getInstance(), null);
	}

	private void open() throws InterruptedException {
		// The form is only built once Core reports the device list as loaded.
		Screens.waitFor(() -> Core.getInstance().isDeviceListLoaded());
		screen = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
	}

	private void add(String name, String id, String phone) throws Exception {
		((TextView) screen.findViewById(R.id.teName)).setText(name);
		((TextView) screen.findViewById(R.id.teDeviceId)).setText(id);
		((TextView) screen.findViewById(R.id.tePhone)).setText(phone);
		// Called directly rather than through a click, so the View argument is null.
		screen.onClickAdd(null);
	}

	private String error() {
		return ((TextView) screen.findViewById(R.id.lbError)).getText().toString();
	}

	/** Waits for the dialog that answers the request (after the progress dialog), and returns its message. */
	private static String answer() throws InterruptedException {
		// ProgressDialog is itself an AlertDialog, so the wait skips it and stops at the dialog
		// that carries the answer.
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void inputIsChecked() throws Exception {
		login("alice", "alice1");
		open();
		// The empty name is reported before anything else.
		add("", "861234567890123", "");
		assertEquals(screen.getString(R.string.abc_enter_device_name), error());
		// A nine-digit ID is rejected as incorrect.
		add("Kid", "861234567", "");
		assertEquals(screen.getString(R.string.abc_err_please_enter_correct_id), error());
		// Failed local checks never reach the server, so no dialog has been shown.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void watchIsCreatedForTheLoggedInUser() throws Exception {
		login("alice", "alice1");
		open();
		add("Kid", "861234567890123", "+79005550123");
		assertEquals(screen.getString(R.string.abc_device_added), answer());
		// The new watch must appear in Core's objects with status 400.
		Screens.waitFor(() -> Core.getInstance().getObjects().values().stream().anyMatch(d -> "Kid".equals(d.name) && d.status == 400));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(screen::isFinishing);
		// The server must record the watch under the test expects for alice, owner 2.
		assertEquals(2, server.find("devices", "imei", "861234567890123").getLong("owner"));
	}

	@Test
	public void errorCodesAreTold() throws Exception {
		login("demo", "demo");
		open();
		add("Kid", "869999999999999", "");
		assertEquals(screen.getString(R.string.abc_err_device_id_not_found_simple), answer());
		// Resetting forgets the previous answer dialog, so answer waits for the new one.
		ShadowAlertDialog.reset();
		add("Kid", "861234567890456", "");
		assertEquals(screen.getString(R.string.abc_err_device_already_registered), answer());

		// The REST login is refused: the password has been changed meanwhile.
		forgetRestToken();
		// With the password changed under the server's lock and the token cleared, the REST login
		// fails and the add is expected to be reported as failed.
		synchronized (server) {
			server.find("users", "login", "demo").put("password", "changed");
		}
		ShadowAlertDialog.reset();
		add("Kid", "861234567890123", "");
		assertEquals(screen.getString(R.string.abc_err_fail_to_add_device), answer());
	}

	@Test
	public void setUpSmsGoesToTheWatchNumber() throws Exception {
		login("alice", "alice1");
		open();
		((TextView) screen.findViewById(R.id.tePhone)).setText("+79005550123");
		screen.onClickSms1(null);
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertEquals("+79005550123", sms.getStringExtra("address"));
		// Each set-up button sends to the typed number a text with its own fixed prefix.
		assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).startsWith("pw,123456,"));
		screen.onClickSms2(null);
		assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("pw,523681,"));
	}
}
