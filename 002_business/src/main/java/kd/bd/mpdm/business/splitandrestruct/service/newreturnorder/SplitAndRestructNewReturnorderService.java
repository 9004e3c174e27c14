/*
 * Builds production return bills from new component lists as the forward step of a
 * split-and-restructure unit. forward inverts bizData's stock-to-return-entry map into
 * entry→header ids, queries each header's order entry, and pushes the entries through the
 * configured return conversion rule into targetDyns. It then sets the flag, return material type
 * and lot on each bill from bizData's per-entry values before OpErrorUtils runs the bill
 * operation. Order entries in the response's entry result map go into bizData's backward set for
 * rollback.
 */
package kd.bd.mpdm.business.splitandrestruct.service.newreturnorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.util.BillPushUtils;
import kd.bd.mpdm.business.splitandrestruct.util.OpErrorUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SplitAndRestructNewReturnorderService extends AbstractSplitAndRestructService {

	private static final Log logger = LogFactory.getLog(SplitAndRestructNewReturnorderService.class);

	/**
	 * 生成退料单操作
	 */
	@Override
	public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
			SplitAndRestructArgs args) {
		logger.info("在产改制：开始执行退料单逻辑单元");

		// 初始化返回结果
		SplitAndRestructServiceResponse splitAndRestructServiceResponse = new SplitAndRestructServiceResponse();
		// 初始化作业参数
		SplitAndRestructConfig config = this.getSplitAndRestructContext().getSplitAndRestructConfig();
		// 新组件清单实体
		String newStockEntityKey = config.getNewStockEntityKey();
		// 生产退料单实体
		String returnOrderEntityKey = config.getReturnOrderEntityKey();

		// 获取参与的新组件清单分录ID。历史组件清单ID
		Map<Long, List<Long>> stockToReturnEntryIdMap = bizData.getStockToReturnEntryIdMap();
		// Invert header→entries into entry→header for pushBill; an entry id listed under two
		// headers keeps the header iterated last.
		Map<Long, Long> entryId2Id = new HashMap<>();
		for (Map.Entry<Long, List<Long>> entry : stockToReturnEntryIdMap.entrySet()) {
			for (Long entryId : entry.getValue()) {
				entryId2Id.put(entryId, entry.getKey());
			}
		}
		// 组件清单ID与原生产工单分录ID映射
		Map<Long, Long> orderEntryReflexMap = bizData.getOrderEntryReflexMap();
		Map<Long, Long> newBillIdAndOrderEntryId = new HashMap<>();
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet ds = QueryServiceHelper.queryDataSet("query_stock", newStockEntityKey, "id,orderentryid",
				new QFilter("id", "in", stockToReturnEntryIdMap.keySet()).toArray(), null)) {
			for (Row row : ds) {
				// Each header id maps to the original order entry of its orderentryid, or null
				// when the reflex map has none.
				newBillIdAndOrderEntryId.put(row.getLong("id"), orderEntryReflexMap.get(row.getLong("orderentryid")));
			}
		}

		List<DynamicObject> targetDyns = new ArrayList<>();
		logger.info("需要生成退料单的组件清单分录的条数：" + entryId2Id.size());
		// 调用转换规则
		String returnOrderPushRuleId = config.getReturnOrderPushRuleId();
		// pushBill fills targetDyns, so the field setting and the bill operation below depend on
		// it having run first.
		BillPushUtils.pushBill(newStockEntityKey, returnOrderEntityKey, returnOrderPushRuleId, "stockentry", entryId2Id,
				targetDyns, splitAndRestructServiceResponse, newBillIdAndOrderEntryId, bizData);

		Map<Long, Map<String, Object>> stockToReturnValueMap = bizData.getstockToReturnValueMap();
		setReturnMaterialTypeAndBatchNo(targetDyns, stockToReturnValueMap);

		// 获取生产退料单单据头ID与原分录ID的映射关系
		Map<Long, Long> targetBillIdAndSrcOrderEntryId = getTargetBillIdAndSrcOrderEntryId(targetDyns,
				orderEntryReflexMap);

		OpErrorUtils.invokeBillOp(targetDyns, splitAndRestructServiceResponse, targetBillIdAndSrcOrderEntryId,
				returnOrderEntityKey, bizData);

		// Order entries whose bills failed are recorded in the shared backward set so they are
		// rolled back.
		Set<Long> needRollBackOrderEntryIds = new HashSet<>(splitAndRestructServiceResponse.getEntryResultMap().keySet());
		bizData.getBackwardOrderEntryIds().addAll(needRollBackOrderEntryIds);
		logger.info("退料单生成失败需要回退的生产工单分录：" + needRollBackOrderEntryIds);
		return splitAndRestructServiceResponse;

	}

	/**
	 * 设置物料类型和分录批号
	 * 
	 * @param targetDyns
	 * @param stockToReturnValueMap
	 */
	private void setReturnMaterialTypeAndBatchNo(List<DynamicObject> targetDyns,
			Map<Long, Map<String, Object>> stockToReturnValueMap) {
		// Every bill gets the flag; lines whose source entry has no value map are left as pushed.
		for (DynamicObject targetDyn : targetDyns) {
			// 将退料单标志字段splitorrestruct置为1
			targetDyn.set("splitorrestruct", "1");
			DynamicObjectCollection billentrys = targetDyn.getDynamicObjectCollection("billentry");
			for (DynamicObject billentry : billentrys) {
				// 获取源单分录ID
				Long srcbillentryid = billentry.getLong("srcbillentryid");
				Map<String, Object> returnValueMap = stockToReturnValueMap.get(srcbillentryid);
				if (returnValueMap != null) {
					// Concatenation turns a missing diffreturntype into the text "null" rather
					// than a null value.
					String returnmaterialtype = returnValueMap.get("diffreturntype") + "";
					setReturnMaterialType(billentry, returnmaterialtype);
					// The lot comes from diffbatchno only for lot-managed materials; otherwise it
					// is cleared.
					if (billentry.getBoolean("material.enablelot")) {
						billentry.set("lotnumber", returnValueMap.get("diffbatchno"));
					} else {
						billentry.set("lotnumber", null);
					}
				}
			}
		}
	}

	/**
	 * 设置物料类型
	 * @param billentry
	 * @param returnmaterialtype
	 */
	private void setReturnMaterialType(DynamicObject billentry, String returnmaterialtype) {
		// 设置物料类型
		billentry.set("returnmaterialtype", returnmaterialtype);
		// 物料类型为C时，设置出库库存状态
		if ("C".equalsIgnoreCase(returnmaterialtype)) {
			// Return type "C" also sets the outbound inventory status to this fixed id.
			billentry.set("outinvstatus_id", 691928796160567296L);
		}
	}

	/**
	 * 获取生产退料单单据头ID与原分录ID的映射关系
	 * 
	 * @param targetDyns
	 * @param orderEntryReflexMap
	 * @return
	 */
	private Map<Long, Long> getTargetBillIdAndSrcOrderEntryId(List<DynamicObject> targetDyns,
			Map<Long, Long> orderEntryReflexMap) {
		Map<Long, Long> targetBillIdAndSrcOrderEntryId = new HashMap<>();
		for (DynamicObject targetDyn : targetDyns) {
			DynamicObjectCollection billentry = targetDyn.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : billentry) {
				// Keyed by bill id, so the order entry of a bill's last line wins; the value is
				// null when manuentryid is unmapped.
				targetBillIdAndSrcOrderEntryId.put(targetDyn.getLong("id"),
						orderEntryReflexMap.get(entry.getLong("manuentryid")));
			}
		}
		return targetBillIdAndSrcOrderEntryId;
	}

	/**
	 * The reverse step does no work and returns null.
	 */
	@Override
	public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
			SplitAndRestructArgs args) {
		return null;
	}

}
