/*
 * Stand-in for Google Play services maps (LatLng): the real library needs the Play services app, which
 * cannot run here. A plain latitude/longitude pair in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Kept as given; the real LatLng clamps latitude to ±90 and wraps longitude into [-180, 180).
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
