/*
 * Lazily created singleton that records task decorator values per key in GanttBigObjectCache,
 * under the registry name GanttDecoratorSingleton and a fixed entry name. Each key collects a list
 * of values, so one key may hold several decorators.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 任务装饰器注册
 */
public class GanttDecoratorSingleton {

    private static final String REGISTRY = "GanttDecoratorSingleton";

    private GanttDecoratorSingleton() {
    }

    /**
     * Holder idiom: JVM class initialization creates the instance once, on the first
     * getSingleInstance call.
     */
    private static class SingletonClassInstance {
        private static final GanttDecoratorSingleton instance = new GanttDecoratorSingleton();
    }

    public static GanttDecoratorSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    /**
     * A duplicate value is stored once.
     */
    public void registerDecoratorClass(final String key, final String value) {
        GanttBigObjectCache.addToRegistry(REGISTRY, "registerDecortaorClass", key, value, x -> x);
    }

    /**
     * Returns null when the key has no entry.
     */
    public List<String> getDecoratorClass(final String key) {
        return GanttBigObjectCache.<List<String>>getRegistry(REGISTRY, "registerDecortaorClass").get(key);
    }
}
