package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 甘特图构建后全局样式装饰器注册
 */
public class GanttAfterBuildSchemeDecoratorSingleton {

    private GanttAfterBuildSchemeDecoratorSingleton() {
    }

    /**
     * Holder idiom: the instance is created lazily on first access, and class initialization makes
     * that thread-safe.
     */
    private static class SingletonClassInstance {
        private static final GanttAfterBuildSchemeDecoratorSingleton instance = new GanttAfterBuildSchemeDecoratorSingleton();
    }

    public static GanttAfterBuildSchemeDecoratorSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    /**
     * Entries are stored under metaKey plus billFormId with no separator, e.g. "m" and "f1" become
     * "mf1". A duplicate value is skipped and the map is put back into the cache.
     */
    public void registerDecoratorClass(final String metaKey, final String billFormId, final String value) {

        Map<String, List<String>> registerDecoratorMap = getRegisterDecoratorMap();
        List<String> stringList = registerDecoratorMap.computeIfAbsent(metaKey.concat(billFormId), x -> new ArrayList<>());
        if (!stringList.contains(value)) {
            stringList.add(value);
        }
        GanttBigObjectCache.put("GanttAfterBuildSchemeDecoratorSingleton", "registerDecortaorClass", registerDecoratorMap);
    }

    /**
     * Yields null when no entry exists for the combined key.
     */
    public List<String> getDecoratorClass(final String metaKey, final String billFormId) {

        Map<String, List<String>> registerDecoratorMap = getRegisterDecoratorMap();
        return registerDecoratorMap.get(metaKey.concat(billFormId));
    }

    /**
     * Region and key must match the put in registerDecoratorClass. When the cache is empty, a new
     * map is returned and not stored.
     */
    private Map<String, List<String>> getRegisterDecoratorMap() {
        Map<String, List<String>> registerDecoratorMap = (Map<String, List<String>>) GanttBigObjectCache.get("GanttAfterBuildSchemeDecoratorSingleton", "registerDecortaorClass");
        if (Objects.nonNull(registerDecoratorMap)) {
            return registerDecoratorMap;
        }
        return new ConcurrentHashMap<>(16);
    }
}
