/*
 * Stand-in server (see StandInServer): adding trackers — the activation price list, the search for an
 * unassigned tracker that has connected, its paid or prepaid activation, the watch form's REST
 * objects/create/ and the phone registered as a tracker. Model pictures are served from stubs/server/photos.
 */
package standin.server;

import org.json.JSONException;
import org.json.JSONObject;

import standin.server.StandInServer.Refusal;

class WizardMethods {
	static void register(final StandInServer server) {
		server.methods.put("get_activation_price_list", (session, arg) -> new JSONObject().put("models", server.list("activationModels")));
		server.methods.put("find_unassigned_object", (session, arg) -> {
			JSONObject device = connectedDevice(server, arg);
			return new JSONObject().put("deviceType", device.getString("type")).put("deviceId", device.getString("imei"))
					.put("connectedAt", device.getLong("connectedAt")).put("firmware", device.optString("firmware"))
					.put("lat", device.optDouble("lat", 0)).put("lon", device.optDouble("lon", 0)).put("prepaid", device.optBoolean("prepaid"));
		});
		server.methods.put("activate_object", (session, arg) -> {
			JSONObject device = connectedDevice(server, arg);
			JSONObject model = server.find("activationModels", "typeId", device.getString("type"));
			if (!device.optBoolean("prepaid")) {
				server.pay(session.user, model.getLong("fee"));
			}
			JSONObject object = newObject(server, session.user, model.getString("name") + " " + arg.getString("name"), device.getString("type"), device.getString("imei"));
			if (device.has("lat")) {
				object.put("online", true).put("gps", new JSONObject().put("lat", device.getDouble("lat")).put("lon", device.getDouble("lon"))
						.put("acc", device.getInt("acc")).put("time", device.getLong("connectedAt")));
			}
			device.put("owner", session.user.getLong("id"));
			server.push(session.user.getLong("id"), "object_list_changed", new JSONObject());
			return new JSONObject().put("oid", object.getLong("oid"));
		});
		server.methods.put("register_software_tracker", (session, arg) -> {
			// The phone proves itself with the password make_new_object_password gave its id.
			JSONObject phone = server.find("phones", "deviceId", arg.getString("id"));
			if (phone == null || !phone.getString("password").equals(arg.optString("hash"))) {
				throw new Refusal(StandInServer.AUTH_FAILED);
			}
			JSONObject object = newObject(server, session.user, arg.getString("name"), "ANDROID", arg.getString("id")).put("vehicleType", 1);
			phone.put("oid", object.getLong("oid"));
			return new JSONObject().put("object", new JSONObject(object.toString()).put("own", true)).put("password", phone.getString("password"));
		});
	}

	/**
	 * The tracker of the request's deviceType and imei that has connected to the server and is
	 * nobody's yet; refuses an owned one as registered and any other as not found (offline).
	 */
	private static JSONObject connectedDevice(StandInServer server, JSONObject arg) throws JSONException, Refusal {
		JSONObject device = server.find("devices", "imei", arg.getString("imei"));
		if (device != null && !device.isNull("owner")) {
			throw new Refusal(StandInServer.DEVICE_REGISTERED);
		}
		if (device == null || !device.getString("type").equals(arg.getString("deviceType")) || !device.has("connectedAt")) {
			throw new Refusal(StandInServer.NOT_FOUND);
		}
		return device;
	}

	/** A new object of the user in the object list. */
	private static JSONObject newObject(StandInServer server, JSONObject user, String name, String type, String imei) throws JSONException {
		JSONObject object = new JSONObject().put("oid", server.newId()).put("owner", user.getLong("id")).put("name", name)
				.put("status", "G36".equals(type) ? 400 : 0).put("iconStyle", 1).put("vehicleType", "G36".equals(type) ? 2 : 0)
				.put("online", false).put("hue", 0).put("createdAt", System.currentTimeMillis())
				.put("settings", new JSONObject().put("imei", type + "_" + imei));
		server.list("objects").put(object);
		return object;
	}

	/** REST objects/create/: the watch form adds a tracker by its id for the user of the bearer token. */
	static JSONObject createObject(StandInServer server, JSONObject body, String authorization) throws JSONException {
		JSONObject user = authorization == null ? null : server.find("users", "token", authorization.replace("Bearer ", ""));
		if (user == null) {
			return RestMethods.refused(StandInServer.AUTH_FAILED);
		}
		JSONObject device = server.find("devices", "imei", body.getString("deviceId"));
		if (device == null || !device.getString("type").equals(body.getString("type"))) {
			return RestMethods.refused(StandInServer.NOT_FOUND);
		}
		if (!device.isNull("owner")) {
			return RestMethods.refused(StandInServer.NOT_ALLOWED);
		}
		JSONObject object = newObject(server, user, body.getString("name"), device.getString("type"), device.getString("imei"));
		if (!body.isNull("sim")) {
			object.getJSONObject("settings").put("simNumber1", body.getString("sim"));
		}
		device.put("owner", user.getLong("id"));
		return new JSONObject().put("result", 0).put("oid", object.getLong("oid"));
	}
}
