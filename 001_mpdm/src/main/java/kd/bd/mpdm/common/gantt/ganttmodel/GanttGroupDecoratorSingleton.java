/*
 * Keeps a list of group decorator class names per key in a map stored in GanttBigObjectCache,
 * adding each name once. Registration reads the map, appends the name and puts the map back.
 * Lookup filters the list in place before returning it. It drops names whose class cannot be
 * loaded, and names whose class is AbstractGroupDecorator or one of its supertypes, so the
 * removals change the list object the map holds.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGroupDecorator;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.util.CollectionUtils;

/**
 * 分组装饰器注册
 */
public class GanttGroupDecoratorSingleton {

    private GanttGroupDecoratorSingleton() {
    }

    private static class SingletonClassInstance {
        private static final GanttGroupDecoratorSingleton instance = new GanttGroupDecoratorSingleton();
    }

    public static GanttGroupDecoratorSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    public void registerDecoratorClass(final String key, final String value) {

        Map<String, List<String>> registerDecoratorMap = getRegisterDecoratorMap();
        // The initial capacity of 8 only sizes the list; it grows past eight names as needed.
        List<String> valueList = registerDecoratorMap.computeIfAbsent(key, val -> new ArrayList<>(8));
        if (!valueList.contains(value)) {
            valueList.add(value);
        }

        GanttBigObjectCache.put("GanttGroupDecoratorSingleton", "registerDecortaorClass", registerDecoratorMap);
    }

    public List<String> getDecoratorClass(final String key) {

        Map<String, List<String>> registerDecoratorMap = getRegisterDecoratorMap();
        List<String> strings = registerDecoratorMap.get(key);
        // A null or empty list is returned as it is, without loading any class.
        if (CollectionUtils.isNotEmpty(strings)) {
            Iterator<String> iterator = strings.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                try {
                    Class<?> aClass = Class.forName(next);
                    // isAssignableFrom is true when the loaded class equals AbstractGroupDecorator
                    // or is one of its superclasses or interfaces, such as java.lang.Object.
                    // Subclasses of AbstractGroupDecorator give false and stay in the list.
                    if (aClass.isAssignableFrom(AbstractGroupDecorator.class)) {
                        // Iterator.remove is used because removing from the list directly during
                        // iteration would throw ConcurrentModificationException.
                        iterator.remove();
                    }
                } catch (ClassNotFoundException e) {
                    // A name that cannot be loaded is removed from the list instead of failing the
                    // whole lookup.
                    iterator.remove();
                }
            }
        }
        return strings;
    }

    private Map<String, List<String>> getRegisterDecoratorMap() {
        Map<String, List<String>> registerDecoratorMap = (Map<String, List<String>>) GanttBigObjectCache.get("GanttGroupDecoratorSingleton", "registerDecortaorClass");
        if (Objects.nonNull(registerDecoratorMap)) {
            return registerDecoratorMap;
        }
        return new ConcurrentHashMap<>(16);
    }
}
