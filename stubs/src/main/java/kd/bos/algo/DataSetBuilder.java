// Stand-in for the platform's kd.bos.algo.DataSetBuilder: collects rows, then builds an in-memory DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.AbstractDataSet;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    public DataSet build() {
        return new AbstractDataSet(rowMeta, new ArrayList<>(rows));
    }
}
