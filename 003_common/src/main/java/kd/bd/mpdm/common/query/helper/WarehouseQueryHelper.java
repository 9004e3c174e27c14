package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Static entry point for cached bd_warehouse lookups.
 */
public class WarehouseQueryHelper {

	/**
	 * 获取仓库对象缓存
	 */
	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_warehouse");
	}
}
