// Stand-in for the platform's kd.bos.algo.Input: a source of rows for Algo.createDataSet.
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
    RowMeta getRowMeta();
}
