/*
 * Stand-in for Google Play services maps (MarkerOptions): the real map needs the Play services app, which
 * cannot run here. Plain settings for GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title;
    float zIndex;
    float alpha = 1f;
    float anchorU;
    float anchorV;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }

    public MarkerOptions zIndex(float value) {
        zIndex = value;
        return this;
    }

    public MarkerOptions alpha(float value) {
        alpha = value;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
