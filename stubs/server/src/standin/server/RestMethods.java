/*
 * Stand-in server (see StandInServer): the REST end — auth/, registration/new/,
 * registration/recover/, and objects/create/ (WizardMethods).
 */
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

class RestMethods {
	static JSONObject answer(StandInServer server, String path, JSONObject body, String authorization) throws JSONException {
		synchronized (server) {
			switch (path) {
				case "auth/": {
					JSONObject user = server.find("users", "email", body.optString("email"));
					// The app logs in here with what the user typed at login: the e-mail or the login.
					user = user != null ? user : server.find("users", "login", body.optString("email"));
					if (user == null || !user.getString("password").equals(body.optString("password"))) {
						return refused(StandInServer.AUTH_FAILED);
					}
					String token = "token-" + server.newId();
					user.put("token", token);
					return new JSONObject().put("result", 0).put("basic", token);
				}
				case "registration/new/": {
					if (server.find("users", "email", body.getString("email")) != null) {
						return refused(StandInServer.USER_EXISTS);
					}
					JSONObject device = server.find("devices", "imei", body.getString("id"));
					if (device == null) {
						return refused(StandInServer.NOT_FOUND);
					}
					if (!device.isNull("owner")) {
						return refused(StandInServer.DEVICE_REGISTERED);
					}
					long id = server.newId();
					server.list("users").put(new JSONObject().put("id", id).put("login", body.getString("email"))
							.put("email", body.getString("email")).put("password", newPassword(server)).put("name", body.getString("email"))
							.put("skytag", JSONObject.NULL).put("balance", 0).put("freeSkytagChanges", 1));
					device.put("owner", id).put("sim", body.optString("sim"));
					return new JSONObject().put("result", 0);
				}
				case "registration/recover/": {
					JSONObject user = server.find("users", "email", body.getString("email"));
					if (user == null) {
						return refused(StandInServer.NOT_FOUND);
					}
					user.put("password", newPassword(server));
					return new JSONObject().put("result", 0);
				}
				case "objects/create/":
					return WizardMethods.createObject(server, body, authorization);
				default:
					return refused(StandInServer.FAILED);
			}
		}
	}

	/** A new password, as if sent to the user's e-mail (the stand-in keeps it in its data). */
	static String newPassword(StandInServer server) {
		return Long.toString(server.newId() * 104729, 36);
	}

	static JSONObject refused(int code) throws JSONException {
		return new JSONObject().put("result", 1).put("code", code);
	}
}
