/*
 * Reads two JSON id sets, for begin-work and un-begin-work order entries, from a per-account
 * distributed cache. For each non-empty set it updates the begin book date of those om_mftorder
 * entries, then blanks that cache value so the same ids are not processed again.
 */
package kd.bd.mpdm.mservice.dtx;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

/**
 * 根据缓存中的开工/反开工订单分录更新开工记账日期
 *
 */
public class OrderBookDateServiceDtxImpl extends EventualConsistencyService {
	@Override
	public DtxResponse execute(Object param, Object lastReturn) throws Exception {
		String accountId = RequestContext.get().getAccountId();
		// The key is the account id followed by a fixed suffix, so each account has its own cache,
		// and the writer must build the key the same way.
		String cacheKey = accountId + "bd-mpdm-technicstplop";
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheKey);
		String beginWorkOrderEntryIdsStr = (String) cache.get("beginWorkOrderEntryIds");
		String unBeginWorkOrderEntryIdsStr = (String) cache.get("unBeginWorkOrderEntryIds");
		if (StringUtils.isNotEmpty(beginWorkOrderEntryIdsStr)) {
			Set<Long> beginWorkOrderEntryIds = JSONObject.parseObject(beginWorkOrderEntryIdsStr, HashSet.class);
			if (!beginWorkOrderEntryIds.isEmpty()) {
				OrderBookDateService.modBookDate(beginWorkOrderEntryIds, "beginbookdate", "om_mftorder", "beginwork");
				// The value is blanked only after modBookDate returns, so the ids stay cached if
				// it throws. An empty parsed set leaves the value untouched.
				cache.put("beginWorkOrderEntryIds", "");
			}
		}
		if (StringUtils.isNotEmpty(unBeginWorkOrderEntryIdsStr)) {
			Set<Long> unBeginWorkOrderEntryIds = JSONObject.parseObject(unBeginWorkOrderEntryIdsStr, HashSet.class);
			if (!unBeginWorkOrderEntryIds.isEmpty()) {
				OrderBookDateService.modBookDate(unBeginWorkOrderEntryIds, "beginbookdate", "om_mftorder",
						"unbeginwork");
				cache.put("unBeginWorkOrderEntryIds", "");
			}
		}
		return null;
	}
}
