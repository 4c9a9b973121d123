/*
 * Holds one tracked device's state: identity, status, power readings, settings, notes, track and
 * three coordinate sets from GPS, LBS and WiFi fixes. The location mode that Core keeps per device
 * id picks which set getPosition, getPreviousPosition, getAccuracy and describeLocation use: 2
 * means LBS, 1 means WiFi and anything else means GPS. Each position setter moves the current pair
 * into its previous pair before storing the new one. Notes are kept by note id, and adding a note
 * also makes its text the status text.
 */
package ru.oblerex.asteriumapp.core;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class Device implements Serializable {
  public long id = 0;
  public int status = 0;
  public int iconStyle = 0;
  public int vehicleType = 0;
  public long lastSeen = 0;
  
  /**
   * GPS pair; getRawPosition reads it whatever the location mode is.
   */
  private double lat = 0;
  private double lon = 0;
  
  private double prevLat = 0;
  private double prevLon = 0;
  
  private double lbsLat = 0;
  private double lbsLon = 0;
  
  private double prevLbsLat = 0;
  private double prevLbsLon = 0;
  
  private double wifiLat = 0;
  private double wifiLon = 0;
  
  private double prevWifiLat = 0;
  private double prevWifiLon = 0;
  
  private int gpsAccuracy = 0;
  private int lbsAccuracy = 0;
  private int wifiAccuracy = 0;
  
  public double speed = 0;
  public String name = "unnamed";
  public boolean online = false;
  public Date createdAt = new Date(0);
  public Date gpsTime = null;
  public Date lastPosTime = null;
  public Date wifiTime = null;
  public double voltage = 0;
  
  public int voltageState = 0;
  public double batteryCharge = 0;
  public int batteryState = 0;
  public boolean reservePower = false;
  public boolean ignitionOn = false;
  public boolean own = false;
  
  public int hue = 0;
  
  public PropertyStore settings = new PropertyStore();
  public PropertyStore extraSettings = new PropertyStore();
  
  public List<TrackPoint> track = new ArrayList<>();
  public Map<Long, Note> notes = new ConcurrentHashMap<>();
  public Set<Long> sharedHubIds = new HashSet<>();
  public Set<Long> pendingHubIds = new HashSet<>();
  private String statusText = null;
  
  /**
   * Style 1 picks the android, watch or car icons for vehicleType 1, 2 or anything else; every
   * other style uses the home icons. Each family has online, offline and alarm variants, and an
   * alarm variant is chosen when getAlarmCount is above zero.
   */
  public int getIconRes(final boolean onlineState) {
    boolean alarm = getAlarmCount() > 0;
    int icon;
    switch (iconStyle) {
      default:
        icon = alarm ?
            (onlineState ? R.mipmap.ic_home_online_alarm : R.mipmap.ic_home_offline_alarm) :
            (onlineState ? R.mipmap.ic_home_online : R.mipmap.ic_home_offline);
        break;
      case 1:
        icon = 1 == vehicleType ?
            (alarm ? (onlineState ? R.mipmap.ic_android_online_alarm : R.mipmap.ic_android_offline_alarm) : (onlineState ? R.mipmap.ic_android_online : R.mipmap.ic_android_offline)) :
            (2 == vehicleType ? (alarm ? (onlineState ? R.mipmap.ic_watch_online_alarm : R.mipmap.ic_watch_offline_alarm) : (onlineState ? R.mipmap.ic_watch_online : R.mipmap.ic_watch_offline)) :
                (alarm ? (onlineState ? R.mipmap.ic_car_online_alarm : R.mipmap.ic_car_offline_alarm) : (onlineState ? R.mipmap.ic_car_online : R.mipmap.ic_car_offline)));
        break;
    }
    return icon;
  }
  
  public int getIconResOnline() {
    return getIconRes(true);
  }
  
  public int getIconResForState() {
    return getIconRes(online);
  }
  
  public String describeLocation(final Context context) {
    final long state = Core.getInstance().getLocationMode(id);
    // This local shadows the statusText field, so describeLocation never changes what
    // getStatusText returns.
    String statusText;
    
    if (2 == state) {
      statusText = "LBS | " + name;
    } else if (1 == state) {
      statusText = "WiFi | " + name;
    } else {
      // In GPS mode the name is followed by the status text from CoreUtils, or stands alone when
      // that text is empty.
      final ObjectSpeedLabel status = CoreUtils.buildDeviceStatusFull(context, this);
      statusText = status.text.length() < 1 ? name : (name + ' ' + status.text);
    }
    return statusText;
  }
  
  /**
   * Shifts the old GPS pair into the previous pair before storing, so getPreviousPosition stays
   * one fix behind; after the first call the previous pair is still 0, 0.
   */
  public void setPosition(final double lat, final double lon) {
    prevLat = this.lat;
    prevLon = this.lon;
    this.lat = lat;
    this.lon = lon;
  }
  
  public void setGpsAccuracy(final int gpsAccuracy) {
    this.gpsAccuracy = gpsAccuracy;
  }
  
  public int getNoteCount() {
    return notes.size();
  }
  
  public String getStatusText() {
    return statusText == null ? "" : statusText;
  }
  
  public void addNote(final long id, final String text) {
    // A duplicate note id replaces the earlier note, and the newest text becomes the status text.
    notes.put(id, new Note(this.id, id, text));
    statusText = text;
  }
  
  public void setStatusText(final String statusText) {
    this.statusText = statusText;
  }
  
  public boolean isError() {
    return 400 == status;
  }
  
  /**
   * Returns true when no notes remain, including when noteId was not present.
   */
  public boolean removeNote(final long noteId) {
    notes.remove(noteId);
    return notes.isEmpty();
  }
  
  public String getName() {
    return name;
  }
  
  public int getAlarmCount() {
    return 0;
  }
  
  public GeoPoint getPosition() {
    final long state = Core.getInstance().getLocationMode(id);
    return 2 == state ? new GeoPoint(lbsLat, lbsLon) : 1 == state ? new GeoPoint(wifiLat, wifiLon) : new GeoPoint(lat, lon);
  }
  
  public GeoPoint getPreviousPosition() {
    final long state = Core.getInstance().getLocationMode(id);
    return 2 == state ? new GeoPoint(prevLbsLat, prevLbsLon) : 1 == state ? new GeoPoint(prevWifiLat, prevWifiLon) : new GeoPoint(prevLat, prevLon);
  }
  
  public GeoPoint getRawPosition() {
    return new GeoPoint(lat, lon);
  }
  
  public int getAccuracy() {
    final long state = Core.getInstance().getLocationMode(id);
    return 2 == state ? lbsAccuracy : 1 == state ? wifiAccuracy : gpsAccuracy;
  }
  
  public void setLbsPosition(final double lat, final double lon) {
    prevLbsLat = lbsLat;
    prevLbsLon = lbsLon;
    lbsLat = lat;
    lbsLon = lon;
  }
  
  public void setLbsAccuracy(final int lbsAccuracy) {
    this.lbsAccuracy = lbsAccuracy;
  }
  
  public void setWifiPosition(final double lat, final double lon) {
    prevWifiLat = wifiLat;
    prevWifiLon = wifiLon;
    wifiLat = lat;
    wifiLon = lon;
  }
  
  public void setWifiAccuracy(final int wifiAccuracy) {
    this.wifiAccuracy = wifiAccuracy;
  }
  
  /**
   * Stale when there is no GPS time. Otherwise the gap from Utils.secondsBetween is compared with
   * 300 seconds, or with 660 seconds while isError holds; e.g. a 360-second gap is stale normally
   * but fresh in the error state.
   */
  public boolean isPositionFresh() {
    boolean fresh = true;
    if (null == gpsTime) {
      System.out.println(id + ": bad gps");
      fresh = false;
    } else {
      final long diff = Utils.secondsBetween(new Date(), gpsTime);
      System.out.println(id + ": diff: " + diff);
      if (isError()) {
        if (diff >= 11 * 60) {
          fresh = false;
        }
      } else {
        if (diff >= 5 * 60) {
          fresh = false;
        }
      }
    }
    return fresh;
  }
  
  /**
   * With two or more underscore-separated parts the second part is returned, e.g. a_b_c gives b. A
   * value without an underscore comes back unchanged, and a missing setting gives null.
   */
  public String getImei() {
    String imei = settings.getValue("imei");
    if (null != imei) {
      final String[] parts = imei.split("_");
      if (2 <= parts.length) {
        imei = parts[1];
      }
    }
    return imei;
  }
}
