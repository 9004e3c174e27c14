/*
 * Keeps a registry of decorator class names, held in GanttBigObjectCache, that maps a metaKey
 * joined with a bill form id to a list with no repeats, in the order the names were added.
 * registerDecoratorClass reads the map, appends to the list for the combined key and puts the
 * whole map back under the same two cache keys. getDecoratorClass reads that entry and returns the
 * list, or null when the key was never registered.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

public class EntityFieldDecoratorSingleton {

    private EntityFieldDecoratorSingleton() {
    }

    /**
     * The holder class loads only on the first call to getSingleInstance, so the JVM creates the
     * instance lazily and once.
     */
    private static class SingletonClassInstance {
        private static final EntityFieldDecoratorSingleton instance = new EntityFieldDecoratorSingleton();
    }

    public static EntityFieldDecoratorSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    public void registerDecoratorClass(final String metaKey, final String billFormId, final String value) {
        Map<String, List<String>> registerDecoratorMap = getRegisterDecoratorMap();
        // The key is the bare concatenation: metaKey "task" and billFormId "form1" give
        // "taskform1". A null argument makes String.concat throw NullPointerException.
        List<String> valueList = registerDecoratorMap.computeIfAbsent(metaKey.concat(billFormId), val -> new ArrayList<>(8));
        if (!valueList.contains(value)) {
            valueList.add(value);
        }

        GanttBigObjectCache.put("EntityFieldDecoratorSingleton", "registerDecortaorClass", registerDecoratorMap);
    }

    public List<String> getDecoratorClass(final String metaKey, final String billFormId) {
        Map<String, List<String>> registerDecoratorMap = getRegisterDecoratorMap();
        return registerDecoratorMap.get(metaKey.concat(billFormId));
    }

    private Map<String, List<String>> getRegisterDecoratorMap() {
        Map<String, List<String>> registerDecoratorMap = (Map<String, List<String>>) GanttBigObjectCache.get("EntityFieldDecoratorSingleton", "registerDecortaorClass");
        if (Objects.nonNull(registerDecoratorMap)) {
            return registerDecoratorMap;
        }
        // With nothing cached yet, an empty map is returned but not stored, so a lookup before any
        // registration finds no entry and returns null.
        return new ConcurrentHashMap<>(16);
    }
}
