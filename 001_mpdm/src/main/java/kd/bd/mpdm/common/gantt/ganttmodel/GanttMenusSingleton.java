package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 资源行右键菜单注册，键为“实体标识_表单标识”
 */
public class GanttMenusSingleton {

    private static final String REGISTRY = "GanttMenusSingleton";

    private GanttMenusSingleton() {
    }

    private static class SingletonClassInstance {
        private static final GanttMenusSingleton instance = new GanttMenusSingleton();
    }

    public static GanttMenusSingleton getSingleInstance() {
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
