/*
 * Declares cached material lookups by id, by id set or by filter; getImpl returns a new
 * MaterialQueryImpl on every call.
 */
package kd.bd.mpdm.common.query;

import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.impl.MaterialQueryImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 物料缓存查询
 */
public interface IMaterialQuery {

    static IMaterialQuery getImpl() {
        return new MaterialQueryImpl();
    }

    Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet);

    DynamicObject getDataCacheByID(Object id);

    DynamicObject getSingleDataCacheByQFilter(QFilter[] filters);
}
