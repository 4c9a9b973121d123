package ru.oblerex.asteriumapp.track;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A run of consecutive route points.
 */
public class PointList implements Serializable {
    /**
     * Kept in route order; serializable only through TrackPointData being so.
     */
    public List<TrackPointData> points = new ArrayList<>();
}
