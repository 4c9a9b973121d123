/*
 * Stand-in for Google Play services location (FusedLocationProviderApi): the fused location provider
 * needs the Play services app, which cannot run here. Hands on to android.location.LocationManager: the
 * last location is the GPS provider's last known one (else the network provider's); updates come from
 * the GPS provider and are forwarded to the gms LocationListener on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Neither this nor the update calls check that the client is connected; the library throws
     * IllegalStateException then.
     */
    public Location getLastLocation(GoogleApiClient client) {
        Location gps = manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return gps != null ? gps : manager(client).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /** A second request with the same listener replaces the first, as in the real library. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.get(listener);
        if (forwarder == null) {
            forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            forwarders.put(listener, forwarder);
        }
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, forwarder, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            manager(client).removeUpdates(forwarder);
        }
    }
}
