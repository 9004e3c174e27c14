/*
 * Maps each entity and form pair to the name of the class that handles dragging a bar and,
 * separately, resizing it. The two maps live in GanttBigObjectCache under "GanttTaskMoveSingleton"
 * with the sub-keys "drag" and "adjust", so one pair can have a different class for each action.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.Map;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 横道拖拽（dragTask）与左右调整（adjustTask）的实体处理类注册
 */
public class GanttTaskMoveSingleton {

    /**
     * These strings are the cache sub-keys, so changing them hides classes registered under the
     * old values.
     */
    private static final String DRAG = "drag";
    private static final String ADJUST = "adjust";

    private GanttTaskMoveSingleton() {
    }

    private static class SingletonClassInstance {
        private static final GanttTaskMoveSingleton instance = new GanttTaskMoveSingleton();
    }

    public static GanttTaskMoveSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    /**
     * Stored under "metaKey_billFormId"; a later registration replaces the earlier class.
     */
    public void registerDragCommand(final String metaKey, final String billFormId, final String className) {
        register(DRAG, metaKey, billFormId, className);
    }

    public void registerAdjustCommand(final String metaKey, final String billFormId, final String className) {
        register(ADJUST, metaKey, billFormId, className);
    }

    /**
     * Returns null when no class is registered for the entity and form.
     */
    public String getDragCommand(final String metaKey, final String billFormId) {
        // Builds the key as register does, e.g. "m" and "f1" give "m_f1"; a null metaKey or
        // billFormId throws NullPointerException from concat.
        return getRegisterMap(DRAG).get(metaKey.concat("_").concat(billFormId));
    }

    public String getAdjustCommand(final String metaKey, final String billFormId) {
        return getRegisterMap(ADJUST).get(metaKey.concat("_").concat(billFormId));
    }

    private void register(final String type, final String metaKey, final String billFormId, final String className) {
        Map<String, String> registerMap = getRegisterMap(type);
        // Put replaces any class already stored for the same entity and form.
        registerMap.put(metaKey.concat("_").concat(billFormId), className);
        // Writing the map back stores the change in the cache.
        GanttBigObjectCache.put("GanttTaskMoveSingleton", type, registerMap);
    }

    private Map<String, String> getRegisterMap(final String type) {
        return GanttBigObjectCache.getRegistry("GanttTaskMoveSingleton", type);
    }
}
