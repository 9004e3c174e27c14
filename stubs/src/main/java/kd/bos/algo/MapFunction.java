// Stand-in for the platform's kd.bos.algo.MapFunction: maps each row to a new row of getResultRowMeta().
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
