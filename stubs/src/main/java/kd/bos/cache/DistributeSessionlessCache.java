// Stand-in for the platform's kd.bos.cache.DistributeSessionlessCache: a shared cache, here an in-memory map of this process.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    Object get(String key);

    void put(String key, Object value);

    /** Adds one to the counter under the key and returns the new value. */
    long inc(String key);

    /** Adds the amount to the counter under the key and returns the new value. */
    long incrBy(String key, long amount);
}
