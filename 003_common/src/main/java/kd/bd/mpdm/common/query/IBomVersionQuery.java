/*
 * Declares cached BOM-version lookups by id, and by organization and material with an optional
 * version rule; getImpl returns a new BomVersionQueryImpl on each call.
 */
package kd.bd.mpdm.common.query;

import kd.bd.mpdm.common.query.impl.BomVersionQueryImpl;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * BOM版本缓存查询
 */
public interface IBomVersionQuery {

    static IBomVersionQuery getImpl() {
        return new BomVersionQueryImpl();
    }

    DynamicObject getDataCacheByID(Object id);

    Long getBomVersionByMaterial(Long orgID, Long materialID);

    Long getBomVersionByMaterial(Long orgID, Long materialID, Long versionRuleId);
}
