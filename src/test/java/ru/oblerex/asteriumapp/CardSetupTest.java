/*
 * Robolectric tests of the watch setup panel in object 102's settings: phone numbers, SOS entries,
 * phonebook and whitelist, and the time zone and language chosen on picker screens. openSetup
 * waits for the fragment tagged CONTROL to have a view, because that view may come after setup
 * returns. pick plays the picker by hand: it builds the started picker, clicks the row showing the
 * label, and hands the picker's result back to the settings screen. Each save is checked by its
 * toast and by the value in object 102's stored settings.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.oblerex.asteriumapp.languagepicker.LanguagePickerActivity;
import ru.oblerex.asteriumapp.object_settings.ObjectSettingsActivity;
import ru.oblerex.asteriumapp.timezonepicker.TimezonePickerActivity;
import ru.umka.umkaapp.R;

public class CardSetupTest extends CardTestBase {
	/**
	 * Set by openSetup. pick reads the picker request from this screen and returns the result to
	 * it.
	 */
	private ObjectSettingsActivity screen;

	/** The watch's setup panel in its settings. */
	private View openSetup() throws InterruptedException {
		screen = openSettings("demo", "demo", 102);
		Screens.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("CONTROL").getView() != null);
		return screen.getSupportFragmentManager().findFragmentByTag("CONTROL").getView();
	}

	/**
	 * Depth-first search for a TextView whose whole text equals label. A TextView settles its own
	 * branch, ViewGroups recurse into their children, and any other view gives false.
	 */
	private static boolean shows(View view, String label) {
		if (view instanceof TextView) {
			return label.equals(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), label)) {
				return true;
			}
		}
		return false;
	}

	/** Picks the row showing the label in the picker that the screen started for a result, and hands the result back. */
	private void pick(Class<? extends Activity> pickerClass, String label) throws InterruptedException {
		// This call consumes the request, so each pick must follow exactly one picker launch from
		// the screen.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(pickerClass.getName(), request.getComponent().getClassName());
		Activity picker = Robolectric.buildActivity(pickerClass, request).setup().get();
		ListView list = picker.findViewById(R.id.listView);
		// The picker may fill its list after setup, so this waits for at least one row.
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView builds a row for each position so its text can be compared. Every matching
			// row is clicked, not only the first.
			if (shows(list.getAdapter().getView(i, null, list), label)) {
				shadowOf(list).performItemClick(i);
			}
		}
		// The picker sets its result when the row is clicked, and receiveResult delivers that
		// result to the screen as the reply to its request.
		shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void watchPhonesAreSaved() throws Exception {
		View setup = openSetup();
		assertEquals("+79001112233", text(setup, R.id.tePrimaryPhone));
		type(setup, R.id.tePrimaryPhone, "+7 900 555-00-01");
		clickForToast(setup.findViewById(R.id.btnSavePrimaryPhone), screen.getString(R.string.abc_primary_phone_applied));
		// The number is stored exactly as typed, spaces and dash included.
		assertEquals("+7 900 555-00-01", settings(102).getString("primaryPhoneNumber"));
		type(setup, R.id.teSlavePhone, "+79005550002");
		clickForToast(setup.findViewById(R.id.btnSaveSlavePhone), screen.getString(R.string.abc_slave_phone_applied));
		assertEquals("+79005550002", settings(102).getString("slavePhoneNumber"));
		type(setup, R.id.teSimNumber, "+79005550003");
		clickForToast(setup.findViewById(R.id.btnSaveSimNumber), screen.getString(R.string.abc_sim_number_saved));
		assertEquals("+79005550003", settings(102).getString("simNumber1"));

		// Only SOS slots 1 and 3 are filled; slot 3 is index 2 in sosPhones.
		type(setup, R.id.teSosPhone1, "112");
		type(setup, R.id.teSosPhone3, "+79005550004");
		clickForToast(setup.findViewById(R.id.btnSaveSosPhones), screen.getString(R.string.abc_sos_numbers_saved));
		assertEquals("+79005550004", settings(102).getJSONArray("sosPhones").getJSONObject(2).getString("phone"));
		type(setup, R.id.teContactName1, "Mum");
		type(setup, R.id.teContactPhone1, "+79005550005");
		clickForToast(setup.findViewById(R.id.btnSavePhoneBook), screen.getString(R.string.abc_phonebook_saved));
		assertEquals("Mum", settings(102).getJSONArray("phonebook").getJSONObject(0).getString("name"));
		type(setup, R.id.teWhitelistName2, "Dad");
		type(setup, R.id.teWhitelistPhone2, "+79005550006");
		clickForToast(setup.findViewById(R.id.btnSaveWhitelist), screen.getString(R.string.abc_g36_while_list_saved));
		// Whitelist row 2 is index 1 in phoneWhitelist.
		assertEquals("+79005550006", settings(102).getJSONArray("phoneWhitelist").getJSONObject(1).getString("phone"));
		// What the server took comes back into the fields.
		assertEquals("112", text(setup, R.id.teSosPhone1));
		// The fields show what came back from the server, not only what was typed.
		assertEquals("Dad", text(setup, R.id.teWhitelistName2));
	}

	@Test
	public void timeZoneAndLanguageArePickedAndSaved() throws Exception {
		View setup = openSetup();
		// The watch starts on Russian.
		assertEquals("Russian", text(setup, R.id.lbLanguage));
		setup.findViewById(R.id.btnTimezone).performClick();
		pick(TimezonePickerActivity.class, "(GMT+09:00) Tokyo");
		// The label is trimmed before comparing.
		Screens.waitFor(() -> "(GMT+09:00) Tokyo".equals(text(setup, R.id.lbTimezone).trim()));
		setup.findViewById(R.id.btnLanguage).performClick();
		pick(LanguagePickerActivity.class, "German");
		assertEquals("German", text(setup, R.id.lbLanguage));
		clickForToast(setup.findViewById(R.id.btnSaveRegional), screen.getString(R.string.abc_regional_settings_saved));
		// The saved values are a zone id and a language code rather than the labels: Tokyo is
		// stored as Asia/Tokyo and German as de, and both are sent only by the regional save.
		assertEquals("Asia/Tokyo", settings(102).getString("timezone"));
		assertEquals("de", settings(102).getString("language"));
	}

	@Test
	public void refusedChangesAreReported() throws Exception {
		View setup = openSetup();
		// Text that is not a phone number is refused with code 1, even before any ownership
		// change.
		type(setup, R.id.tePrimaryPhone, "call me");
		clickForToast(setup.findViewById(R.id.btnSavePrimaryPhone), screen.getString(R.string.abc_primary_phone_failed, 1));
		type(setup, R.id.teSosPhone2, "nine");
		clickForToast(setup.findViewById(R.id.btnSaveSosPhones), screen.getString(R.string.abc_sos_numbers_failed, 1));

		// The watch has been given to another user meanwhile.
		object(102).put("owner", 2);
		// Once the watch has another owner, every save fails with code 9002, and the primary phone
		// keeps its first value.
		clickForToast(setup.findViewById(R.id.btnSaveSlavePhone), screen.getString(R.string.abc_slave_phone_failed, 9002));
		clickForToast(setup.findViewById(R.id.btnSaveSimNumber), screen.getString(R.string.abc_sim_number_save_failed, 9002));
		clickForToast(setup.findViewById(R.id.btnSavePhoneBook), screen.getString(R.string.abc_phonebook_failed, 9002));
		clickForToast(setup.findViewById(R.id.btnSaveWhitelist), screen.getString(R.string.abc_g36_white_list_failed, 9002));
		clickForToast(setup.findViewById(R.id.btnSaveRegional), screen.getString(R.string.abc_regional_settings_failed, 9002));
		assertEquals("+79001112233", settings(102).getString("primaryPhoneNumber"));
	}
}
