/*
 * String properties with JSON loading and typed getters. loadJson adds or overwrites keys without
 * removing others. getLong, getDouble and getInt return 0 when the key is missing or its text does
 * not parse, e.g. 12x gives 0.
 */
package ru.oblerex.asteriumapp.core;

import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyStore extends Properties {
  public String getValue(final String key) {
    return (String) get(key);
  }
  
  public void loadJson(final JSONObject json) throws JSONException {
    final Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      final String key = keys.next();
      put(key, json.getString(key));
    }
  }

  public long getLong(final String key) {
    long value = 0L;
    if (containsKey(key)) {
      try {
        value = Long.parseLong(getProperty(key));
      } catch (Exception e) {
        /* EMPTY */
      }
    }
    return value;
  }

  public double getDouble(final String key) {
    double value = 0;
    if (containsKey(key)) {
      try {
        value = Double.parseDouble(getProperty(key));
      } catch (Exception e) {
        /* EMPTY */
      }
    }
    return value;
  }

  /**
   * True only for the exact text 1, so true, yes or a missing key all read as false.
   */
  public boolean getBoolean(final String key) {
    return "1".equals(getValue(key));
  }

  public int getInt(final String key) {
    int value = 0;
    if (containsKey(key)) {
      try {
        value = Integer.parseInt(getProperty(key));
      } catch (Exception e) {
        /* EMPTY */
      }
    }
    return value;
  }
}
