/*
 * Robolectric tests of an object's settings screen: the name check and save, deletion after
 * confirmation, and refusal of both once the object has another owner. Results are checked through
 * the toast or the dialog that follows, through the server's object and hub records, and through
 * Core's copy.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.object_settings.ObjectSettingsActivity;
import ru.umka.umkaapp.R;

public class CardSettingsTest extends CardTestBase {

	/**
	 * The expected message names object 103's IMEI, so this helper is only valid on object 103's
	 * screen.
	 */
	private static void confirmDelete(ObjectSettingsActivity screen) {
		screen.findViewById(R.id.btnDelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.abc_are_you_sure_to_delete_device, Core.getInstance().getObject(103).getImei()), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * The result dialog appears only after the server answers, so this waits for a dialog other
	 * than previous.
	 */
	private static AlertDialog nextDialog(AlertDialog previous) throws InterruptedException {
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void nameIsCheckedAndSaved() throws Exception {
		ObjectSettingsActivity screen = openSettings("demo", "demo", 101);
		EditText name = screen.findViewById(R.id.lbObjectName);
		assertEquals("Car", name.getText().toString());
		// A name made only of spaces counts as missing and is marked as an error on the field.
		name.setText("  ");
		screen.findViewById(R.id.btnApply).performClick();
		assertEquals(screen.getString(R.string.abc_err_object_must_have_a_name), name.getError().toString());

		// The trailing space is trimmed before saving.
		name.setText("Family car ");
		clickForToast(screen.findViewById(R.id.btnApply), screen.getString(R.string.abc_object_card_saved));
		assertTrue(screen.isFinishing());
		assertEquals("Family car", object(101).getString("name"));
		assertEquals("Family car", Core.getInstance().getObject(101).name);
	}

	@Test
	public void objectIsDeletedAfterConfirmation() throws Exception {
		ObjectSettingsActivity screen = openSettings("demo", "demo", 103);
		// Adding 103 to the WORK hub lets the test check that deleting the object also removes it
		// from the hub.
		server.find("hubs", "id", HubsTest.WORK).getJSONArray("objects").put(103);
		confirmDelete(screen);
		AlertDialog done = nextDialog(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(screen.getString(R.string.abc_device_deleted), shadowOf(done).getMessage().toString());
		assertNull(object(103));
		assertEquals("[]", server.find("hubs", "id", HubsTest.WORK).getJSONArray("objects").toString());
		// Core's copy can go after the result dialog has shown, so the test waits for it.
		Screens.waitFor(() -> Core.getInstance().getObject(103) == null);
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(screen::isFinishing);
	}

	@Test
	public void refusedChangesAreReported() throws Exception {
		ObjectSettingsActivity screen = openSettings("demo", "demo", 103);
		// The object has been given to another user meanwhile.
		object(103).put("owner", 2);
		((EditText) screen.findViewById(R.id.lbObjectName)).setText("Cottage");
		// With another owner the server refuses: the save fails and the screen stays open, then
		// deletion also fails and the name stays Home.
		clickForToast(screen.findViewById(R.id.btnApply), screen.getString(R.string.abc_object_card_save_failed));
		assertFalse(screen.isFinishing());

		confirmDelete(screen);
		AlertDialog failed = nextDialog(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(screen.getString(R.string.abc_err_unable_to_delete_device), shadowOf(failed).getMessage().toString());
		assertEquals("Home", object(103).getString("name"));
	}
}
