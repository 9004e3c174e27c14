// Stand-in for the platform's kd.bos.orm.datamanager.DataEntityCacheManager: the cache of loaded objects; loads read the store
// directly here, so there is nothing to clear.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getType() {
        return type;
    }

    public void removeByDt() {
    }
}
