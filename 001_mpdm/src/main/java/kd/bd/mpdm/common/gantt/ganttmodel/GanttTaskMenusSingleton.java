package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 任务横道右键菜单注册，键为任务装饰的标识
 */
public class GanttTaskMenusSingleton {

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
        Map<String, List<GanttEnumModel>> menusMap = getMenusMap();
        List<GanttEnumModel> menus = menusMap.computeIfAbsent(key, val -> new ArrayList<>(8));
        if (menus.stream().noneMatch(x -> Objects.equals(x.getCbNumber(), menu.getCbNumber()))) {
            menus.add(menu);
        }
        GanttBigObjectCache.put("GanttTaskMenusSingleton", "registerMenus", menusMap);
    }

    /**
     * All registered menus by key; an empty map when none are registered.
     */
    public Map<String, List<GanttEnumModel>> getMenusMap() {
        Map<String, List<GanttEnumModel>> menusMap = (Map<String, List<GanttEnumModel>>) GanttBigObjectCache.get("GanttTaskMenusSingleton", "registerMenus");
        if (Objects.nonNull(menusMap)) {
            return menusMap;
        }
        return new ConcurrentHashMap<>(16);
    }
}
