// Stand-in for the platform's kd.bos.algo.DataSet: rows with a RowMeta, read once (hasNext/next or for-each);
// copy() gives a fresh reader. Implemented in memory by kd.bos.algo.dataset.AbstractDataSet.
package kd.bos.algo;

import java.util.Map;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    boolean isEmpty();

    DataSet copy();

    DataSet filter(String expression);

    DataSet filter(String expression, Map<String, Object> params);

    DataSet filter(FilterFunction function);

    DataSet where(String expression);

    DataSet where(FilterFunction function);

    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet addField(String expression, String alias);

    GroupbyDataSet groupBy();

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType joinType);

    JoinDataSet leftJoin(DataSet right);

    DataSet union(DataSet... others);

    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet top(int n);

    DataSet map(MapFunction function);

    CachedDataSet cache(CacheHint hint);

    @Override
    void close();
}
