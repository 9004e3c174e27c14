// Stand-in for the platform's kd.bos.algox.datachannel.mem.MemDataSetCache: an in-process map of data stores by id.
package kd.bos.algox.datachannel.mem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MemDataSetCache {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private MemDataSetCache() {
    }

    public static void put(String id, Object value) {
        CACHE.put(id, value);
    }

    /** The value under id (it stays cached, so an input can be read again). */
    public static Object get(String id, boolean flag) {
        return CACHE.get(id);
    }
}
