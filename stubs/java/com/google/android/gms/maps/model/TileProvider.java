/*
 * Stand-in for Google Play services maps (TileProvider): the real map needs the Play services app, which
 * cannot run here. The interface a tile overlay's source implements.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
