package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Static entry point for cached bos_org lookups.
 */
public class OrgQueryHelper {

	/**
	 * 获取组织对象缓存
	 */
	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "bos_org");
	}
}
