/*
 * Static helpers for starting, enabling and disabling ConnectionService and for asking whether it
 * is bound and authorized. ensureStarted checks the binding and, when unbound, starts the service
 * with credentials from fillConnectIntent. getBindStatus keeps one ServiceConnection and the
 * resulting interface in static fields shared by all callers. The interface arrives asynchronously
 * after bindService, so a call made before the connection callback reports unbound even if the
 * service runs. disableTracking both stops the service and broadcasts a control intent with enable
 * false.
 */
package ru.oblerex.tracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import ru.oblerex.core.Prefs;
import ru.oblerex.core.Utils;
import ru.umka.umkaapp.R;

public class TrackerController {

  private static ServiceConnection connection = null;
  private static ConnectionServiceAidl service = null;

  /**
   * Because binding completes asynchronously, the first check after a fresh bind request usually
   * sees unbound and starts the service; startService on a running service only delivers another
   * start command, which reconnects.
   */
  public static void ensureStarted(final Context nativeContext) {
    if(!isBound(nativeContext)) {
      final Intent intentService = new Intent(nativeContext, ConnectionService.class);
      fillConnectIntent(nativeContext, intentService);
      nativeContext.startService(intentService);
    }
  }

  /**
   * Fills host, port, device id and password only when a password is stored and a device id can be
   * made; otherwise it broadcasts disabled and leaves the intent without extras.
   */
  public static void fillConnectIntent(final Context nativeContext, final Intent intent) {
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    final String pwd = Prefs.getInstance().getTrackerPassword();
    if(pwd == null) {
      // no credentials, service can't possibly start, so notify about fail
      ConnectionService.broadcastDisabled(nativeContext);
    }
    else {
      final String swId = Utils.getDeviceIdentifier(nativeContext);
      if(swId == null) {
        // unable to get deviceid, service can't possibly start, so notify about fail
        ConnectionService.broadcastDisabled(nativeContext);
        Toast.makeText(nativeContext, R.string.abc_toast_unable_to_make_device_id, Toast.LENGTH_LONG).show();
      }
      else {
        Log.i("TrackerWrapper", "software tracker id is: " + swId);
        intent.putExtra("host", nativeContext.getString(R.string.tracker_host));
        intent.putExtra("port", nativeContext.getResources().getInteger(R.integer.tracker_port));
        intent.putExtra("imei", swId);
        intent.putExtra("password", pwd);
      }
    }
  }

  public static boolean isBound(final Context nativeContext) {
    return getBindStatus(nativeContext).bound;
  }

  /**
   * Sends a control broadcast with enable true after ensuring the service is started; the
   * service's receiver acts only on enable false.
   */
  public static void enableTracking(final Context nativeContext) {
    ensureStarted(nativeContext);
    Intent i = new Intent("Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CONTROL");
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.putExtra("enable", true);
    nativeContext.sendBroadcast(i);
  }

  public static void disableTracking(final Context context) {
    // Stops the service directly, then also broadcasts enable false, which a still-registered
    // receiver answers by stopping itself.
    context.stopService(new Intent(context, ConnectionService.class));

    Intent stopIntent = new Intent("Oblerex.MobileTracker.MOBILE_TRACKER_STATE_CONTROL");
    stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    stopIntent.putExtra("enable", false);
    context.sendBroadcast(stopIntent);
  }

  /**
   * Creates the shared ServiceConnection once and requests a binding only while no interface is
   * held. The result reflects the binding state at the moment of the call.
   */
  private static BindStatus getBindStatus(final Context nativeContext) {
    if(connection == null) {
      connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
          service = ConnectionServiceAidl.Stub.asInterface(serviceBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          service = null;
        }
      };
    }
    if(service == null) {
      final Intent intentService = new Intent(nativeContext.getApplicationContext(), ConnectionService.class);
      // we won't start service though, we just bind to it
      try {
        // Flag 0 omits BIND_AUTO_CREATE, so binding never creates the service; it connects only
        // once the service exists.
        nativeContext.getApplicationContext().bindService(intentService, connection, 0);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    final BindStatus res = new BindStatus();
    if(service != null) {
      res.bound = true;
      try {
        // A RemoteException leaves authorized false while bound stays true.
        res.authorized = service.isAuthorized();
      }
      catch (RemoteException e) {
        e.printStackTrace();
      }
    }
    return res;
  }
}
