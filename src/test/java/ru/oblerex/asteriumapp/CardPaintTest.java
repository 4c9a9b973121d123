/*
 * Robolectric tests of the paid marker colour screen. A colour is picked by touching the picker,
 * and its price is shown; applying it either charges the user's balance, is refused, or offers a
 * top-up. openPaint reaches the screen through the object's settings and waits for the
 * PAINT_MARKER price before any pick. Between steps the tests change user 2's balance on the
 * server, then check the hue both in the server's object and in Core.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.object_settings.ObjectPaintActivity;
import ru.oblerex.asteriumapp.object_settings.ObjectSettingsActivity;
import ru.umka.umkaapp.R;

public class CardPaintTest extends CardTestBase {

	/** Opens the marker colour screen from the object's settings, once the price has come. */
	private ObjectPaintActivity openPaint(String user, String password, long oid) throws InterruptedException {
		ObjectSettingsActivity settings = openSettings(user, password, oid);
		settings.findViewById(R.id.btnChangeColor).performClick();
		ObjectPaintActivity paint = Robolectric.buildActivity(ObjectPaintActivity.class, nextScreen(settings)).setup().get();
		Screens.waitFor(() -> Core.getInstance().getPrice("PAINT_MARKER") != null);
		return paint;
	}

	/** Touches the picker's cell of the hue (a multiple of 12; 0 is gray). */
	private static void pick(ObjectPaintActivity paint, int hue) {
		View picker = paint.findViewById(R.id.colorPicker);
		// The picker is treated as 30 equal columns, one per 12 degrees of hue, and x is the
		// centre of the hue's column. For hue 120 that is column 10, so x = 10.5 / 30 of the
		// width.
		float x = (hue / 12 + 0.5f) * picker.getWidth() / 30;
		long now = SystemClock.uptimeMillis();
		// Only ACTION_UP is sent, and the code label must then show the picked hue.
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, picker.getHeight() / 2f, 0));
		assertEquals(paint.getString(R.string.abc_color_code, hue), ((TextView) paint.findViewById(R.id.lbColorCode)).getText().toString());
	}

	@Test
	public void colourIsPaidFromTheBalance() throws Exception {
		ObjectPaintActivity paint = openPaint("alice", "alice1", 201);
		pick(paint, 120);
		assertEquals(View.VISIBLE, paint.findViewById(R.id.priceBar).getVisibility());
		// Hue 120 is priced at 50 coins.
		assertEquals("50 coins", ((TextView) paint.findViewById(R.id.lbPrice)).getText().toString());

		// The balance has been spent elsewhere meanwhile: the server refuses.
		server.user(2).put("balance", 20);
		// The balance is now 20, below the price, so the server refuses after the confirmation and
		// the hue stays 300.
		paint.findViewById(R.id.btnApply).performClick();
		clickForToast(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE), paint.getString(R.string.abc_marker_color_change_failed));
		assertEquals(300, object(201).getInt("hue"));

		// With 150 the charge goes through: hue 120 is set on the server and in Core, and 150 - 50
		// leaves 100.
		server.user(2).put("balance", 150);
		paint.findViewById(R.id.btnApply).performClick();
		clickForToast(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE), paint.getString(R.string.abc_marker_color_applied));
		assertTrue(paint.isFinishing());
		assertEquals(120, object(201).getInt("hue"));
		assertEquals(120, Core.getInstance().getObject(201).hue);
		assertEquals(100, Core.getInstance().getFirstBalanceAmount());
	}

	@Test
	public void lowBalanceOffersATopUpAndGrayIsFree() throws Exception {
		// For the demo user, a paid colour brings up a top-up offer instead of charging, and the
		// hue stays 200.
		ObjectPaintActivity paint = openPaint("demo", "demo", 102);
		pick(paint, 120);
		paint.findViewById(R.id.btnApply).performClick();
		assertEquals(paint.getString(R.string.abc_top_up), ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(200, object(102).getInt("hue"));
		assertFalse(paint.isFinishing());

		// Hue 0 is gray and free: the price bar hides, applying needs no confirmation, and the
		// balance stays 0.
		pick(paint, 0);
		assertEquals(View.INVISIBLE, paint.findViewById(R.id.priceBar).getVisibility());
		clickForToast(paint.findViewById(R.id.btnApply), paint.getString(R.string.abc_marker_color_applied));
		assertEquals(0, object(102).getInt("hue"));
		assertEquals(0, Core.getInstance().getFirstBalanceAmount());
	}
}
