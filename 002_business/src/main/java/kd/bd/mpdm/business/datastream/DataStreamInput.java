/*
 * Holds a DataSet's rows in a cache, so the rows can be served again as an Iterator<Object[]>
 * through the CustomizedInput interface. The constructor stores the rows once: in local mode they
 * go into an in-memory Store registered under a generated id, otherwise into the engine's dataset
 * cache. createIterator looks the rows up again by that id, so only cacheId and rowMeta need to
 * survive serialization. getSize exposes the row count used to choose an execution environment.
 */
package kd.bd.mpdm.business.datastream;

import java.util.Iterator;

import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algox.cluster.ClusterFactory;
import kd.bos.algox.datachannel.mem.MemDataSetCache;
import kd.bos.dataentity.utils.Uuid8;

public class DataStreamInput implements CustomizedInput {

    private static final long serialVersionUID = -8585280393603509452L;
    /**
     * Not transient, because it is the only key createIterator has for finding the stored rows
     * after this object is serialized.
     */
    private String cacheId = null;
    private final RowMeta rowMeta;
    private transient int size;
    private transient CachedDataSet cachedDataSet = null;

    public DataStreamInput(DataSet dataSet) {
        this.rowMeta = dataSet.getRowMeta();
        init(dataSet);
    }

    @Override
    public Iterator<Object[]> createIterator() {

        Iterator<Row> iterator;
        // Local mode reads from the in-memory Store. Cluster mode reopens the cached dataset and
        // keeps it in the field, so close can release it.
        if (isLocal()) {
            Store store = (Store) MemDataSetCache.get(this.cacheId, true);

            iterator = store.getRowIterator();
        } else {
            cachedDataSet = Algo.getCacheDataSet(this.cacheId);

            // Iterates every cached row, from index 0 up to the row count.
            iterator = cachedDataSet.iterator(0, cachedDataSet.getRowCount());
        }

        return DataSetUtils.wrapIterator(iterator);
    }

    @Override
    public void close() {
        // In local mode createIterator never sets this field, so close leaves the in-memory store
        // as it is.
        if (cachedDataSet != null) {
            cachedDataSet.close();
        }

    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    private void init(DataSet dataSet) {
        if (isLocal()) {
            // The rows are written into a standalone store before it is registered, and size is
            // read from the filled store.
            this.cacheId = Uuid8.generateShortUuid();
            Store store = StoreFactory.createStandaloneDataSetBackStore(rowMeta);
            store.write(dataSet);
            this.size = store.size();
            MemDataSetCache.put(this.cacheId, store);
        } else {
            // In cluster mode the engine's cache keeps the rows, and its own cache id becomes the
            // lookup key.
            this.cachedDataSet = dataSet.cache(CacheHint.getDefault());
            this.size = this.cachedDataSet.getRowCount();
            this.cacheId = cachedDataSet.getCacheId();
        }
    }

    public int getSize() {
        return size;
    }

    private boolean isLocal() {
        return ClusterFactory.getFactory().getClusterClient().isLocal();
    }
}
