/*
 * Static facade over material lookups. Most methods forward to the IMaterialQuery implementation,
 * which is fetched through getImpl on every call. getDataBySelectProperties instead builds its own
 * id filter and loads bd_material records from the cache with only the requested properties.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.IMaterialQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class MaterialQueryHelper {

	/**
	 * This accessor is private, unlike the public one in TransactionTypeQueryHelper, so outside
	 * code reaches the implementation only through the methods below.
	 */
	private static IMaterialQuery getImplClass() {
		return IMaterialQuery.getImpl();
	}

	/**
	 * 获取物料对象缓存
	 * 
	 * @param idSet
	 *            物料ID集合
	 * @return 物料对象缓存Map
	 */
	@SdkDeprecated
	public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
		return getImplClass().getDataCacheBySet(idSet);
	}

	/**
	 * 获取物料对象缓存
	 * 
	 * @param id
	 *            物料ID
	 * @return 物料对象缓存
	 */
	@SdkDeprecated
	public static DynamicObject getDataCacheByID(Object id) {
		return getImplClass().getDataCacheByID(id);
	}

	/**
	 * 根据过滤条件获取物料单个对象缓存
	 * 
	 * @param filters
	 *            过滤条件
	 * @return 物料对象缓存
	 */
	public static DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
		return getImplClass().getSingleDataCacheByQFilter(filters);
	}

	/**
	 * 获取物料信息（指定返回字段）
	 * 
	 * @param idSet
	 *            物料ID集合
	 * @param sp
	 *            返回字段
	 * @return 物料查询结果
	 */
	public static Map<Object, DynamicObject> getDataBySelectProperties(Set<Object> idSet, String sp) {
		// A null or empty id set returns an immutable empty map before any filter is built, so no
		// query with an empty id list is issued and callers must not add to the result.
		if (idSet == null || idSet.isEmpty()) {
			return Collections.emptyMap();
		}
		QFilter qfilter = new QFilter("id", "in", idSet);
		return BusinessDataServiceHelper.loadFromCache("bd_material",
				sp, new QFilter[] { qfilter });

	}

}
