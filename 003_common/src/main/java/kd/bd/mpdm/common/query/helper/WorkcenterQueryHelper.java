package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Static entry point for cached mpdm_workcentre lookups.
 */
public class WorkcenterQueryHelper {

	/**
	 * 获取工作中心对象缓存
	 */
	public static DynamicObject getDataCacheByID(Object id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_workcentre");
	}
}
