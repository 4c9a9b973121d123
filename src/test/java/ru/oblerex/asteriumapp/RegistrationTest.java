/*
 * Drives the registration and password-recovery screens by typing into their fields and calling
 * their click handlers directly. Input that fails a local check shows its message in the error
 * label at once. Requests that reach the server end in an alert dialog whose message answer()
 * waits for and reads. A successful registration is confirmed in the server's users collection.
 * Also covered are the hand-off of the typed phone to the SMS set-up screen and a recovery reply
 * that arrives while the screen is paused.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.oblerex.asteriumapp.registration.PasswordRecoveryActivity;
import ru.oblerex.asteriumapp.registration.RegistrationActivity;
import ru.umka.umkaapp.R;

public class RegistrationTest extends ServerTest {

	/**
	 * EditText extends TextView, so the cast serves every input field.
	 */
	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** Waits for the answer dialog and returns its message. */
	private static String answer() throws InterruptedException {
		// ProgressDialog is itself an AlertDialog, so the wait skips it and stops only at the
		// dialog carrying the answer.
		Screens.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The reset makes the next answer() call wait for a fresh dialog instead of returning this
		// one again.
		ShadowAlertDialog.reset();
		return shadowOf(dialog).getMessage().toString();
	}

	private static String error(Activity screen) {
		return ((TextView) screen.findViewById(R.id.lbError)).getText().toString();
	}

	@Test
	public void registrationChecksItsFieldsAndShowsEachErrorCode() throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist before
		// typing.
		RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		type(screen, R.id.teEmail, "a@b");
		// "a@b" is rejected locally, before any request, so the label can be read at once without
		// waiting.
		screen.onClickRegister(null);
		assertEquals(screen.getString(R.string.abc_err_please_enter_correct_email), error(screen));
		type(screen, R.id.teEmail, "new@example.com");
		type(screen, R.id.teDeviceId, "12345");
		screen.onClickRegister(null);
		assertEquals(screen.getString(R.string.abc_err_please_enter_correct_id), error(screen));

		// With a valid email, each device id typed here draws a different server reply, each read
		// through answer().
		type(screen, R.id.teDeviceId, "861234567890999");
		screen.onClickRegister(null);
		assertEquals(screen.getString(R.string.abc_err_device_id_not_found), answer());
		type(screen, R.id.teDeviceId, "861234567890456");
		screen.onClickRegister(null);
		assertEquals(screen.getString(R.string.abc_err_device_already_registered), answer());
		// Only the email changes here; the device id stays as last typed.
		type(screen, R.id.teEmail, "alice@example.com");
		screen.onClickRegister(null);
		assertEquals(screen.getString(R.string.abc_err_user_already_exists), answer());

		type(screen, R.id.teEmail, "new@example.com");
		type(screen, R.id.teDeviceId, "861234567890123");
		screen.onClickRegister(null);
		assertEquals(screen.getString(R.string.abc_reg_successfull), answer());
		// Success is checked on the server too, by finding the new account in its users
		// collection.
		assertTrue(server.find("users", "email", "new@example.com") != null);
	}

	@Test
	public void registrationOpensTheSmsSetUp() {
		RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		type(screen, R.id.tePhone, "+70001112233");
		screen.onClickSetup(null);
		// getNextStartedActivity only returns the intent, so the test builds the SMS screen from
		// it itself to see the phone carried across.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(SmsConfigActivity.class.getName(), next.getComponent().getClassName());
		SmsConfigActivity sms = Robolectric.buildActivity(SmsConfigActivity.class, next).setup().get();
		assertEquals("+70001112233", ((TextView) sms.findViewById(R.id.tePhone)).getText().toString());
	}

	@Test
	public void recoveryChecksTheAddressAndReportsAnUnknownOne() throws Exception {
		// The controller is kept so the screen can be paused and resumed below.
		ActivityController<PasswordRecoveryActivity> controller = Robolectric.buildActivity(PasswordRecoveryActivity.class).setup();
		PasswordRecoveryActivity screen = controller.get();
		type(screen, R.id.teEmail, "x@y");
		screen.onClickRecover(null);
		assertEquals(screen.getString(R.string.abc_err_please_enter_correct_email), error(screen));
		type(screen, R.id.teEmail, "nobody@example.com");
		screen.onClickRecover(null);
		assertEquals(screen.getString(R.string.abc_err_user_not_found_by_email), answer());
		type(screen, R.id.teEmail, "bob@example.com");
		screen.onClickRecover(null);
		// The reply comes while the screen is paused, and shows when it resumes.
		controller.pause();
		// No dialog should appear while paused, so there is nothing for waitFor to poll; a fixed
		// sleep and one idle let the reply be handled first.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		controller.resume();
		assertEquals(screen.getString(R.string.abc_password_recovered), answer());
	}
}
