/*
 * Stand-in for Google Play services maps (TileProvider): the real map needs the Play services app, which
 * cannot run here. The type of a tile overlay's source.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
}
