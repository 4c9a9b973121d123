/*
 * Stand-in for the tracking service's server, which cannot be had here (it commands real trackers).
 * A small in-memory program: it keeps users, objects, positions, tracks, hubs, friends, messages and
 * geozones, seeded from stubs/server/data.json, and does for each request what the request says to
 * the data it holds. Tests start it in-process; the start command starts it too.
 *
 * Wire (the app's session), JSON text frames over one WebSocket, ws://127.0.0.1:18080/wire:
 *   request  {"id": 7, "method": "change_skytag", "arg": {"skytag": "bob", "paid": false}}
 *   reply    {"id": 7, "result": 0, "data": {...}}   or   {"id": 7, "result": 4003, "error": "..."}
 *   push     {"event": "object_position", "data": {...}}        (sent by the server at any time)
 *   The first request of a socket is "login" {user, password, method, socialId, email}.
 * REST, POST of a JSON body to http://127.0.0.1:18081/api/<path>: {"result": 0, ...} or
 *   {"result": 1, "code": <error code>}.
 * Tracker gateway, TCP 127.0.0.1:18082: one JSON packet per line each way.
 */
package standin.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

public class StandInServer {
	public static final int WIRE_PORT = 18080;
	public static final int REST_PORT = 18081;
	public static final int GATEWAY_PORT = 18082;

	/** Error codes the app tests. */
	public static final int FAILED = 1, AUTH_FAILED = 4001, USER_EXISTS = 4003, DEVICE_REGISTERED = 4004, NO_MONEY = 6100,
			NOT_FOUND = 8005, NOT_ALLOWED = 9002;

	/** One Wire method: answers the data of the reply, or throws Refusal. */
	public interface Method {
		JSONObject call(Session session, JSONObject arg) throws JSONException, Refusal;
	}

	/** A refused request, answered with its code. */
	public static class Refusal extends Exception {
		final int code;

		public Refusal(int code) {
			super("refused: " + code);
			this.code = code;
		}
	}

	/** A logged-in socket. */
	public static class Session {
		public final WebSocket socket;
		public JSONObject user;
		/** Objects whose changes are pushed to this session. */
		public final Set<Long> subscriptions = new HashSet<>();

		Session(WebSocket socket) {
			this.socket = socket;
		}
	}

	/** users, objects, hubs, ... as the data file holds them. */
	public final JSONObject data;
	final Map<String, Method> methods = new HashMap<>();
	final List<Session> sessions = new ArrayList<>();
	private WebSocketServer wire;
	private HttpServer rest;
	private TrackerGateway gateway;
	private ScheduledExecutorService flusher;
	private long nextId = 1000;

	public StandInServer() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
		SessionMethods.register(this);
		ObjectMethods.register(this);
		GeozoneMethods.register(this);
		SosMethods.register(this);
		HubMethods.register(this);
		PremiumMethods.register(this);
		CardMethods.register(this);
		TrackMethods.register(this);
		FriendsMethods.register(this);
		MapMethods.register(this);
		SocialMethods.register(this);
		WizardMethods.register(this);
	}

	public static void main(String[] args) throws Exception {
		new StandInServer().start();
	}

	public void start() throws IOException, InterruptedException {
		final CountDownLatch listening = new CountDownLatch(1);
		wire = new WebSocketServer(new InetSocketAddress("127.0.0.1", WIRE_PORT)) {
			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				synchronized (StandInServer.this) {
					sessions.add(new Session(conn));
				}
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				synchronized (StandInServer.this) {
					sessions.remove(sessionOf(conn));
				}
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				answer(conn, message);
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
				ex.printStackTrace();
			}

			@Override
			public void onStart() {
				listening.countDown();
			}
		};
		wire.setReuseAddr(true);
		wire.start();
		// Java-WebSocket's selector thread may drop a socket's write interest just after another
		// thread queued a frame, which then waits for the next one: frames still queued are sent on.
		flusher = Executors.newSingleThreadScheduledExecutor();
		flusher.scheduleWithFixedDelay(() -> {
			for (WebSocket conn : wire.getConnections()) {
				if (conn.hasBufferedData()) {
					wire.onWriteDemand(conn);
				}
			}
		}, 20, 20, TimeUnit.MILLISECONDS);
		rest = HttpServer.create(new InetSocketAddress("127.0.0.1", REST_PORT), 0);
		rest.createContext("/api/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring("/api/".length());
			byte[] out;
			try {
				JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				out = RestMethods.answer(this, path, body, auth).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				out = "{\"result\":1}".getBytes(StandardCharsets.UTF_8);
			}
			// No keep-alive: a test's server is gone before the next test's client would reuse the connection.
			exchange.getResponseHeaders().set("Connection", "close");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		rest.createContext("/photos/", FriendsMethods::photo);
		rest.start();
		gateway = TrackerGateway.start(this);
		// The WebSocket server binds on its own thread: wait until it takes connections.
		listening.await(5, TimeUnit.SECONDS);
	}

	public void stop() throws IOException, InterruptedException {
		flusher.shutdownNow();
		wire.stop(1000);
		rest.stop(0);
		gateway.stop();
	}

	/** Answers one request frame of a socket. */
	synchronized void answer(WebSocket conn, String message) {
		long id = 0;
		JSONObject reply = new JSONObject();
		try {
			JSONObject request = new JSONObject(message);
			id = request.getLong("id");
			reply.put("id", id);
			Session session = sessionOf(conn);
			String name = request.getString("method");
			Method method = methods.get(name);
			if (method == null || (session.user == null && !"login".equals(name))) {
				throw new Refusal(FAILED);
			}
			JSONObject arg = request.optJSONObject("arg");
			JSONObject result = method.call(session, arg == null ? new JSONObject() : arg);
			reply.put("result", 0);
			reply.put("data", result == null ? new JSONObject() : result);
		} catch (Refusal r) {
			put(reply, "result", r.code);
		} catch (JSONException e) {
			put(reply, "result", FAILED);
			put(reply, "error", e.getMessage());
		}
		conn.send(reply.toString());
	}

	private static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	Session sessionOf(WebSocket conn) {
		for (Session s : sessions) {
			if (s.socket == conn) {
				return s;
			}
		}
		return null;
	}

	/** Sends an event to every open session of the user. */
	public synchronized void push(long userId, String event, JSONObject eventData) throws JSONException {
		String frame = new JSONObject().put("event", event).put("data", eventData).toString();
		for (Session s : sessions) {
			if (s.user != null && s.user.getLong("id") == userId && s.socket.isOpen()) {
				s.socket.send(frame);
			}
		}
	}

	/**
	 * Changes an object's data, as a tracker's report or the server's own work does, and pushes the
	 * change to the sessions subscribed for the object.
	 */
	public synchronized void changeObject(long oid, JSONObject changes) throws JSONException {
		JSONObject object = find("objects", "oid", oid);
		for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
			String key = keys.next();
			object.put(key, changes.get(key));
		}
		String frame = new JSONObject().put("event", "object_changed").put("data", new JSONObject(changes.toString()).put("oid", oid)).toString();
		for (Session s : sessions) {
			if (s.subscriptions.contains(oid) && s.socket.isOpen()) {
				s.socket.send(frame);
			}
		}
	}

	/** A new id for anything the server creates. */
	public synchronized long newId() {
		return ++nextId;
	}

	public JSONArray list(String name) throws JSONException {
		if (!data.has(name)) {
			data.put(name, new JSONArray());
		}
		return data.getJSONArray(name);
	}

	/** The first element of a list whose key has the value (compared as text), or null. */
	public JSONObject find(String list, String key, Object value) throws JSONException {
		JSONArray items = list(list);
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (item.has(key) && String.valueOf(value).equals(item.get(key).toString())) {
				return item;
			}
		}
		return null;
	}

	/** Takes the price from the user's balance, telling the user's sessions; refuses when it is too low. */
	public void pay(JSONObject user, long price) throws JSONException, Refusal {
		if (user.getLong("balance") < price) {
			throw new Refusal(NO_MONEY);
		}
		user.put("balance", user.getLong("balance") - price);
		push(user.getLong("id"), "balance_changed", new JSONObject().put("balance", user.getLong("balance")));
	}

	public JSONObject user(long id) throws JSONException {
		return find("users", "id", id);
	}

	public JSONObject userBySkytag(String skytag) throws JSONException {
		return find("users", "skytag", skytag);
	}
}
