/*
 * Maps a fixed ascending table of minute intervals, from 0 up to 1440, to list indices and to
 * display text. valueAt clamps an index into the table, and nearestIndex goes back from a minute
 * count to the closest index. formatInterval and intervalUnit split a minute count into a number
 * and a unit string, with 0 shown as the off text.
 */
package ru.oblerex.asteriumapp.device_control;

import android.content.Context;

import ru.umka.umkaapp.R;

public class IntervalUtils {
	private static final int[] INTERVALS = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 30, 60, 120, 360, 720, 1440};
	
	public static int getIntervalCount() {
		return INTERVALS.length;
	}
	
	public static int valueAt(int idx) {
		if(idx < 0) return INTERVALS[0];
		if(idx >= INTERVALS.length) return INTERVALS[INTERVALS.length - 1];
		return INTERVALS[idx];
	}
	
	public static String formatInterval(Context ctx, int minutes) {
		if(minutes == 0) {
			return ctx.getString(R.string.abc_interval_off);
		}
		else if(minutes < 60) {
			return ""+minutes;
		}
		else if(minutes <=1440) {
			// Whole hours, truncated: 90 gives 1 and 1440 gives 24, since 1440 still falls in this
			// branch; only counts above 1440 reach the days branch.
			return ""+(minutes/60);
		}
		else return ""+(minutes/1440);
	}
	
	public static String intervalUnit(Context ctx, int minutes) {
		if(minutes == 0) {
			return "";
		}
		else if(minutes < 60) {
			return ctx.getString(R.string.abc_interval_minutes);
		}
		else if(minutes <=1440) {
			return ctx.getString(R.string.abc_interval_hours);
		}
		else return ctx.getString(R.string.abc_interval_days);
		
	}
	
	/**
	 * Ties keep the earlier index because only a strictly smaller difference replaces it. For
	 * example, 25 is 5 away from both 20 and 30, and gives the index of 20.
	 */
	public static int nearestIndex(int minutes) {
		int minDiff = Integer.MAX_VALUE;
		int minIndex = 0;
		// Find nearest value
		for(int i = 0; i < INTERVALS.length; i++) {
			if(INTERVALS[i] == minutes) return i;
			int diff = Math.abs(INTERVALS[i] - minutes);
			if(diff < minDiff) {
				minDiff = diff;
				minIndex = i;
			}
		}
		return minIndex;
		
	}
}
