/*
 * Location attachment whose payload is JSON with lat, lon and acc.
 */
package ru.oblerex.asteriumapp.message;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAttachment extends Attachment {

    public double lat = 0;
    public double lon = 0;
    public int accuracy = 0;

    public LocationAttachment(String type) {
        super(type);
    }

    @Override
    public void setPayload(String payload) throws JSONException {
        // Keeps the raw text first, then parses it; a missing or non-numeric key throws
        // JSONException.
        super.setPayload(payload);
        JSONObject json = new JSONObject(payload);
        lat = json.getDouble("lat");
        lon = json.getDouble("lon");
        accuracy = json.getInt("acc");
    }
}
