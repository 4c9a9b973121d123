/*
 * Drives ChangeSkytagActivity against the server through four cases: a first choice after login,
 * input checks, refusal of a taken name, and paid renaming. The screen is built either from the
 * intent that login returns or, through edit, in edit mode. In edit mode the test must wait for
 * the free-change count and the price bar before applying. Each apply types a name and presses
 * apply. Results are read from toasts, alert dialogs, the next started screen, and the skytag and
 * balance kept by Core.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.wire.Wire;
import ru.umka.umkaapp.R;

public class ChangeSkytagTest extends ServerTest {

	private ChangeSkytagActivity open(Intent intent) {
		return Robolectric.buildActivity(ChangeSkytagActivity.class, intent).setup().get();
	}

	private ChangeSkytagActivity edit() throws InterruptedException {
		ChangeSkytagActivity screen = open(new Intent().putExtra("edit", true));
		TextView count = screen.findViewById(R.id.lbFreeSlots);
		// The label holds a digit only once the free-change count has arrived, and the price bar
		// must be shown as well; applying before both would race the load.
		Screens.waitFor(() -> count.getText().toString().matches(".*\\d.*") && screen.findViewById(R.id.priceBar).isShown());
		return screen;
	}

	private static void apply(ChangeSkytagActivity screen, String skytag) {
		((TextView) screen.findViewById(R.id.teNewSkytag)).setText(skytag);
		screen.findViewById(R.id.btnApply).performClick();
	}

	private static void assertToast(int res) throws InterruptedException {
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(res), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void choosingASkytagOpensTheMap() throws Exception {
		// login's result is the intent this screen is built from, so the activity opens as it
		// would right after signing in.
		ChangeSkytagActivity screen = open(login("bob", "bob123"));
		apply(screen, "bobby");
		assertEquals(MapsActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
		// The server returns the chosen name with "#" and a four-digit number added, so "bobby"
		// comes back as "bobby#0003".
		assertEquals("bobby#0003", Core.getInstance().getSkytag());
	}

	@Test
	public void inputIsChecked() throws Exception {
		ChangeSkytagActivity screen = open(login("bob", "bob123"));
		// A single space counts as too short; a name containing "#" is refused with its own toast.
		apply(screen, " ");
		assertToast(R.string.abc_toast_type_longer_name);
		apply(screen, "bob#1");
		assertToast(R.string.abc_toast_exclude_sharp_from_skytag);
		// Disconnecting lets the same test log in again, this time as alice, who already has a
		// skytag.
		Wire.getInstance().disconnect();
		login("alice", "alice1");
		// Applying alice's current name in edit mode raises a dialog rather than a toast.
		apply(edit(), "alice");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.abc_type_different_name), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void takenSkytagIsRefused() throws Exception {
		ChangeSkytagActivity screen = open(login("bob", "bob123"));
		// This differs only in case from alice's name, yet the server refuses it, and Core is left
		// with no skytag.
		apply(screen, "Alice");
		assertToast(R.string.abc_toast_unable_to_apply_skytag);
		assertEquals(null, Core.getInstance().getSkytag());
	}

	@Test
	public void freeChangesFirstThenPaidFromTheBalance() throws Exception {
		login("alice", "alice1");
		ChangeSkytagActivity screen = edit();
		// Alice starts with one free change, so the first rename goes through with no dialog.
		assertEquals(screen.getString(R.string.abc_free_skytag_changes, "1"), ((TextView) screen.findViewById(R.id.lbFreeSlots)).getText().toString());
		apply(screen, "alicia");
		nextScreen(screen);

		screen = edit();
		apply(screen, "ally");
		// With no free changes left, applying asks to confirm a paid change; accepting it takes
		// the price off the balance, leaving 50.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextScreen(screen);
		assertEquals("ally#0002", Core.getInstance().getSkytag());
		assertEquals(50, Core.getInstance().getFirstBalanceAmount());

		// Clearing the earlier dialog makes sure getLatestAlertDialog below can only return the
		// one this apply raises.
		ShadowAlertDialog.reset();
		apply(edit(), "al");
		// The balance no longer covers the price, so the positive button offers a top-up instead,
		// and the skytag stays as it was.
		assertEquals(screen.getString(R.string.abc_top_up), ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("ally#0002", Core.getInstance().getSkytag());
	}
}
