/*
 * Keeps a key-to-class-name map in GanttBigObjectCache under a fixed registry and entry name,
 * reached through a lazily created singleton. Registration reads the map, puts the pair, then
 * writes the whole map back to the cache.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.Map;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 全部横道装饰器注册：每个任务标识一个装饰器类
 */
public class AllTaskDecoratorSingleton {

    private AllTaskDecoratorSingleton() {
    }

    /**
     * Holder idiom: the instance is built when getSingleInstance first touches this class, and JVM
     * class initialization makes that creation happen exactly once.
     */
    private static class SingletonClassInstance {
        private static final AllTaskDecoratorSingleton instance = new AllTaskDecoratorSingleton();
    }

    public static AllTaskDecoratorSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    /**
     * A later registration for the same key replaces the earlier class.
     */
    public void registerDecoratorClass(final String key, final String value) {
        Map<String, String> registerDecoratorMap = getRegisterDecoratorMap();
        registerDecoratorMap.put(key, value);
        // Must use the same registry and entry names as getRegisterDecoratorMap, or later reads
        // will not see this registration.
        GanttBigObjectCache.put("AllTaskDecoratorSingleton", "registerDecortaorClass", registerDecoratorMap);
    }

    /**
     * Returns null when nothing is registered for the key.
     */
    public String getDecoratorClass(final String key) {
        return getRegisterDecoratorMap().get(key);
    }

    private Map<String, String> getRegisterDecoratorMap() {
        return GanttBigObjectCache.getRegistry("AllTaskDecoratorSingleton", "registerDecortaorClass");
    }
}
