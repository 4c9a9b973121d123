/*
 * Holds a trip's summary. The constructor fills only the two dates and the duration; times,
 * distance, drive time, speed and coordinates stay null or zero until assigned.
 */
package ru.oblerex.asteriumapp.track;

import java.io.Serializable;
import java.util.Date;

import ru.oblerex.asteriumapp.core.GeoPoint;

public class TripStats implements Serializable {
    public Date startTime;
    public Date endTime;
    public Date startDate;
    public Date endDate;
    public long duration;
    public long distance;
    public long driveTime;
    public double avgSpeed;
    public GeoPoint minCoords;
    public GeoPoint maxCoords;

    public TripStats(Date sd, Date ed, long duration) {
        startDate = sd;
        endDate = ed;
        this.duration = duration;
    }
}
