/*
 * Supplies 256-pixel OpenStreetMap tile URLs for a map overlay, using the zoom/x/y path layout and
 * spreading requests over three subdomains.
 */
package ru.oblerex.asteriumapp.tiles;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class OsmTileProvider extends UrlTileProvider {
    private static final String[] hosts = new String[] { "a", "b", "c" };
    private static final AtomicInteger counter = new AtomicInteger(0);

    public OsmTileProvider() {
        super(256, 256);
    }

    @Override
    public URL getTileUrl(int x, int y, int z) {
        URL url = null;
        try {
            // A shared static counter picks the subdomain: values 1, 2, 3 give b, c, a, and then
            // the cycle repeats. Any exception while building the URL yields null.
            int nextHost = counter.incrementAndGet() % hosts.length;
            url = new URL("http://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png".replace("{s}", hosts[nextHost]).replace("{z}", z + "").replace("{x}", x + "").replace("{y}", y + ""));
        } catch (Exception e) {

        }
        return url;
    }
}
