/*
 * Maps event keys to handler class names and keeps the map in GanttBigObjectCache, so registration
 * and lookup share state through that cache entry rather than through fields. The two-argument
 * registration is the only writer: it reads the map, puts the entry, logs it and stores the map
 * back. The form-specific overload only builds a key of the form key_billFormId and delegates to
 * it, and neither lookup writes.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 甘特图场景事件
 */
public final class GanttEventSingleton {

    private static Log logger = LogFactory.getLog(GanttEventSingleton.class);

    private GanttEventSingleton() {
    }

    private static class SingletonClassInstance {
        private static final GanttEventSingleton instance = new GanttEventSingleton();
    }

    public static GanttEventSingleton getSingleInstance() {
        return SingletonClassInstance.instance;
    }

    /**
     * 注册事件处理类（无表单标识）
     */
    public synchronized void registerEventCommand(final String key, final String value) {
        // Synchronized on the singleton, so two registrations do not interleave this read, modify
        // and put sequence; the lookups are not synchronized.
        Map<String, String> registerEventMap = getRegisterEventMap();
        // A later registration for the same key replaces the earlier class name.
        registerEventMap.put(key, value);
        logger.info("kd.bd.mpdm.common.gantt.ganttmodel.GanttEventSingleton.registerEventCommand key:" + key + ";value:" + value);
        GanttBigObjectCache.put("GanttEventSingleton", "registerEventCommand", registerEventMap);
    }

    private Map<String, String> getRegisterEventMap() {
        Map<String, String> registerEventMap = (Map<String, String>) GanttBigObjectCache.get("GanttEventSingleton", "registerEventCommand");
        if (Objects.nonNull(registerEventMap)) {
            return registerEventMap;
        }
        return new ConcurrentHashMap<>(16);
    }

    /**
     * 注册事件处理类（带表单标识）
     */
    public void registerEventCommand(final String key, final String billFormId, final String value) {
        // Example: key "save" with billFormId "pm01" is registered as "save_pm01".
        registerEventCommand(key.concat("_").concat(billFormId), value);
    }

    /**
     * 获取事件处理类名（无表单标识）
     */
    public String getEventCommand(final String key) {
        Map<String, String> registerEventMap = getRegisterEventMap();
        return registerEventMap.get(key);
    }

    /**
     * 获取事件处理类名（带表单标识）
     */
    public String getEventCommand(final String key, final String billFormId) {
        Map<String, String> registerEventMap = getRegisterEventMap();
        String className = registerEventMap.get(key);
        // The plain key wins. The form-specific key is tried only when the plain value is null,
        // empty or whitespace, so a registration without a form hides every form-specific one for
        // the same key.
        if (StringUtils.isBlank(className)) {
            className = registerEventMap.get(key.concat("_").concat(billFormId));
        }
        return className;
    }
}
