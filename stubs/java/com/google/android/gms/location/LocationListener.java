/*
 * Stand-in for Google Play services location (LocationListener): the fused location provider needs the
 * Play services app, which cannot run here. Receives the locations FusedLocationProviderApi forwards.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
