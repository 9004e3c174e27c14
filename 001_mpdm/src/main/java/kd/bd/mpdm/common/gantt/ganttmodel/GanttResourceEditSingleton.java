/*
 * Records which keys allow editing of resource rows, as a set stored in GanttBigObjectCache.
 * Registration reads the current set, adds the key and writes the whole set back.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;

/**
 * 可编辑资源行注册，键为“实体标识_表单标识”
 */
public class GanttResourceEditSingleton {

    private GanttResourceEditSingleton() {
    }

    private static class SingletonClassInstance {
        private static final GanttResourceEditSingleton instance = new GanttResourceEditSingleton();
    }

    public static GanttResourceEditSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    public void registerEditAble(final String key) {
        // Holding this monitor stops two registrations in this process from both reading the old
        // set, with the later write dropping the other's key.
        synchronized (this) {
            Set<String> editAbleSet = getEditAbleSet();
            editAbleSet.add(key);
            // The set is written back because getEditAbleSet returns a new, uncached set when
            // nothing is stored yet.
            GanttBigObjectCache.put("GanttResourceEditSingleton", "registerEditAble", editAbleSet);
        }
    }

    /**
     * An empty set when nothing is registered.
     */
    public Set<String> getEditAbleSet() {
        Set<String> editAbleSet = (Set<String>) GanttBigObjectCache.get("GanttResourceEditSingleton", "registerEditAble");
        if (Objects.nonNull(editAbleSet)) {
            return editAbleSet;
        }
        // This empty set is not stored, so adding to it outside registerEditAble has no lasting
        // effect.
        return ConcurrentHashMap.newKeySet();
    }
}
