/*
 * Exercises DialogActivity, the chat with one friend, as the demo user talking to alice#0002.
 * Alice's side is played by calling the server's friends methods as user 2. The first test follows
 * one dialog: ten messages load, older ones come on scrolling to the top, and a message sent while
 * paused is fetched on resume. The delivered and read marks follow what the peer does. The second
 * test starts with the dialog closed: an incoming message raises a notification keyed by the
 * peer's skytag hash, and tapping it opens the dialog. A message arriving while the dialog is open
 * cancels that notification.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Message2;
import ru.oblerex.asteriumapp.dialogs.DialogActivity;
import ru.umka.umkaapp.R;
import standin.server.FriendsMethods;

public class FriendsDialogTest extends ServerTest {

	private static Message2 last(ListView list) {
		// The newest message is at the end of the adapter; callers wait for rows before using
		// this.
		return (Message2) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
	}

	/** Whether the last row shows the mark. */
	private static boolean lastShows(ListView list, int markId) {
		// A fresh row view is built for the last position, so the marks reflect the adapter's
		// current data rather than whatever the list last drew.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(markId).getVisibility() == View.VISIBLE;
	}

	/** The message's state on the server: 0 sent, 1 delivered, 2 read. */
	private int state(long messageId) {
		try {
			// A JSONException is rethrown unchecked so that state can be called inside a waitFor
			// lambda.
			return server.find("dialogMessages", "id", messageId).getInt("state");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void dialogLoadsPagesBackSendsAndReceivesWithDeliveredAndReadMarks() throws Exception {
		login("demo", "demo");
		ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class, new Intent().putExtra("skytag", "alice#0002")).setup();
		DialogActivity screen = controller.get();
		ListView list = screen.findViewById(R.id.messagesListView);
		// The first page holds ten messages; the last, "Coming!", is delivered but not yet read.
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		assertEquals("Coming!", last(list).text);
		assertTrue(lastShows(list, R.id.imgDelivered) && !lastShows(list, R.id.imgReaded));
		// The peer's photo, from the profile.
		ImageView photo = screen.findViewById(R.id.userPhoto);
		// Compared with ==: the view must show the very Bitmap held in the image cache under
		// alice's skytag, not an equal copy.
		Screens.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap() == Core.getInstance().getImageCache().getBitmap("alice#0002"));

		// A message that came while paused is fetched forward on resume.
		controller.pause();
		FriendsMethods.callAs(server, 2, "send_message_to_user", new JSONObject().put("skytag", "demo#0000").put("text", "Here"));
		// While the dialog is paused the message is notified; waiting for that notification
		// ensures the push was handled before resuming.
		Screens.waitFor(() -> notifications().getNotification("alice#0002".hashCode()) != null);
		controller.resume();
		Screens.waitFor(() -> "Here".equals(last(list).text));

		// Scrolled to the top: the older page comes before.
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Arguments are first visible 0, 5 visible and 11 in total: the first page of 10 plus
		// "Here". The idle state then loads the older page, which adds 2 rows to reach 13.
		scroll.onScroll(list, 0, 5, 11);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Screens.waitFor(() -> list.getAdapter().getCount() == 13);
		assertEquals("Hi! Are you on the map?", ((Message2) list.getAdapter().getItem(0)).text);

		((EditText) screen.findViewById(R.id.teMessage)).setText("On my way");
		// A null view is passed because the handler is called directly rather than through the
		// button.
		screen.onSendClick(null);
		// sent becomes true once the message is stored; its id is then used for alice's read call
		// below.
		Screens.waitFor(() -> Boolean.TRUE.equals(last(list).sent));
		long sent = last(list).id;
		// Just after sending, the message is not delivered, since alice has not fetched her
		// messages yet.
		assertTrue(!lastShows(list, R.id.imgDelivered));
		// Alice opens the dialog, then reads the message.
		FriendsMethods.callAs(server, 2, "get_dialog_messages", new JSONObject().put("skytag", "demo#0000"));
		Screens.waitFor(() -> lastShows(list, R.id.imgDelivered) && !lastShows(list, R.id.imgReaded));
		// The id demo's list holds is the one the server accepts, so the list and the server agree
		// on message ids.
		FriendsMethods.callAs(server, 2, "set_dialog_message_readed", new JSONObject().put("messageId", sent));
		Screens.waitFor(() -> lastShows(list, R.id.imgReaded));

		// Alice writes: the message comes to the open dialog, which marks it read.
		long id = FriendsMethods.callAs(server, 2, "send_message_to_user", new JSONObject().put("skytag", "demo#0000").put("text", "Great"))
				.getLong("messageId");
		// own is false for a message written by the peer.
		Screens.waitFor(() -> "Great".equals(last(list).text) && !last(list).own);
		// The open dialog marks the incoming message read on the server by itself, with state 2
		// meaning read.
		Screens.waitFor(() -> state(id) == 2);
	}

	@Test
	public void aMessageToTheClosedDialogIsNotifiedTheTapOpensItAndTheOpenDialogCancelsIt() throws Exception {
		login("demo", "demo");
		FriendsMethods.callAs(server, 2, "send_message_to_user", new JSONObject().put("skytag", "demo#0000").put("text", "Call me"));
		// Notifications use the hash of the peer's skytag as their id, so each peer has a single
		// notification.
		int id = "alice#0002".hashCode();
		Screens.waitFor(() -> notifications().getNotification(id) != null);
		Notification notification = notifications().getNotification(id);
		assertEquals("alice#0002", shadowOf(notification).getContentTitle());
		assertEquals("Call me", shadowOf(notification).getContentText());

		// getSavedIntent gives the intent inside the PendingIntent; building the activity from it
		// plays the tap.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(DialogActivity.class.getName(), tap.getComponent().getClassName());
		DialogActivity screen = Robolectric.buildActivity(DialogActivity.class, tap).setup().get();
		ListView list = screen.findViewById(R.id.messagesListView);
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && "Call me".equals(last(list).text));
		FriendsMethods.callAs(server, 2, "send_message_to_user", new JSONObject().put("skytag", "demo#0000").put("text", "Now"));
		Screens.waitFor(() -> "Now".equals(last(list).text));
		// The second message comes while the dialog is open, so it is not notified, and the
		// earlier notification for this peer has been cancelled as well.
		assertNull(notifications().getNotification(id));
	}
}
