// Stand-in for the platform's kd.bos.algox.GroupCombineReduceFunction: combines a group's rows (per partition;
// here one partition), then reduces the combined rows.
package kd.bos.algox;

import java.io.Serializable;

public interface GroupCombineReduceFunction extends ResultAwarable, Serializable {
    void combine(Iterable<RowX> rows, Collector collector);

    void reduce(Iterable<RowX> rows, Collector collector);
}
