/*
 * Stand-in server (see StandInServer): SOS alerts, kept in the user's "alerts".
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.server.StandInServer.Refusal;

class SosMethods {
	static void register(final StandInServer server) {
		server.methods.put("send_emergency_alert", (session, arg) -> {
			JSONArray blocked = session.user.optJSONArray("blocked");
			for (int i = 0; blocked != null && i < blocked.length(); i++) {
				if ("ALERTS".equals(blocked.getString(i))) {
					throw new Refusal(StandInServer.NOT_ALLOWED);
				}
			}
			// The text, and lat, lon and acc when the app had a position.
			JSONObject alert = new JSONObject(arg.toString()).put("time", System.currentTimeMillis());
			if (!session.user.has("alerts")) {
				session.user.put("alerts", new JSONArray());
			}
			session.user.getJSONArray("alerts").put(alert);
			return new JSONObject().put("time", alert.getLong("time"));
		});
	}
}
