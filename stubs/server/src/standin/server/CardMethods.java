/*
 * Stand-in server (see StandInServer): an own object's card and settings — name and SIM number,
 * marker colour, phones, regional settings, alarm clocks, check-in period and options — and the
 * commands its tracker takes. A change is made to the object and pushed (object_changed) to the
 * sessions that watch it; a command is queued in "commands" for the tracker, which must be online.
 */
package standin.server;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.server.StandInServer.Refusal;
import standin.server.StandInServer.Session;

class CardMethods {
	/** The price code of a marker colour. */
	static final String PAINT_MARKER = "PAINT_MARKER";
	/** The code of a command to a tracker that is not connected. */
	static final int OFFLINE = StandInServer.NOT_FOUND;

	static void register(final StandInServer server) {
		server.methods.put("change_object_card", (session, arg) -> {
			JSONObject object = own(server, session, arg);
			JSONObject card = arg.getJSONObject("card");
			JSONObject changes = new JSONObject();
			if (card.has("name")) {
				if (card.getString("name").trim().isEmpty()) {
					throw new Refusal(StandInServer.FAILED);
				}
				changes.put("name", card.getString("name").trim());
			}
			if (card.has("simNumber1")) {
				changes.put("settings", settings(object).put("simNumber1", phone(card.getString("simNumber1"))));
			}
			server.changeObject(object.getLong("oid"), changes);
			return null;
		});
		server.methods.put("set_object_hue", (session, arg) -> {
			JSONObject object = own(server, session, arg);
			int hue = arg.getInt("hue");
			if (hue < 0 || hue >= 360) {
				throw new Refusal(StandInServer.FAILED);
			}
			// Gray (0) is free; a colour costs its price.
			if (hue != 0 && hue != object.getInt("hue")) {
				server.pay(session.user, server.data.getJSONObject("prices").getLong(PAINT_MARKER));
			}
			server.changeObject(object.getLong("oid"), new JSONObject().put("hue", hue));
			return null;
		});
		server.methods.put("delete_object", (session, arg) -> {
			JSONObject object = own(server, session, arg);
			JSONArray objects = server.list("objects");
			for (int i = 0; i < objects.length(); i++) {
				if (objects.getJSONObject(i) == object) {
					objects.remove(i);
					break;
				}
			}
			JSONArray hubs = server.list("hubs");
			for (int i = 0; i < hubs.length(); i++) {
				HubMethods.remove(hubs.getJSONObject(i).getJSONArray("objects"), object.getLong("oid"));
			}
			server.push(object.getLong("owner"), "object_list_changed", new JSONObject());
			JSONArray viewers = object.optJSONArray("viewers");
			for (int i = 0; viewers != null && i < viewers.length(); i++) {
				server.push(viewers.getLong(i), "object_list_changed", new JSONObject());
			}
			return null;
		});
		server.methods.put("set_object_primary_phone_number", (session, arg) ->
				setSettings(server, own(server, session, arg), new JSONObject().put("primaryPhoneNumber", phone(arg.getString("phone")))));
		server.methods.put("set_object_slave_phone_number", (session, arg) ->
				setSettings(server, own(server, session, arg), new JSONObject().put("slavePhoneNumber", phone(arg.getString("phone")))));
		server.methods.put("set_object_sos_phones", (session, arg) ->
				setSettings(server, own(server, session, arg), new JSONObject().put("sosPhones", phones(arg.getJSONArray("phones")))));
		server.methods.put("set_object_phonebook", (session, arg) ->
				setSettings(server, own(server, session, arg), new JSONObject().put("phonebook", phones(arg.getJSONArray("phones")))));
		server.methods.put("set_object_phone_whitelist", (session, arg) ->
				setSettings(server, own(server, session, arg), new JSONObject().put("phoneWhitelist", phones(arg.getJSONArray("phones")))));
		server.methods.put("set_object_regional_settings", (session, arg) ->
				setSettings(server, own(server, session, arg), new JSONObject().put("timezone", arg.getString("timezone")).put("language", arg.getString("language"))));
		server.methods.put("set_object_alarm_clock", (session, arg) -> {
			JSONObject object = own(server, session, arg);
			// A watch keeps at most three alarms.
			if (arg.getJSONArray("alarms").length() > 3) {
				throw new Refusal(StandInServer.FAILED);
			}
			return setSettings(server, object, new JSONObject().put("alarmClock", arg.getJSONArray("alarms")));
		});
		server.methods.put("set_object_checkin_period", (session, arg) -> {
			JSONObject object = own(server, session, arg);
			if (arg.getLong("seconds") < 0) {
				throw new Refusal(StandInServer.FAILED);
			}
			JSONObject changes = new JSONObject().put("checkinPeriod", arg.getLong("seconds"));
			if (arg.has("enableEcoMode")) {
				changes.put("ecoMode", arg.getBoolean("enableEcoMode") ? "1" : "0");
			}
			return setSettings(server, object, changes);
		});
		String[][] options = {{"enable_object_step_counter", "stepCounter"}, {"enable_object_removal_sensor", "removalSensor"},
				{"enable_object_low_battery_alert", "lowBatteryAlert"}, {"enable_object_sms_alert", "smsAlert"}};
		for (final String[] option : options) {
			server.methods.put(option[0], (session, arg) ->
					setSettings(server, own(server, session, arg), new JSONObject().put(option[1], arg.getBoolean("enable") ? "1" : "0")));
		}
		String[][] commands = {{"enable_object_find_zummer", "ring"}, {"clarify_object_location", "find"},
				{"restart_object", "restart"}, {"shutdown_object", "shutdown"}};
		for (final String[] command : commands) {
			server.methods.put(command[0], (session, arg) -> {
				JSONObject object = own(server, session, arg);
				if (!object.optBoolean("online")) {
					throw new Refusal(OFFLINE);
				}
				server.list("commands").put(new JSONObject().put("oid", object.getLong("oid")).put("command", command[1]));
				if ("shutdown".equals(command[1])) {
					server.changeObject(object.getLong("oid"), new JSONObject().put("online", false));
				}
				return null;
			});
		}
	}

	/** The object of the request, which must be the user's own. */
	static JSONObject own(StandInServer server, Session session, JSONObject arg) throws JSONException, Refusal {
		JSONObject object = server.find("objects", "oid", arg.getLong("oid"));
		if (object == null) {
			throw new Refusal(StandInServer.NOT_FOUND);
		}
		if (object.getLong("owner") != session.user.getLong("id")) {
			throw new Refusal(StandInServer.NOT_ALLOWED);
		}
		return object;
	}

	/** A copy of the object's settings. */
	static JSONObject settings(JSONObject object) throws JSONException {
		return new JSONObject(object.optJSONObject("settings") == null ? "{}" : object.getJSONObject("settings").toString());
	}

	/** Puts the changes into the object's settings and pushes them; answers no data. */
	static JSONObject setSettings(StandInServer server, JSONObject object, JSONObject changes) throws JSONException {
		JSONObject settings = settings(object);
		for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
			String key = keys.next();
			settings.put(key, changes.get(key));
		}
		server.changeObject(object.getLong("oid"), new JSONObject().put("settings", settings));
		return null;
	}

	/** A phone number as typed, refused unless it has only digits, a leading + and separators; empty clears it. */
	static String phone(String phone) throws Refusal {
		if (!phone.trim().matches("\\+?[0-9 ()-]*")) {
			throw new Refusal(StandInServer.FAILED);
		}
		return phone.trim();
	}

	/** The contacts with their phones checked. */
	static JSONArray phones(JSONArray contacts) throws JSONException, Refusal {
		for (int i = 0; i < contacts.length(); i++) {
			phone(contacts.getJSONObject(i).optString("phone"));
		}
		return contacts;
	}
}
