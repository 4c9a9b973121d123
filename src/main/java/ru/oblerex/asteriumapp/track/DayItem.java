package ru.oblerex.asteriumapp.track;

import java.util.Date;

public class DayItem extends TrackItem {
    /**
     * type, as printed by TrackFormat.formatRange:
     * 1 - a single date
     * 2 - a day range within one month
     * 3 - a date range with both months
     * 4 - a date range with both months and years
     * other - nothing
     */
    public int type;

    /**
     * Start coordinates are null, so day rows must not be read for positions.
     */
    public DayItem(Date time, Date endTime, int type) {
        super(time, null);

        stopTime = endTime;

        this.type = type;
    }
}
