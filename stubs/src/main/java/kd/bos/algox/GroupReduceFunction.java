// Stand-in for the platform's kd.bos.algox.GroupReduceFunction: reduces the rows of one group.
package kd.bos.algox;

import java.io.Serializable;

public interface GroupReduceFunction extends ResultAwarable, Serializable {
    void reduce(Iterable<RowX> rows, Collector collector);
}
