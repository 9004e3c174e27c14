// Stand-in for the platform's kd.bos.trace.Tracer: creates tracing spans, which record nothing here.
package kd.bos.trace;

public class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return () -> {
        };
    }
}
