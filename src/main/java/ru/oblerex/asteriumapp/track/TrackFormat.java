/*
 * Turns durations, dates and day ranges into display text, taking hour, minute and second labels
 * and month names from string resources. formatRange chooses its layout from the day item's type,
 * and formatDuration joins the nonzero parts with spaces.
 */
package ru.oblerex.asteriumapp.track;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.umka.umkaapp.R;

public class TrackFormat {
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * duration is in seconds: 3725 gives hh 1, mm 2, ss 5, so the hour, minute and second labels
     * appear in turn. A duration of 0 gives an empty string, and short_ drops the seconds.
     */
    public static String formatDuration(Context context, long duration, boolean short_) {
        final long hh = (long) Math.floor(duration / 3600);
        final long mm = (long) Math.floor((duration % 3600) / 60);
        final long ss = duration % 60;
        String result = "";

        if (hh > 0)
            result += context.getString(R.string.abc_timer_hour, hh) + " ";
        // Minutes are added when there are some, or when there are no hours at all: 3600 gives
        // only the hour label, while 60 gives one minute.
        if (hh > 0 || mm > 0)
            if (hh <= 0 || 0 != mm || !short_)
                if (hh <= 0 || 0 != mm)
                    result += context.getString(R.string.abc_timer_min, mm) + " ";
        if (!short_ && 0 != ss)
            result += context.getString(R.string.abc_timer_sec, ss);

        return result;
    }

    /**
     * Indexes the resource array by Calendar.MONTH, which runs from 0 for January to 11, so the
     * array needs twelve entries in that order.
     */
    private static String getMonthName(Context context, Calendar c) {
        return context.getResources().getStringArray(R.array.abc_genitive_month)[c.get(Calendar.MONTH)];
    }

    /**
     * context is not used; the shared pattern gives day.month.year followed by 24-hour time.
     */
    public static String formatDateTime(Context context, Date time) {
        return dateTimeFormat.format(time);
    }

    /**
     * Returns null for type 0 or any unknown type. start_year appends the year of the last shown
     * date, except in type 4, which always prints both years. For a type 2 item from the 3rd to
     * the 7th of a month, the result is 3 — 7 followed by the stop date's month name; the start's
     * month is never read.
     */
    public static String formatRange(Context context, DayItem item, boolean start_year) {
        String text = null;
        Calendar c1;
        Calendar c2;

        switch (item.type) {
            default:
            case 0:
                break;
            case 1:
                c1 = Calendar.getInstance();
                c1.setTime(item.startTime);
                text =
                        "" + c1.get(Calendar.DAY_OF_MONTH) + " " +
                                getMonthName(context, c1) +
                                (start_year ? " " + c1.get(Calendar.YEAR) : "");
                break;
            case 2:
                c1 = Calendar.getInstance();
                c1.setTime(item.startTime);
                c2 = Calendar.getInstance();
                c2.setTime(item.stopTime);
                text =
                        "" + c1.get(Calendar.DAY_OF_MONTH) + " \u2014 " +
                                c2.get(Calendar.DAY_OF_MONTH) + " " +
                                getMonthName(context, c2) +
                                (start_year ? " " + c2.get(Calendar.YEAR) : "");
                break;
            case 3:
                c1 = Calendar.getInstance();
                c1.setTime(item.startTime);
                c2 = Calendar.getInstance();
                c2.setTime(item.stopTime);
                text =
                        "" + c1.get(Calendar.DAY_OF_MONTH) + " " +
                                getMonthName(context, c1) + " \u2014 " +
                                c2.get(Calendar.DAY_OF_MONTH) + " " +
                                getMonthName(context, c2)
                                + (start_year ? " " + c2.get(Calendar.YEAR) : "")
                ;
                break;
            case 4:
                c1 = Calendar.getInstance();
                c1.setTime(item.startTime);
                c2 = Calendar.getInstance();
                c2.setTime(item.stopTime);
                text =
                        "" + c1.get(Calendar.DAY_OF_MONTH) + " " +
                                getMonthName(context, c1) + " " +
                                c1.get(Calendar.YEAR) + " \u2014 " +
                                c2.get(Calendar.DAY_OF_MONTH) + " " +
                                getMonthName(context, c2) + " " +
                                c2.get(Calendar.YEAR)
                ;
                break;
        }
        return text;
    }

    /**
     * context is not used; only the day.month.year pattern is applied.
     */
    public static String formatDate(Context context, Date time) {
        return dateFormat.format(time);
    }
}
