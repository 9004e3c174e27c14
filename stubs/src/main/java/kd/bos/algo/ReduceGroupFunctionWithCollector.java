// Stand-in for the platform's kd.bos.algo.ReduceGroupFunctionWithCollector: reduces one group's rows into collected rows.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterator<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
