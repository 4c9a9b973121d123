/*
 * Stand-in server (see StandInServer): logins through Google, VK and Facebook, friendship states by social
 * network ids, shares of the app and push registration. The users' social accounts are data.json's
 * "socialAccounts" (domain, the network's id of the user, the token its sign-in gives, e-mail, user id).
 * It extends the login of SessionMethods and the friendship states of FriendsMethods, so it is registered
 * after them.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.server.StandInServer.Method;
import standin.server.StandInServer.Refusal;

class SocialMethods {
	static void register(final StandInServer server) {
		// A login naming a "method" signs in the user of that network's account with the token it sends
		// ("socialId") and the e-mail, when it sends one; the session is then the user's, as a password login makes it.
		final Method passwordLogin = server.methods.get("login");
		server.methods.put("login", (session, arg) -> {
			if (!arg.has("method")) {
				return passwordLogin.call(session, arg);
			}
			JSONObject account = account(server, arg.getString("method"), "token", arg.optString("socialId"));
			if (account == null || arg.has("email") && !arg.getString("email").equals(account.optString("email"))) {
				throw new Refusal(StandInServer.AUTH_FAILED);
			}
			JSONObject user = server.user(account.getLong("user"));
			return passwordLogin.call(session, new JSONObject().put("user", user.getString("login")).put("password", user.getString("password")));
		});
		// With a "domain" the ids are that network's user ids; without one they are skytags.
		final Method bySkytag = server.methods.get("get_user_friendship_state");
		server.methods.put("get_user_friendship_state", (session, arg) -> {
			if (!arg.has("domain")) {
				return bySkytag.call(session, arg);
			}
			JSONArray list = new JSONArray();
			JSONArray ids = arg.getJSONArray("list");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject account = account(server, arg.getString("domain"), "id", ids.getString(i));
				JSONObject user = account == null ? null : server.user(account.getLong("user"));
				if (user != null && !user.isNull("skytag")) {
					list.put(new JSONObject().put("id", ids.getString(i)).put("skytag", user.getString("skytag"))
							.put("requestSent", FriendsMethods.request(server, session.user, user) != null)
							.put("starred", FriendsMethods.friends(server, session.user, user)));
				}
			}
			return new JSONObject().put("list", list);
		});
		// Every share is kept; the first pays the user's share bonus into the balance.
		server.methods.put("notify_app_shared", (session, arg) -> {
			JSONObject user = session.user;
			long bonus = user.optLong("shareBonus");
			server.list("appShares").put(new JSONObject().put("user", user.getLong("id")).put("date", System.currentTimeMillis()).put("bonus", bonus));
			if (bonus > 0) {
				user.put("shareBonus", 0);
				user.put("balance", user.getLong("balance") + bonus);
				server.push(user.getLong("id"), "balance_changed", new JSONObject().put("balance", user.getLong("balance")));
			}
			return new JSONObject().put("bonus", bonus).put("shareBonus", 0);
		});
		// A phone's push token belongs to the user who registered it last.
		server.methods.put("enable_push_notifications", (session, arg) -> {
			JSONArray list = server.list("pushRegistrations");
			for (int i = list.length() - 1; i >= 0; i--) {
				if (list.getJSONObject(i).getString("instance").equals(arg.getString("instance"))) {
					list.remove(i);
				}
			}
			list.put(new JSONObject().put("user", session.user.getLong("id")).put("provider", arg.getString("provider")).put("instance", arg.getString("instance")));
			return null;
		});
	}

	/** The social account of the network whose key has the value, or null. */
	static JSONObject account(StandInServer server, String domain, String key, String value) throws JSONException {
		JSONArray accounts = server.list("socialAccounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			if (account.getString("domain").equals(domain) && value.equals(account.optString(key, null))) {
				return account;
			}
		}
		return null;
	}
}
