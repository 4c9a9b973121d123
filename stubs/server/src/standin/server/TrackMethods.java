/*
 * Stand-in server (see StandInServer): the objects' tracks — the days of a range that hold points,
 * in the asked time zone, and the points themselves.
 */
package standin.server;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.server.StandInServer.Refusal;
import standin.server.StandInServer.Session;

class TrackMethods {
	static void register(final StandInServer server) {
		server.methods.put("get_object_track_periods", (session, arg) -> {
			long from = arg.getLong("fromDate"), to = arg.getLong("toDate");
			ZoneId zone = ZoneId.of(arg.getString("tz"));
			JSONArray periods = new JSONArray();
			JSONArray oids = arg.getJSONArray("oids");
			for (int i = 0; i < oids.length(); i++) {
				JSONArray points = points(server, session, oids.getLong(i));
				// One period for each day (from midnight to midnight in the zone) that has points in the range.
				long dayEnd = Long.MIN_VALUE;
				for (int k = 0; k < points.length(); k++) {
					long time = points.getJSONObject(k).getLong("time");
					if (time >= from && time < to && time >= dayEnd) {
						ZonedDateTime day = Instant.ofEpochMilli(time).atZone(zone).toLocalDate().atStartOfDay(zone);
						dayEnd = day.plusDays(1).toInstant().toEpochMilli();
						periods.put(new JSONObject().put("oid", oids.getLong(i))
								.put("fromDate", Math.max(from, day.toInstant().toEpochMilli())).put("toDate", Math.min(to, dayEnd)));
					}
				}
			}
			return new JSONObject().put("periods", periods);
		});
		server.methods.put("get_object_track_points", (session, arg) -> {
			JSONArray points = points(server, session, arg.getLong("oid"));
			JSONArray found = new JSONArray();
			for (int k = 0; k < points.length(); k++) {
				long time = points.getJSONObject(k).getLong("time");
				if (time >= arg.getLong("fromDate") && time < arg.getLong("toDate")) {
					found.put(points.getJSONObject(k));
				}
			}
			return new JSONObject().put("points", found);
		});
	}

	/** The object's points, in time order; refuses an object the user does not see. */
	private static JSONArray points(StandInServer server, Session session, long oid) throws JSONException, Refusal {
		JSONObject object = server.find("objects", "oid", oid);
		if (object == null || !ObjectMethods.sees(session.user, object)) {
			throw new Refusal(StandInServer.NOT_FOUND);
		}
		JSONObject track = server.find("tracks", "oid", oid);
		return track == null ? new JSONArray() : track.getJSONArray("points");
	}
}
