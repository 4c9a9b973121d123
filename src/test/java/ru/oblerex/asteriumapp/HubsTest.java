/*
 * This class holds the hub helpers shared with HubsChatTest and HubsObjectsTest, along with tests
 * for the hub list, invites, creation, capacity extension, setup, leaving and deletion. Peer is a
 * second WebSocket client that logs in as another user and sorts incoming frames into replies and
 * events. Tests use it to act as another member and to watch pushes. The static helpers wait for
 * views and menus to appear, find rows by text and build row views. The tests mostly act through
 * the screens and then check both Core's state and the server's records.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.oblerex.asteriumapp.api.Pair;
import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.Device;
import ru.oblerex.asteriumapp.core.Group;
import ru.oblerex.asteriumapp.create_hub.CreateNewHubActivity;
import ru.oblerex.asteriumapp.create_hub.HubExtensionActivity;
import ru.oblerex.asteriumapp.create_hub.SetupHubActivity;
import ru.oblerex.asteriumapp.hub.HubActivity;
import ru.oblerex.asteriumapp.hubs.HubsActivity;
import ru.oblerex.asteriumapp.invite_to_hub.InviteToHubActivity;
import ru.umka.umkaapp.R;
import standin.server.StandInServer;

/** Hubs: the list, invites, creating, extending, setting up, leaving and deleting. */
public class HubsTest extends ServerTest {
	/**
	 * The IDs of the three fixture hubs in the server data. FAMILY is also narrowed to int as the
	 * notification ID.
	 */
	static final long FAMILY = 501, ALICES_CLUB = 502, WORK = 503;

	/** Another user's session, over its own socket, as another phone would have it. */
	static class Peer extends WebSocketClient {
		/**
		 * Holds frames with no "event" key, meaning answers to call. Both queues are filled on the
		 * socket thread and read on the test thread.
		 */
		private final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
		final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

		Peer(String user, String password) throws Exception {
			super(URI.create("ws://127.0.0.1:" + StandInServer.WIRE_PORT + "/wire"));
			// connectBlocking waits for the socket to open, so the login is not sent before the
			// connection exists.
			connectBlocking();
			// Logging in through call makes the constructor throw if the server refuses the
			// credentials.
			call("login", new JSONObject().put("user", user).put("password", password));
		}

		/** Sends a request and answers its reply's data; fails on a refusal. */
		JSONObject call(String method, JSONObject arg) throws Exception {
			// Every request uses id 1 and the reply is simply the next frame in the queue, so
			// calls on one Peer must not overlap.
			send(new JSONObject().put("id", 1).put("method", method).put("arg", arg).toString());
			// Returns null after five seconds, and the getInt below then throws, so a missing
			// reply fails the test.
			JSONObject reply = replies.poll(5, TimeUnit.SECONDS);
			// A result of 0 counts as success. On failure the whole reply text is the assertion
			// message.
			assertEquals(reply.toString(), 0, reply.getInt("result"));
			return reply.getJSONObject("data");
		}

		@Override
		public void onMessage(String message) {
			try {
				// Any frame with an "event" key is a push. Everything else is taken as a reply.
				JSONObject frame = new JSONObject(message);
				(frame.has("event") ? events : replies).add(frame);
			} catch (Exception e) {
				// JSON that cannot be parsed is rethrown unchecked on the socket thread and is not
				// queued.
				throw new IllegalStateException(e);
			}
		}

		/**
		 * These three callbacks are required by WebSocketClient, and nothing here needs to react
		 * to them.
		 */
		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}

	/** After login, waits for the object map and loads the hub list. */
	static void loadHubs() throws InterruptedException {
		// The hub list is requested only after the device list has loaded, then the wait lasts
		// until Core's hub map is not empty.
		Screens.waitFor(() -> Core.getInstance().isDeviceListLoaded());
		Core.getInstance().requestHubList();
		Screens.waitFor(() -> !Core.getInstance().getHubs().isEmpty());
	}

	/** Opens the hub on the tab, as CoreUtils.openHub does. */
	static HubActivity openHub(long hubId, int tab) {
		return Robolectric.buildActivity(HubActivity.class, new Intent().putExtra("hubId", hubId).putExtra("tab", tab)).setup().get();
	}

	static ListView list(View root, int id) throws InterruptedException {
		// The view may not exist until the screen has built its content, so this waits before
		// returning it.
		Screens.waitFor(() -> root.findViewById(id) != null);
		return root.findViewById(id);
	}

	/** The position of the row whose item's text (a hub's or object's name, else toString) is the text. */
	static int row(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		// A null adapter skips the loop and returns -1, which the waits treat as "not listed".
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Groups and Devices match by name and anything else by String.valueOf. The first
			// match wins.
			String name = item instanceof Group ? ((Group) item).name : item instanceof Device ? ((Device) item).name : String.valueOf(item);
			if (text.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The item of the hub screen's menu, in its toolbar. */
	static MenuItem menuItem(HubActivity screen, int id) throws InterruptedException {
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		// The toolbar's menu may be filled after the screen is set up, so this waits for the item.
		Screens.waitFor(() -> toolbar.getMenu().findItem(id) != null);
		return toolbar.getMenu().findItem(id);
	}

	static View rowView(ListView list, int position) {
		// A null convertView makes the adapter build a new row view. Tests read its text and click
		// its buttons.
		return list.getAdapter().getView(position, null, list);
	}

	static void assertToast(String text) throws InterruptedException {
		// Only the latest toast is compared, so an earlier toast with the same text does not
		// count.
		Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String string(int res, Object... args) {
		// Formats the resource with the arguments, so the expected text matches a formatted toast
		// or label.
		return RuntimeEnvironment.getApplication().getString(res, args);
	}

	JSONObject hub(long id) throws Exception {
		// Returns null once the hub is deleted, and the deletion tests rely on that.
		return server.find("hubs", "id", id);
	}

	@Test
	public void theListOpensAHub() throws Exception {
		login("demo", "demo");
		HubsActivity screen = Robolectric.buildActivity(HubsActivity.class).setup().get();
		ListView hubs = list(screen.getWindow().getDecorView(), R.id.hubListView);
		Screens.waitFor(() -> row(hubs, "Work") >= 0);
		int family = row(hubs, "Family");
		TextView users = rowView(hubs, family).findViewById(R.id.lbUserCount);
		// Family has 2 members out of a capacity of 5.
		assertEquals("2 / 5", users.getText().toString());
		// Demo belongs to Family and Work. The club appears only as an invite, so two hubs are
		// listed.
		assertEquals(2, hubs.getAdapter().getCount());

		// The click passes Family's row position and its hub ID as the item ID.
		hubs.performItemClick(null, family, FAMILY);
		Intent next = nextScreen(screen);
		assertEquals(HubActivity.class.getName(), next.getComponent().getClassName());
		HubActivity hub = Robolectric.buildActivity(HubActivity.class, next).setup().get();
		assertEquals("Family", ((Toolbar) hub.findViewById(R.id.toolbar)).getTitle().toString());

		// Work, demo's own, is deleted from its row's menu.
		rowView(hubs, row(hubs, "Work")).findViewById(R.id.btnHubItemMenu).performClick();
		// The row's menu opens as a popup whose content is a ListView of MenuItems. The loop
		// clicks the delete entry.
		ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.action_delete_hub) {
				items.performItemClick(null, i, 0);
			}
		}
		// Deletion goes ahead only after the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> Core.getInstance().isHubRemoved(WORK));
		assertNull(hub(WORK));
	}

	@Test
	public void aHubOpenedBeforeTheHubListCameShowsWhenItComes() throws Exception {
		login("demo", "demo");
		Screens.waitFor(() -> Core.getInstance().isDeviceListLoaded());
		// The hub screen is opened before the hub list is requested, so its title must be filled
		// in when the list arrives.
		HubActivity hub = openHub(FAMILY, 0);
		Core.getInstance().requestHubList();
		list(hub.getWindow().getDecorView(), R.id.messagesListView);
		assertEquals("Family", ((Toolbar) hub.findViewById(R.id.toolbar)).getTitle().toString());
	}

	@Test
	public void incomingInvitesAreDeclinedOrAccepted() throws Exception {
		login("demo", "demo");
		// The fixture holds one incoming invite for demo.
		assertEquals(1, Core.getInstance().getIncomingInviteCount());
		HubsActivity screen = Robolectric.buildActivity(HubsActivity.class, new Intent().putExtra("tab", 1)).setup().get();
		ListView invites = list(screen.getWindow().getDecorView(), R.id.inviteListView);
		Screens.waitFor(() -> row(invites, "Alice's club") == 0);

		rowView(invites, 0).findViewById(R.id.btnDeclineInvite).performClick();
		Screens.waitFor(() -> invites.getAdapter().getCount() == 0);
		assertEquals(0, Core.getInstance().getIncomingInviteCount());
		// One invite record is still on the server, so the decline removed only the one for demo.
		assertEquals(1, server.list("hubInvites").length());

		// Alice invites again: the invite comes to the open session.
		new Peer("alice", "alice1").call("invite_user_to_hub", new JSONObject().put("hubId", ALICES_CLUB).put("skytag", "demo#0000"));
		Screens.waitFor(() -> row(invites, "Alice's club") == 0);
		assertEquals(1, Core.getInstance().getIncomingInviteCount());

		rowView(invites, 0).findViewById(R.id.btnAcceptInvite).performClick();
		Screens.waitFor(() -> invites.getAdapter().getCount() == 0);
		assertEquals(0, Core.getInstance().getIncomingInviteCount());
		assertEquals("alice#0002", Core.getInstance().getHubs().get(ALICES_CLUB).owner);
		// Accepting makes demo the second member of the club.
		assertEquals(2, hub(ALICES_CLUB).getJSONArray("members").length());
		ListView hubs = list(screen.getWindow().getDecorView(), R.id.hubListView);
		Screens.waitFor(() -> row(hubs, "Alice's club") >= 0);
	}

	@Test
	public void sentInvitesAreSeenAndCancelled() throws Exception {
		login("demo", "demo");
		loadHubs();
		// Tab 4 is the hub's sent invites, where the fixture invite to user 2 shows.
		HubActivity screen = openHub(WORK, 4);
		ListView invites = list(screen.getWindow().getDecorView(), R.id.inviteListView);
		Screens.waitFor(() -> row(invites, "alice#0002") == 0);

		// In this tab the decline button cancels the sent invite.
		rowView(invites, 0).findViewById(R.id.btnDeclineInvite).performClick();
		Screens.waitFor(() -> invites.getAdapter().getCount() == 0);
		assertEquals(1, server.list("hubInvites").length());
	}

	@Test
	public void aUserIsInvitedBySkytag() throws Exception {
		// Bob has chosen a skytag.
		server.user(3).put("skytag", "bob#0003");
		// Bob connects before the invite is sent so that his socket receives the push.
		Peer bob = new Peer("bob", "bob123");
		login("demo", "demo");
		loadHubs();
		HubActivity hub = openHub(WORK, 4);
		ListView invites = list(hub.getWindow().getDecorView(), R.id.inviteListView);
		Screens.waitFor(() -> row(invites, "alice#0002") == 0);
		shadowOf(hub).clickMenuItem(R.id.action_hub_invite);
		ActivityController<InviteToHubActivity> inviting = Robolectric.buildActivity(InviteToHubActivity.class, nextScreen(hub)).setup();
		InviteToHubActivity screen = inviting.get();
		Screens.waitFor(() -> screen.findViewById(R.id.teSkytag) != null);

		invite(screen, "bob");
		// A skytag without its number part is rejected as too short, and the next line retries
		// with the full one.
		assertToast(string(R.string.abc_toast_too_short_skytag));
		invite(screen, "bob#0003");
		// The result that comes while the screen is paused still ends the loading.
		inviting.pause();
		assertToast(string(R.string.abc_toast_hub_invite_sent, "bob#0003"));
		inviting.resume();
		Screens.waitFor(() -> row(invites, "bob#0003") >= 0);
		// The first event on Bob's socket names the hub he was invited to.
		assertEquals(WORK, bob.events.poll(5, TimeUnit.SECONDS).getJSONObject("data").getJSONObject("hub").getLong("hubId"));

		invite(screen, "nobody#0404");
		// An unknown skytag fails with the server's NOT_FOUND code in the toast.
		assertToast(string(R.string.abc_fail_to_accept_hub_invite, StandInServer.NOT_FOUND));
		invite(screen, "bob#0003");
		assertToast(string(R.string.abc_toast_hub_invite_already_sent, "bob#0003"));
		// Two invites, to user 2 and Bob: the repeated invite adds no row.
		assertEquals(2, invites.getAdapter().getCount());
	}

	private static void invite(InviteToHubActivity screen, String skytag) {
		((TextView) screen.findViewById(R.id.teSkytag)).setText(skytag);
		screen.findViewById(R.id.btnInvite).performClick();
	}

	/** Opens the creation with no free slot left, and asks for the hub. */
	private static CreateNewHubActivity paidCreation(String name) throws InterruptedException {
		// The price bar shows only when the user has no free slot left, which is why the wait is
		// on it.
		CreateNewHubActivity screen = Robolectric.buildActivity(CreateNewHubActivity.class).setup().get();
		Screens.waitFor(() -> screen.findViewById(R.id.priceBar).isShown());
		((TextView) screen.findViewById(R.id.teHubName)).setText(name);
		screen.findViewById(R.id.btnCreateHub).performClick();
		return screen;
	}

	@Test
	public void aHubIsCreatedInAFreeSlotThenPaid() throws Exception {
		// A balance of 250 with one free slot available.
		server.user(1).put("balance", 250);
		login("demo", "demo");
		loadHubs();
		CreateNewHubActivity screen = Robolectric.buildActivity(CreateNewHubActivity.class).setup().get();
		TextView slots = screen.findViewById(R.id.freeHubSlots);
		// One free slot is shown, so the first valid hub costs nothing.
		Screens.waitFor(() -> slots.getText().toString().equals(string(R.string.abc_hub_slot_count, 1)));
		((TextView) screen.findViewById(R.id.teHubName)).setText("Tr");
		screen.findViewById(R.id.btnCreateHub).performClick();
		// A two-letter name is too short and creates nothing.
		assertToast(string(R.string.abc_toast_too_short_hub_name));
		((TextView) screen.findViewById(R.id.teHubName)).setText("Trip");
		((TextView) screen.findViewById(R.id.teHubDesc)).setText("Summer");
		screen.findViewById(R.id.btnCreateHub).performClick();
		Intent next = nextScreen(screen);
		// The new hub's ID comes from the hubId extra of the screen opened next.
		long id = next.getLongExtra("hubId", 0);
		assertEquals(HubActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Summer", Core.getInstance().getHubs().get(id).description);
		assertEquals("Trip", hub(id).getString("name"));

		// No free slot is left: the hub is paid, after confirmation.
		screen = paidCreation("Trip 2");
		// Confirming the paid creation takes 200: 250 becomes 50.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextScreen(screen);
		assertEquals(50, server.user(1).getLong("balance"));
		Screens.waitFor(() -> Core.getInstance().getFirstBalanceAmount() == 50);

		// Short of money: the top-up dialog instead.
		ShadowAlertDialog.reset();
		// 50 does not cover the 200, so the dialog offers a top-up instead of confirming.
		paidCreation("Trip 3");
		assertEquals(string(R.string.abc_top_up), ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Five hubs: the three from the fixture plus Trip and Trip 2. Trip 3 was not created.
		assertEquals(5, server.list("hubs").length());

		// The server refuses a free hub without a free slot, and a paid one without the money.
		Core.getInstance().createHub(false, new Pair("Trip 3", ""));
		assertToast(string(R.string.abc_toast_no_free_slots_for_new_hub));
		Core.getInstance().createHub(true, new Pair("Trip 3", ""));
		assertToast(string(R.string.abc_toast_not_enough_money));
		assertFalse(Core.getInstance().isHubCreating());
	}

	@Test
	public void theMemberLimitIsRaisedPaid() throws Exception {
		// A balance of 100 for paying to raise the limit.
		server.user(1).put("balance", 100);
		login("demo", "demo");
		loadHubs();
		HubActivity hub = openHub(FAMILY, 0);
		shadowOf(hub).clickMenuItem(R.id.action_extend_hub);
		HubExtensionActivity screen = Robolectric.buildActivity(HubExtensionActivity.class, nextScreen(hub)).setup().get();
		TextView price = screen.findViewById(R.id.lbPrice);
		// The price starts at 20. Moving the bar one step doubles it to 40.
		Screens.waitFor(() -> price.getText().toString().startsWith("20 "));
		((SeekBar) screen.findViewById(R.id.capaityBar)).setProgress(1);
		assertTrue(price.getText().toString().startsWith("40 "));
		screen.findViewById(R.id.btnApply).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView limit = screen.findViewById(R.id.lbHubMembersLimit);
		// The limit rises from Family's 5 to 7, and the balance drops from 100 to 60 after paying
		// 40.
		Screens.waitFor(() -> limit.getText().toString().equals(string(R.string.abc_members_limit, 7L)));
		assertEquals(7, hub(FAMILY).getLong("capacity"));
		assertEquals(60, server.user(1).getLong("balance"));

		// The server refuses what the balance does not cover.
		Screens.waitFor(() -> Core.getInstance().getFirstBalanceAmount() == 60);
		// The balance is 60 at this point, and the capacity stays at 7 after the refusal.
		Core.getInstance().setHubCapacity(FAMILY, 4);
		assertToast(string(R.string.abc_toast_not_enough_money));
		assertEquals(7, hub(FAMILY).getLong("capacity"));
	}

	@Test
	public void nameAndDescriptionAreSet() throws Exception {
		login("demo", "demo");
		loadHubs();
		HubActivity hub = openHub(FAMILY, 0);
		shadowOf(hub).clickMenuItem(R.id.action_setup_hub);
		SetupHubActivity screen = Robolectric.buildActivity(SetupHubActivity.class, nextScreen(hub)).setup().get();
		// The screen is filled from the hub's current description.
		assertEquals("Our cars and phones", ((TextView) screen.findViewById(R.id.teHubDesc)).getText().toString());
		((TextView) screen.findViewById(R.id.teHubName)).setText("Home");
		((TextView) screen.findViewById(R.id.teHubDesc)).setText("Us");
		screen.findViewById(R.id.btnApply).performClick();
		// The screen finishes once the server accepts the change.
		Screens.waitFor(() -> screen.isFinishing());
		assertEquals("Home", Core.getInstance().getHubs().get(FAMILY).name);
		assertEquals("Us", hub(FAMILY).getString("description"));

		// Another's hub is refused.
		Group other = new Group();
		other.id = ALICES_CLUB;
		other.name = "Alice's club";
		SetupHubActivity refused = Robolectric.buildActivity(SetupHubActivity.class, new Intent().putExtra("hubInfo", other)).setup().get();
		refused.findViewById(R.id.btnApply).performClick();
		assertToast(string(R.string.abc_toast_hub_setup_failed, StandInServer.NOT_FOUND));
		assertEquals("Alice's club", hub(ALICES_CLUB).getString("name"));
	}

	@Test
	public void aMemberLeavesAHub() throws Exception {
		login("alice", "alice1");
		loadHubs();
		HubActivity screen = openHub(FAMILY, 0);
		// A member who is not the owner does not see the delete item.
		assertFalse(menuItem(screen, R.id.action_delete_hub).isVisible());
		shadowOf(screen).clickMenuItem(R.id.action_leave_hub);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> Core.getInstance().isHubRemoved(FAMILY));
		assertNull(Core.getInstance().getHubs().get(FAMILY));
		// Only user 1 is left as a member.
		assertEquals(new JSONArray().put(1).toString(), hub(FAMILY).getJSONArray("members").toString());
		// Alice's car is no longer shared there.
		assertEquals(new JSONArray().put(101).toString(), hub(FAMILY).getJSONArray("objects").toString());
	}

	@Test
	public void anOwnHubIsDeletedAfterConfirmation() throws Exception {
		login("demo", "demo");
		loadHubs();
		HubActivity screen = openHub(WORK, 0);
		// For the owner, leave is hidden and delete is offered instead.
		assertFalse(menuItem(screen, R.id.action_leave_hub).isVisible());
		shadowOf(screen).clickMenuItem(R.id.action_delete_hub);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.abc_hub_deletion_confirmation, "Work"), shadowOf(dialog).getMessage().toString());
		// The negative button closes the dialog and the hub stays on the server.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNotNull(hub(WORK));

		shadowOf(screen).clickMenuItem(R.id.action_delete_hub);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> Core.getInstance().isHubRemoved(WORK));
		assertNull(hub(WORK));
		assertNull(Core.getInstance().getHubs().get(WORK));
		// After a confirmed deletion the hub screen finishes itself.
		assertTrue(screen.isFinishing());
	}
}
