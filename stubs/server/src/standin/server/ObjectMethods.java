/*
 * Stand-in server (see StandInServer): the user's object map and its live updates.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ObjectMethods {
	static void register(final StandInServer server) {
		server.methods.put("get_object_map", (session, arg) -> {
			JSONArray map = new JSONArray();
			JSONArray objects = server.list("objects");
			for (int i = 0; i < objects.length(); i++) {
				JSONObject object = objects.getJSONObject(i);
				if (sees(session.user, object)) {
					map.put(new JSONObject(object.toString()).put("own", object.getLong("owner") == session.user.getLong("id")));
				}
			}
			return new JSONObject().put("objects", map);
		});
		server.methods.put("subscribe_for_objects", (session, arg) -> {
			JSONArray list = arg.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				session.subscriptions.add(list.getJSONObject(i).getLong("oid"));
			}
			return null;
		});
	}

	/** Whether the user has the object in the map: owned, or given to the user to watch. */
	static boolean sees(JSONObject user, JSONObject object) throws JSONException {
		long id = user.getLong("id");
		JSONArray viewers = object.optJSONArray("viewers");
		for (int i = 0; viewers != null && i < viewers.length(); i++) {
			if (viewers.getLong(i) == id) {
				return true;
			}
		}
		return object.getLong("owner") == id;
	}
}
