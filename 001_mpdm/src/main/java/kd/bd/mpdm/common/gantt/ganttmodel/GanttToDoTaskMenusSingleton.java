package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.List;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 待排任务右键菜单注册，键为“任务实体标识_表单标识”
 */
public class GanttToDoTaskMenusSingleton {

    private static final String REGISTRY = "GanttToDoTaskMenusSingleton";

    private GanttToDoTaskMenusSingleton() {
    }

    private static class SingletonClassInstance {
        private static final GanttToDoTaskMenusSingleton instance = new GanttToDoTaskMenusSingleton();
    }

    public static GanttToDoTaskMenusSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    /**
     * A menu with the same number is stored once per key.
     */
    public void registerMenus(final String key, final GanttEnumModel menu) {
        GanttBigObjectCache.addToRegistry(REGISTRY, "registerMenus", key, menu, GanttEnumModel::getCbNumber);
    }

    /**
     * Returns null when no menus are registered for the key.
     */
    public List<GanttEnumModel> getTaskMenus(final String key) {
        return GanttBigObjectCache.<List<GanttEnumModel>>getRegistry(REGISTRY, "registerMenus").get(key);
    }
}
