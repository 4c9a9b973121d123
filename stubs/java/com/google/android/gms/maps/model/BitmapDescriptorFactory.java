/*
 * Stand-in for Google Play services maps (BitmapDescriptorFactory): the real map needs the Play services
 * app, which cannot run here. Hands out image handles; the map draws nothing, so no pixels are kept.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}
