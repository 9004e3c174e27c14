// Stand-in for the platform's kd.bos.cache.CacheFactory: hands out the in-memory caches of this process.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, MapCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return caches.computeIfAbsent("dist." + region, k -> new MapCache());
    }

    /**
     * The CacheConfigInfo is ignored in this stub, so entries never expire and the region has no
     * size limit; the platform applies its timeout and maxMemSize.
     */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo info) {
        return caches.computeIfAbsent("local." + accountId + "." + region, k -> new MapCache());
    }

    /**
     * The timeoutSeconds argument is ignored, so the file is never removed, and the result is a
     * file: URI to a new temp folder rather than a download URL from the platform.
     */
    public TempFileCache getTempFileCache() {
        return (name, in, timeoutSeconds) -> save(name, in);
    }

    /** Empties every cache (the host does so when it resets the store). */
    public static void clearAll() {
        for (MapCache cache : COMMON.caches.values()) {
            cache.map.clear();
        }
    }

    private static String save(String name, InputStream in) {
        try {
            File dir = Files.createTempDirectory("mpdm-tempfile").toFile();
            File file = new File(dir, new File(name).getName());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.toURI().toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class MapCache implements DistributeSessionlessCache, LocalMemoryCache {
        private final Map<String, Object> map = new ConcurrentHashMap<>();

        public Object get(String key) {
            return map.get(key);
        }

        public void put(String key, Object value) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }

        public void remove(String key) {
            map.remove(key);
        }

        public long inc(String key) {
            return incrBy(key, 1L);
        }

        public synchronized long incrBy(String key, long amount) {
            Object old = map.get(key);
            long value = (old == null ? 0L : Long.parseLong(old.toString())) + amount;
            map.put(key, value);
            return value;
        }
    }
}
