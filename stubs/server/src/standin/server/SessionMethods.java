/*
 * Stand-in server (see StandInServer): login and the user's own account — skytag, prices, the
 * phone's tracker password.
 */
package standin.server;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import standin.server.StandInServer.Refusal;

class SessionMethods {
	/** The price code of a skytag change. */
	static final String CHANGE_SKYTAG = "CHANGE_SKYTAG";

	static void register(final StandInServer server) {
		server.methods.put("login", (session, arg) -> {
			JSONObject user = server.find("users", "login", arg.optString("user"));
			if (arg.has("method") || user == null || !user.getString("password").equals(arg.optString("password"))) {
				throw new Refusal(StandInServer.AUTH_FAILED);
			}
			session.user = user;
			return profile(user).put("incomingInvites", HubMethods.incomingInvites(server, user))
					.put("friendRequests", FriendsMethods.requestCount(server, user));
		});
		server.methods.put("get_price_list", (session, arg) ->
				new JSONObject().put("currency", server.data.getString("currency")).put("prices", server.data.getJSONObject("prices")));
		server.methods.put("get_free_skytag_changes", (session, arg) -> new JSONObject().put("count", session.user.getLong("freeSkytagChanges")));
		server.methods.put("change_skytag", (session, arg) -> {
			String name = arg.getString("skytag").trim();
			if (name.isEmpty() || name.contains("#")) {
				throw new Refusal(StandInServer.FAILED);
			}
			for (int i = 0; i < server.list("users").length(); i++) {
				JSONObject other = server.list("users").getJSONObject(i);
				if (other != session.user && !other.isNull("skytag") && other.getString("skytag").split("#")[0].equalsIgnoreCase(name)) {
					throw new Refusal(StandInServer.USER_EXISTS);
				}
			}
			JSONObject user = session.user;
			if (arg.getBoolean("paid")) {
				server.pay(user, server.data.getJSONObject("prices").getLong(CHANGE_SKYTAG));
			} else if (!user.isNull("skytag")) {
				if (user.getLong("freeSkytagChanges") < 1) {
					throw new Refusal(StandInServer.FAILED);
				}
				user.put("freeSkytagChanges", user.getLong("freeSkytagChanges") - 1);
			}
			user.put("skytag", name + String.format(Locale.US, "#%04d", user.getLong("id") % 10000));
			return new JSONObject().put("skytag", user.getString("skytag"));
		});
		server.methods.put("make_new_object_password", (session, arg) -> {
			JSONObject phone = server.find("phones", "deviceId", arg.getString("deviceId"));
			if (phone == null) {
				phone = new JSONObject().put("deviceId", arg.getString("deviceId"));
				server.list("phones").put(phone);
			}
			phone.put("password", Long.toString(server.newId() * 7919, 36));
			return new JSONObject().put("password", phone.getString("password"));
		});
	}

	/** What the app learns of its user at login. */
	static JSONObject profile(JSONObject user) throws JSONException {
		return new JSONObject()
				.put("userId", user.getLong("id"))
				.put("skytag", user.opt("skytag"))
				.put("userName", user.getString("name"))
				.put("balance", user.getLong("balance"))
				.put("currency", "coins")
				.put("premiumUntil", user.optLong("premiumUntil"))
				.put("shareBonus", user.optLong("shareBonus"))
				.put("autosharing", user.optBoolean("autosharing"))
				.put("blocked", user.optJSONArray("blocked"));
	}
}
