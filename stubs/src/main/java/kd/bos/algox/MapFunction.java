// Stand-in for the platform's kd.bos.algox.MapFunction: maps each RowX to a row of getResultRowMeta().
package kd.bos.algox;

import java.io.Serializable;

public interface MapFunction extends ResultAwarable, Serializable {
    RowX map(RowX row);
}
