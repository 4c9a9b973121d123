/*
 * Stand-in server (see StandInServer): the user's geozones — circles with a name, the objects they
 * watch and the enter and leave alerts.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.server.StandInServer.Refusal;

class GeozoneMethods {
	/** Refused: a user without premium has as many geozones as "freeGeozones" allows. */
	static final int PREMIUM_REQUIRED = 5000;

	static void register(final StandInServer server) {
		server.methods.put("get_geozone_list", (session, arg) -> {
			JSONArray list = new JSONArray();
			JSONArray geozones = server.list("geozones");
			for (int i = 0; i < geozones.length(); i++) {
				if (geozones.getJSONObject(i).getLong("owner") == session.user.getLong("id")) {
					list.put(geozones.getJSONObject(i));
				}
			}
			return new JSONObject().put("geozones", list);
		});
		server.methods.put("create_circle_geozone", (session, arg) -> {
			JSONObject user = session.user;
			int count = 0;
			for (int i = 0; i < server.list("geozones").length(); i++) {
				if (server.list("geozones").getJSONObject(i).getLong("owner") == user.getLong("id")) {
					count++;
				}
			}
			if (user.optLong("premiumUntil") < System.currentTimeMillis() && count >= server.data.getInt("freeGeozones")) {
				throw new Refusal(PREMIUM_REQUIRED);
			}
			JSONObject geozone = new JSONObject().put("id", server.newId()).put("owner", user.getLong("id"));
			server.list("geozones").put(copy(arg, geozone));
			return new JSONObject().put("id", geozone.getLong("id"));
		});
		server.methods.put("edit_circle_geozone", (session, arg) -> {
			copy(arg, own(server, session, arg.getLong("id")));
			return new JSONObject().put("id", arg.getLong("id"));
		});
		server.methods.put("delete_geozone", (session, arg) -> {
			JSONObject geozone = own(server, session, arg.getLong("id"));
			JSONArray geozones = server.list("geozones");
			for (int i = 0; i < geozones.length(); i++) {
				if (geozones.getJSONObject(i) == geozone) {
					geozones.remove(i);
				}
			}
			return new JSONObject().put("id", arg.getLong("id"));
		});
	}

	/** The user's geozone with the id; refused when there is none. */
	static JSONObject own(StandInServer server, StandInServer.Session session, long id) throws JSONException, Refusal {
		JSONObject geozone = server.find("geozones", "id", id);
		if (geozone == null || geozone.getLong("owner") != session.user.getLong("id")) {
			throw new Refusal(StandInServer.NOT_FOUND);
		}
		return geozone;
	}

	/** Takes the zone's fields from the request. */
	static JSONObject copy(JSONObject arg, JSONObject geozone) throws JSONException {
		for (String key : new String[] {"name", "center", "radius", "affectAllUserObjects", "enableEnterAlert", "enableLeaveAlert", "objects"}) {
			geozone.put(key, arg.get(key));
		}
		return geozone;
	}
}
