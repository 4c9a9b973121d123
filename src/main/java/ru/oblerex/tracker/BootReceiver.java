package ru.oblerex.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.oblerex.core.Prefs;

/**
 * Starts tracking when the phone has started, where the settings ask for tracking at startup.
 */
public class BootReceiver extends BroadcastReceiver {

  /**
   * Tracking stays off after startup unless the setting asks for it.
   */
  @Override
  public void onReceive(final Context context, final Intent intent) {
    if(Prefs.getInstance().isTrackingAtStartup()) {
      TrackerController.enableTracking(context);
    }
  }
}
