// Stand-in for the platform's kd.bos.cache.LocalMemoryCache: a cache region of this node, an in-memory map.
package kd.bos.cache;

public interface LocalMemoryCache {
    Object get(String key);

    void put(String key, Object value);

    void remove(String key);
}
