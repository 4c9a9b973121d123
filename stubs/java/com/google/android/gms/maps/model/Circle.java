/*
 * Stand-in for Google Play services maps (Circle): the real map needs the Play services app, which cannot
 * run here. Keeps its settings as plain state; remove() takes it off its GoogleMap's list.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    LatLng center;
    double radius;
    int fillColor;
    int strokeColor;
    float strokeWidth;
    float zIndex;
    boolean visible;

    /** Made by GoogleMap.addCircle; owner is the list of circles on that map. */
    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        zIndex = options.zIndex;
        visible = options.visible;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setCenter(LatLng value) {
        center = value;
    }

    public void setRadius(double metres) {
        radius = metres;
    }

    public void setVisible(boolean value) {
        visible = value;
    }
}
