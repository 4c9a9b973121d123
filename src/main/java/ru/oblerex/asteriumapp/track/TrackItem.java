/*
 * Base for timeline entries. The constructor sets stop time and coordinates equal to the start
 * ones, so subclasses overwrite them to form ranges.
 */
package ru.oblerex.asteriumapp.track;

import java.io.Serializable;
import java.util.Date;

import ru.oblerex.asteriumapp.core.GeoPoint;

public abstract class TrackItem implements Serializable {
    public GeoPoint stopCoords;
    public Date startTime;
    public Date stopTime;
    public GeoPoint startCoords;

    public TrackItem(Date time, GeoPoint pos) {
        startTime = time;
        stopTime = time;
        startCoords = pos;
        stopCoords = pos;
    }
}
