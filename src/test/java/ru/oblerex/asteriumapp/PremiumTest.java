/*
 * Exercises buying coins and a premium period from the map's drawer header against the in-process
 * server, and the ad banner shown to users without premium. Each test opens the map through the
 * inherited login helpers and drives the header's list dialogs through pick. It then polls
 * Screens.waitFor until the reply has reached Core before asserting on Core's balance and premium
 * date and on the header views. The reset before each test clears the static banner field and the
 * dialog shadow, so a test sees only its own banner and dialogs.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.track.TrackFormat;
import ru.umka.umkaapp.R;

public class PremiumTest extends ServerTest {

	/** The map keeps its banner in a static field; an earlier test's banner stays in that test's screen. */
	@Before
	public void dropBanner() throws Exception {
		// The field is private and static, so it is reached by reflection and set with a null
		// target.
		Field banner = MapsActivity.class.getDeclaredField("adView");
		banner.setAccessible(true);
		banner.set(null, null);
		// Without this reset, pick's first "before" dialog could be one left by an earlier test.
		ShadowAlertDialog.reset();
	}

	/** Clicks the drawer header's button and the item of the list dialog it opens. */
	private static void pick(MapsActivity map, int button, int item) throws InterruptedException {
		// The dialog on screen before the click is kept so the wait can tell by identity when a
		// new one has opened, even one of the same kind.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		map.drawer.getHeader().findViewById(button).performClick();
		// The click's work and the dialog's creation run on the main looper, so the looper is run
		// until the latest dialog changes.
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static ViewGroup adFrame(MapsActivity map) {
		return map.findViewById(R.id.adFrame);
	}

	@Test
	public void coinsAreBoughtThroughGooglePlay() throws Exception {
		MapsActivity map = openMap();
		pick(map, R.id.btnBuyCoins, 0);
		// Without payNextPurchase beforehand this purchase is not credited, and the balance stays
		// at 0.
		assertEquals(0, Core.getInstance().getFirstBalanceAmount());

		// Arms the billing client so that the next purchase completes and is credited.
		BillingClient.payNextPurchase();
		pick(map, R.id.btnBuyCoins, 0);
		// Waiting only for a nonzero balance and then checking the exact 100 keeps a wrong amount
		// from being hidden by the wait.
		Screens.waitFor(() -> Core.getInstance().getFirstBalanceAmount() > 0);
		assertEquals(100, Core.getInstance().getFirstBalanceAmount());
		assertEquals("100 coins", ((TextView) map.drawer.getHeader().findViewById(R.id.lbUserBalance)).getText().toString());
	}

	@Test
	public void premiumIsBoughtFromTheBalance() throws Exception {
		MapsActivity map = openMap("alice", "alice1");
		// Before buying, the ad frame holds one child, the banner.
		assertEquals(1, adFrame(map).getChildCount());

		pick(map, R.id.btnGoPremium, 2);
		// For option 2 the dialog's positive button carries the top-up label instead of confirming
		// a purchase.
		assertEquals(map.getString(R.string.abc_top_up), ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		pick(map, R.id.btnGoPremium, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> Core.getInstance().isPremium());
		// The remaining milliseconds are divided by 86,400,000 a day; 30 days less the few
		// milliseconds spent since the purchase still rounds to 30.
		assertEquals(30, Math.round((Core.getInstance().getPremiumUntil().getTime() - System.currentTimeMillis()) / (24 * 3600 * 1000.0)));
		assertEquals(50, Core.getInstance().getFirstBalanceAmount());
		// After the purchase the banner is gone from the frame.
		assertEquals(0, adFrame(map).getChildCount());
		View header = map.drawer.getHeader();
		assertEquals(View.VISIBLE, header.findViewById(R.id.lbPremium).getVisibility());
		assertEquals(R.mipmap.ic_star_prem, shadowOf(((ImageView) header.findViewById(R.id.imgStar)).getDrawable()).getCreatedFromResId());
		// The app's own date formatter is used so the check follows its format, and contains
		// allows other text in the label.
		String date = TrackFormat.formatDate(map, Core.getInstance().getPremiumUntil());
		assertTrue(((TextView) header.findViewById(R.id.lbPremiumUntil)).getText().toString().contains(date));
	}

	@Test
	public void nonPremiumUsersSeeABannerForTheirLocation() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(55.75);
		here.setLongitude(37.61);
		here.setAccuracy(12);
		// The permission and last known location must be in place before openMap, when the map
		// reads them for its ad request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		MapsActivity map = openMap();
		assertTrue(adFrame(map).getChildAt(0) instanceof AdView);
		// The request is kept in a private static field, so it is read by reflection with a null
		// target.
		Field request = MapsActivity.class.getDeclaredField("adRequest");
		request.setAccessible(true);
		assertEquals(55.75, ((AdRequest) request.get(null)).getLocation().getLatitude(), 1e-9);
	}
}
