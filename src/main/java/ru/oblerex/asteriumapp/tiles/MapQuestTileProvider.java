/*
 * Supplies 256-pixel tile URLs for a map tile overlay by filling zoom, x and y into a fixed
 * template and rotating over four host prefixes.
 */
package ru.oblerex.asteriumapp.tiles;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class MapQuestTileProvider extends UrlTileProvider {
    private static final String[] hosts = new String[] { "a", "b", "c", "d" };
    private static final AtomicInteger counter = new AtomicInteger(0);

    public MapQuestTileProvider() {
        super(256, 256);
    }

    @Override
    public URL getTileUrl(int x, int y, int z) {
        URL url = null;
        try {
            // The counter is static, so all instances share the rotation. It starts at 1, giving
            // b, c, d, a, b and so on. If building the URL throws, null is returned.
            int nextHost = counter.incrementAndGet() % hosts.length;
            url = new URL("http://{s}.tiles.mapbox.com/v4/mapquest.streets/{z}/{x}/{y}.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN".replace("{s}", hosts[nextHost]).replace("{z}", z + "").replace("{x}", x + "").replace("{y}", y + ""));
        } catch (Exception e) {

        }
        return url;
    }
}
