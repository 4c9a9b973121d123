package ru.oblerex.asteriumapp.track;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RouteRegistry {
    private static final AtomicLong nextId = new AtomicLong(0);
    private static volatile Map<Long, Route> routes = new ConcurrentHashMap<Long, Route>();

    public static synchronized long register(Route route) {
        // Ids start at 1 and are never reused, even after clear.
        long id = nextId.incrementAndGet();
        routes.put(id, route);
        return id;
    }

    /**
     * A route can be taken once; a second call with the same id returns null.
     */
    public static Route take(long id) {
        return routes.remove(id);
    }

    /**
     * The map is swapped before clearing; register holds the same lock, so it puts into the old
     * map before the swap or into the new one after it.
     */
    public static synchronized void clear() {
        Map<Long, Route> old = routes;
        routes = new ConcurrentHashMap<Long, Route>();
        old.clear();
    }
}
