// Stand-in for the platform's kd.bos.algo.Algo: creates in-memory DataSets from inputs, iterators and builders,
// and keeps the cached data sets (DataSet.cache) by id.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.IteratorInput;

public class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    protected Algo(String name) {
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = CACHE.get(cacheId);
        if (cached == null) {
            throw new IllegalArgumentException("cached data set not found: " + cacheId);
        }
        return cached;
    }

    /** Used by DataSet.cache. */
    public static void putCacheDataSet(CachedDataSet cached) {
        CACHE.put(cached.getCacheId(), cached);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(rows.next());
        }
        return new AbstractDataSet(rowMeta, list);
    }

    /** One data set of all the inputs' rows, under the first input's RowMeta. */
    public DataSet createDataSet(Input... inputs) {
        RowMeta rowMeta = null;
        List<Object[]> list = new ArrayList<>();
        for (Input input : inputs) {
            if (rowMeta == null) {
                rowMeta = input.getRowMeta();
            }
            Iterator<Object[]> it;
            if (input instanceof CustomizedInput) {
                it = ((CustomizedInput) input).createIterator();
            } else if (input instanceof IteratorInput) {
                it = ((IteratorInput) input).getIterator();
            } else if (input instanceof DataSetInput) {
                Iterator<Row> rows = ((DataSetInput) input).getDataSet().iterator();
                while (rows.hasNext()) {
                    list.add(RowUtil.toArray(rows.next()));
                }
                continue;
            } else {
                throw new IllegalArgumentException("unsupported input " + input.getClass().getName());
            }
            while (it.hasNext()) {
                list.add(it.next());
            }
            if (input instanceof CustomizedInput) {
                ((CustomizedInput) input).close();
            }
        }
        return new AbstractDataSet(rowMeta == null ? new RowMeta(new Field[0]) : rowMeta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
