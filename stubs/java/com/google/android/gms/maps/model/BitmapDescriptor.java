/*
 * Stand-in for Google Play services maps (BitmapDescriptor): the real map needs the Play services app,
 * which cannot run here. An opaque marker image handle; nothing is drawn, so it holds no pixels.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
