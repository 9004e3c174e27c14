package kd.bd.mpdm.common.query.helper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.IMaterialMftQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Static entry point for production-info lookups. Every method except getDataBySelectProperties
 * forwards to IMaterialMftQuery.getImpl(), which is looked up again on each call.
 */
public class MaterialMftQueryHelper {

	public static IMaterialMftQuery getImplClass() {
		return IMaterialMftQuery.getImpl();
	}

	/**
	 * 获取生产信息对象缓存
	 * 
	 * @param idSet
	 *            生产信息ID集合
	 * @return 生产信息对象缓存Map
	 */
	@SdkDeprecated
	public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
		return getImplClass().getDataCacheBySet(idSet);
	}

	/**
	 * 获取生产信息对象缓存
	 * 
	 * @param id
	 *            生产信息ID
	 * @return 生产信息对象缓存
	 */
	@SdkDeprecated
	public static DynamicObject getDataCacheByID(Object id) {
		return getImplClass().getDataCacheByID(id);
	}

	/**
	 * 根据过滤条件获取生产信息单个对象缓存
	 * 
	 * @param filters
	 *            过滤条件
	 * @return 生产信息对象缓存
	 */
	public static DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
		return getImplClass().getSingleDataCacheByQFilter(filters);
	}

	/**
	 * 获取生产信息对象缓存
	 * 
	 * @param material
	 *            物料对象
	 * @param mftorg
	 *            生产组织对象
	 * @return 生产信息对象
	 */
	public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject mftorg) {
		return getImplClass().getDataCacheByMaterial(material, mftorg);
	}

	/**
	 * 获取生产信息对象缓存
	 * 
	 * @param materialIDSet
	 *            物料ID集合
	 * @param orgID
	 *            生产组织ID
	 * @return 生产信息对象缓存Map
	 */
	public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIDSet, Long orgID) {
		return getImplClass().getDataCacheByMaterialSet(materialIDSet, orgID);
	}

	/**
	 * 获取生产信息对象缓存
	 * 
	 * @param materialID
	 *            物料ID
	 * @param orgID
	 *            生产组织ID
	 * @param orgFilter
	 *            过滤条件
	 * @return 生产信息对象缓存
	 */
	public static DynamicObject getDataCacheByMaterialID(Long materialID, Long orgID, QFilter orgFilter) {
		return getImplClass().getDataCacheByMaterialID(materialID, orgID, orgFilter);
	}

	/**
	 * 获取生产信息（指定返回字段）
	 * 
	 * @param idSet
	 *            生产信息ID集合
	 * @param sp
	 *            返回字段
	 * @return 生产信息查询结果
	 */
	public static Map<Object, DynamicObject> getDataBySelectProperties(Set<Object> idSet, String sp) {
		// A null or empty set returns an immutable empty map without running a query. Callers that
		// add to the result get UnsupportedOperationException.
		if (idSet == null || idSet.isEmpty()) {
			return Collections.emptyMap();
		}
		// The "in" filter matches on primary id. The whole set becomes a single condition.
		QFilter qfilter = new QFilter("id", "in", idSet);
		// Reads bd_materialmftinfo straight from the cache, bypassing the implementation class.
		// Only the fields listed in sp are loaded.
		return BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", sp,
				new QFilter[] { qfilter });

	}

}
