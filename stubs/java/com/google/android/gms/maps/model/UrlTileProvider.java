/*
 * Stand-in for Google Play services maps (UrlTileProvider): the real map needs the Play services app,
 * which cannot run here. A tile overlay's source that names each tile's URL; the stand-in map draws no
 * tiles, so it never asks for one.
 */
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {

    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
