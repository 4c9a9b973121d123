/*
 * Stand-in for Google Play services maps (Polyline): the real map needs the Play services app, which
 * cannot run here. Keeps its points and settings as plain state; remove() takes it off its GoogleMap's
 * list.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    List<LatLng> points;
    int color;
    float width;
    float zIndex;
    boolean visible;

    /** Made by GoogleMap.addPolyline; owner is the list of polylines on that map. */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
        visible = options.visible;
    }

    public void remove() {
        owner.remove(this);
    }

    /** A copy, as in the real library. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> value) {
        points = new ArrayList<>(value);
    }

    public void setColor(int value) {
        color = value;
    }

    public void setVisible(boolean value) {
        visible = value;
    }
}
