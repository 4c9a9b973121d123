/*
 * These tests drive the hub chat screen with Robolectric against the server fixture inherited from
 * ServerTest. Each one logs in, loads the hubs, builds HubActivity for the Family hub and reads
 * the messages ListView's adapter items as Message2. The open, message and post helpers share the
 * controller, screen and messages fields, so open must run before the others. The tests cover the
 * ten-message first page in newest-first order, loading older pages on scroll, fetching forward
 * after a resume, pending and sent states, pushes to another member's socket, replies,
 * notifications, and a post that stays local when messaging is blocked.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.hub.HubActivity;
import ru.oblerex.asteriumapp.message.Message2;
import ru.umka.umkaapp.R;
import standin.server.FriendsMethods;

/** A hub's chat: loading, paging back, posting, replies and new messages. */
public class HubsChatTest extends ServerTest {
	/**
	 * Kept so a test can pause and resume the screen itself rather than only reading the built
	 * activity.
	 */
	private ActivityController<HubActivity> controller;
	private HubActivity screen;
	private ListView messages;

	/** Opens the Family hub's chat as the demo user, on its first page. */
	private void openChat() throws Exception {
		open("demo", "demo");
		// The first page holds ten messages, so a count of 10 shows it has loaded.
		Screens.waitFor(() -> messages.getAdapter().getCount() == 10);
	}

	private void open(String user, String password) throws Exception {
		login(user, password);
		HubsTest.loadHubs();
		// The hubId extra picks the hub, and setup takes the activity through create, start and
		// resume.
		controller = Robolectric.buildActivity(HubActivity.class, new Intent().putExtra("hubId", HubsTest.FAMILY)).setup();
		screen = controller.get();
		// The lookup goes through HubsTest.list, which waits until the view exists before
		// returning it.
		messages = HubsTest.list(screen.getWindow().getDecorView(), R.id.messagesListView);
	}

	private Message2 message(int position) {
		// Position 0 is the newest message, because the adapter lists newest first.
		return (Message2) messages.getAdapter().getItem(position);
	}

	/**
	 * Nothing waits here for the server, so callers check pending and then wait on the sent flag.
	 */
	private void post(String text) {
		((EditText) screen.findViewById(R.id.teMessage)).setText(text);
		screen.findViewById(R.id.btnSend).performClick();
	}

	private JSONArray serverMessages() throws Exception {
		// The server's stored chat. Its length counts accepted posts: 12 in the fixture, 13 after
		// one post.
		return server.list("hubMessages");
	}

	@Test
	public void theChatLoadsNewestFirstAndPagesBack() throws Exception {
		openChat();
		// Newest first: the top row is the last message in the fixture's first page, and row 9 is
		// the oldest of those ten.
		assertEquals("Thanks", message(0).text);
		assertEquals("demo#0000", message(0).skytag);
		assertEquals("The car is at home", message(9).text);
		// A message that came while paused is fetched forward on resume.
		controller.pause();
		// User 2 posts from outside the app, so the only way the paused screen can learn of the
		// message is the server's push.
		FriendsMethods.callAs(server, 2, "post_message_to_hub", new JSONObject().put("hubId", HubsTest.FAMILY).put("text", "Back"));
		// The notification ID is the hub ID narrowed to int. Waiting for it shows the push reached
		// the app while the chat was paused, before resume is called.
		Screens.waitFor(() -> notifications().getNotification((int) HubsTest.FAMILY) != null);
		controller.resume();
		Screens.waitFor(() -> "Back".equals(message(0).text));

		// Scrolled to the bottom, the list asks for the older messages.
		AbsListView.OnScrollListener scroll = shadowOf(messages).getOnScrollListener();
		// First visible 6 plus 5 visible equals the total of 11, which places the last row on
		// screen. The idle state change that follows is what triggers the request for older
		// messages.
		scroll.onScroll(messages, 6, 5, 11);
		scroll.onScrollStateChanged(messages, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 11 rows plus the two older fixture messages gives 13, and the oldest of them ends up at
		// position 12.
		Screens.waitFor(() -> messages.getAdapter().getCount() == 13);
		assertEquals("Hi all", message(12).text);
	}

	@Test
	public void aChatPausedBeforeItsFirstPageGetsItOnResume() throws Exception {
		login("demo", "demo");
		HubsTest.loadHubs();
		// The server answers the first page once the screen is paused.
		synchronized (server) {
			// setup runs and the screen is paused while this thread holds the server's monitor.
			// This lets the first-page answer go out only after the pause.
			controller = Robolectric.buildActivity(HubActivity.class, new Intent().putExtra("hubId", HubsTest.FAMILY)).setup().pause();
		}
		// The pause gives the server thread time to send the page after the lock is released.
		// Idling the main looper then runs whatever the reply posted while the screen was paused.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		controller.resume();
		// open() is not used here, so the list is looked up only after resume.
		messages = HubsTest.list(controller.get().getWindow().getDecorView(), R.id.messagesListView);
		Screens.waitFor(() -> messages.getAdapter().getCount() == 10);
		assertEquals("Thanks", message(0).text);
	}

	@Test
	public void aUserWithoutASkytagPosts() throws Exception {
		// User 3 is added to Family's members so the bob account may open its chat.
		server.find("hubs", "id", HubsTest.FAMILY).getJSONArray("members").put(3);
		open("bob", "bob123");
		Screens.waitFor(() -> messages.getAdapter().getCount() == 10);
		post("Hello");
		// The text is read from a freshly bound row view, so the check covers the row being drawn
		// for a sender with no skytag, not just the item.
		assertEquals("Hello", ((TextView) HubsTest.rowView(messages, 0).findViewById(R.id.lbMessageText)).getText().toString());
	}

	@Test
	public void aPostIsSentAndPushedToTheOtherMembers() throws Exception {
		HubsTest.Peer alice = new HubsTest.Peer("alice", "alice1");
		openChat();
		post("On my way");
		// Right after the click the row is already there, marked pending, before the server
		// answers.
		assertTrue(message(0).pending);
		// The comparison goes through Boolean.TRUE, so a null sent flag just keeps the wait going.
		Screens.waitFor(() -> Boolean.TRUE.equals(message(0).sent));
		// Index 12 is the 13th stored message: the 12 from the fixture plus this post.
		JSONObject stored = serverMessages().getJSONObject(12);
		assertEquals("On my way", stored.getString("text"));
		// The local row takes the ID the server assigned to the stored message.
		assertEquals(stored.getLong("id"), message(0).messageId);
		// poll returns null after five seconds, so a push that never arrives fails the test on the
		// next line.
		JSONObject pushed = alice.events.poll(5, TimeUnit.SECONDS);
		assertEquals("hub_message", pushed.getString("event"));
		assertEquals("On my way", pushed.getJSONObject("data").getJSONObject("message").getString("text"));

		// Refused (the user is no longer a member): the row offers retry and cancel.
		server.find("hubs", "id", HubsTest.FAMILY).put("members", new JSONArray().put(2));
		post("Lost");
		Screens.waitFor(() -> Boolean.FALSE.equals(message(0).sent));
		View row = HubsTest.rowView(messages, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ctlPostFailed).getVisibility());
		// Cancelling removes the failed row from the list and puts its text back in the input
		// field.
		row.findViewById(R.id.btnCancel).performClick();
		assertEquals("On my way", message(0).text);
		assertEquals("Lost", ((EditText) screen.findViewById(R.id.teMessage)).getText().toString());
		// Still 13, so the refused post was never stored.
		assertEquals(13, serverMessages().length());
	}

	@Test
	public void aReplyArrivesAndIsAnswered() throws Exception {
		HubsTest.Peer alice = new HubsTest.Peer("alice", "alice1");
		openChat();
		// The peer replies to stored message 12. The new message's ID is kept so the app can reply
		// to it in turn.
		long id = alice.call("post_message_to_hub", new JSONObject().put("hubId", HubsTest.FAMILY).put("text", "Yes").put("replyId", 12)).getLong("messageId");
		Screens.waitFor(() -> "Yes".equals(message(0).text));
		assertEquals("alice#0002", message(0).skytag);
		assertEquals(Long.valueOf(12), message(0).replyTo);

		// The reply is sent straight through Core with the peer's message ID as its replyId,
		// bypassing the input field.
		Core.getInstance().sendMessageToHub(HubsTest.FAMILY, "Fine", id, "reply");
		JSONObject pushed = alice.events.poll(5, TimeUnit.SECONDS).getJSONObject("data").getJSONObject("message");
		assertEquals("Fine", pushed.getString("text"));
		// The push the peer receives carries that ID as replyId.
		assertEquals(id, pushed.getLong("replyId"));
	}

	@Test
	public void aMessageToTheClosedChatIsNotifiedTheTapOpensItAndTheOpenChatCancelsIt() throws Exception {
		login("demo", "demo");
		// Only the device list is awaited. No hub list is requested and no chat is open, so the
		// incoming message can only be shown as a notification.
		Screens.waitFor(() -> Core.getInstance().isDeviceListLoaded());
		FriendsMethods.callAs(server, 2, "post_message_to_hub", new JSONObject().put("hubId", HubsTest.FAMILY).put("text", "Where are you?"));
		int id = (int) HubsTest.FAMILY;
		Screens.waitFor(() -> notifications().getNotification(id) != null);
		// The notification's title is the hub's name, so the test also waits for the hub map to
		// hold Family.
		Screens.waitFor(() -> Core.getInstance().getHubs().containsKey(HubsTest.FAMILY));
		Notification notification = notifications().getNotification(id);
		assertEquals("Family", shadowOf(notification).getContentTitle());
		assertEquals("Where are you?", shadowOf(notification).getContentText());

		// The intent saved in the notification's PendingIntent is the one a tap would start, and
		// the next lines build the screen from it.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(HubActivity.class.getName(), tap.getComponent().getClassName());
		screen = Robolectric.buildActivity(HubActivity.class, tap).setup().get();
		messages = HubsTest.list(screen.getWindow().getDecorView(), R.id.messagesListView);
		// The count check guards message(0) against an empty adapter.
		Screens.waitFor(() -> messages.getAdapter().getCount() > 0 && "Where are you?".equals(message(0).text));
		FriendsMethods.callAs(server, 2, "post_message_to_hub", new JSONObject().put("hubId", HubsTest.FAMILY).put("text", "Here"));
		Screens.waitFor(() -> "Here".equals(message(0).text));
		// A message that arrives while the chat is open cancels the notification posted earlier
		// for it.
		assertNull(notifications().getNotification(id));
	}

	@Test
	public void withoutMessagingAPostStaysLocal() throws Exception {
		// Blocking MESSAGING for user 1 in the server record applies from the login that follows.
		server.user(1).put("blocked", new JSONArray().put("MESSAGING"));
		openChat();
		post("Hidden");
		// The row is marked sent even though the server's count stays at the fixture's 12.
		assertTrue(message(0).sent);
		assertEquals(12, serverMessages().length());
	}
}
