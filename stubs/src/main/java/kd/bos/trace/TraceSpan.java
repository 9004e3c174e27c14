// Stand-in for the platform's kd.bos.trace.TraceSpan: a tracing span; nothing is recorded here.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {
    @Override
    void close();
}
