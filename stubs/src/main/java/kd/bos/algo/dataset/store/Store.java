// Stand-in for the platform's kd.bos.algo.dataset.store.Store: rows of a data set kept in memory for re-reading.
package kd.bos.algo.dataset.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;

public class Store {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public Store(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /** Reads (consumes) the data set's rows into the store. */
    public void write(DataSet dataSet) {
        for (Row row : dataSet) {
            rows.add(row.values());
        }
    }

    public int size() {
        return rows.size();
    }

    public Iterator<Row> getRowIterator() {
        return new AbstractDataSet(rowMeta, new ArrayList<>(rows)).iterator();
    }
}
