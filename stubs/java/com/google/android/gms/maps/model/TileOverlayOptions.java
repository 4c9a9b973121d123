/*
 * Stand-in for Google Play services maps (TileOverlayOptions): the real map needs the Play services app,
 * which cannot run here. Plain settings for GoogleMap.addTileOverlay.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;
    float zIndex;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        tileProvider = provider;
        return this;
    }

    public TileOverlayOptions zIndex(float value) {
        zIndex = value;
        return this;
    }
}
