// Stand-in for the platform's kd.bos.algox.CoGroupFunction: gets, for each key, the left and the right rows.
package kd.bos.algox;

import java.io.Serializable;

public interface CoGroupFunction extends ResultAwarable, Serializable {
    void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector);
}
