/*
 * Reads outsourcing transaction types from mpdm_transactout through the platform cache, either one
 * by id or several by an id set.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Static entry point for cached outsourcing transaction-type (mpdm_transactout) lookups.
 */
public class WwTransactionTypeQueryHelper {

	private static final String ENTITY = "mpdm_transactout";

	/**
	 * 获取委外事务类型对象缓存
	 */
	public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet) {
		// A null or empty set returns an immutable empty map without querying, so callers must not
		// add entries to the result.
		if (idSet == null || idSet.isEmpty()) {
			return Collections.emptyMap();
		}
		return BusinessDataServiceHelper.loadFromCache(ENTITY, new QFilter[] { new QFilter("id", "in", idSet) });
	}

	/**
	 * 获取委外事务类型对象缓存
	 */
	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
	}
}
