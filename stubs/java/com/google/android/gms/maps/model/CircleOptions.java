/*
 * Stand-in for Google Play services maps (CircleOptions): the real map needs the Play services app, which
 * cannot run here. Plain settings for GoogleMap.addCircle.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    int fillColor;
    int strokeColor;
    float strokeWidth;
    float zIndex;
    boolean visible = true;

    public CircleOptions center(LatLng value) {
        center = value;
        return this;
    }

    public CircleOptions radius(double metres) {
        radius = metres;
        return this;
    }

    public CircleOptions fillColor(int value) {
        fillColor = value;
        return this;
    }

    public CircleOptions strokeColor(int value) {
        strokeColor = value;
        return this;
    }

    public CircleOptions strokeWidth(float value) {
        strokeWidth = value;
        return this;
    }

    public CircleOptions zIndex(float value) {
        zIndex = value;
        return this;
    }

    public CircleOptions visible(boolean value) {
        visible = value;
        return this;
    }
}
