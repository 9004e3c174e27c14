package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 任务横道右键菜单注册，键为任务装饰的标识
 */
public class GanttTaskMenusSingleton {

    private static final String REGISTRY = "GanttTaskMenusSingleton";

    private GanttTaskMenusSingleton() {
    }

    private static class SingletonClassInstance {
        private static final GanttTaskMenusSingleton instance = new GanttTaskMenusSingleton();
    }

    public static GanttTaskMenusSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    /**
     * A menu with the same number is stored once per key.
     */
    public void registerMenus(final String key, final GanttEnumModel menu) {
        GanttBigObjectCache.addToRegistry(REGISTRY, "registerMenus", key, menu, GanttEnumModel::getCbNumber);
    }

    /**
     * All registered menus by key; an empty map when none are registered.
     */
    public Map<String, List<GanttEnumModel>> getMenusMap() {
        return GanttBigObjectCache.getRegistry(REGISTRY, "registerMenus");
    }
}
