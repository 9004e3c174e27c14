// Stand-in for the platform's kd.bos.cache.ThreadCache: values cached for the current thread during one request.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        Map<Object, Object> map = VALUES.get();
        if (!map.containsKey(key)) {
            map.put(key, supplier.get());
        }
        return (T) map.get(key);
    }

    /** Ends the request: forgets this thread's values (the host calls it after each step). */
    public static void clear() {
        VALUES.get().clear();
    }
}
