/*
 * Builds a dot-joined span type from the trace type, the simple class name, the method name and
 * any extra parameters, then opens a span through the platform Tracer with the method name as the
 * span name.
 */
package kd.bd.mpdm.common.gantt.trace;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 跟踪的简单封装
 *
 */
public class TracerWrapper {

    public static TraceSpan create(final TraceSpanType traceSpanType, final Class<?> clazz, final String methodName, final String... params) {
        // 用于构建Type，每次调用独立创建，避免多线程共享
        final StringBuilder typeBuilder = new StringBuilder(16);
        // Example: PMC_Gantt, class GanttService, method load and params a, b give
        // PMC.Gantt.GanttService.load.a.b.
        typeBuilder.append(traceSpanType.getType()).append('.').append(clazz.getSimpleName()).append('.').append(methodName);
        // A null or empty varargs array adds no segments.
        if (ArrayUtils.isNotEmpty(params)) {
            for (final String param : params) {
                typeBuilder.append('.').append(param);
            }
        }
        return create(typeBuilder.toString(), methodName);
    }

    public static TraceSpan create(String type, String name) {
        return Tracer.create(type, name);
    }
}
