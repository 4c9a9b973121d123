package ru.oblerex.asteriumapp.track;

import java.io.Serializable;

/**
 * One point of a route.
 */
public class TrackPointData implements Serializable {
    /**
     * Part of PointList's Java serial form; changing fields changes it.
     */
    public double lat;
    public double lon;
}
