/*
 * Keeps, per key, a list of decorator class names in GanttBigObjectCache under the registry
 * "GanttResourceDecoratorSingleton". The singleton itself holds no state; every call goes through
 * the cache.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 资源装饰器注册
 */
public class GanttResourceDecoratorSingleton {

    private static final String REGISTRY = "GanttResourceDecoratorSingleton";

    private GanttResourceDecoratorSingleton() {
    }

    private static class SingletonClassInstance {
        private static final GanttResourceDecoratorSingleton instance = new GanttResourceDecoratorSingleton();
    }

    /**
     * The holder class makes the JVM create the instance once, on the first call here.
     */
    public static GanttResourceDecoratorSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    /**
     * A duplicate value is stored once.
     */
    public void registerDecoratorClass(final String key, final String value) {
        // The value itself is the key used to spot duplicates; the sub-key
        // "registerDecortaorClass" must stay exactly as written because getDecoratorClass reads
        // the same literal.
        GanttBigObjectCache.addToRegistry(REGISTRY, "registerDecortaorClass", key, value, x -> x);
    }

    /**
     * Returns null when the key has no entry.
     */
    public List<String> getDecoratorClass(final String key) {
        return GanttBigObjectCache.<List<String>>getRegistry(REGISTRY, "registerDecortaorClass").get(key);
    }
}
