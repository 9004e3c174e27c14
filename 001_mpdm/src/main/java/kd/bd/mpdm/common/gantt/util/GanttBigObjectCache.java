package kd.bd.mpdm.common.gantt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.exception.KDBizException;

/**
 * 页面级大对象缓存：按页面标识（或注册器名称）与键保存不适合放入字符串页面缓存的对象。
 * 与分布式缓存一样保存对象的序列化副本，每次读取得到新的副本，修改后需重新放入缓存。
 */
public class GanttBigObjectCache {

    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>(16);

    private GanttBigObjectCache() {
    }

    /**
     * A null value removes the key. A value that cannot be serialized is kept as it is.
     */
    public static void put(String pageId, String key, Object value) {
        if (value == null) {
            remove(pageId, key);
            return;
        }
        CACHE.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>(16)).put(key, toStored(value));
    }

    public static Object get(String pageId, String key) {
        Map<String, Object> pageMap = CACHE.get(pageId);
        Object stored = pageMap == null ? null : pageMap.get(key);
        return stored instanceof Serialized ? ((Serialized) stored).read() : stored;
    }

    public static void remove(String pageId, String key) {
        Map<String, Object> pageMap = CACHE.get(pageId);
        if (pageMap != null) {
            pageMap.remove(key);
        }
    }

    /**
     * The map a gantt registry (a singleton) keeps under its own name and key; a new empty map when nothing is
     * registered yet. Like every read, it is a copy: a change is kept by putting the map back.
     */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> getRegistry(String registry, String key) {
        Map<String, V> map = (Map<String, V>) get(registry, key);
        return map != null ? map : new ConcurrentHashMap<>(16);
    }

    /**
     * Adds the value to the registry's list under listKey, unless a value with the same identity is there already,
     * and puts the registry back.
     */
    public static synchronized <T> void addToRegistry(String registry, String key, String listKey, T value, Function<T, ?> identity) {
        Map<String, List<T>> map = getRegistry(registry, key);
        List<T> values = map.computeIfAbsent(listKey, k -> new ArrayList<>(8));
        if (values.stream().noneMatch(x -> Objects.equals(identity.apply(x), identity.apply(value)))) {
            values.add(value);
        }
        put(registry, key, map);
    }

    private static Object toStored(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (NotSerializableException e) {
            return value;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return new Serialized(bytes.toByteArray());
    }

    private static final class Serialized {
        private final byte[] bytes;

        private Serialized(byte[] bytes) {
            this.bytes = bytes;
        }

        private Object read() {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                @Override
                protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader() == null
                            ? GanttBigObjectCache.class.getClassLoader() : Thread.currentThread().getContextClassLoader());
                }
            }) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
