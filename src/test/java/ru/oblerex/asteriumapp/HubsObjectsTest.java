/*
 * These tests check the hub screen's users, hub objects and own-objects lists, opening HubActivity
 * through HubsTest on a tab index passed as the tab extra. They read rows by name with
 * HubsTest.row and compare the server's objects array for the hub as a JSON string, so both the
 * set of shared IDs and their order are checked. Sharing is toggled through each row's
 * btnToggleSharing button, and pending and shared hub IDs are checked on Core's object records.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import ru.oblerex.asteriumapp.core.Core;
import ru.oblerex.asteriumapp.core.IconCache;
import ru.oblerex.asteriumapp.hub.HubActivity;
import ru.umka.umkaapp.R;
import standin.server.FriendsMethods;

/** A hub's users, the objects shared in it, and sharing the user's own. */
public class HubsObjectsTest extends ServerTest {

	/**
	 * Logs in as demo and loads the hub list, because the hub screen needs the hub to be in Core's
	 * map.
	 */
	private HubActivity open(int tab) throws Exception {
		login("demo", "demo");
		HubsTest.loadHubs();
		return HubsTest.openHub(HubsTest.FAMILY, tab);
	}

	private String sharedObjects() throws Exception {
		// A string such as "[101,201]", which compares order as well as membership.
		return server.find("hubs", "id", HubsTest.FAMILY).getJSONArray("objects").toString();
	}

	@Test
	public void theUsersTabListsTheMembers() throws Exception {
		// The peer session is opened only so user 2 is connected and shows as online. The object
		// itself is not used after this.
		new HubsTest.Peer("alice", "alice1");
		HubActivity screen = open(3);
		ListView users = HubsTest.list(screen.getWindow().getDecorView(), R.id.userListView);
		Screens.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 2);
		// The connected member is listed first, at 0, ahead of demo at 1.
		assertEquals(0, HubsTest.row(users, "alice#0002"));
		assertEquals(1, HubsTest.row(users, "demo#0000"));
		assertTrue(IconCache.getInstance().isOnline("alice#0002"));
	}

	@Test
	public void aUserWhoJoinsOrLeavesShowsInTheOpenUsersTab() throws Exception {
		login("demo", "demo");
		HubsTest.loadHubs();
		// Work starts with demo as its only member.
		HubActivity screen = HubsTest.openHub(HubsTest.WORK, 3);
		ListView users = HubsTest.list(screen.getWindow().getDecorView(), R.id.userListView);
		Screens.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
		// User 2 accepts the invite to Work that is already in the fixture, which adds them to the
		// open users tab.
		FriendsMethods.callAs(server, 2, "accept_hub_invitation", new JSONObject().put("hubId", HubsTest.WORK));
		Screens.waitFor(() -> HubsTest.row(users, "alice#0002") >= 0);
		FriendsMethods.callAs(server, 2, "leave_hub", new JSONObject().put("hubId", HubsTest.WORK));
		Screens.waitFor(() -> HubsTest.row(users, "alice#0002") < 0);
		// After the leave, demo is back at position 0.
		assertEquals(0, HubsTest.row(users, "demo#0000"));
	}

	@Test
	public void theObjectsSharedInTheHubAreListed() throws Exception {
		HubActivity screen = open(2);
		ListView objects = HubsTest.list(screen.getWindow().getDecorView(), R.id.hubObjectsListView);
		// Family has two shared objects in the fixture, 101 and 201.
		Screens.waitFor(() -> objects.getAdapter() != null && objects.getAdapter().getCount() == 2);
		assertEquals(0, HubsTest.row(objects, "Alice's car"));
		assertEquals(1, HubsTest.row(objects, "Car"));
	}

	@Test
	public void ownObjectsAreSharedAndRevoked() throws Exception {
		HubActivity screen = open(1);
		View root = screen.getWindow().getDecorView();
		ListView own = HubsTest.list(root, R.id.objectListView);
		ListView all = HubsTest.list(root, R.id.hubObjectsListView);
		// The wait lasts until Core knows object 101 is shared to Family, so the own list's
		// sharing state is settled before the toggle.
		Screens.waitFor(() -> Core.getInstance().getObject(101).sharedHubIds.contains(HubsTest.FAMILY) && all.getAdapter() != null);
		assertEquals(3, own.getAdapter().getCount());

		HubsTest.rowView(own, HubsTest.row(own, "Watch")).findViewById(R.id.btnToggleSharing).performClick();
		// The hub ID goes into pendingHubIds at once, before the server confirms.
		assertTrue(Core.getInstance().getObject(102).pendingHubIds.contains(HubsTest.FAMILY));
		Screens.waitFor(() -> all.getAdapter().getCount() == 3);
		assertTrue(Core.getInstance().getObject(102).sharedHubIds.contains(HubsTest.FAMILY));
		// Watch, object 102, is added at the end of the hub's objects array.
		assertEquals("[101,201,102]", sharedObjects());

		// Car is already shared, so the same button revokes it.
		HubsTest.rowView(own, HubsTest.row(own, "Car")).findViewById(R.id.btnToggleSharing).performClick();
		Screens.waitFor(() -> all.getAdapter().getCount() == 2 && HubsTest.row(all, "Car") < 0);
		assertEquals("[201,102]", sharedObjects());
	}

	@Test
	public void aFirstObjectSharedHidesTheEmptyLabelAndAFailedReloadTheLoader() throws Exception {
		login("demo", "demo");
		HubsTest.loadHubs();
		View root = HubsTest.openHub(HubsTest.WORK, 1).getWindow().getDecorView();
		ListView own = HubsTest.list(root, R.id.objectListView);
		ListView all = HubsTest.list(root, R.id.hubObjectsListView);
		// The page is the hub objects list's parent, and it holds both the empty label and the
		// loader.
		View page = (View) all.getParent();
		Screens.waitFor(() -> all.getAdapter() != null && own.getAdapter().getCount() == 3);
		// Work has no shared objects at first, so the empty label is shown.
		assertEquals(View.VISIBLE, page.findViewById(R.id.lbNoObjectsYetShared).getVisibility());
		HubsTest.rowView(own, HubsTest.row(own, "Watch")).findViewById(R.id.btnToggleSharing).performClick();
		Screens.waitFor(() -> all.getAdapter().getCount() == 1);
		assertEquals(View.GONE, page.findViewById(R.id.lbNoObjectsYetShared).getVisibility());

		// With the members cleared, the reload that the CONNECTED broadcast triggers is refused by
		// the server. The loader must still be hidden after that failure.
		server.find("hubs", "id", HubsTest.WORK).put("members", new JSONArray());
		MyApp.sendLocalBroadcast(new Intent("Oblerex.Wire.CONNECTED"));
		Screens.waitFor(() -> page.findViewById(R.id.loaderFrag).getVisibility() == View.GONE);
	}

	@Test
	public void withoutSharingAllowedNothingIsShared() throws Exception {
		// Blocking HUB_SHARE_OBJECTS makes a toggle show the no-permission toast and leaves the
		// server's array unchanged.
		server.user(1).put("blocked", new JSONArray().put("HUB_SHARE_OBJECTS"));
		HubActivity screen = open(1);
		ListView own = HubsTest.list(screen.getWindow().getDecorView(), R.id.objectListView);
		Screens.waitFor(() -> own.getAdapter().getCount() == 3);
		HubsTest.rowView(own, HubsTest.row(own, "Watch")).findViewById(R.id.btnToggleSharing).performClick();
		HubsTest.assertToast(HubsTest.string(R.string.abc_toast_no_permission));
		assertEquals("[101,201]", sharedObjects());
	}
}
