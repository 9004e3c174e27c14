package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 待排任务右键菜单注册，键为“任务实体标识_表单标识”
 */
public class GanttToDoTaskMenusSingleton {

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
        Map<String, List<GanttEnumModel>> menusMap = getMenusMap();
        List<GanttEnumModel> menus = menusMap.computeIfAbsent(key, val -> new ArrayList<>(8));
        if (menus.stream().noneMatch(x -> Objects.equals(x.getCbNumber(), menu.getCbNumber()))) {
            menus.add(menu);
        }
        GanttBigObjectCache.put("GanttToDoTaskMenusSingleton", "registerMenus", menusMap);
    }

    /**
     * Returns null when no menus are registered for the key.
     */
    public List<GanttEnumModel> getTaskMenus(final String key) {
        return getMenusMap().get(key);
    }

    private Map<String, List<GanttEnumModel>> getMenusMap() {
        Map<String, List<GanttEnumModel>> menusMap = (Map<String, List<GanttEnumModel>>) GanttBigObjectCache.get("GanttToDoTaskMenusSingleton", "registerMenus");
        if (Objects.nonNull(menusMap)) {
            return menusMap;
        }
        return new ConcurrentHashMap<>(16);
    }
}
