/*
 * Stand-in for Google Play services maps (Marker): the real map needs the Play services app, which cannot
 * run here. Keeps its settings as plain state; remove() takes it off its GoogleMap's list.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    LatLng position;
    BitmapDescriptor icon;
    String title;
    String snippet;
    float zIndex;
    float alpha;
    float anchorU;
    float anchorV;
    boolean visible = true;
    boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; owner is the list of markers on that map. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        position = options.position;
        icon = options.icon;
        title = options.title;
        zIndex = options.zIndex;
        alpha = options.alpha;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public void setIcon(BitmapDescriptor descriptor) {
        icon = descriptor;
    }

    public void setTitle(String text) {
        title = text;
    }

    public String getTitle() {
        return title;
    }

    public void setSnippet(String text) {
        snippet = text;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setZIndex(float value) {
        zIndex = value;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
