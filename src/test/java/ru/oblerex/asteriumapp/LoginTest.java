/*
 * Drives the login screen against the server that ServerTest provides. It covers a remembered
 * password login, a wrong password, empty fields, the demo button, a stopped server and a user
 * without a skytag. Each case checks which screen the next intent names and what Core, Prefs and
 * Wire hold afterwards. These singletons carry state from one step to the next within a test.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.oblerex.core.Prefs;
import ru.umka.umkaapp.R;

public class LoginTest extends ServerTest {

	/**
	 * Compares the title of the latest dialog Robolectric recorded with the given string resource,
	 * resolved through the dialog's own context. If no dialog was shown this throws a
	 * NullPointerException, so callers wait for a dialog first.
	 */
	private static void assertDialog(int titleRes) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(dialog.getContext().getString(titleRes), shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void passwordLoginWithRememberMeLogsInAgainOnTheNextStart() throws Exception {
		LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		((TextView) screen.findViewById(R.id.teUsername)).setText("alice");
		((TextView) screen.findViewById(R.id.tePassword)).setText("alice1");
		screen.findViewById(R.id.cbRememberMe).performClick();
		screen.findViewById(R.id.btnEnter).performClick();
		assertEquals(MapsActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
		assertEquals("alice#0002", Core.getInstance().getSkytag());
		assertEquals("alice1", Prefs.getInstance().getPassword());

		// Disconnecting first means the connected state checked below can only come from the new
		// screen logging in by itself with the remembered password.
		Wire.getInstance().disconnect();
		LoginActivityNew again = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.cbRememberMe)).isChecked());
		assertEquals(MapsActivity.class.getName(), nextScreen(again).getComponent().getClassName());
		assertTrue(Wire.getInstance().isConnected());
	}

	@Test
	public void wrongPasswordShowsTheAuthFailedDialog() throws Exception {
		LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		((TextView) screen.findViewById(R.id.teUsername)).setText("alice");
		((TextView) screen.findViewById(R.id.tePassword)).setText("wrong");
		screen.findViewById(R.id.btnEnter).performClick();
		// The failure arrives asynchronously, so the test polls until a dialog exists before it
		// reads the title.
		Screens.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertDialog(R.string.abc_auth_dialog_title);
		assertFalse(Wire.getInstance().isConnected());
		// After a failed attempt the enter button must be usable again so that the user can retry.
		assertTrue(screen.findViewById(R.id.btnEnter).isEnabled());
	}

	@Test
	public void emptyFieldsLogInAsDemo() throws Exception {
		assertEquals(MapsActivity.class.getName(), login("", "").getComponent().getClassName());
		assertEquals("demo#0000", Core.getInstance().getSkytag());
	}

	@Test
	public void demoButtonLogsInAsDemo() throws Exception {
		LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		screen.findViewById(R.id.btnDemo).performClick();
		assertEquals(MapsActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
		assertEquals("Demo", Wire.getInstance().getUserName());
	}

	@Test
	public void serverDownShowsTheNetworkFailureDialog() throws Exception {
		server.stop();
		LoginActivityNew screen = Robolectric.buildActivity(LoginActivityNew.class).setup().get();
		screen.findViewById(R.id.btnDemo).performClick();
		Screens.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertDialog(R.string.abc_net_fail_dialog_title);
		// A fresh server is started and stored in the field so that later tests find one running.
		server = Screens.startServer();
	}

	@Test
	public void userWithoutSkytagChoosesOneFirst() throws Exception {
		Intent next = login("bob", "bob123");
		assertEquals(ChangeSkytagActivity.class.getName(), next.getComponent().getClassName());
		// No skytag is stored for bob yet, so Core holds null until he chooses one.
		assertNull(Core.getInstance().getSkytag());
	}
}
