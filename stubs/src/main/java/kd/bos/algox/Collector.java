// Stand-in for the platform's kd.bos.algox.Collector: receives the rows a group, join or coGroup function emits.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
