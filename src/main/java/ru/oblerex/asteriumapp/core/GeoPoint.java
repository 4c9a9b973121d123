/*
 * A mutable latitude and longitude pair that converts to and from a JSON object with keys lat and
 * lon; fromJson throws JSONException when either key is missing or not a number.
 */
package ru.oblerex.asteriumapp.core;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPoint implements Serializable {
  public double lat;
  public double lon;
  
  public GeoPoint(final double lat, final double lon) {
    this.lat = lat;
    this.lon = lon;
  }
  
  public static GeoPoint fromJson(final JSONObject json) throws JSONException {
    return new GeoPoint(json.getDouble("lat"), json.getDouble("lon"));
  }
  
  public JSONObject toJson() throws JSONException {
    final JSONObject json = new JSONObject();
    json.put("lat", lat);
    json.put("lon", lon);
    return json;
  }
}
