/*
 * Wraps IMaterialPlanQuery in static methods so callers need no instance; each call gets its
 * implementation through getImplClass and forwards the arguments unchanged.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.IMaterialPlanQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Static entry point for plan-info lookups; every method forwards to IMaterialPlanQuery.getImpl().
 */
public class MaterialPlanQueryHelper {

	/**
	 * Returns a new implementation on every call, so the helper itself holds no state between
	 * calls.
	 */
	public static IMaterialPlanQuery getImplClass() {
		return IMaterialPlanQuery.getImpl();
	}

	/**
	 * 根据过滤条件获取计划信息单个对象缓存
	 */
	public static DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
		return getImplClass().getSingleDataCacheByQFilter(filters);
	}

	/**
	 * 根据物料和生产组织获取计划信息缓存
	 */
	public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject mftorg) {
		return getImplClass().getDataCacheByMaterial(material, mftorg);
	}

	/**
	 * 根据物料ID集合和组织获取计划信息缓存，以物料ID为键
	 */
	public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIDSet, Long orgID) {
		return getImplClass().getDataCacheByMaterialSet(materialIDSet, orgID);
	}

	/**
	 * 根据物料ID和组织获取计划信息缓存
	 */
	public static DynamicObject getDataCacheByMaterialID(Long materialID, Long orgID, QFilter orgFilter) {
		return getImplClass().getDataCacheByMaterialID(materialID, orgID, orgFilter);
	}
}
