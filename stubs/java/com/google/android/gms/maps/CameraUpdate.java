/*
 * Stand-in for Google Play services maps (CameraUpdate): the real map needs the Play services app, which
 * cannot run here. Holds a new camera target and/or zoom (or a zoom step) that GoogleMap applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final float zoomBy;

    /** A null target keeps the current one; a NaN zoom keeps the current zoom plus zoomBy. */
    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition from) {
        // The zoom is used as given, with no clamping; the real map keeps zoom within its minimum
        // and maximum.
        return CameraPosition.fromLatLngZoom(target != null ? target : from.target,
                Float.isNaN(zoom) ? from.zoom + zoomBy : zoom);
    }
}
