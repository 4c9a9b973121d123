/*
 * Bundles an object marker, a title marker and a track polyline, each null until set.
 */
package ru.oblerex.asteriumapp.core;

public class MapMarkers {
    public com.google.android.gms.maps.model.Marker objectMarker = null;
    public com.google.android.gms.maps.model.Marker titleMarker = null;
    public com.google.android.gms.maps.model.Polyline trackLine = null;
}
