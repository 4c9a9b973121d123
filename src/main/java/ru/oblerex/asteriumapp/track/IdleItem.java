/*
 * Describes a stop at one place and renders it as a JSON string for display. The string holds the
 * item's own start and stop times, its drive time, and the two distances distFromStart and
 * distFromLast, each passed through the shared formatters.
 */
package ru.oblerex.asteriumapp.track;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.asteriumapp.MyApp;
import ru.oblerex.asteriumapp.core.GeoPoint;
import ru.umka.umkaapp.R;

public class IdleItem extends TrackItem {
    public long distFromStart;
    public long distFromLast;
    public long duration;
    public long driveTime;

    /**
     * Start and stop share the single position pos; only the stop time differs.
     */
    public IdleItem(Date start, Date end, GeoPoint pos) {
        super(start, pos);
        stopTime = end;
    }

    /**
     * Returns null if building the JSON throws. The duration field is not included in the output.
     */
    public String toJson() {
        String result = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "idle");
            obj.put("name", MyApp.getAppContext().getString(R.string.abc_action_idle));
            obj.put("startTime", TrackFormat.formatDateTime(MyApp.getAppContext(), startTime));
            obj.put("stopTime", TrackFormat.formatDateTime(MyApp.getAppContext(), stopTime));
            obj.put("driveTime", TrackFormat.formatDuration(MyApp.getAppContext(), driveTime, false));
            obj.put("distFromStart", DistanceFormatter.formatDistance(MyApp.getAppContext(), distFromStart));
            obj.put("distFromLast", DistanceFormatter.formatDistance(MyApp.getAppContext(), distFromLast));
            obj.put("coords", startCoords.lat + ", " + startCoords.lon);
            result = obj.toString();
        } catch (JSONException e) {
        }
        return result;
    }
}
