/*
 * Wraps a trace type string and keeps a concurrent cache, so that repeated lookups of the same
 * string through of return one shared instance. The Gantt type is registered in the cache up
 * front.
 */
package kd.bd.mpdm.common.gantt.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 跟踪类型的封装对象
 *
 */
public class TraceSpanType {
    public static final TraceSpanType PMC_Gantt = new TraceSpanType("PMC.Gantt");

    private final String type;

    private final static Map<String, TraceSpanType> TYPE_CACHE = new ConcurrentHashMap<>();

    static {
        TYPE_CACHE.put(PMC_Gantt.getType(), PMC_Gantt);
    }

    public TraceSpanType(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static TraceSpanType of(final String type) {
        // The public constructor skips the cache, so only instances obtained here are shared per
        // string; a null type throws, as ConcurrentHashMap rejects null keys.
        return TYPE_CACHE.computeIfAbsent(type, k -> new TraceSpanType(type));
    }
}
