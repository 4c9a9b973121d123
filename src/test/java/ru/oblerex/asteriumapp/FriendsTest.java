/*
 * Covers the FriendsActivity tabs and FriendInviteActivity for the demo user, who is user 1 on the
 * server. The tabs are the friends list, incoming requests, sent requests and the blacklist,
 * picked by the tab extra. Each test acts through row buttons or menu items and waits, with rows,
 * for the expected row count. It then checks the server through asUser, which calls a friends
 * method as a given user id with a skytag argument. The badge of drawer item 4 follows the number
 * of incoming requests. One test drives the photo cache directly.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.dialogs.DialogActivity;
import ru.oblerex.asteriumapp.friends.FriendInviteActivity;
import ru.oblerex.asteriumapp.friends.FriendsActivity;
import ru.oblerex.asteriumapp.photocache.PhotoCache;
import ru.umka.umkaapp.R;
import standin.server.FriendsMethods;
import standin.server.StandInServer;

public class FriendsTest extends ServerTest {

	private static FriendsActivity open(Intent intent) {
		return Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
	}

	/** The tab's list once it shows the number of rows. */
	private static ListView rows(FriendsActivity screen, int listId, int count) throws InterruptedException {
		ListView list = screen.findViewById(listId);
		// Waiting on an exact count, not only on a non-null adapter, lets callers see a change
		// such as an accepted request leaving the list.
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	/** Clicks a button of the row. */
	private static void click(ListView list, int position, int buttonId) {
		// The row comes from getView with no recycled view, so it does not need to be on screen to
		// be clicked.
		list.getAdapter().getView(position, null, list).findViewById(buttonId).performClick();
	}

	private static String friendBadge(FriendsActivity screen) {
		StringHolder badge = ((PrimaryDrawerItem) screen.drawer.getDrawerItem(4)).getBadge();
		// A missing badge and a badge with no text both read as null, which is what is expected
		// once no requests remain.
		return badge == null || badge.getText() == null ? null : badge.getText().toString();
	}

	private static void assertToast(int res, String skytag) throws InterruptedException {
		// The expected text is formatted with the skytag first; waiting for equality keeps an
		// earlier toast from satisfying the check.
		String text = RuntimeEnvironment.getApplication().getString(res, skytag);
		Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private JSONObject asUser(long userId, String method, String skytag) throws Exception {
		// With a null skytag, JSONObject.put leaves the key out, so listing methods receive an
		// empty argument object.
		return FriendsMethods.callAs(server, userId, method, new JSONObject().put("skytag", skytag));
	}

	@Test
	public void friendsAreListedAndATapOpensTheDialog() throws Exception {
		login("demo", "demo");
		FriendsActivity screen = open(new Intent());
		ListView list = rows(screen, R.id.friendsListView, 1);
		assertEquals("alice#0002", list.getAdapter().getItem(0));
		// A null view, position 0 and id 0 are enough to run the list's item click listener.
		list.performItemClick(null, 0, 0);
		Intent next = nextScreen(screen);
		assertEquals(DialogActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("alice#0002", next.getStringExtra("skytag"));
	}

	@Test
	public void incomingRequestsAreAcceptedAndDeclinedAndTheBadgeFollows() throws Exception {
		login("demo", "demo");
		FriendsActivity screen = open(new Intent().putExtra("tab", 2));
		// The badge is already set when the screen opens, since two requests are waiting.
		assertEquals("2", friendBadge(screen));
		ListView list = rows(screen, R.id.friendRequestsListView, 2);
		assertEquals("carol#0004", list.getAdapter().getItem(0));
		click(list, 0, R.id.btnAccept);
		rows(screen, R.id.friendRequestsListView, 1);
		assertEquals("1", friendBadge(screen));
		// Accepted carol becomes the second entry of demo's friends, after alice.
		assertEquals("carol#0004", asUser(1, "get_friends", null).getJSONArray("list").getJSONObject(1).getString("skytag"));

		// The same list is used again: after the accept, position 0 holds the remaining request.
		click(list, 0, R.id.btnDecline);
		rows(screen, R.id.friendRequestsListView, 0);
		assertNull(friendBadge(screen));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lbNoFriendshipRequests).getVisibility());
		// Declining adds no friend, so the list still holds alice and carol.
		assertEquals(2, asUser(1, "get_friends", null).getJSONArray("list").length());

		// Dave asks again: the request comes to the open screen.
		asUser(5, "send_friendship_request", "demo#0000");
		assertEquals("dave#0005", rows(screen, R.id.friendRequestsListView, 1).getAdapter().getItem(0));
		assertEquals("1", friendBadge(screen));
	}

	@Test
	public void sentRequestsAreListedAndCancelled() throws Exception {
		login("demo", "demo");
		FriendsActivity screen = open(new Intent().putExtra("tab", 3));
		ListView list = rows(screen, R.id.friendshipSentRequestsListView, 1);
		assertEquals("erin#0006", list.getAdapter().getItem(0));
		click(list, 0, R.id.btnCancel);
		rows(screen, R.id.friendshipSentRequestsListView, 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lbNoFriendshipSentRequests).getVisibility());
		assertEquals(0, asUser(1, "get_friendship_sent_requests", null).getJSONArray("list").length());
	}

	@Test
	public void blacklistIsListedAndAUserRemoved() throws Exception {
		login("demo", "demo");
		FriendsActivity screen = open(new Intent().putExtra("tab", 4));
		ListView list = rows(screen, R.id.userBlacklistListView, 1);
		assertEquals("frank#0007", list.getAdapter().getItem(0));
		click(list, 0, R.id.btnCancel);
		rows(screen, R.id.userBlacklistListView, 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lbBlackListIsEmpty).getVisibility());
		assertEquals(0, asUser(1, "get_user_blacklist", null).getJSONArray("list").length());
	}

	@Test
	public void aPhotoThatFailedToLoadIsFetchedWhenAskedForAgain() throws Exception {
		// Asks first for a missing image and then, under the same key, for one that exists; an
		// earlier failure must not block the later request.
		String photos = "http://127.0.0.1:" + StandInServer.REST_PORT + "/photos/";
		PhotoCache cache = Core.getInstance().getImageCache();
		cache.requestBitmap("zoe#0009", photos + "none.png");
		// The request is repeated inside the wait condition, so every check asks again until a
		// bitmap is cached.
		Screens.waitFor(() -> {
			cache.requestBitmap("zoe#0009", photos + "alice.png");
			return cache.getBitmap("zoe#0009") != null;
		});
	}

	@Test
	public void askingAUserBySkytagSendsARequestOrTellsWhyNot() throws Exception {
		login("demo", "demo");
		FriendsActivity screen = open(new Intent().putExtra("tab", 3));
		shadowOf(screen).clickMenuItem(R.id.action_add_friend);
		// The add-friend item starts FriendInviteActivity; its controller is kept so the screen
		// can be paused below.
		ActivityController<FriendInviteActivity> inviting = Robolectric.buildActivity(FriendInviteActivity.class, nextScreen(screen)).setup();
		FriendInviteActivity invite = inviting.get();
		((TextView) invite.findViewById(R.id.teSkytag)).setText("dave");
		invite.findViewById(R.id.btnInvite).performClick();
		// Read at once with no wait: a skytag without its number is refused before any server
		// call.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.abc_toast_too_short_skytag), ShadowToast.getTextOfLatestToast());
		((TextView) invite.findViewById(R.id.teSkytag)).setText("dave#0005");
		invite.findViewById(R.id.btnInvite).performClick();
		// The result that comes while the screen is paused still ends the loading.
		inviting.pause();
		assertToast(R.string.abc_toast_friendship_invite_sent, "dave#0005");
		inviting.resume();
		assertTrue(invite.findViewById(R.id.btnInvite).isEnabled());
		// The first screen's sent tab now holds erin and dave.
		rows(screen, R.id.friendshipSentRequestsListView, 2);

		// A skytag extra makes the screen send a request on opening; for an unknown user a failure
		// toast appears and the sent list stays at two.
		FriendsActivity refused = open(new Intent().putExtra("tab", 3).putExtra("skytag", "nobody#0000"));
		assertToast(R.string.abc_toast_friendship_request_send_failed, "nobody#0000");
		rows(refused, R.id.friendshipSentRequestsListView, 2);
		// Frank has the user in his blacklist: 9002.
		open(new Intent().putExtra("tab", 3).putExtra("skytag", "frank#0007"));
		// Frank's refusal has its own toast, distinct from the generic failure above.
		assertToast(R.string.abc_toast_user_disallow_friendship_requests, "frank#0007");
	}
}
