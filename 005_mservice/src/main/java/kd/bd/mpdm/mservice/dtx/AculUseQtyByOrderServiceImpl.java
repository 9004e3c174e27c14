/*
 * Step of an eventual-consistency distributed transaction that recomputes occupied quantities for
 * the given order entry ids. A string flag in the parameter chooses between two calculators.
 */
package kd.bd.mpdm.mservice.dtx;

import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

/**
 * 按订单分录重新计算占用数量
 *
 */
public class AculUseQtyByOrderServiceImpl extends EventualConsistencyService {

	@SuppressWarnings("unchecked")
	public DtxResponse execute(Object param, Object lastReturn) throws Exception {
		if (param != null) {
			CommonParam commonParam = (CommonParam) param;
			List<Long> orderEntryIdList = (List<Long>) commonParam.get("orderEntryIdList");
			String productiondomain = (String) commonParam.get("productiondomain");
			String productiondomainParIsOrderName = (String) commonParam.get("productiondomainParIsOrderName");
			if (orderEntryIdList != null) {
				// parseBoolean is true only for "true" in any case. A null or any other text
				// selects the MPDMMftGenStocksUtils path.
				if(Boolean.parseBoolean(productiondomainParIsOrderName)){
					StockCulUtils.batchCulUseQtyByOrderEntryId(orderEntryIdList, productiondomain);
				} else {
					MPDMMftGenStocksUtils.aculUseQtyByOrderEntryId(orderEntryIdList, productiondomain);
				}
			}
		}
		// The result is null in every case, including when a null param or list means no work is
		// done.
		return null;
	}
}
