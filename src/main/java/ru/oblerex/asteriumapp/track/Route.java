/*
 * Collects the point segments of one trip and keeps a bounding box around every point added
 * through addSegment or extendBounds.
 */
package ru.oblerex.asteriumapp.track;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.oblerex.asteriumapp.core.GeoPoint;

public class Route implements Serializable {
    public TripStats stats;

    public List<PointList> segments = new ArrayList<PointList>();

    /**
     * The 999 and -999 sentinels lie outside any valid latitude or longitude, so the first point
     * sets both corners: after (10.0, 20.0), min and max both equal that point. With no points,
     * the corners stay inverted.
     */
    public GeoPoint minCorner = new GeoPoint(999, 999);
    public GeoPoint maxCorner = new GeoPoint(-999, -999);

    public com.google.android.gms.maps.model.Polyline polyline;

    public int color;
    public TrackItem currentItem;

    public Route(TripStats ts) {
        stats = ts;
    }

    private void extendBoundsByPoints(PointList segment) {
        for (TrackPointData tpd : segment.points) {
            extendBounds(tpd.lat, tpd.lon);
        }
    }

    public void extendBounds(double lat, double lon) {
        if (minCorner.lat > lat) minCorner.lat = lat;
        if (minCorner.lon > lon) minCorner.lon = lon;
        if (maxCorner.lat < lat) maxCorner.lat = lat;
        if (maxCorner.lon < lon) maxCorner.lon = lon;
    }

    public void addSegment(PointList segment) {
        segments.add(segment);
        extendBoundsByPoints(segment);
    }
}
