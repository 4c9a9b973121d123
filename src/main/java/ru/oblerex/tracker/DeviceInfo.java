/*
 * Adds an "info" object with manufacturer, model, SDK level, release name and app version to the
 * given JSON, which the auth packet carries. Any exception is printed and swallowed; "info" is
 * attached first, so it may end up partially filled.
 */
package ru.oblerex.tracker;

import android.os.Build;

import org.json.JSONObject;

import ru.oblerex.core.OblerexApplication;
import ru.oblerex.core.Utils;

public class DeviceInfo {

  public static void addDeviceInfo(final JSONObject jsonData) {
    try {
      final JSONObject deviceData = new JSONObject();
      jsonData.put("info", deviceData);
      deviceData.put("manufacturer", Build.MANUFACTURER);
      deviceData.put("model", Build.MODEL);
      deviceData.put("version", Build.VERSION.SDK_INT);
      deviceData.put("release", Build.VERSION.RELEASE);
      deviceData.put("appVersion", Utils.getAppVersionName(OblerexApplication.getAppContext()));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
