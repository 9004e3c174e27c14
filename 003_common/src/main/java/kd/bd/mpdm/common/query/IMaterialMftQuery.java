/*
 * Declares cached lookups of material production info by id or id set, by filter, and by material
 * together with a production organization or an organization id; getImpl returns a new
 * MaterialMftQueryImpl each time.
 */
package kd.bd.mpdm.common.query;

import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.impl.MaterialMftQueryImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 物料生产信息缓存查询
 */
public interface IMaterialMftQuery {

    static IMaterialMftQuery getImpl() {
        return new MaterialMftQueryImpl();
    }

    Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet);

    DynamicObject getDataCacheByID(Object id);

    DynamicObject getSingleDataCacheByQFilter(QFilter[] filters);

    DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject mftorg);

    Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIDSet, Long orgID);

    DynamicObject getDataCacheByMaterialID(Long materialID, Long orgID, QFilter orgFilter);
}
