/*
 * Runs a foreground Android service that holds a connection to a tracking server, authenticates
 * with a device id and password, and sends JSON telemetry and event packets. onStartCommand passes
 * host, port and credentials to connect, which runs a TrackerClient on its own thread; each new
 * connection sends an auth packet, and an "auth" reply with result 0 sets authorized, which gates
 * sendTelemetry and sendEvent. Fixes from the fused location API pass through isBetterLocation
 * into lastLocation, while accelerometer readings and GPS speed update lastMovementTime. A
 * watchdog thread sends a heartbeat after two minutes of silence and moves location updates
 * between 1-second and 60-second intervals depending on recent movement. Other components learn
 * the state through broadcasts, and through a binder that exposes only the authorized flag.
 */
package ru.oblerex.tracker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.core.OblerexApplication;
import ru.oblerex.core.Prefs;
import ru.umka.umkaapp.R;

public class ConnectionService extends Service implements SensorEventListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

  private final String TAG = "ConnectionService";

  /** Senders of the tracker state broadcasts must hold it (this app's signature permission). */
  public static final String STATE_PERMISSION = "ru.umka.umkaapp.permission.TRACKER_STATE";

  /**
   * Used for both notify and startForeground; the static updateNotification and buildNotification
   * callers use the literal id 1, so this value must stay 1 for them to replace the same
   * notification.
   */
  private int notificationId = 1;

  /**
   * Binder handed to every bound client; TrackerController.getBindStatus reads the live authorized
   * flag through it.
   */
  private final IBinder binder = new ConnectionServiceAidl.Stub() {
    @Override
    public boolean isAuthorized() {
      return authorized;
    }
  };

  /**
   * Connection parameters copied from the start intent by connect; they stay null or 0 until a
   * permitted connect call.
   */
  private String host = null;
  private int port = 0;
  private String imei = null;
  private String password = null;

  /**
   * Thread running the current client; each connect interrupts the previous one before replacing
   * both.
   */
  private Thread connectThread = null;
  private TrackerClient client = null;

  /**
   * Best fix so far, chosen by isBetterLocation; while null, telemetry and events send zero
   * coordinates and accuracy.
   */
  private Location lastLocation = null;
  /** Monotonically increased seq, reset never*/
  private int seq = 1;

  private int gpsRetries = 0;
  /**
   * Interval in milliseconds of the active location request, 0 when none; the watchdog only
   * switches when it equals exactly 1000 or 60000.
   */
  private int trackingInterval = 0;

  private SensorManager sensorManager;
  private long pendingDeadline = 0;
  private long lastWakeTime = 0;
  private int lastErrorCode = 0;

  /**
   * Accelerometer filter state for onSensorChanged; onCreate seeds both magnitudes with standard
   * gravity so the first delta from a phone at rest is near zero.
   */
  private float accelFilter;
  private float accelMagnitude;
  private float prevMagnitude;

  /**
   * Movement detection window: two strong readings within one second of movementWindowStart set
   * lastMovementTime, which GPS speed above 3 m/s also sets.
   */
  private long movementWindowStart = 0;
  private int movementCount = 0;
  private long lastMovementTime = 0;

  private Thread watchdogThread = null;

  /**
   * Wall-clock milliseconds of the last telemetry or auth packet; starts at 0 so the watchdog's
   * first pass already sees a gap over two minutes.
   */
  private long lastDataTime = 0;

  private boolean running = false;
  /** this is set to true after successfully received accept message from server*/
  private boolean authorized = false;

  private GoogleApiClient apiClient = null;
  NotificationManager notificationManager = null;

  /**
   * Created on the thread that builds the service, so posted location request changes run there
   * rather than on the watchdog thread.
   */
  final Handler handler = new Handler();

  /**
   * Builds the tracker notification; active picks the connected icon and text, otherwise the
   * connecting ones, and on pre-Honeycomb devices a connecting notification also gets a ticker.
   */
  private static Notification buildNotification(final Context appContext, final boolean active) {
    Intent notificationIntent = new Intent();
    PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    final NotificationCompat.Builder b = new NotificationCompat.Builder(appContext);
    b.setSmallIcon(active ? R.drawable.ic_tracker_on : R.drawable.ic_tracker_blink)
        .setContentTitle(appContext.getString(R.string.abc_tracker_title))
        .setContentText(appContext.getString(active ? R.string.abc_tracker_connected : R.string.abc_tracker_connecting))
        .setContentIntent(contentIntent);
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !active) {
      b.setTicker(appContext.getString(R.string.abc_tracker_connecting));
    }
    return b.build();
  }

  /**
   * Builds typical packet with seq and data.
   * @param data the only parameter which is going to be put into packet.data. If null, will be replaced with empty json.
   */
  private JSONObject buildPacket(String cmd, JSONObject data) throws JSONException {
    final JSONObject packet = new JSONObject();
    packet.put("cmd", cmd);
    packet.put("seq", "" + seq);
    if(null == data) {
      data = new JSONObject();
    }
    packet.put("data", data);
    return packet;
  }
  
  private void stopLocationUpdates() {
    // Resetting to 0 marks that no request is active, so the watchdog's 1000 and 60000 checks stop
    // matching until startLocationUpdates sets a new interval.
    trackingInterval = 0;
    // Removal needs a connected client; when the client is absent or disconnected, only the
    // interval is reset.
    if(null != apiClient && apiClient.isConnected()) {
      LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, ConnectionService.this);
    }
  }

  /**
   * Synchronized with sendEvent because the watchdog thread, location callbacks and the power
   * receiver all call in, and seq must not be read and advanced concurrently. Callers pass type 1
   * for the watchdog heartbeat, 2 for a new location and 3 for a power change. When unauthorized,
   * nothing is sent and lastDataTime stays unchanged, so the watchdog tries again every five
   * seconds.
   */
  private synchronized void sendTelemetry(final int dataType, final boolean alarmBtn) {
    if(authorized) {
      try {
        final JSONObject jsonData = new JSONObject();
        final JSONArray records = new JSONArray();
        jsonData.put("records", records);

        final JSONObject record = new JSONObject();
        records.put(record);
        // Timestamp in whole seconds since the epoch, as in event records.
        record.put("ts", (new Date().getTime()/1000));
        if(null == lastLocation) {
          record.put("lat", 0.0);
          record.put("lon", 0.0);
          record.put("acc", 0.0);
          record.put("spd", 0.0);
        }
        else {
          record.put("lat", lastLocation.getLatitude());
          record.put("lon", lastLocation.getLongitude());
          record.put("acc", lastLocation.getAccuracy());
          // Location speed is metres per second; multiplying by 3.6 gives kilometres per hour,
          // e.g. 10 m/s becomes 36.0.
          record.put("spd",  lastLocation.getSpeed() * 3.6);
        }
        // Post-increment: the record takes the current seq and buildPacket below sees the next
        // value, e.g. record seq 5 goes out in a packet with seq "6".
        record.put("seq", seq++);
        record.put("alarm_btn", alarmBtn);
        record.put("type", dataType);

        // battery data
        Intent intent = ConnectionService.this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 45 with scale 100 gives 0.45, sent as bat 45.
        float batteryPct = level / (float)scale;
        record.put("bat", (int)(batteryPct * 100));

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        final boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        final boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        final boolean wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        // External power counts as present when the battery reports charging or when any of USB,
        // AC or wireless is plugged in, even if it is not charging.
        final boolean extPwr = status == BatteryManager.BATTERY_STATUS_CHARGING || usbCharge || acCharge || wirelessCharge;
        record.put("ext_pwr", extPwr);

        client.send(buildPacket("tele_data", jsonData));
        // Pushes the watchdog's two-minute heartbeat deadline back from this send.
        lastDataTime = (new Date()).getTime();
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Intent broadcastIntent = new Intent("Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CHANGE");
    broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    broadcastIntent.putExtra("enabled", true);
    broadcastIntent.putExtra("keepStarted", true);
    sendBroadcast(broadcastIntent);
    try {
      Thread.sleep(1000);
    }
    catch (InterruptedException e) {
    }
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Broadcasts the tracker state change with enabled false and authFailed true, so receivers can
   * tell a rejected password from an ordinary stop.
   */
  public static void broadcastAuthFailed(final Context nativeContext) {
    Intent i = new Intent("Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CHANGE");
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.putExtra("enabled", false);
    i.putExtra("authFailed", true);
    nativeContext.sendBroadcast(i);
  }

  /**
   * On Honeycomb and newer, always posts notification 1 and broadcasts the connection state. On
   * older devices a not-connected update is dropped, broadcast included, unless isReallyConnected
   * is set; then the old notification is cancelled and reposted. onConnectionChanged passes the
   * pre-disconnect authorized flag as isReallyConnected.
   */
  public static void updateNotification(final Context nativeContext, final boolean isConnected, boolean isReallyConnected) {
    NotificationManager manager = (NotificationManager)nativeContext.getSystemService(Context.NOTIFICATION_SERVICE);
    // If older than honeycomb, then don't bother updating the notification if the connection isn't setup yet
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !isConnected) {
      if(!isReallyConnected) {
        return;
      }
      manager.cancel(1);
    }
    manager.notify(1, buildNotification(nativeContext, isConnected));

    Intent i = new Intent("Oblerex.MobileTracker.MOBILE_TRACKER_CONNECTION_STATE_CHANGE");
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.putExtra("connected", isConnected);
    nativeContext.sendBroadcast(i);
  }

  private synchronized void sendEvent(boolean alarm, int code, int area, int zone) {
    // Like telemetry, events go out only on an authorized connection.
    if(!authorized) {
      return;
    }
    try {
      final JSONObject jsonEvent = new JSONObject();
      jsonEvent.put("alarm", alarm);
      jsonEvent.put("code", code);
      jsonEvent.put("area", area);
      jsonEvent.put("zone", zone);
      // Carries the current seq without advancing it; only sendTelemetry advances seq.
      jsonEvent.put("seq", seq);
      jsonEvent.put("ts", (new Date().getTime() / 1000));
      if (null == lastLocation) {
        jsonEvent.put("lat", 0.0);
        jsonEvent.put("lon", 0.0);
        jsonEvent.put("acc", 0.0);
      }
      else {
        jsonEvent.put("lat", lastLocation.getLatitude());
        jsonEvent.put("lon", lastLocation.getLongitude());
        jsonEvent.put("acc", lastLocation.getAccuracy());
      }

      // actual packet
      final JSONObject data = new JSONObject();
      final JSONArray events = new JSONArray();
      data.put("events", events);
      events.put(jsonEvent);

      // Callers in StateReceiver send code 1100 with alarm true on power loss and false when power
      // returns.
      client.send(buildPacket("event_data", data));
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private boolean stringsEqual(String str1, String str2) {
    // Null-safe equality: two nulls are equal, and a single null equals nothing.
    return str1 == null ? str2 == null : str1.equals(str2);
  }

  private void startLocationUpdates(int interval) {
    // Without fine-location permission the request is skipped and trackingInterval keeps its
    // value, 0 after stopLocationUpdates.
    int cap = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
    if(cap == PackageManager.PERMISSION_GRANTED) {
      trackingInterval = interval;
      final LocationRequest request = new LocationRequest();
      // Setting interval and fastest interval to the same value keeps updates at about one per
      // interval, e.g. once a second in rapid mode.
      request.setInterval(trackingInterval);
      request.setFastestInterval(trackingInterval);
      request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, ConnectionService.this);
    }
  }

  public static void broadcastDisabled(final Context context) {
    Intent i = new Intent("Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CHANGE");
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.putExtra("enabled", false);
    context.sendBroadcast(i);
  }

  public static void broadcastEnabled(final Context context) {
    Intent i = new Intent("Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CHANGE");
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.putExtra("enabled", true);
    context.sendBroadcast(i);
  }

  // ------------------- gps update -----------------------------------

  @Override
  public void onConnectionSuspended(int cause){

  }

  /**
   * A fix judged better replaces lastLocation and immediately triggers type-2 telemetry; a
   * rejected fix is still used for the speed check below.
   */
  @Override
  public void onLocationChanged(Location newLocation) {
    if (isBetterLocation(newLocation, lastLocation)) {
      lastLocation = newLocation;
      Log.i(TAG, "GPS: " + newLocation.getTime() + " " + newLocation.getProvider() + " acc:" + newLocation.getAccuracy() + " lat:" + newLocation.getLatitude() + " lon:" + newLocation.getLongitude());

      sendTelemetry(2, false);
    }
    else {
      Log.i(TAG, "using last fixed location");
    }

    // update movement
    final float speed = newLocation.getSpeed();
    // Above 3 m/s, about 10.8 km/h, counts as movement and keeps the watchdog in rapid tracking
    // for the next minute.
    if(speed > 3) {  // 3 m/sec
      lastMovementTime = (new Date()).getTime();
    }
  }

  // ---------------------- google api client ----------------------

  @Override
  public void onConnected(Bundle bundle) {
    // Seeds lastLocation with the provider's last known fix, which may be null, then starts
    // 1-second updates; the watchdog later drops to 60 seconds when the device is still.
    lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
    startLocationUpdates(1000);
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    ;
  }

  /**
   * Returns silently, leaving any existing client in place, when either fine-location or
   * phone-state permission is missing. Otherwise it stores the parameters, interrupts the previous
   * connect thread and starts a new client on a fresh thread.
   */
  public void connect(final String host, final int port, final String imei, final String password) {
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    this.host = host;
    this.port = port;
    this.imei = imei;
    this.password = password;

    if(connectThread != null) {
      connectThread.interrupt();
    }
    // Anonymous client overriding the packet and connection callbacks; both run against this
    // service's authorized flag and shared state.
    client = new TrackerClient(host, port) {

      @Override
      public void onPacketsReceived(List<JSONObject> packets) throws JSONException {
        Log.i(TAG, "Total packets received: " + packets.size());
        for(JSONObject packet : packets) {
          Log.i(TAG, "PACKET: " + packet.toString());

          final String cmd = packet.getString("cmd");
          final long result = packet.getLong("result");
          if("auth".equals(cmd)) {
            if(0 == result) {
              authorized = true;
              updateNotification(ConnectionService.this, true, false);
            }
            else if(packet.has("data")) {
              final JSONObject authData = packet.getJSONObject("data");
              final boolean isAuthorized = authData.has("authorized") && authData.getBoolean("authorized");
              if(!isAuthorized) {
                Prefs.getInstance().setTrackerPassword(null);
                ConnectionService.this.password = null;
                broadcastAuthFailed(ConnectionService.this);
                TrackerController.disableTracking(OblerexApplication.getAppContext());
              }
            }
          }
        }
      }

      @Override
      public void onConnectionChanged(final boolean connected) {
        Log.i(TAG, " >>>>>> connected: " + connected);
        if(!connected) {
          boolean wasAuthorized = authorized;
          authorized = false;
          updateNotification(ConnectionService.this, connected, wasAuthorized);
        }
        else {
          try {
            final JSONObject jsonPacket = new JSONObject();
            jsonPacket.put("cmd", "auth");
            jsonPacket.put("uid", "1");
            final JSONObject jsonData = new JSONObject();
            jsonPacket.put("data", jsonData);

            jsonData.put("imei", imei);
            jsonData.put("password", password);
            jsonData.put("firmware", "999.00.01");
            DeviceInfo.addDeviceInfo(jsonData);

            client.send(jsonPacket);
            lastDataTime = (new Date()).getTime();
          }
          catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    };
    // TrackerClient is run as a Runnable, so network work stays off the service's main thread.
    connectThread = new Thread(client);
    connectThread.start();
  }

  /** Determines whether one Location reading is better than the current Location fix
   * @param location  The new Location that you want to evaluate
   * @param currentBestLocation  The current Location fix, to which you want to compare the new one
   */
  protected boolean isBetterLocation(Location location, Location currentBestLocation) {

    if (currentBestLocation != null) {
      // Check whether the new location fix is newer or older
      final long timeDiff = location.getTime() - currentBestLocation.getTime();
      final boolean isSignificantlyNewer = timeDiff > 60 * 2 * 1000;
      final boolean isSignificantlyOlder = timeDiff < -60 * 2 * 1000;
      final boolean isNewer = timeDiff > 0;

      // If it's been more than two minutes since the current location, use the new location
      if (isSignificantlyNewer) {
        return true;
      }
      // If the new location is more than two minutes older, it must be worse
      else if (isSignificantlyOlder) {
        return false;
      }

      // Check whether the new location fix is more or less accurate
      int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
      boolean isLessAccurate = accuracyDelta > 0;
      boolean isMoreAccurate = accuracyDelta < 0;
      boolean isSignificantlyLessAccurate = accuracyDelta > 200;

      // Check if the old and new location are from the same provider
      boolean isFromSameProvider = stringsEqual(location.getProvider(), currentBestLocation.getProvider());

      // Determine location quality using a combination of timeliness and accuracy
      return isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }
    // A new location is always better than no location
    return true;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    ;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns the same stub to every client, so all bound callers read the same authorized flag.
    return binder;
  }

  private StateReceiver stateReceiver = null;

  /**
   * Registered in onCreate and unregistered in onDestroy. A control broadcast with enable false
   * stops the service, while enable true is ignored. Power connect and disconnect each send event
   * 1100 followed by type-3 telemetry. Battery-change broadcasts pass the filter but match no
   * case.
   */
  public class StateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      switch (intent.getAction()) {
        case "Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CONTROL": {
          boolean isEnabled = intent.getBooleanExtra("enable", false);
          if (!isEnabled) {
            stopSelf();
          }
        }
        break;
        case "android.intent.action.ACTION_POWER_CONNECTED": {
          sendEvent(false, 1100, 0, 0);
          sendTelemetry(3, false);
        }
        break;
        case "android.intent.action.ACTION_POWER_DISCONNECTED": {
          sendEvent(true, 1100, 0, 0);
          sendTelemetry(3, false);
        }
        break;
      }
    }
  }

  @Override
  public void onCreate() {
    System.out.println("============= " + this + " on create");
    stateReceiver = new StateReceiver();
    final IntentFilter stateFilter = new IntentFilter();
    stateFilter.addAction("Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CONTROL");

    stateFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
    stateFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
    stateFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
    // Only senders holding STATE_PERMISSION can deliver to this receiver.
    registerReceiver(stateReceiver, stateFilter, STATE_PERMISSION, null);

    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    accelFilter = 0;
    accelMagnitude = SensorManager.GRAVITY_EARTH;
    prevMagnitude = SensorManager.GRAVITY_EARTH;

    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      stopSelf();
      return;
    }
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      stopSelf();
      return;
    }
    final Notification notification = buildNotification(this, false);
    notificationManager.notify(notificationId, notification);
    // Posting the connecting notification and entering the foreground with the same id lets later
    // updateNotification calls with id 1 replace it.
    startForeground(notificationId, notification);

    apiClient = new GoogleApiClient.Builder(ConnectionService.this)
        .addConnectionCallbacks(ConnectionService.this)
        .addOnConnectionFailedListener(ConnectionService.this)
        .addApi(LocationServices.API)
        .build();
    apiClient.connect();

    // Loops every five seconds until interrupted. It sends a heartbeat when nothing has gone out
    // for two minutes, then picks the location interval. Movement means accelerometer or speed
    // movement within the last minute, or a last fix faster than 0.5 m/s, and switches 60-second
    // tracking to 1-second. Otherwise 1-second tracking drops to 60 seconds.
    watchdogThread = new Thread(new Runnable() {
      @Override
      public void run() {
        while(!Thread.interrupted()) {
          try {
            Thread.sleep(5000);

            // send telemetry if nothing was sent for two minutes
            long now = (new Date()).getTime();
            if(now - lastDataTime > 2 * 60 * 1000) {
              sendTelemetry(1, false);
            }

            double currentSpeed = lastLocation == null ? 0 : lastLocation.getSpeed();
            if(((now - lastMovementTime) < 60 * 1000) || currentSpeed > 0.5) {
              // Only the slow interval is raised; with rapid tracking already on, or no request
              // active, nothing is posted.
              if(60 * 1000 == trackingInterval) {
                Log.e(TAG, "!!!! ENABLE RAPID TRACKING");
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    stopLocationUpdates();
                    startLocationUpdates(1000);
                  }
                });
              }
              // Skips the slow-down check below while movement persists.
              continue;
            }

            // disable rapid location tracking
            if(1000 == trackingInterval) {
              Log.e(TAG, "!!!! --- disable RAPID TRACKING");
              // Posted to the handler so the stop and restart run on its thread, one after the
              // other.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  stopLocationUpdates();
                  startLocationUpdates(60 * 1000);
                }
              });
            }
          }
          catch (InterruptedException e) {
            break;
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
    watchdogThread.start();

    running = true;
    broadcastEnabled(this);
  }

  @Override
  public void onDestroy() {
    System.out.println("============= " + this + " on DESTROY");
    unregisterReceiver(stateReceiver);
    if (watchdogThread != null) {
      watchdogThread.interrupt();
      watchdogThread = null;
    }
    if (connectThread != null) {
      connectThread.interrupt();
      connectThread = null;
    }

    stopLocationUpdates();
    if (apiClient != null) {
      apiClient.disconnect();
    }
    sensorManager.unregisterListener(this);
    broadcastDisabled(this);
    authorized = false;
    running = false;
    notificationManager.cancel(notificationId);
    broadcastDisabled(this);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float mX = event.values[0];
    float mY = event.values[1];
    float mZ = event.values[2];
    prevMagnitude = accelMagnitude;
    accelMagnitude = (float) Math.sqrt(mX * mX + mY * mY + mZ * mZ);
    final float delta = accelMagnitude - prevMagnitude;
    accelFilter = accelFilter * 0.9f + delta;
    if (Math.abs(accelFilter) > 3) {
      long now = (new Date()).getTime();
      if (now - movementWindowStart < 1000) {
        ++movementCount;
        if (movementCount >= 2) {
          movementWindowStart = 0;
          movementCount = 0;
          lastMovementTime = now;
          Log.e(TAG, " !!!!!!!!!!!!! MOVEMENT");
        }
      }
      else {
        movementWindowStart = now;
        movementCount = 1;
      }
    }
  }

  // ---------------------- service overrides -----------------------------
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    System.out.println("====================== on start: " + intent + " " + flags + ", id: " + startId);
    connect(intent.getStringExtra("host"), intent.getIntExtra("port", 0), intent.getStringExtra("imei"), intent.getStringExtra("password"));
    // START_REDELIVER_INTENT makes the system restart a killed service with the same intent, so it
    // reconnects with the same credentials.
    return START_REDELIVER_INTENT;
  }


}
