/*
 * Stand-in server (see StandInServer): friends, friendship requests, the blacklist, user profiles
 * and photos, and the private dialogs between users. A message is delivered once its receiver
 * loads it, and read once the receiver marks it so; the sender's open sessions are told of both.
 */
package standin.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

import standin.server.StandInServer.Refusal;
import standin.server.StandInServer.Session;

public class FriendsMethods {
	/** Messages a dialog page holds when the app names no limit. */
	static final int PAGE = 10;

	static void register(final StandInServer server) {
		server.methods.put("get_friends", (session, arg) -> {
			JSONArray list = new JSONArray();
			for (JSONObject user : users(server)) {
				if (friends(server, session.user, user)) {
					list.put(profile(server, session.user, user));
				}
			}
			return new JSONObject().put("list", list);
		});
		server.methods.put("get_friendship_requests", (session, arg) -> requests(server, session.user, "to", "from"));
		server.methods.put("get_friendship_sent_requests", (session, arg) -> requests(server, session.user, "from", "to"));
		server.methods.put("send_friendship_request", (session, arg) -> {
			JSONObject user = other(server, session.user, arg);
			if (blocks(server, user, session.user)) {
				throw new Refusal(StandInServer.NOT_ALLOWED);
			}
			if (friends(server, session.user, user)) {
				throw new Refusal(StandInServer.FAILED);
			}
			if (request(server, session.user, user) == null) {
				server.list("friendshipRequests").put(new JSONObject().put("from", session.user.getLong("id")).put("to", user.getLong("id")));
				server.push(user.getLong("id"), "friendship_request",
						new JSONObject().put("skytag", session.user.getString("skytag")).put("count", requestCount(server, user)));
			}
			return null;
		});
		server.methods.put("accept_friendship_request", (session, arg) -> {
			JSONObject user = other(server, session.user, arg);
			removeRequest(server, user, session.user);
			server.list("friendships").put(new JSONArray().put(user.getLong("id")).put(session.user.getLong("id")));
			return null;
		});
		server.methods.put("decline_friendship_request", (session, arg) -> {
			removeRequest(server, other(server, session.user, arg), session.user);
			return null;
		});
		server.methods.put("cancel_friendship_sent_request", (session, arg) -> {
			removeRequest(server, session.user, other(server, session.user, arg));
			return null;
		});
		server.methods.put("delete_friend", (session, arg) -> {
			if (!removeFriendship(server, session.user, other(server, session.user, arg))) {
				throw new Refusal(StandInServer.NOT_FOUND);
			}
			return null;
		});
		server.methods.put("get_user_blacklist", (session, arg) -> {
			JSONArray list = new JSONArray();
			for (JSONObject user : users(server)) {
				if (blocks(server, session.user, user)) {
					list.put(profile(server, session.user, user));
				}
			}
			return new JSONObject().put("list", list);
		});
		server.methods.put("add_user_to_blacklist", (session, arg) -> {
			JSONObject user = other(server, session.user, arg);
			if (!blocks(server, session.user, user)) {
				server.list("blacklist").put(new JSONObject().put("user", session.user.getLong("id")).put("blocked", user.getLong("id")));
			}
			removeFriendship(server, session.user, user);
			return null;
		});
		server.methods.put("remove_user_from_blacklist", (session, arg) -> {
			JSONObject user = other(server, session.user, arg);
			JSONArray list = server.list("blacklist");
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).getLong("user") == session.user.getLong("id") && list.getJSONObject(i).getLong("blocked") == user.getLong("id")) {
					list.remove(i);
					return null;
				}
			}
			throw new Refusal(StandInServer.NOT_FOUND);
		});
		server.methods.put("get_user_profile", (session, arg) -> {
			JSONArray list = new JSONArray();
			JSONArray skytags = arg.getJSONArray("list");
			for (int i = 0; i < skytags.length(); i++) {
				JSONObject user = server.userBySkytag(skytags.getString(i));
				if (user != null) {
					list.put(profile(server, session.user, user));
				}
			}
			return new JSONObject().put("list", list);
		});
		// The ids are skytags.
		server.methods.put("get_user_friendship_state", (session, arg) -> {
			JSONArray list = new JSONArray();
			JSONArray ids = arg.getJSONArray("list");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject user = server.userBySkytag(ids.getString(i));
				if (user != null) {
					list.put(new JSONObject().put("id", ids.getString(i)).put("skytag", user.getString("skytag"))
							.put("requestSent", request(server, session.user, user) != null).put("starred", friends(server, session.user, user)));
				}
			}
			return new JSONObject().put("list", list);
		});
		server.methods.put("get_dialog_messages", (session, arg) -> {
			JSONObject user = other(server, session.user, arg);
			boolean backward = !"forward".equals(arg.optString("direction"));
			long start = arg.optLong("startId", backward ? Long.MAX_VALUE : 0);
			int limit = arg.optInt("limit", PAGE);
			List<JSONObject> page = new ArrayList<>();
			JSONArray messages = server.list("dialogMessages");
			// Backward: newest first from before startId; forward: oldest first from after it.
			for (int k = 0; k < messages.length() && page.size() < limit; k++) {
				JSONObject message = messages.getJSONObject(backward ? messages.length() - 1 - k : k);
				long id = message.getLong("id");
				if (between(message, session.user, user) && (backward ? id < start : id > start)) {
					page.add(message);
				}
			}
			JSONArray list = new JSONArray();
			for (JSONObject message : page) {
				if (message.getLong("to") == session.user.getLong("id") && message.getInt("state") == 0) {
					message.put("state", 1);
					server.push(message.getLong("from"), "dialog_message_delivered", new JSONObject().put("messageId", message.getLong("id")));
				}
				list.put(message(server, session.user, message));
			}
			return new JSONObject().put("list", list);
		});
		server.methods.put("send_message_to_user", (session, arg) -> {
			JSONObject user = other(server, session.user, arg);
			if (blocks(server, user, session.user)) {
				throw new Refusal(StandInServer.NOT_ALLOWED);
			}
			JSONObject message = new JSONObject().put("id", server.newId()).put("from", session.user.getLong("id")).put("to", user.getLong("id"))
					.put("text", arg.getString("text")).put("date", System.currentTimeMillis()).put("state", 0);
			server.list("dialogMessages").put(message);
			server.push(user.getLong("id"), "dialog_message", new JSONObject().put("message", message(server, user, message)));
			return new JSONObject().put("messageId", message.getLong("id"));
		});
		server.methods.put("set_dialog_message_readed", (session, arg) -> {
			JSONObject message = server.find("dialogMessages", "id", arg.getLong("messageId"));
			if (message == null || message.getLong("to") != session.user.getLong("id")) {
				throw new Refusal(StandInServer.NOT_FOUND);
			}
			message.put("state", 2);
			server.push(message.getLong("from"), "dialog_message_read", new JSONObject().put("messageId", message.getLong("id")));
			return null;
		});
	}

	/** Runs a Wire method as the user, without a socket: a test plays another user with it. */
	public static JSONObject callAs(StandInServer server, long userId, String method, JSONObject arg) throws JSONException, Refusal {
		synchronized (server) {
			Session session = new Session(null);
			session.user = server.user(userId);
			return server.methods.get(method).call(session, arg);
		}
	}

	/** The users others can find: those with a skytag. */
	static List<JSONObject> users(StandInServer server) throws JSONException {
		List<JSONObject> users = new ArrayList<>();
		JSONArray list = server.list("users");
		for (int i = 0; i < list.length(); i++) {
			if (!list.getJSONObject(i).isNull("skytag")) {
				users.add(list.getJSONObject(i));
			}
		}
		return users;
	}

	/** Incoming requests of the user, counted for the login reply and the push of a new one. */
	static int requestCount(StandInServer server, JSONObject user) throws JSONException {
		int count = 0;
		JSONArray list = server.list("friendshipRequests");
		for (int i = 0; i < list.length(); i++) {
			count += list.getJSONObject(i).getLong("to") == user.getLong("id") ? 1 : 0;
		}
		return count;
	}

	/** Serves GET /photos/NAME, a user's photo file from stubs/server/photos. */
	static void photo(HttpExchange exchange) throws IOException {
		Path file = Paths.get("stubs/server/photos").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
		if (!Files.exists(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] out = Files.readAllBytes(file);
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(out);
		}
	}

	/** What a user learns of another: skytag, online, photo, friend. */
	static JSONObject profile(StandInServer server, JSONObject me, JSONObject user) throws JSONException {
		boolean online = false;
		for (Session s : server.sessions) {
			online |= s.user == user && s.socket.isOpen();
		}
		String photo = server.data.optJSONObject("photos") == null ? null : server.data.getJSONObject("photos").optString(String.valueOf(user.getLong("id")), null);
		return new JSONObject().put("skytag", user.getString("skytag")).put("online", online)
				.put("photo", photo == null ? null : "http://127.0.0.1:" + StandInServer.REST_PORT + "/photos/" + photo)
				.put("friend", friends(server, me, user));
	}

	/** A message as the user sees it: the sender's skytag, and whether it is the user's own. */
	static JSONObject message(StandInServer server, JSONObject me, JSONObject message) throws JSONException {
		return new JSONObject().put("id", message.getLong("id")).put("from", server.user(message.getLong("from")).getString("skytag"))
				.put("own", message.getLong("from") == me.getLong("id")).put("text", message.getString("text"))
				.put("date", message.getLong("date")).put("state", message.getInt("state"));
	}

	/** The user the request's "skytag" names; refused when there is none or it is the caller. */
	static JSONObject other(StandInServer server, JSONObject me, JSONObject arg) throws JSONException, Refusal {
		JSONObject user = server.userBySkytag(arg.getString("skytag"));
		if (user == null) {
			throw new Refusal(StandInServer.NOT_FOUND);
		}
		if (user == me) {
			throw new Refusal(StandInServer.FAILED);
		}
		return user;
	}

	/** The profiles of the other side of the user's requests: key "to" = user is the receiver. */
	static JSONObject requests(StandInServer server, JSONObject me, String key, String otherKey) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray requests = server.list("friendshipRequests");
		for (int i = 0; i < requests.length(); i++) {
			if (requests.getJSONObject(i).getLong(key) == me.getLong("id")) {
				list.put(profile(server, me, server.user(requests.getJSONObject(i).getLong(otherKey))));
			}
		}
		return new JSONObject().put("list", list);
	}

	static JSONObject request(StandInServer server, JSONObject from, JSONObject to) throws JSONException {
		JSONArray list = server.list("friendshipRequests");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getLong("from") == from.getLong("id") && list.getJSONObject(i).getLong("to") == to.getLong("id")) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	static void removeRequest(StandInServer server, JSONObject from, JSONObject to) throws JSONException, Refusal {
		JSONObject request = request(server, from, to);
		if (request == null) {
			throw new Refusal(StandInServer.NOT_FOUND);
		}
		JSONArray list = server.list("friendshipRequests");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i) == request) {
				list.remove(i);
				return;
			}
		}
	}

	static boolean friends(StandInServer server, JSONObject a, JSONObject b) throws JSONException {
		JSONArray list = server.list("friendships");
		for (int i = 0; i < list.length(); i++) {
			if (between(list.getJSONArray(i).getLong(0), list.getJSONArray(i).getLong(1), a, b)) {
				return true;
			}
		}
		return false;
	}

	static boolean removeFriendship(StandInServer server, JSONObject a, JSONObject b) throws JSONException {
		JSONArray list = server.list("friendships");
		for (int i = 0; i < list.length(); i++) {
			if (between(list.getJSONArray(i).getLong(0), list.getJSONArray(i).getLong(1), a, b)) {
				list.remove(i);
				return true;
			}
		}
		return false;
	}

	/** Whether the user has the other in the blacklist, which refuses the other's requests and messages. */
	static boolean blocks(StandInServer server, JSONObject user, JSONObject other) throws JSONException {
		JSONArray list = server.list("blacklist");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getLong("user") == user.getLong("id") && list.getJSONObject(i).getLong("blocked") == other.getLong("id")) {
				return true;
			}
		}
		return false;
	}

	static boolean between(JSONObject message, JSONObject a, JSONObject b) throws JSONException {
		return between(message.getLong("from"), message.getLong("to"), a, b);
	}

	static boolean between(long x, long y, JSONObject a, JSONObject b) throws JSONException {
		long ida = a.getLong("id"), idb = b.getLong("id");
		return x == ida && y == idb || x == idb && y == ida;
	}
}
