/*
 * Stand-in for Google Play services location (LocationServices): the fused location provider needs the
 * Play services app, which cannot run here. Its FusedLocationApi hands on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<?> API = new Api<Object>();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
