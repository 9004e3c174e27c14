package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 资源装饰器注册
 */
public class GanttResourceDecoratorSingleton {

    private GanttResourceDecoratorSingleton() {
    }

    private static class SingletonClassInstance {
        private static final GanttResourceDecoratorSingleton instance = new GanttResourceDecoratorSingleton();
    }

    public static GanttResourceDecoratorSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    /**
     * A duplicate value is stored once.
     */
    public void registerDecoratorClass(final String key, final String value) {
        Map<String, List<String>> registerDecoratorMap = getRegisterDecoratorMap();
        List<String> valueList = registerDecoratorMap.computeIfAbsent(key, val -> new ArrayList<>(8));
        if (!valueList.contains(value)) {
            valueList.add(value);
        }
        GanttBigObjectCache.put("GanttResourceDecoratorSingleton", "registerDecortaorClass", registerDecoratorMap);
    }

    /**
     * Returns null when the key has no entry.
     */
    public List<String> getDecoratorClass(final String key) {
        return getRegisterDecoratorMap().get(key);
    }

    private Map<String, List<String>> getRegisterDecoratorMap() {
        Map<String, List<String>> registerDecoratorMap = (Map<String, List<String>>) GanttBigObjectCache.get("GanttResourceDecoratorSingleton", "registerDecortaorClass");
        if (Objects.nonNull(registerDecoratorMap)) {
            return registerDecoratorMap;
        }
        return new ConcurrentHashMap<>(16);
    }
}
