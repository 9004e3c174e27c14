/*
 * Locks bill entries on behalf of a page. It loads the bills by id, builds mutex info for the
 * chosen entries, tries to lock them through a page cache keyed by pageId, and turns each failed
 * lock into a map from entry id to error message. unlock releases the mutexes held under the page
 * cache with the same key, so lock and unlock must be given the same page id.
 */
package kd.bd.mpdm.mservice.commom;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.BatchMaintainHelper;
import kd.bd.mpdm.business.helper.bean.BillMutexInfo;
import kd.bd.mpdm.mservice.api.common.IBillEntryLockService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BillEntryLockServiceImpl implements IBillEntryLockService {
	@Override
	public Map<Long, String> lock(String pageId, Set<Long> billIds, Set<Long> includeEntryId, String entityName,
			String entryEntityName, String operatorType) {
		Map<Long, String> entryIdErrorMsg = new HashMap<>();

		// The page cache keyed by pageId holds the lock state that unlock later finds under the
		// same key.
		PageCache lockPageCache = new PageCache(String.valueOf(pageId));
		DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
				MetadataServiceHelper.getDataEntityType(entityName));
		Set<DynamicObject> billObjs = Arrays.stream(bills).collect(Collectors.toSet());
		Set<BillMutexInfo> billMutexInfos = BatchMaintainHelper.buildMutexInfo(billObjs, includeEntryId, entityName,
				entryEntityName, operatorType);
		List<BillMutexInfo> fails = BatchMaintainHelper.tryLockBill(lockPageCache, billMutexInfos);

		Map<Long, DynamicObject> orderIdMap = billObjs.stream()
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

		for (BillMutexInfo billMutexInfo : fails) {
			// The mutex id is a string, and parseLong throws NumberFormatException if it is not
			// numeric.
			Long id = Long.parseLong(billMutexInfo.getId());
			// A bill-level failure is copied onto every entry of that bill. For example, bill 100
			// with entries 1 and 2 gives {1: msg, 2: msg}. An entry-level failure is keyed by its
			// own id.
			if (!billMutexInfo.isEntryId()) {
				DynamicObject orderObj = orderIdMap.get(id);
				if (Objects.nonNull(orderObj) && orderObj.getLong("id") == id) {
					DynamicObjectCollection entrys = orderObj.getDynamicObjectCollection(entryEntityName);
					for (DynamicObject entry : entrys) {
						Long entryId = entry.getLong("id");
						entryIdErrorMsg.put(entryId, billMutexInfo.getErrMsg());
					}
				}
			} else {
				entryIdErrorMsg.put(id, billMutexInfo.getErrMsg());
			}
		}
		// An empty map means no lock failed.
		return entryIdErrorMsg;
	}

	@Override
	public void unlock(String pageId) {
		PageCache lockPageCache = new PageCache(String.valueOf(pageId));
		BatchMaintainHelper.releasePageMutex(lockPageCache);
	}
}
