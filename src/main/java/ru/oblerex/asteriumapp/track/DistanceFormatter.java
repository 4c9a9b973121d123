/*
 * Turns metre and km/h values into display strings from the app's string resources.
 */
package ru.oblerex.asteriumapp.track;

import android.content.Context;

import ru.umka.umkaapp.R;

/**
 * Distances are in metres, speeds in km/h.
 */
public class DistanceFormatter {

    public static String formatDistance(Context context, long metres) {
        // 999 stays in metres; 1500 goes to formatKilometers, whose division by 1000.0 keeps the
        // fraction as 1.5.
        if (metres < 1000) {
            return context.getString(R.string.abc_distance_m, metres);
        }
        return formatKilometers(context, metres);
    }

    public static String formatKilometers(Context context, long metres) {
        return context.getString(R.string.abc_distance_km, metres / 1000.0);
    }

    public static String formatSpeed(Context context, double speed) {
        return context.getString(R.string.abc_speed_kmh, speed);
    }
}
