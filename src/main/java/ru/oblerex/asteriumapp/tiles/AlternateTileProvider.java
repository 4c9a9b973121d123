/*
 * Gives a Google Maps tile overlay 2GIS tile URLs and spreads the requests over four hosts by a
 * counter shared by every instance and thread.
 */
package ru.oblerex.asteriumapp.tiles;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves 256x256 2GIS tiles and rotates each request over the four tile hosts.
 */
public class AlternateTileProvider extends UrlTileProvider {
    private static final String[] hosts = new String[] { "0", "1", "2", "3" };
    private static final AtomicInteger counter = new AtomicInteger(0);

    public AlternateTileProvider() {
        super(256, 256);
    }

    @Override
    public URL getTileUrl(int x, int y, int z) {
        URL url = null;
        try {
            // The count starts at 1, so hosts go 1, 2, 3, 0 in turn; a count of 6 picks host 6 % 4
            // = 2.
            int nextHost = counter.incrementAndGet() % hosts.length;
            url = new URL("http://tile{s}.maps.2gis.com/tiles?x={x}&y={y}&z={z}".replace("{s}", hosts[nextHost]).replace("{z}", z + "").replace("{x}", x + "").replace("{y}", y + ""));
        } catch (Exception e) {

        }
        return url;
    }
}
