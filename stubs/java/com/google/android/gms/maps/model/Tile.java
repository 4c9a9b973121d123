/*
 * Stand-in for Google Play services maps (Tile): the real map needs the Play services app, which cannot
 * run here. A plain tile image (encoded bytes) and its size.
 */
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
