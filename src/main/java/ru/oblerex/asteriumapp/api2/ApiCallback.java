/*
 * Receives one API outcome: a success flag and the parsed response, which may be null.
 */
package ru.oblerex.asteriumapp.api2;

import org.json.JSONException;
import org.json.JSONObject;

public interface ApiCallback {
    public void onResult(boolean success, JSONObject result) throws JSONException;
}
