// Stand-in for the platform's kd.bos.ext.mmc.business.query.impl.MmcBizQueryImpl: the base of the cached base-data queries;
// a subclass names the entity and the fields, this class reads them from the store.
package kd.bos.ext.mmc.business.query.impl;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class MmcBizQueryImpl {
    public abstract String getSelectProperties();

    public abstract String getKeyEntityID();

    public Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
        return BusinessDataServiceHelper.loadFromCache(getKeyEntityID(), getSelectProperties(),
                new QFilter[] { new QFilter("id", "in", idSet) });
    }

    public DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, getKeyEntityID(), getSelectProperties());
    }

    public DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
        return loadSingleFromCache(filters, getSelectProperties(), getKeyEntityID());
    }

    protected DynamicObject loadSingleFromCache(QFilter[] filters, String selectProperties, String entityId) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityId, selectProperties, filters);
    }
}
