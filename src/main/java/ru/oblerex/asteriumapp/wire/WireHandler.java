package ru.oblerex.asteriumapp.wire;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Called on the main thread. An onSuccess that throws JSONException is followed by onFailure(-1).
 */
public interface WireHandler {
	/** The server answered with result 0; data is the reply's "data" object (an empty object when the reply has none). */
	void onSuccess(JSONObject data) throws JSONException;
	/** The server answered with a non-zero result (its code), or the request could not be sent (code -1). */
	void onFailure(int code);
}
