package ru.oblerex.asteriumapp.wire;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.Core;

/**
 * The session with the server: one WebSocket carrying JSON text frames.
 * <pre>
 * request  {"id": 7, "method": "change_skytag", "arg": {"skytag": "bob", "paid": false}}
 * reply    {"id": 7, "result": 0, "data": {...}}   or   {"id": 7, "result": 4003, "error": "..."}
 * push     {"event": "object_position", "data": {...}}
 * </pre>
 * The first request after the socket opens is "login" {user, password, method, socialId, email}; its
 * reply data is the user's session. Replies and pushes are handled on the main thread. State changes
 * go out as the local broadcasts Oblerex.Wire.CONNECTED (skytag), DISCONNECTED (forced),
 * AUTH_FAILED (socialDomain) and RECONNECTION_CANCELLED.
 */
public class Wire {

	private static final Wire INSTANCE = new Wire();
	private static final int RECONNECT_ATTEMPTS = 5;
	private static final long RECONNECT_DELAY = 2000;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Map<Long, WireHandler> handlers = new HashMap<>();
	private WebSocketClient socket = null;
	private long nextId = 1;

	private String url, user, password, method, socialId, email;
	private JSONObject session = null;
	private boolean connected = false;
	private boolean connecting = false;
	private boolean reconnecting = false;
	private boolean reconnectEnabled = false;
	/** The socket is being closed on purpose (logout, refused login): no DISCONNECTED, no reconnect. */
	private boolean closing = false;
	private int attempts = 0;

	private Wire() {}

	public static Wire getInstance() {
		return INSTANCE;
	}

	/** The logged-in session, or null before login. */
	public Object getSession() {
		return session;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public boolean isReconnecting() {
		return reconnecting;
	}

	/** Reconnects a session that was left; does nothing while there is no session. */
	public void resume() {
		if (session == null || connected || connecting || reconnecting) {
			return;
		}
		reconnect(0);
	}

	public void setConnectionParams(String url, String user, String password, String method, String socialId, String email) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.method = method;
		this.socialId = socialId;
		this.email = email;
	}

	public void setReconnectEnabled(boolean enabled) {
		reconnectEnabled = enabled;
	}

	/** Opens the socket and logs in; blocks, so it runs off the main thread. */
	public void connect() {
		connecting = true;
		closing = false;
		WebSocketClient client = new WebSocketClient(URI.create(url)) {
			@Override
			public void onOpen(ServerHandshake handshake) {
			}

			@Override
			public void onMessage(final String message) {
				final WebSocketClient from = this;
				main.post(new Runnable() {
					@Override
					public void run() {
						// A frame of a socket that was left since is not this session's.
						if (from == socket) {
							receive(message);
						}
					}
				});
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				final WebSocketClient closed = this;
				main.post(new Runnable() {
					@Override
					public void run() {
						closed(closed);
					}
				});
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		socket = client;
		try {
			if (!client.connectBlocking()) {
				return;
			}
			JSONObject arg = new JSONObject();
			arg.put("user", user);
			arg.put("password", password);
			arg.put("method", method);
			arg.put("socialId", socialId);
			arg.put("email", email);
			client.send(createRequest("login", arg).toString());
		} catch (InterruptedException | JSONException e) {
			client.close();
		}
	}

	/** Ends the session on the user's wish: no reconnect, DISCONNECTED is "forced". */
	public void disconnect() {
		session = null;
		reconnectEnabled = false;
		reconnecting = false;
		connected = false;
		if (socket != null) {
			closing = true;
			socket.close();
		}
		broadcastDisconnected(true);
	}

	/** "VK", "Facebook", "Google", or WireConstants.NONE for a plain login. */
	public String getSocialDomain() {
		return method;
	}

	public String getUserName() {
		return session != null ? session.optString("userName", user) : user;
	}

	public JSONObject createRequest(String method, JSONObject arg) throws JSONException {
		JSONObject request = new JSONObject();
		synchronized (this) {
			request.put("id", nextId++);
		}
		request.put("method", method);
		request.put("arg", arg);
		return request;
	}

	/** Sends a request; the handler gets its reply on the main thread, or onFailure(-1) when not connected. */
	public void send(JSONObject request, final WireHandler handler) throws JSONException {
		if (!connected) {
			main.post(new Runnable() {
				@Override
				public void run() {
					handler.onFailure(-1);
				}
			});
			return;
		}
		handlers.put(request.getLong("id"), handler);
		socket.send(request.toString());
	}

	private void receive(String message) {
		try {
			JSONObject frame = new JSONObject(message);
			if (frame.has("event")) {
				Core.getInstance().onPush(frame.getString("event"), frame.getJSONObject("data"));
				return;
			}
			int result = frame.getInt("result");
			JSONObject data = frame.optJSONObject("data");
			if (data == null) {
				data = new JSONObject();
			}
			if (!connected) {
				loggedIn(result, data);
				return;
			}
			WireHandler handler = handlers.remove(frame.getLong("id"));
			if (handler == null) {
				return;
			}
			if (result == 0) {
				try {
					handler.onSuccess(data);
				} catch (JSONException e) {
					handler.onFailure(-1);
				}
			} else {
				handler.onFailure(result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loggedIn(int result, JSONObject data) {
		connecting = false;
		if (result != 0) {
			reconnecting = false;
			session = null;
			closing = true;
			MyApp.sendLocalBroadcast(new Intent("Oblerex.Wire.AUTH_FAILED").putExtra("socialDomain", method));
			socket.close();
			return;
		}
		session = data;
		connected = true;
		reconnecting = false;
		attempts = 0;
		Core.getInstance().setSession(data);
		MyApp.sendLocalBroadcast(new Intent("Oblerex.Wire.CONNECTED").putExtra("skytag", Core.getInstance().getSkytag()));
	}

	/** The socket closed: after a lost session, reconnects when allowed; a failed first connect is a plain DISCONNECTED. */
	private void closed(WebSocketClient closed) {
		if (closed != socket) {
			return;
		}
		boolean wasConnected = connected;
		connected = false;
		connecting = false;
		for (WireHandler handler : handlers.values()) {
			handler.onFailure(-1);
		}
		handlers.clear();
		if (closing) {
			closing = false;
			return;
		}
		if (wasConnected || !reconnecting) {
			broadcastDisconnected(false);
		}
		if (session != null && reconnectEnabled) {
			reconnect(attempts + 1);
		} else {
			reconnecting = false;
		}
	}

	private void reconnect(int attempt) {
		if (attempt > RECONNECT_ATTEMPTS) {
			reconnecting = false;
			MyApp.sendLocalBroadcast(new Intent("Oblerex.Wire.RECONNECTION_CANCELLED"));
			return;
		}
		attempts = attempt;
		reconnecting = true;
		main.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (reconnecting) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							connect();
						}
					}).start();
				}
			}
		}, attempt == 0 ? 0 : RECONNECT_DELAY);
	}

	private void broadcastDisconnected(boolean forced) {
		MyApp.sendLocalBroadcast(new Intent("Oblerex.Wire.DISCONNECTED").putExtra("forced", forced));
	}
}
