package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 甘特图构建后数据装饰器注册
 */
public class GanttAfterBuildDecoratorSingleton {

    private static final String REGISTRY = "GanttAfterBuildDecoratorSingleton";

    private GanttAfterBuildDecoratorSingleton() {
    }

    private static class SingletonClassInstance {
        private static final GanttAfterBuildDecoratorSingleton instance = new GanttAfterBuildDecoratorSingleton();
    }

    public static GanttAfterBuildDecoratorSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    /**
     * Entries are stored under metaKey plus billFormId with no separator, e.g. "m" and "f1" become
     * "mf1". A duplicate value is stored once.
     */
    public void registerDecoratorClass(final String metaKey, final String billFormId, final String value) {
        GanttBigObjectCache.addToRegistry(REGISTRY, "registerDecortaorClass", metaKey.concat(billFormId), value, x -> x);
    }

    /**
     * Yields null when no entry exists for the combined key.
     */
    public List<String> getDecoratorClass(final String metaKey, final String billFormId) {
        return GanttBigObjectCache.<List<String>>getRegistry(REGISTRY, "registerDecortaorClass").get(metaKey.concat(billFormId));
    }
}
