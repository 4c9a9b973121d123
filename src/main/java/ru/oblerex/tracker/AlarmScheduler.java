package ru.oblerex.tracker;

import android.content.Context;

public class AlarmScheduler {
  
  /**
   * Reschedules the periodic sending alarm; 0 minutes turns sending off.
   */
  public static void schedule(final Context context, final int minutes) {
    throw new UnsupportedOperationException("pending: Phone as tracker");
  }
}
