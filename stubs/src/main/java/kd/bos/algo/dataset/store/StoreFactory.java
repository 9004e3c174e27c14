// Stand-in for the platform's kd.bos.algo.dataset.store.StoreFactory: creates in-memory row stores.
package kd.bos.algo.dataset.store;

import kd.bos.algo.RowMeta;

public final class StoreFactory {
    private StoreFactory() {
    }

    public static Store createStandaloneDataSetBackStore(RowMeta rowMeta) {
        return new Store(rowMeta);
    }
}
