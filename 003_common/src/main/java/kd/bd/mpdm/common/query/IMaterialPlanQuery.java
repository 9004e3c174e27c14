/*
 * Declares cached lookups of material plan info by filter and by material with an organization,
 * for one material or a set of material ids; getImpl returns a new MaterialPlanQueryImpl on every
 * call.
 */
package kd.bd.mpdm.common.query;

import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.impl.MaterialPlanQueryImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 物料计划信息缓存查询
 */
public interface IMaterialPlanQuery {

    static IMaterialPlanQuery getImpl() {
        return new MaterialPlanQueryImpl();
    }

    DynamicObject getSingleDataCacheByQFilter(QFilter[] filters);

    DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject mftorg);

    Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIDSet, Long orgID);

    DynamicObject getDataCacheByMaterialID(Long materialID, Long orgID, QFilter orgFilter);
}
