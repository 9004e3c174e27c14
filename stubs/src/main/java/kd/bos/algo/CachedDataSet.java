// Stand-in for the platform's kd.bos.algo.CachedDataSet: rows kept in memory under a cache id
// (DataSet.cache), found again with Algo.getCacheDataSet(id).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.AbstractDataSet;

public class CachedDataSet implements AutoCloseable {
    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> rows) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Rows from start (0-based), at most count of them. */
    public Iterator<Row> iterator(int start, int count) {
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = Math.min(from + Math.max(count, 0), rows.size());
        return new AbstractDataSet(rowMeta, new ArrayList<>(rows.subList(from, to))).iterator();
    }

    public DataSet toDataSet(Algo algo, boolean closeAfterRead) {
        return new AbstractDataSet(rowMeta, new ArrayList<>(rows));
    }

    /** Releases this handle; the cached rows stay readable through Algo.getCacheDataSet. */
    @Override
    public void close() {
    }
}
