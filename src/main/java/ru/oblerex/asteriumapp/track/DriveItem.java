/*
 * Describes one drive between two points and turns its start and its end into two separate JSON
 * strings for display. Both methods take times and average speed from route.stats, and distance
 * and driveTime from the item itself, then pass them through the shared formatters. Because of
 * this, route and route.stats must be set before either method is called.
 */
package ru.oblerex.asteriumapp.track;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.GeoPoint;
import ru.umka.umkaapp.R;

public class DriveItem extends TrackItem {
    public Route route;
    public long distance;
    public long driveTime;
    public int color;

    /**
     * pos1 becomes the start coordinates; pos2 then replaces the stop coordinates, which the base
     * constructor had set to pos1.
     */
    public DriveItem(Date start, Date end, GeoPoint pos1, GeoPoint pos2) {
        super(start, pos1);

        stopTime = end;
        stopCoords = pos2;
    }

    /**
     * The start time comes from route.stats.startTime, not from this item's startTime. A
     * JSONException leaves the result null.
     */
    public String fragmentStartJson() {
        String result = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "fragmentStart");
            obj.put("name", MyApp.getAppContext().getString(R.string.abc_drive_start));
            obj.put("startTime", TrackFormat.formatDateTime(MyApp.getAppContext(), route.stats.startTime));
            obj.put("distance", DistanceFormatter.formatDistance(MyApp.getAppContext(), distance));
            obj.put("driveTime", TrackFormat.formatDuration(MyApp.getAppContext(), driveTime, false));
            obj.put("avgSpeed", DistanceFormatter.formatSpeed(MyApp.getAppContext(), route.stats.avgSpeed));
            obj.put("coords", startCoords.lat + ", " + startCoords.lon);
            result = obj.toString();
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Mirrors fragmentStartJson, but reports route.stats.endTime and the stop coordinates.
     */
    public String fragmentStopJson() {
        String result = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "fragmentStop");
            obj.put("name", MyApp.getAppContext().getString(R.string.abc_drive_stop));
            obj.put("stopTime", TrackFormat.formatDateTime(MyApp.getAppContext(), route.stats.endTime));
            obj.put("distance", DistanceFormatter.formatDistance(MyApp.getAppContext(), distance));
            obj.put("driveTime", TrackFormat.formatDuration(MyApp.getAppContext(), driveTime, false));
            obj.put("avgSpeed", DistanceFormatter.formatSpeed(MyApp.getAppContext(), route.stats.avgSpeed));
            obj.put("coords", stopCoords.lat + ", " + stopCoords.lon);
            result = obj.toString();
        } catch (JSONException e) {
        }
        return result;
    }
}
