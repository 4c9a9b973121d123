/*
 * Stand-in for Google Play services maps (TileOverlay): the real map needs the Play services app, which
 * cannot run here. Keeps its tile provider as plain state (no tiles are fetched or drawn); remove() takes
 * it off its GoogleMap's list.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> owner;
    TileProvider tileProvider;
    float zIndex;

    /** Made by GoogleMap.addTileOverlay; owner is the list of tile overlays on that map. */
    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        this.owner = owner;
        tileProvider = options.tileProvider;
        zIndex = options.zIndex;
    }

    public void remove() {
        owner.remove(this);
    }
}
