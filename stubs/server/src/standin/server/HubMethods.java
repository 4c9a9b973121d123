/*
 * Stand-in server (see StandInServer): hubs — groups of users who share objects, with their chat
 * and invites. A new message, an invite and a member who joins or leaves are pushed to the other
 * members' open sessions.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.server.StandInServer.Refusal;
import standin.server.StandInServer.Session;

class HubMethods {
	/** Price codes, and the member limit of a new hub. */
	static final String CREATE_HUB = "CREATE_HUB", EXTEND_HUB = "EXTEND_HUB";
	static final long CAPACITY = 5;
	/** Refusals the hub screens tell apart. */
	static final int NO_HUB_SLOTS = 6000, ALREADY_INVITED = 7001, HUB_FULL = 7005, NO_PERMISSION = 9003;
	/** Messages in a page when the request names no limit. */
	static final int PAGE = 10;

	static void register(final StandInServer server) {
		server.methods.put("get_hub_list", (session, arg) -> {
			JSONArray list = new JSONArray();
			JSONArray hubs = server.list("hubs");
			for (int i = 0; i < hubs.length(); i++) {
				if (isMember(hubs.getJSONObject(i), session.user.getLong("id"))) {
					list.put(describe(server, hubs.getJSONObject(i), session.user));
				}
			}
			return new JSONObject().put("hubs", list);
		});
		server.methods.put("get_free_hub_slots", (session, arg) -> new JSONObject().put("count", freeSlots(server, session.user)));
		server.methods.put("create_hub", (session, arg) -> {
			if (arg.getBoolean("paid")) {
				server.pay(session.user, server.data.getJSONObject("prices").getLong(CREATE_HUB));
			} else if (freeSlots(server, session.user) < 1) {
				throw new Refusal(NO_HUB_SLOTS);
			} else {
				server.data.getJSONObject("freeHubSlots").put(session.user.getString("id"), freeSlots(server, session.user) - 1);
			}
			JSONObject hub = new JSONObject().put("id", server.newId()).put("owner", session.user.getLong("id"))
					.put("name", arg.getString("name")).put("description", arg.optString("desc")).put("capacity", CAPACITY)
					.put("members", new JSONArray().put(session.user.getLong("id"))).put("objects", new JSONArray());
			server.list("hubs").put(hub);
			return new JSONObject().put("hub", describe(server, hub, session.user));
		});
		server.methods.put("modify_hub", (session, arg) -> {
			JSONObject hub = ownHub(server, session, arg);
			hub.put("name", arg.getString("name")).put("description", arg.optString("desc"));
			return new JSONObject().put("hub", describe(server, hub, session.user));
		});
		server.methods.put("extend_hub_capacity", (session, arg) -> {
			JSONObject hub = ownHub(server, session, arg);
			long amount = arg.getLong("capacity");
			server.pay(session.user, amount * server.data.getJSONObject("prices").getLong(EXTEND_HUB));
			hub.put("capacity", hub.getLong("capacity") + amount);
			return new JSONObject().put("hubId", hub.getLong("id")).put("capacity", hub.getLong("capacity"));
		});
		server.methods.put("delete_hub", (session, arg) -> {
			JSONObject hub = ownHub(server, session, arg);
			remove(server.list("hubs"), hub);
			JSONArray invites = server.list("hubInvites");
			for (int i = invites.length() - 1; i >= 0; i--) {
				if (invites.getJSONObject(i).getLong("hubId") == hub.getLong("id")) {
					invites.remove(i);
				}
			}
			return null;
		});
		server.methods.put("leave_hub", (session, arg) -> {
			JSONObject hub = memberHub(server, session, arg);
			long id = session.user.getLong("id");
			if (hub.getLong("owner") == id) {
				throw new Refusal(NO_PERMISSION);
			}
			remove(hub.getJSONArray("members"), id);
			pushToMembers(server, hub, id, "hub_user_left", new JSONObject().put("hubId", hub.getLong("id")).put("skytag", session.user.getString("skytag")));
			JSONArray objects = hub.getJSONArray("objects");
			for (int i = objects.length() - 1; i >= 0; i--) {
				if (server.find("objects", "oid", objects.getLong(i)).getLong("owner") == id) {
					objects.remove(i);
				}
			}
			return null;
		});
		server.methods.put("invite_user_to_hub", (session, arg) -> {
			JSONObject hub = ownHub(server, session, arg);
			JSONObject user = server.userBySkytag(arg.getString("skytag"));
			if (user == null) {
				throw new Refusal(StandInServer.NOT_FOUND);
			}
			if (isMember(hub, user.getLong("id")) || invite(server, hub.getLong("id"), user.getLong("id")) != null) {
				throw new Refusal(ALREADY_INVITED);
			}
			if (hub.getJSONArray("members").length() >= hub.getLong("capacity")) {
				throw new Refusal(HUB_FULL);
			}
			server.list("hubInvites").put(new JSONObject().put("hubId", hub.getLong("id")).put("to", user.getLong("id")));
			server.push(user.getLong("id"), "hub_invite", new JSONObject().put("hub", describe(server, hub, user)));
			return new JSONObject().put("hubId", hub.getLong("id")).put("skytag", user.getString("skytag"));
		});
		server.methods.put("get_sent_hub_invites", (session, arg) -> {
			JSONObject hub = memberHub(server, session, arg);
			JSONArray skytags = new JSONArray();
			JSONArray invites = server.list("hubInvites");
			for (int i = 0; i < invites.length(); i++) {
				if (invites.getJSONObject(i).getLong("hubId") == hub.getLong("id")) {
					skytags.put(server.user(invites.getJSONObject(i).getLong("to")).getString("skytag"));
				}
			}
			return new JSONObject().put("skytags", skytags);
		});
		server.methods.put("cancel_hub_invitation", (session, arg) -> {
			JSONObject hub = ownHub(server, session, arg);
			JSONObject user = server.userBySkytag(arg.getString("skytag"));
			JSONObject invite = user == null ? null : invite(server, hub.getLong("id"), user.getLong("id"));
			if (invite == null) {
				throw new Refusal(StandInServer.NOT_FOUND);
			}
			remove(server.list("hubInvites"), invite);
			return null;
		});
		server.methods.put("get_incoming_hub_invites", (session, arg) -> {
			JSONArray list = new JSONArray();
			JSONArray invites = server.list("hubInvites");
			for (int i = 0; i < invites.length(); i++) {
				if (invites.getJSONObject(i).getLong("to") == session.user.getLong("id")) {
					list.put(describe(server, server.find("hubs", "id", invites.getJSONObject(i).getLong("hubId")), session.user));
				}
			}
			return new JSONObject().put("invites", list);
		});
		server.methods.put("accept_hub_invitation", (session, arg) -> {
			JSONObject invite = incomingInvite(server, session, arg);
			JSONObject hub = server.find("hubs", "id", invite.getLong("hubId"));
			if (hub.getJSONArray("members").length() >= hub.getLong("capacity")) {
				throw new Refusal(HUB_FULL);
			}
			remove(server.list("hubInvites"), invite);
			hub.getJSONArray("members").put(session.user.getLong("id"));
			pushToMembers(server, hub, session.user.getLong("id"), "hub_user_joined",
					new JSONObject().put("hubId", hub.getLong("id")).put("skytag", session.user.getString("skytag")));
			return new JSONObject().put("hub", describe(server, hub, session.user));
		});
		server.methods.put("decline_hub_invitation", (session, arg) -> {
			remove(server.list("hubInvites"), incomingInvite(server, session, arg));
			return null;
		});
		server.methods.put("get_hub_users", (session, arg) -> {
			JSONArray members = memberHub(server, session, arg).getJSONArray("members");
			JSONArray users = new JSONArray();
			for (int i = 0; i < members.length(); i++) {
				boolean online = false;
				for (Session s : server.sessions) {
					online |= s.user != null && s.user.getLong("id") == members.getLong(i);
				}
				users.put(new JSONObject().put("skytag", server.user(members.getLong(i)).getString("skytag")).put("online", online));
			}
			return new JSONObject().put("users", users);
		});
		server.methods.put("get_hub_objects", (session, arg) -> {
			JSONArray oids = memberHub(server, session, arg).getJSONArray("objects");
			JSONArray objects = new JSONArray();
			for (int i = 0; i < oids.length(); i++) {
				JSONObject object = server.find("objects", "oid", oids.getLong(i));
				objects.put(new JSONObject(object.toString()).put("own", object.getLong("owner") == session.user.getLong("id")));
			}
			return new JSONObject().put("objects", objects);
		});
		server.methods.put("get_shared_with_hub_objects", (session, arg) -> {
			JSONArray oids = memberHub(server, session, arg).getJSONArray("objects");
			JSONArray own = new JSONArray();
			for (int i = 0; i < oids.length(); i++) {
				if (server.find("objects", "oid", oids.getLong(i)).getLong("owner") == session.user.getLong("id")) {
					own.put(oids.getLong(i));
				}
			}
			return new JSONObject().put("list", own);
		});
		server.methods.put("share_objects_with_hub", (session, arg) -> {
			JSONObject hub = memberHub(server, session, arg);
			JSONArray list = ownObjects(server, session, arg);
			for (int i = 0; i < list.length(); i++) {
				remove(hub.getJSONArray("objects"), list.getLong(i));
				hub.getJSONArray("objects").put(list.getLong(i));
			}
			return null;
		});
		server.methods.put("revoke_objects_from_hub", (session, arg) -> {
			JSONObject hub = memberHub(server, session, arg);
			JSONArray list = ownObjects(server, session, arg);
			for (int i = 0; i < list.length(); i++) {
				remove(hub.getJSONArray("objects"), list.getLong(i));
			}
			return null;
		});
		server.methods.put("get_hub_messages", (session, arg) -> {
			long hubId = memberHub(server, session, arg).getLong("id");
			boolean backward = !"forward".equals(arg.optString("direction"));
			int limit = arg.optInt("limit", PAGE);
			JSONArray all = server.list("hubMessages");
			JSONArray page = new JSONArray();
			// Newest first going back from startId, oldest first going forward from it.
			for (int i = backward ? all.length() - 1 : 0; i >= 0 && i < all.length() && page.length() < limit; i += backward ? -1 : 1) {
				JSONObject m = all.getJSONObject(i);
				long id = m.getLong("id");
				if (m.getLong("hubId") == hubId && (!arg.has("startId") || (backward ? id < arg.getLong("startId") : id > arg.getLong("startId")))) {
					page.put(describeMessage(server, m));
				}
			}
			return new JSONObject().put("messages", page);
		});
		server.methods.put("post_message_to_hub", (session, arg) -> {
			JSONObject hub = memberHub(server, session, arg);
			JSONObject m = new JSONObject().put("id", server.newId()).put("hubId", hub.getLong("id")).put("from", session.user.getLong("id"))
					.put("text", arg.getString("text")).put("time", System.currentTimeMillis()).put("replyId", arg.opt("replyId"));
			server.list("hubMessages").put(m);
			pushToMembers(server, hub, session.user.getLong("id"), "hub_message",
					new JSONObject().put("hubId", hub.getLong("id")).put("hubName", hub.getString("name")).put("message", describeMessage(server, m)));
			return new JSONObject().put("messageId", m.getLong("id"));
		});
	}

	/** Pushes the event to the hub's members but the user whose doing it tells of. */
	private static void pushToMembers(StandInServer server, JSONObject hub, long userId, String event, JSONObject eventData) throws JSONException {
		JSONArray members = hub.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getLong(i) != userId) {
				server.push(members.getLong(i), event, eventData);
			}
		}
	}

	/** A hub as the user sees it. */
	static JSONObject describe(StandInServer server, JSONObject hub, JSONObject user) throws JSONException {
		return new JSONObject().put("hubId", hub.getLong("id")).put("name", hub.getString("name")).put("description", hub.getString("description"))
				.put("owner", server.user(hub.getLong("owner")).getString("skytag")).put("own", hub.getLong("owner") == user.getLong("id"))
				.put("capacity", hub.getLong("capacity")).put("members", hub.getJSONArray("members").length()).put("objects", hub.getJSONArray("objects").length());
	}

	static JSONObject describeMessage(StandInServer server, JSONObject m) throws JSONException {
		return new JSONObject().put("messageId", m.getLong("id")).put("skytag", server.user(m.getLong("from")).getString("skytag"))
				.put("text", m.getString("text")).put("time", m.getLong("time")).put("replyId", m.opt("replyId"));
	}

	/** The user's pending invites to hubs. */
	static int incomingInvites(StandInServer server, JSONObject user) throws JSONException {
		int count = 0;
		JSONArray invites = server.list("hubInvites");
		for (int i = 0; i < invites.length(); i++) {
			count += invites.getJSONObject(i).getLong("to") == user.getLong("id") ? 1 : 0;
		}
		return count;
	}

	private static long freeSlots(StandInServer server, JSONObject user) throws JSONException {
		return server.data.getJSONObject("freeHubSlots").optLong(user.getString("id"));
	}

	private static boolean isMember(JSONObject hub, long userId) throws JSONException {
		JSONArray members = hub.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getLong(i) == userId) {
				return true;
			}
		}
		return false;
	}

	/** The hub of arg's hubId when the user is a member, else refused as not found. */
	private static JSONObject memberHub(StandInServer server, Session session, JSONObject arg) throws JSONException, Refusal {
		JSONObject hub = server.find("hubs", "id", arg.getLong("hubId"));
		if (hub == null || !isMember(hub, session.user.getLong("id"))) {
			throw new Refusal(StandInServer.NOT_FOUND);
		}
		return hub;
	}

	/** The hub of arg's hubId when the user owns it. */
	private static JSONObject ownHub(StandInServer server, Session session, JSONObject arg) throws JSONException, Refusal {
		JSONObject hub = memberHub(server, session, arg);
		if (hub.getLong("owner") != session.user.getLong("id")) {
			throw new Refusal(NO_PERMISSION);
		}
		return hub;
	}

	/** arg's list of objects, when the user owns them all. */
	private static JSONArray ownObjects(StandInServer server, Session session, JSONObject arg) throws JSONException, Refusal {
		JSONArray list = arg.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject object = server.find("objects", "oid", list.getLong(i));
			if (object == null || object.getLong("owner") != session.user.getLong("id")) {
				throw new Refusal(NO_PERMISSION);
			}
		}
		return list;
	}

	private static JSONObject invite(StandInServer server, long hubId, long userId) throws JSONException {
		JSONArray invites = server.list("hubInvites");
		for (int i = 0; i < invites.length(); i++) {
			JSONObject invite = invites.getJSONObject(i);
			if (invite.getLong("hubId") == hubId && invite.getLong("to") == userId) {
				return invite;
			}
		}
		return null;
	}

	/** The user's invite to arg's hub; refused when there is none. */
	private static JSONObject incomingInvite(StandInServer server, Session session, JSONObject arg) throws JSONException, Refusal {
		JSONObject invite = invite(server, arg.getLong("hubId"), session.user.getLong("id"));
		if (invite == null) {
			throw new Refusal(StandInServer.NOT_FOUND);
		}
		return invite;
	}

	/** Removes the element (an object, or a number compared as one) from the array. */
	static void remove(JSONArray array, Object element) throws JSONException {
		for (int i = array.length() - 1; i >= 0; i--) {
			if (array.get(i) == element || element instanceof Long && array.getLong(i) == (Long) element) {
				array.remove(i);
			}
		}
	}
}
