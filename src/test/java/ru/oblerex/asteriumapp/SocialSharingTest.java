/*
 * Robolectric tests of sharing the app on a social network and of the share bonus. Each test signs
 * in through openSocialMap, then drives either the map's bonus banner or the drawer, and checks
 * the intent, dialog or activity result that follows. assertBonusPaid is the shared end check: it
 * waits for the success toast and a balance of 200, then reads Core's remaining bonus and the
 * server's appShares list. drawerItem selects a drawer entry, confirms the dialog only for entry
 * 6, and returns the intent the map started next.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.CoreUtils;
import ru.oblerex.asteriumapp.social.FacebookPostActivity;
import ru.oblerex.asteriumapp.social.GooglePostActivity;
import ru.umka.umkaapp.R;

public class SocialSharingTest extends SocialTestBase {

	private static String string(int res, Object... args) {
		return RuntimeEnvironment.getApplication().getString(res, args);
	}

	/** The server paid Alice's share bonus once: 150 + 50 coins, and she has no bonus left. */
	private void assertBonusPaid() throws Exception {
		// Both conditions are waited for rather than asserted, since the toast and the new balance
		// arrive some time after the click or result.
		Screens.waitFor(() -> string(R.string.abc_toast_app_sharing_ok).equals(ShadowToast.getTextOfLatestToast()));
		Screens.waitFor(() -> Core.getInstance().getFirstBalanceAmount() == 200);
		assertEquals(0, Core.getInstance().getShareBonus());
		// Exactly one appShares record on the server, so a second payout for the same share would
		// fail here.
		assertEquals(1, server.list("appShares").length());
	}

	/** Picks the drawer item and confirms when it asks. */
	private static Intent drawerItem(MapsActivity map, int id) throws Exception {
		map.drawer.setSelection(id, true);
		// In this helper only entry 6 raises a confirmation dialog, and its message must be the
		// share text formatted with the signed-in user's tag.
		if (id == 6) {
			AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(string(R.string.abc_app_share_message, "alice#0002"), shadowOf(confirm).getMessage().toString());
			// Pressing the positive button lets the share go on; nextScreen then returns the
			// intent that the share started.
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		return nextScreen(map);
	}

	@Test
	public void theBonusBannerSharesOnVkAndTheBonusIsPaid() throws Exception {
		MapsActivity map = openSocialMap("VK");
		View banner = map.findViewById(R.id.friendTellBonus);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The label embeds the bonus of 50, formatted by CoreUtils.formatBonus; this is the same
		// 50 that takes the balance from 150 to 200.
		assertEquals(string(R.string.abc_bonus_for_app_sharing, CoreUtils.formatBonus(map, 50)),
				((TextView) map.findViewById(R.id.lbTellBonus)).getText().toString());
		banner.performClick();
		// The banner hides as soon as it is clicked, before the payout is confirmed.
		assertEquals(View.GONE, banner.getVisibility());
		assertBonusPaid();
		// The server's own record for user 2 must also show the bonus as spent.
		assertEquals(0, server.user(2).getLong("shareBonus"));

		// A freshly built map must keep the banner hidden, so the spent bonus holds beyond the
		// first activity's view state.
		MapsActivity again = Robolectric.buildActivity(MapsActivity.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.friendTellBonus).getVisibility());
	}

	@Test
	public void drawerShareAsksThenPostsOnFacebook() throws Exception {
		MapsActivity map = openSocialMap("Facebook");
		Intent post = drawerItem(map, 6);
		assertEquals(FacebookPostActivity.class.getName(), post.getComponent().getClassName());
		Robolectric.buildActivity(FacebookPostActivity.class, post).setup();
		assertBonusPaid();
	}

	@Test
	public void drawerShareAsksThenPostsOnGoogle() throws Exception {
		MapsActivity map = openSocialMap("Google");
		// The drawer's intent is passed straight to GooglePostActivity, which starts an
		// ACTION_SEND intent for a result.
		Activity post = Robolectric.buildActivity(GooglePostActivity.class, drawerItem(map, 6)).setup().get();
		ShadowActivity.IntentForResult share = shadowOf(post).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		assertEquals(string(R.string.abc_app_share_message, "alice#0002"), share.intent.getStringExtra(Intent.EXTRA_TEXT));
		// Handing back RESULT_OK is what triggers the payout; the activity then finishes.
		shadowOf(post).receiveResult(share.intent, Activity.RESULT_OK, null);
		assertBonusPaid();
		assertTrue(post.isFinishing());
	}

	@Test
	public void drawerInvitesFriendsWithAGoogleAppInvite() throws Exception {
		MapsActivity map = openSocialMap("Google");
		Intent invite = drawerItem(map, 7);
		// Entry 7 asks for no confirmation, and its intent carries kind INVITE_USER.
		assertEquals("INVITE_USER", invite.getStringExtra("kind"));
		Activity post = Robolectric.buildActivity(GooglePostActivity.class, invite).setup().get();
		ShadowActivity.IntentForResult sent = shadowOf(post).getNextStartedActivityForResult();
		// The invite must be started with request code 999 and a deep link built from the user's
		// tag.
		assertEquals(999, sent.requestCode);
		assertEquals(Uri.parse("/invite_by/alice#0002"), sent.intent.getParcelableExtra("deepLink"));
		assertEquals(string(R.string.abc_lets_go_share_location, "alice#0002"), sent.intent.getStringExtra("message"));
		shadowOf(post).receiveResult(sent.intent, Activity.RESULT_OK, null);
		assertTrue(post.isFinishing());
	}
}
