// Stand-in for the platform's kd.bos.extplugin.PluginProxy: calls the extensions registered for an extension point, or the
// default implementation. No extension is registered here, so the default runs where there is one.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultPlugin;
    private final Class<T> type;
    private final String extPointKey;
    private final List<T> extensions;

    private PluginProxy(T defaultPlugin, Class<T> type, String extPointKey) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.extPointKey = extPointKey;
        this.extensions = Collections.emptyList();
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointKey) {
        return new PluginProxy<>(null, type, extPointKey);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointKey) {
        return new PluginProxy<>(defaultPlugin, type, extPointKey);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointKey, Object filter) {
        return new PluginProxy<>(defaultPlugin, type, extPointKey);
    }

    public Class<T> getType() {
        return type;
    }

    public String getExtPointKey() {
        return extPointKey;
    }

    /** Calls the default and then every extension; returns their results. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        for (T extension : extensions) {
            results.add(call.apply(extension));
        }
        return results;
    }

    /** Calls the extensions instead of the default; the default when there is none. */
    public <R> List<R> callReplace(Function<T, R> call) {
        if (extensions.isEmpty()) {
            return defaultPlugin == null ? new ArrayList<R>() : new ArrayList<>(Collections.singletonList(call.apply(defaultPlugin)));
        }
        return callReplaceIfPresent(call);
    }

    /** Calls the extensions only; nothing runs when none is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T extension : extensions) {
            results.add(call.apply(extension));
        }
        return results;
    }
}
