/*
 * Stand-in server (see StandInServer): the tracker gateway, TCP 127.0.0.1:18082, one JSON packet per
 * line each way. A phone authorises with its device id ("imei") and tracker password, as the "phones"
 * list keeps them for the phone's object ("oid"); its tele_data then move the object, and its event_data
 * are kept in the phone's "events". Each packet is answered {cmd, result[, data]}.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackerGateway {
	private final StandInServer server;
	private final ServerSocket listener = new ServerSocket();
	private final List<Socket> connections = new ArrayList<>();

	private TrackerGateway(StandInServer server) throws IOException {
		this.server = server;
	}

	/** Listens and serves each connection on a thread of its own. */
	static TrackerGateway start(StandInServer server) throws IOException {
		final TrackerGateway gateway = new TrackerGateway(server);
		gateway.listener.setReuseAddress(true);
		gateway.listener.bind(new InetSocketAddress("127.0.0.1", StandInServer.GATEWAY_PORT));
		new Thread(() -> {
			try {
				while (true) {
					Socket connection = gateway.listener.accept();
					synchronized (gateway.connections) {
						gateway.connections.add(connection);
					}
					new Thread(() -> gateway.serve(connection)).start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}).start();
		return gateway;
	}

	void stop() throws IOException {
		listener.close();
		synchronized (connections) {
			for (Socket connection : connections) {
				connection.close();
			}
		}
	}

	private void serve(Socket connection) {
		JSONObject phone = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
			for (String line; (line = in.readLine()) != null; ) {
				JSONObject packet = new JSONObject(line);
				JSONObject reply;
				synchronized (server) {
					if ("auth".equals(packet.getString("cmd"))) {
						phone = authorise(packet.getJSONObject("data"));
						reply = answer(packet, phone == null ? StandInServer.AUTH_FAILED : 0).put("data", new JSONObject().put("authorized", phone != null));
					} else {
						reply = answer(packet, phone == null ? StandInServer.FAILED : 0);
						if (phone != null) {
							take(phone, packet);
						}
					}
				}
				out.write(reply + "\n");
				out.flush();
			}
		} catch (IOException | JSONException e) {
			// the phone went away, or sent what is no packet
		}
		try {
			connection.close();
			if (phone != null) {
				server.changeObject(phone.getLong("oid"), new JSONObject().put("online", false));
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject answer(JSONObject packet, int result) throws JSONException {
		return new JSONObject().put("cmd", packet.getString("cmd")).put("result", result);
	}

	/** The phone of the device id and password, when it has an object; its object goes online. */
	private JSONObject authorise(JSONObject data) throws JSONException {
		JSONObject phone = server.find("phones", "deviceId", data.optString("imei"));
		if (phone == null || !phone.has("oid") || !phone.getString("password").equals(data.optString("password"))) {
			return null;
		}
		server.changeObject(phone.getLong("oid"), new JSONObject().put("online", true));
		return phone;
	}

	/** Moves the phone's object to each record's fix (0, 0 is no fix) and keeps its events. */
	private void take(JSONObject phone, JSONObject packet) throws JSONException {
		JSONObject data = packet.getJSONObject("data");
		switch (packet.getString("cmd")) {
			case "tele_data": {
				JSONArray records = data.getJSONArray("records");
				for (int i = 0; i < records.length(); i++) {
					JSONObject record = records.getJSONObject(i);
					JSONObject changes = new JSONObject().put("speed", record.getDouble("spd")).put("battery", record.getInt("bat"));
					if (record.getDouble("lat") != 0 || record.getDouble("lon") != 0) {
						changes.put("gps", new JSONObject().put("lat", record.getDouble("lat")).put("lon", record.getDouble("lon"))
								.put("acc", Math.round(record.getDouble("acc"))).put("time", record.getLong("ts") * 1000));
					}
					server.changeObject(phone.getLong("oid"), changes);
				}
				break;
			}
			case "event_data": {
				JSONArray events = data.getJSONArray("events");
				for (int i = 0; i < events.length(); i++) {
					if (!phone.has("events")) {
						phone.put("events", new JSONArray());
					}
					phone.getJSONArray("events").put(events.getJSONObject(i));
				}
				break;
			}
		}
	}
}
