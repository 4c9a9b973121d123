/*
 * Callbacks for received JSON packets and for changes of a tracker connection's state.
 */
package ru.oblerex.tracker;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface PacketListener {

  void onPacketsReceived(final List<JSONObject> packets) throws JSONException;

  void onConnectionChanged(boolean connected);
}
