/*
 * Stand-in for Google Play services location (LocationRequest): the fused location provider needs the
 * Play services app, which cannot run here. Only the interval is kept: it is handed on to
 * android.location.LocationManager, which takes no fastest interval or priority.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    /**
     * The library's value is 100; it is ignored here anyway.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 1;

    private long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int value) {
        return this;
    }
}
