/*
 * Stand-in for Google Play services maps (PolylineOptions): the real map needs the Play services app,
 * which cannot run here. Plain settings for GoogleMap.addPolyline.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color;
    float width;
    float zIndex;
    boolean visible = true;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int value) {
        color = value;
        return this;
    }

    public PolylineOptions width(float value) {
        width = value;
        return this;
    }

    public PolylineOptions zIndex(float value) {
        zIndex = value;
        return this;
    }

    public PolylineOptions visible(boolean value) {
        visible = value;
        return this;
    }
}
