package ru.oblerex.asteriumapp.wire;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session with the server over one WebSocket.
 */
public class Wire {

	private static final Wire INSTANCE = new Wire();

	private Object session = null;
	private boolean connected = false;
	private boolean connecting = false;
	private boolean reconnecting = false;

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
		if (session == null) {
			return;
		}
		throw new UnsupportedOperationException("pending: Wire session and login");
	}

	public void setConnectionParams(String url, String user, String password, String method, String socialId, String email) {
		throw new UnsupportedOperationException("pending: Wire session and login");
	}

	public void setReconnectEnabled(boolean enabled) {
		throw new UnsupportedOperationException("pending: Wire session and login");
	}

	public void connect() {
		throw new UnsupportedOperationException("pending: Wire session and login");
	}

	public void disconnect() {
		throw new UnsupportedOperationException("pending: Wire session and login");
	}

	/** "VK", "Facebook", "Google", or WireConstants.NONE for a plain login. */
	public String getSocialDomain() {
		throw new UnsupportedOperationException("pending: Wire session and login");
	}

	public String getUserName() {
		throw new UnsupportedOperationException("pending: Wire session and login");
	}

	public JSONObject createRequest(String method, JSONObject arg) throws JSONException {
		throw new UnsupportedOperationException("pending: Wire session and login");
	}

	public void send(JSONObject request, WireHandler handler) {
		throw new UnsupportedOperationException("pending: Wire session and login");
	}
}
