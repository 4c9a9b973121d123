/*
 * Builds custom map info windows from JSON stored in each marker's snippet. getInfoWindow parses
 * the snippet, reads its "type" field and passes the parsed object to one of three helpers. Each
 * helper inflates a layout and fills its labels from named string fields. An unknown type, a
 * missing field or unparsable text leaves no custom view. getInfoContents always returns null, so
 * all the custom work happens in getInfoWindow.
 */
package ru.oblerex.asteriumapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;

import ru.umka.umkaapp.R;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Used by LayoutInflater.from in the helpers and, cast to Activity, in getInfoWindow, so it
     * must be an Activity whenever a marker carries the "-" title.
     */
    private final Context context;

    public MapInfoWindowAdapter(Context context) {
        this.context = context;
    }


    /**
     * Fills the idle layout from seven string fields. getString throws JSONException on any
     * missing key and getInfoWindow catches it, so one absent field drops the whole window rather
     * than leaving a blank label.
     */
    private View idleInfoView(Marker marker, JSONObject data) throws JSONException {
        View v = LayoutInflater.from(context).inflate(R.layout.action_idle_content, null);
        ((TextView)v.findViewById(R.id.lbName)).setText(data.getString("name"));
        ((TextView)v.findViewById(R.id.lbFromDate)).setText(data.getString("startTime"));
        ((TextView)v.findViewById(R.id.lbToDate)).setText(data.getString("stopTime"));
        ((TextView)v.findViewById(R.id.lbCoords)).setText(data.getString("coords"));
        ((TextView)v.findViewById(R.id.lbFromLast)).setText(data.getString("distFromLast"));
        ((TextView)v.findViewById(R.id.lbFromStart)).setText(data.getString("distFromStart"));
        ((TextView)v.findViewById(R.id.lbDriveTime)).setText(data.getString("driveTime"));
        return v;
    }

    /**
     * Start-of-fragment window: like the idle view, but with only a start time, plus distance and
     * average speed.
     */
    private View fragmentStartInfoView(Marker marker, JSONObject data) throws JSONException {
        View v = LayoutInflater.from(context).inflate(R.layout.action_fragment_start_content, null);
        ((TextView)v.findViewById(R.id.lbName)).setText(data.getString("name"));
        ((TextView)v.findViewById(R.id.lbFromDate)).setText(data.getString("startTime"));
        ((TextView)v.findViewById(R.id.lbCoords)).setText(data.getString("coords"));
        ((TextView)v.findViewById(R.id.lbDistance)).setText(data.getString("distance"));
        ((TextView)v.findViewById(R.id.lbDriveTime)).setText(data.getString("driveTime"));
        ((TextView)v.findViewById(R.id.lbAvgSpeed)).setText(data.getString("avgSpeed"));

        return v;
    }

    /**
     * Mirror of fragmentStartInfoView that shows stopTime under lbToDate instead of a start time.
     */
    private View fragmentStopInfoView(Marker marker, JSONObject data) throws JSONException {
        View v = LayoutInflater.from(context).inflate(R.layout.action_fragment_stop_content, null);
        ((TextView)v.findViewById(R.id.lbName)).setText(data.getString("name"));
        ((TextView)v.findViewById(R.id.lbToDate)).setText(data.getString("stopTime"));
        ((TextView)v.findViewById(R.id.lbCoords)).setText(data.getString("coords"));
        ((TextView)v.findViewById(R.id.lbDistance)).setText(data.getString("distance"));
        ((TextView)v.findViewById(R.id.lbDriveTime)).setText(data.getString("driveTime"));
        ((TextView)v.findViewById(R.id.lbAvgSpeed)).setText(data.getString("avgSpeed"));

        return v;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View v = null;
        // A marker whose getTitle() is "-" gets the empty no_info_window layout instead of parsed data.
        if ("-".equals(marker.getTitle())) {
            v = ((Activity)context).getLayoutInflater()
                    .inflate(R.layout.no_info_window, null);
        } else {

                // A marker with no snippet, or whose type matches none of the three cases below,
                // falls through with v still null.
                if (marker.getSnippet() != null) {
                    try {
                        // Example: a snippet {"type":"idle", ...} that holds all seven idle keys
                        // goes to idleInfoView. v is assigned only after the helper returns, so a
                        // helper that throws leaves it null.
                        JSONObject jo = new JSONObject(marker.getSnippet());
                        switch (jo.getString("type")) {
                            case "idle":
                                v = idleInfoView(marker, jo);
                                break;
                            case "fragmentStart":
                                v = fragmentStartInfoView(marker, jo);
                                break;
                            case "fragmentStop":
                                v = fragmentStopInfoView(marker, jo);
                                break;
                        }
                    } catch (JSONException e) {
                        // malformed marker data: no info view
                    }
                }
            }

        // A null result here leaves the content to getInfoContents(), which also returns null.
        return v;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
