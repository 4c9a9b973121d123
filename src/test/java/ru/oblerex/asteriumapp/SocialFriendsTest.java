/*
 * Checks the friends tab built from a social network's friend list with each friend's state from
 * the app server: who is starred, who has a skytag, and which of the add and invite buttons each
 * row shows. openSocialTab signs in through the inherited socialLogin, opens FriendsActivity on
 * tab 1 and waits for the adapter to fill. Rows are found by name and rendered through getView.
 * The VK test also sends a friendship request and an app invite, checks the toasts and the
 * server's sent-requests list, and then takes the screen down after signing out.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.oblerex.asteriumapp.friends.FriendsActivity;
import ru.oblerex.asteriumapp.friends.GooglePlusFriend;
import ru.umka.umkaapp.R;
import standin.server.FriendsMethods;

public class SocialFriendsTest extends SocialTestBase {
	/**
	 * Kept in a field so the VK test can run the screen's lifecycle to the end after the checks.
	 */
	private ActivityController<FriendsActivity> controller;

	/** Signs in with the network and opens its friends tab once the friends and their state have come. */
	private ListView openSocialTab(String domain, int count) throws Exception {
		socialLogin(domain);
		// The "tab" extra of 1 opens the screen on the tab holding the list read below.
		controller = Robolectric.buildActivity(FriendsActivity.class, new Intent().putExtra("tab", 1)).setup();
		ListView list = controller.get().findViewById(R.id.googleFriendsListView);
		// Only the last friend's state is checked, taken as the sign that the list's state has
		// finished loading.
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && friend(list, count - 1).isStateLoaded());
		return list;
	}

	private static GooglePlusFriend friend(ListView list, int position) {
		return (GooglePlusFriend) list.getAdapter().getItem(position);
	}

	/** The row of the friend with the name. */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (friend(list, i).getName().equals(name)) {
				// A null convert view makes the adapter build a fresh row each time, so it
				// reflects the friend's current state.
				return list.getAdapter().getView(i, null, list);
			}
		}
		// A missing name fails the test instead of returning null.
		throw new AssertionError("no row of " + name);
	}

	private static GooglePlusFriend friend(ListView list, String name) {
		// The friend is read from the add button's tag, the object the rendered row was bound to.
		return (GooglePlusFriend) row(list, name).findViewById(R.id.btnAddToFriends).getTag();
	}

	private static void assertToast(int res, String name) throws InterruptedException {
		// The resource is formatted with the friend's name, so the text matches the toast exactly.
		String text = RuntimeEnvironment.getApplication().getString(res, name);
		// The toast comes after the server's reply, so it is polled for.
		Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void vkFriendsComeWithPhotosAndStateAndAreAskedForFriendshipOrInvited() throws Exception {
		ListView list = openSocialTab("VK", 3);
		GooglePlusFriend demo = friend(list, "Demo User");
		assertTrue(demo.isStarred());
		assertEquals("demo#0000", demo.getSkytag());
		// A starred friend's row hides the add button.
		assertEquals(View.GONE, row(list, "Demo User").findViewById(R.id.btnAddToFriends).getVisibility());
		assertEquals(View.VISIBLE, row(list, "Carol Smith").findViewById(R.id.btnAddToFriends).getVisibility());
		// A friend with no skytag gets the invite button instead.
		assertNull(friend(list, "Ivan Petrov").getSkytag());
		assertEquals(View.VISIBLE, row(list, "Ivan Petrov").findViewById(R.id.btnInviteToApp).getVisibility());
		// Photos load after the list itself, so they are waited for separately.
		Screens.waitFor(() -> friend(list, "Demo User").getPhoto() != null && friend(list, "Carol Smith").getPhoto() != null);

		row(list, "Carol Smith").findViewById(R.id.btnAddToFriends).performClick();
		assertToast(R.string.abc_toast_friendship_invite_sent, "Carol Smith");
		assertTrue(friend(list, "Carol Smith").isRequestSent());
		// The server is queried as account 2 for its sent requests; the first entry must be the
		// friend just asked.
		JSONObject sent = FriendsMethods.callAs(server, 2, "get_friendship_sent_requests", new JSONObject());
		assertEquals("carol#0004", sent.getJSONArray("list").getJSONObject(0).getString("skytag"));

		row(list, "Ivan Petrov").findViewById(R.id.btnInviteToApp).performClick();
		assertToast(R.string.abc_toast_app_invite_sent_to, "Ivan Petrov");

		// A reload that fails once the screen is gone leaves it alone.
		VKSdk.logout();
		// After logout the whole lifecycle runs to destroy, and the idle then handles the failed
		// reload with the screen gone.
		controller.pause().resume().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void facebookFriendsComeWithTheirStateAndTheOthersTaggable() throws Exception {
		ListView list = openSocialTab("Facebook", 3);
		assertTrue(friend(list, "Demo User").isStarred());
		assertEquals("carol#0004", friend(list, "Carol Smith").getSkytag());
		assertNull(friend(list, "Ivan Petrov").getSkytag());
		// Unlike on VK, a Facebook friend without a skytag has no invite button.
		assertEquals(View.GONE, row(list, "Ivan Petrov").findViewById(R.id.btnInviteToApp).getVisibility());
	}
}
