/*
 * Stand-in for Google Play services maps (OnMapReadyCallback): the real map needs the Play services app,
 * which cannot run here. Called back by SupportMapFragment.getMapAsync with the fragment's GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
