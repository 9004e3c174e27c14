package kd.bd.mpdm.common.gantt.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 页面级大对象缓存：按页面标识（或注册器名称）与键保存不适合放入字符串页面缓存的对象
 */
public class GanttBigObjectCache {

    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>(16);

    private GanttBigObjectCache() {
    }

    /**
     * A null value removes the key.
     */
    public static void put(String pageId, String key, Object value) {
        if (value == null) {
            remove(pageId, key);
            return;
        }
        CACHE.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>(16)).put(key, value);
    }

    public static Object get(String pageId, String key) {
        Map<String, Object> pageMap = CACHE.get(pageId);
        return pageMap == null ? null : pageMap.get(key);
    }

    public static void remove(String pageId, String key) {
        Map<String, Object> pageMap = CACHE.get(pageId);
        if (pageMap != null) {
            pageMap.remove(key);
        }
    }
}
