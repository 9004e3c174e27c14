package kd.bd.mpdm.common.query.helper;

import kd.bd.mpdm.common.query.IBomVersionQuery;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Static entry point for BOM-version lookups; forwards to IBomVersionQuery.getImpl().
 */
public class BomVersionQueryHelper {

	public static IBomVersionQuery getImplClass() {
		return IBomVersionQuery.getImpl();
	}

	/**
	 * 获取BOM版本对象缓存
	 */
	public static DynamicObject getDataCacheByID(Object id) {
		return getImplClass().getDataCacheByID(id);
	}
}
