/*
 * Builds production pick-list bills from audited new component lists as the forward step of a
 * split-and-restructure unit. forward reads id mappings from the shared SplitAndRestructBizData
 * and pushes component list entries through a configured conversion rule, which fills targetDyns.
 * setLotNum then sets the flag, lot number, rework, location and process-route fields on each
 * generated bill before OpErrorUtils runs the bill operation. Order entries reported in the
 * response's entry result map are added to bizData's backward order entry set so they are rolled
 * back. The private helpers build the id maps passed to pushBill and invokeBillOp.
 */
package kd.bd.mpdm.business.splitandrestruct.service.newproorder;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bd.mpdm.business.splitandrestruct.util.BizDataExtractUtils;
import kd.bd.mpdm.business.splitandrestruct.util.OpErrorUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SplitAndRestructNewProorderService extends AbstractSplitAndRestructService {

	private static final Log logger = LogFactory.getLog(SplitAndRestructNewProorderService.class);

	/**
	 * 生成领料单
	 */
	@Override
	public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
			SplitAndRestructArgs args) {
		logger.info("在产改制：开始执行生产领料单逻辑单元");
		// The type code selects the branches below: "A" takes order entries from the segment-split
		// map and marks lines as rework, "D" skips the process-route fields, and any other value
		// uses the forward-trace entries.
		String splitAndRestructType = request.getSplitAndRestructType();
		// 初始化返回结果
		SplitAndRestructServiceResponse splitAndRestructServiceResponse = new SplitAndRestructServiceResponse();
		// 初始化作业参数
		SplitAndRestructConfig config = this.getSplitAndRestructContext().getSplitAndRestructConfig();
		// 新组件清单实体
		String newStockEntityKey = config.getNewStockEntityKey();
		// 生产领料单实体
		String proorOrderEntityKey = config.getProorOrderEntityKey();
		Set<Long> newOrderEntryIds = BizDataExtractUtils.getNewOrderEntryIds(bizData);
		// For type A the keys of orderEntryToSegSplit (new order entry ids) become the working
		// set; any other type uses the forward-trace set.
		if ("A".equalsIgnoreCase(splitAndRestructType)) {
			// 取分割改制相关的生产工单分录ID
			newOrderEntryIds = bizData.getOrderEntryToSegSplit().keySet();
		} else {
			// 取正向追溯相关的生产工单分录ID
			newOrderEntryIds = BizDataExtractUtils.getNewOrderEntryIds(bizData);
		}
		logger.info("newOrderEntryIds：" + newOrderEntryIds);
		// 生产工单正向追溯
		Map<Long, Long> orderEntryReflexMap = bizData.getOrderEntryReflexMap();

		// orderEntryReflexMap maps a new order entry id to the original order entry id it was
		// split from.
		Set<Long> needDealOldEntryIds = new HashSet<>(orderEntryReflexMap.size());
		Set<Long> finalNewOrderEntryIds = new HashSet<>(newOrderEntryIds.size());
		if ("A".equalsIgnoreCase(splitAndRestructType)) {
			// 分割改制，直接取新生产工单分录
			finalNewOrderEntryIds = new HashSet<>(newOrderEntryIds);
		} else {
			// 反向追溯的拆分工单所对应的分录列表
			for (Map.Entry<Long, Long> entry : orderEntryReflexMap.entrySet()) {
				// Collect the original entries behind the new entries that are in scope.
				if (newOrderEntryIds.contains(entry.getKey())) {
					needDealOldEntryIds.add(entry.getValue());
				}
			}
			// 筛选需要处理的原生产工单分录
			needDealOldEntryIds = BizDataExtractUtils.getNeedDealOrderEntryIds(needDealOldEntryIds);
			logger.info("needDealOldEntryIds：" + needDealOldEntryIds);
			// 根据处理后的原生产工单分录，获取对应的新生产工单。
			for (Map.Entry<Long, Long> entry : orderEntryReflexMap.entrySet()) {
				// Keep a new entry only if its original survived the filter, e.g. reflex {101→1,
				// 102→2}, new set {101, 102}, filter keeps {1}: the final set is {101}.
				if (newOrderEntryIds.contains(entry.getKey()) && needDealOldEntryIds.contains(entry.getValue())) {
					finalNewOrderEntryIds.add(entry.getKey());
				}
			}
		}
		logger.info("finalNewOrderEntryIds：" + finalNewOrderEntryIds);

		List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
		Map<Long, Long> entryId2Id = new HashMap<>();// 新组件清单分录ID，组件清单单据头ID
		List<DynamicObject> needUpdateStocks = new ArrayList<>();
		Map<Long, String> stockEntryIdAndLotNum = new HashMap<>();// 组件清单分录ID，批号

		// entryId2Id maps new component list entry id to header id; it decides which headers are
		// loaded below and which entries pushBill converts.
		entryId2Id = bizData.getProorderEntryIdToStockId();
		stockEntryIdAndLotNum = bizData.getStockEntryIdAndLotNum();
		// 查找对应的已审核新组件清单（领料清单）
		DynamicObject[] stocks = BusinessDataServiceHelper.load(newStockEntityKey, "id,orderentryid",
				new QFilter("id", "in", entryId2Id.values()).and("billstatus", "=", "C").toArray());
		needUpdateStocks = Arrays.asList(stocks);

		List<DynamicObject> targetDyns = new ArrayList<>();

		// Maps each loaded header id to the original order entry of its orderentryid; the value is
		// null when that order entry has no reflex mapping.
		Map<Long, Long> newBillIdAndOrderEntryId = getNewBillIdAndOrderEntryId(needUpdateStocks, orderEntryReflexMap);

		logger.info("需要生成领料单的组件清单分录的条数：" + entryId2Id.size());
		// 调用转换规则
		String ruleId = config.getProorOrderPushRuleId();
		// pushBill converts the "stockentry" rows of the mapped component lists and adds the
		// generated bills to targetDyns, so every later step works on its output.
		BillPushUtils.pushBill(newStockEntityKey, proorOrderEntityKey, ruleId, "stockentry", entryId2Id, targetDyns,
				splitAndRestructServiceResponse, newBillIdAndOrderEntryId, bizData);

		// 生产领料单设置批号、工序等字段
		// 01--将领料单标志字段splitorrestruct置为1
		// 02--将领料单物料的批号字段置为组件清单对应分录的批号字段
		// 03--设置领料单分录的生产工艺分录
		Map<Long, Long> orderEntryToSegSplit = bizData.getOrderEntryToSegSplit();
		// Example: orderEntryToSegSplit {201→50} and a request row with id 50 and
		// papresplitoprno.id 7 give {201→7}.
		Map<Long, Long> orderentryIdAndOprno = getOrderentryIdAndOprno(splitAndRestructList, orderEntryToSegSplit); // 新工单ID，新工序ID
		// Has to run after pushBill, because targetDyns is empty until pushBill fills it.
		setLotNum(targetDyns, stockEntryIdAndLotNum, splitAndRestructType, orderentryIdAndOprno);

		// 获取生产领料单（新）单据头ID与原生产工单（旧）分录ID映射
		Map<Long, Long> targetBillIdAndSrcOrderEntryId = getTargetBillIdAndSrcOrderEntryId(targetDyns,
				orderEntryReflexMap);

		// targetBillIdAndSrcOrderEntryId links each generated bill to an original order entry for
		// the bill operation.
		OpErrorUtils.invokeBillOp(targetDyns, splitAndRestructServiceResponse, targetBillIdAndSrcOrderEntryId,
				proorOrderEntityKey, bizData);

		// Each key in the entry result map is an order entry that must be rolled back; it is
		// copied into the shared backward set.
		Set<Long> needRollBackOrderEntryIds = new HashSet<>(
				splitAndRestructServiceResponse.getEntryResultMap().keySet());
		bizData.getBackwardOrderEntryIds().addAll(needRollBackOrderEntryIds);
		logger.info("领料单生成失败需要回退的生产工单分录：" + needRollBackOrderEntryIds);

		return splitAndRestructServiceResponse;
	}

	/**
	 * 获取生产工单分录ID与分割工序ID的映射
	 * 
	 * @param splitAndRestructList
	 * @param orderEntryToSegSplit
	 * @return Map<新生产工单分录ID, 分割工序ID>
	 */
	private Map<Long, Long> getOrderentryIdAndOprno(List<DynamicObject> splitAndRestructList,
			Map<Long, Long> orderEntryToSegSplit) {
		Map<Long, Long> orderentryIdAndOprno = new HashMap<>();
		Map<Long, Long> segSplitToOrderEntry = new HashMap<>();// 刚分割的生产工单分录ID,新生产工单分录ID
		// Invert the map so a split row id finds its new order entry; if two keys share one value,
		// the one iterated last is kept.
		for (Map.Entry<Long, Long> entry : orderEntryToSegSplit.entrySet()) {
			segSplitToOrderEntry.put(entry.getValue(), entry.getKey());
		}
		for (DynamicObject splitAndRestruct : splitAndRestructList) {
			Long id = splitAndRestruct.getLong("id");
			// Request rows that are not segment-split targets add nothing, so their new entries
			// get no process id.
			if (segSplitToOrderEntry.containsKey(id)) {
				orderentryIdAndOprno
						.put(segSplitToOrderEntry.get(id), splitAndRestruct.getLong("papresplitoprno.id"));
			}
		}
		return orderentryIdAndOprno;
	}

	/**
	 * 生产领料单设置批号、工序等字段
	 * 
	 * @param targetDyns
	 * @param stockEntryIdAndLotNum
	 * @param splitAndRestructType
	 * @param orderentryIdAndOprno
	 */
	private void setLotNum(List<DynamicObject> targetDyns, Map<Long, String> stockEntryIdAndLotNum,
			String splitAndRestructType, Map<Long, Long> orderentryIdAndOprno) {
		logger.info("stockEntryIdAndLotNum:" + stockEntryIdAndLotNum.toString());
		// Each generated bill is stamped as a split/restructure document before its lines are
		// edited.
		for (DynamicObject targetDyn : targetDyns) {
			// 将领料单标志字段splitorrestruct置为1
			targetDyn.set("splitorrestruct", "1");
			DynamicObjectCollection billentrys = targetDyn.getDynamicObjectCollection("billentry");
			for (DynamicObject billentry : billentrys) {
				// 当生产领料单物料字段启用批号时，将批号字段置为组件清单对应分录的批号字段
				logger.info("material.enablelot:" + billentry.getBoolean("material.enablelot"));
				logger.info("lotnum:" + stockEntryIdAndLotNum.get(Long.valueOf(billentry.getLong("srcbillentryid"))));
				// A lot-managed material takes the lot of its source component entry (null if that
				// entry has no lot in the map); any other material has its lot cleared.
				if (billentry.getBoolean("material.enablelot")) {
					billentry.set("lotnumber", stockEntryIdAndLotNum.get(billentry.getLong("srcbillentryid")));
				} else {
					billentry.set("lotnumber", null);
				}
				// 01、分割改制，isrework置为true
				if ("A".equalsIgnoreCase(splitAndRestructType)) {
					// Only split restructuring (type A) marks the line as rework.
					billentry.set(
							"isrework", "1");
				}
				// 仓库未开启货位管理时，将货位字段置为空
				if (!billentry.getBoolean("warehouse.isopenlocation")) {
					// Locations are cleared when the warehouse does not manage locations.
					billentry.set("location", null);
				}
				// 设置生产工艺分录为主分录对应工单的工序
				if (!"D".equalsIgnoreCase(splitAndRestructType)) {
					// The main entry id is the new order entry; its process id comes from
					// orderentryIdAndOprno and is null when no split row matched.
					Long mainbillentryid = billentry.getLong("mainbillentryid"); // 新工单id
					billentry.set("manftechentryid_id", orderentryIdAndOprno.get(mainbillentryid));
					// 设置生产工艺单据分录类型
					billentry.set("manftechtype", "im_mdc_manftech_f7");
				}
			}
		}
	}

	/**
	 * 获取生产领料单单据头ID与原分录ID的映射关系
	 * 
	 * @param targetDyns
	 * @param orderEntryReflexMap
	 * @return
	 */
	private Map<Long, Long> getTargetBillIdAndSrcOrderEntryId(List<DynamicObject> targetDyns,
			Map<Long, Long> orderEntryReflexMap) {
		// Keyed by bill id, so when a bill has several lines, the order entry of the last line
		// overwrites the earlier ones.
		Map<Long, Long> targetBillIdAndSrcOrderEntryId = new HashMap<>();
		for (DynamicObject targetDyn : targetDyns) {
			DynamicObjectCollection billentry = targetDyn.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : billentry) {
				// The value is null when the line's manuentryid has no reflex mapping.
				targetBillIdAndSrcOrderEntryId.put(targetDyn.getLong("id"),
						orderEntryReflexMap.get(entry.getLong("manuentryid")));
			}
		}
		return targetBillIdAndSrcOrderEntryId;
	}

	/**
	 * 获取新组件清单ID和原工单分录ID的映射关系
	 * 
	 * @param needUpdateStocks
	 * @param orderEntryReflexMap
	 * @return
	 */
	private Map<Long, Long> getNewBillIdAndOrderEntryId(List<DynamicObject> needUpdateStocks,
			Map<Long, Long> orderEntryReflexMap) {
		Map<Long, Long> newBillIdAndOrderEntryId = new HashMap<>(needUpdateStocks.size());
		// One map entry per loaded header; an unmapped order entry gives a null value.
		for (DynamicObject needUpdateStock : needUpdateStocks) {
			newBillIdAndOrderEntryId.put(needUpdateStock.getLong("id"),
					orderEntryReflexMap.get(needUpdateStock.getLong("orderentryid.id")));
		}
		return newBillIdAndOrderEntryId;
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
