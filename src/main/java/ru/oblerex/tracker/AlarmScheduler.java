package ru.oblerex.tracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler {
  
  /**
   * Reschedules the periodic sending alarm; 0 minutes turns sending off.
   */
  public static void schedule(final Context context, final int minutes) {
    // Each alarm starts the tracking service again with the phone's credentials, which makes it
    // connect and send afresh.
    final Intent intent = new Intent(context, ConnectionService.class);
    // Request code 0 and a bare intent: extras play no part in PendingIntent matching, so this
    // matches the alarm set with credentials and cancels it.
    final PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pending);
    if(minutes > 0) {
      TrackerController.fillConnectIntent(context, intent);
      // Without a host the old alarm stays cancelled and nothing is scheduled.
      if(intent.hasExtra("host")) {
        // The multiplication turns long only at 1000L; 15 minutes gives 900000 ms, and the first
        // alarm fires one interval from now.
        final long interval = minutes * 60 * 1000L;
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
            PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
      }
    }
  }
}
