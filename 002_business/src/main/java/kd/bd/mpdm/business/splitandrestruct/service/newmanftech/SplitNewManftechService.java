/*
 * Rebuilds the process plans of order entries produced by a split. For each new order entry, its
 * existing plan is loaded, and its operation entries are cleared and refilled from the source
 * entry's plan. Only operations at or after the split operation number that are not invalid and
 * not in status F or G are copied. Copies get new ids, renumbered seq, the bill quantity and
 * zeroed progress totals, and are recalculated against the new order entry. The rebuilt plans are
 * saved, then submitted; failures go into the response and successes into bizData's
 * order-entry-to-tech map.
 */
package kd.bd.mpdm.business.splitandrestruct.service.newmanftech;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.business.splitandrestruct.util.BizDataExtractUtils;
import kd.bd.mpdm.business.splitandrestruct.util.OpErrorUtils;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.utils.DataCopyUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SplitNewManftechService extends AbstractSplitAndRestructService {

	private static final String ID = "id";
	private static final Log logger = LogFactory.getLog(SplitNewManftechService.class);

	@Override
	public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
			SplitAndRestructArgs args) {
		SplitAndRestructServiceResponse splitAndRestructServiceResponse = new SplitAndRestructServiceResponse();

		logger.info("开始执行工单拆分逻辑单元");
		SplitAndRestructConfig config = this.getSplitAndRestructContext().getSplitAndRestructConfig();

		String newTechEntityKey = config.getNewTechEntityKey();
		String srcTechEntityKey = config.getSrcTechEntityKey();
		String newOrderEntityKey = config.getNewOrderEntityKey();		
		logger.info("newTechEntityKey："+newTechEntityKey);

		// Maps a new order entry id to the id of the split-and-restructure record that produced
		// it; genTechBills resolves that id through idAndRestruct.
		Map<Long, Long> orderEntryToSegSplit = bizData.getOrderEntryToSegSplit();

		List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
		// Request rows are indexed by id so each new entry's driving record is a single lookup.
		Map<Long, DynamicObject> idAndRestruct = new HashMap<>(splitAndRestructList.size());
		for (DynamicObject splitAndRestruct : splitAndRestructList) {
			idAndRestruct.put(splitAndRestruct.getLong(ID), splitAndRestruct);
		}
		// 新分录旧分录一一映射
		Map<Long, Long> orderEntryReflexMap = bizData.getOrderEntryReflexMap();
		logger.info("新工单分录的数量是："+orderEntryReflexMap.size());
		
		Set<Long> newOrderEntryIds = BizDataExtractUtils.getNewOrderEntryIds(bizData);
		Set<Long> srcOrderEntryIds = bizData.getOrderEntryIds();
		logger.info("srcOrderEntryIds的数量是："+srcOrderEntryIds.size());
		// The result holds only plans that have both a driving record and a source plan; others
		// are left out entirely.
		List<DynamicObject> techBills = genTechBills(newTechEntityKey,srcTechEntityKey, orderEntryToSegSplit, idAndRestruct, orderEntryReflexMap,newOrderEntryIds,srcOrderEntryIds,newOrderEntityKey);
		// Saving first persists the rebuilt operation entries, since the submit below works from
		// ids only.
		SaveServiceHelper.save(techBills.toArray(new DynamicObject[0]));
		logger.info("最终生成工序计划的数量是："+techBills.size());
		logger.info("srcOrderEntryIds的数量是："+srcOrderEntryIds.size());
		if (techBills != null && techBills.size() > 0) {
			List<Long> techBillIds = new ArrayList<>(techBills.size());
			for (DynamicObject techBill : techBills) {
				techBillIds.add(techBill.getLong(ID));
			}
			OperationResult result = OperationServiceHelper.executeOperate("submit", newTechEntityKey,
					techBillIds.toArray(new Long[] {}), SplitAndRestructHelper.getOperateOption());
			List<Object> successPkIds = result.getSuccessPkIds();
			logger.info("提交成功的工序计划数量是："+techBills.size());
			// A mismatch means some submits failed; each bill id is mapped to its source order
			// entry so OpErrorUtils can attach the errors to the original row.
			if (techBills.size() != successPkIds.size()) {
				Map<Long, Long> targetBillIdAndSrcOrderEntryId = new HashMap<>(techBills.size());
				for (DynamicObject techBill : techBills) {
					targetBillIdAndSrcOrderEntryId.put(techBill.getLong(ID),
							orderEntryReflexMap.get(techBill.getLong("mftentryseq.id")));
				}
				OpErrorUtils.addErrorInfo(result, splitAndRestructServiceResponse, targetBillIdAndSrcOrderEntryId,
						newTechEntityKey, bizData);
			}
			// 设置工单与工序计划关联 orderEntry-techId
			Set<Long> newTechIds = successPkIds.stream().map(t -> (Long) t).collect(Collectors.toSet());
			Map<Long, Long> orderEntryReflexTechId = bizData.getOrderEntryReflexTechId();
			for (DynamicObject techBill : techBills) {
				Long techId = techBill.getLong(ID);
				if (newTechIds.contains(techId)) {
					// Keyed by new order entry id; a later bill for the same entry would replace
					// an earlier one.
					orderEntryReflexTechId.put(techBill.getLong("mftentryseq.id"), techId);
				}
			}
			bizData.setOrderEntryReflexTechId(orderEntryReflexTechId);
		}
		logger.info("srcOrderEntryIds的数量是："+srcOrderEntryIds.size());
		return splitAndRestructServiceResponse;
	}
	
	/**
	 * Returns the new-tech plans of the new order entries after their operation entries are
	 * rebuilt from the matching source plans. Lookups chain from new entry id to source entry id
	 * (orderReflexMap), to the source plan, to the new order entry, and to the driving split
	 * record.
	 */
	private List<DynamicObject> genTechBills(String newTechEntityKey,String srcTechEntityKey, Map<Long, Long> orderEntryToSegSplit,
			Map<Long, DynamicObject> idAndRestruct, 
			Map<Long, Long> orderReflexMap,
			Set<Long> newOrderEntryIds, 
			Set<Long> srcOrderEntryIds,
			String newOrderEntityKey) {
		List<DynamicObject> techBills = new ArrayList<>();
		// Results are keyed by primary key; only the values are used.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(newTechEntityKey,
				new QFilter("mftentryseq.id", "in", newOrderEntryIds).toArray());
		if (map != null) {
			//原工单分录对应的工序计划
			Map<Object, DynamicObject> oldmap = BusinessDataServiceHelper.loadFromCache(srcTechEntityKey,
					new QFilter("mftentryseq.id", "in", srcOrderEntryIds).toArray());
			// Source plans are indexed by their order entry id so each new entry's old entry id
			// finds its plan.
			Map<Long, DynamicObject> srcEntryIdAndSrcTechBill = new HashMap<>();
			if (oldmap != null) {
				  for (DynamicObject srcTechBill : oldmap.values()) {
					  srcEntryIdAndSrcTechBill.put(srcTechBill.getLong("mftentryseq.id"), srcTechBill);
				  }
			  }
			//获取新生成的工单
			Map<Long, DynamicObject> orderEntryIdAndDyn = new HashMap<>(newOrderEntryIds.size());
			// New orders are loaded by tree entry id and every tree entry is indexed by its pk;
			// recalculateEntryQty needs the new entry row, not the order header.
			Map<Object, DynamicObject> newOrderDynMap = BusinessDataServiceHelper.loadFromCache(newOrderEntityKey,
					new QFilter("treeentryentity.id", "in", newOrderEntryIds).toArray());
			for (DynamicObject dyn : newOrderDynMap.values()) {
				DynamicObjectCollection treeentryentitys = dyn.getDynamicObjectCollection("treeentryentity");
				for(DynamicObject treeentryentity:treeentryentitys) {
					orderEntryIdAndDyn.put(Long.parseLong(treeentryentity.getPkValue().toString()), treeentryentity);
				}
			}
			List<DynamicObject> newTechBills = new ArrayList<>(map.values());
			for (DynamicObject newTechBill : newTechBills) {
				Long newOrderEntryId = newTechBill.getLong("mftentryseq.id");
				DynamicObject newOrderEntry = orderEntryIdAndDyn.get(newOrderEntryId);
				Long oldOrderEntryId = orderReflexMap.get(newOrderEntryId);
				// Two hops: new entry id to record id, then record id to the record; a null at
				// either step skips this plan.
				DynamicObject restruct = idAndRestruct.get(orderEntryToSegSplit.get(newOrderEntryId));
				if (restruct != null) {
					// The bill-level qty becomes the production, standard and operation qty of
					// every copied operation.
					BigDecimal qty = newTechBill.getBigDecimal("qty");
					DynamicObjectCollection oprentryentity = newTechBill.getDynamicObjectCollection("oprentryentity");
					// 清空工序分录
					oprentryentity.clear();
					//获取原始工序计划
					DynamicObject orderTechBill = srcEntryIdAndSrcTechBill.get(oldOrderEntryId);
					// With no split operation number, splitoprnoNum stays 0 and every non-negative
					// operation number passes. With "0030" it is 30, so operations 0010 and 0020
					// are dropped.
					int splitoprnoNum = 0;
					String oprNo = restruct.getString("pasplitoprno.oprno");
					if(!StringUtils.isEmpty(oprNo)) {
						splitoprnoNum = Integer.parseInt(oprNo);
					}
					// Without a source plan the bill is not added to the result, so it is neither
					// saved nor submitted.
					if (orderTechBill != null) {
						DynamicObjectCollection oldOprentryentity = orderTechBill
								.getDynamicObjectCollection("oprentryentity");
						int i=0;
						// Entries are copied in the source order, so seq follows that order.
						for (DynamicObject entity : oldOprentryentity) {
							if(isNeedDeal(entity, splitoprnoNum)) {
								DynamicObject newEntry = oprentryentity.addNew();
								DataCopyUtil.copy(entity, newEntry);
								// A fresh id from DB.genLongId, using the entry type's alias,
								// keeps the copy from reusing the source entry's id.
								newEntry.set("id", DB.genLongId(oprentryentity.getDynamicObjectType().getAlias()));
								//重置分录序号
								newEntry.set("seq", ++i);
								//重新计算分录的数量
								newEntry.set("oprproductionqty", qty);
								newEntry.set("oprstandardqty", qty);
								newEntry.set("oprqty", qty);
								//清空所有的量信息
								setZeroQty(newEntry);
								// Every copied operation is reset to status A, whatever its source
								// status was.
								newEntry.set("oprstatus", "A");
								//按新工单分录重算工序分录的数量信息
								ManuftechCreateBillUtil.recalculateEntryQty(newEntry, newOrderEntry);
								DynamicObjectCollection actentryentitys = entity
										.getDynamicObjectCollection("actsubentryentity");
								DynamicObjectCollection newactentryentitys = newEntry
										.getDynamicObjectCollection("actsubentryentity");
								// Each activity sub-entry is copied into a new object with its own
								// generated id and added to the new operation's collection.
								for (DynamicObject actentryentity : actentryentitys) {
									DynamicObject newactentryentity = new DynamicObject(
											actentryentity.getDynamicObjectType());
									DataCopyUtil.copy(actentryentity, newactentryentity);
									newactentryentity.set("id", DB
											.genLongId(actentryentitys.getDynamicObjectType().getAlias()));
									newactentryentitys.add(newactentryentity);
								}
							}
							
						}
						techBills.add(newTechBill);
					}
				}
			}
		}
		return techBills;
	}

	/**
	 * Zeroes the cumulative in, out, report, rework-report, qualified, concession, receive, waste,
	 * material, scrap, junk, repaired, rework, unqualified and split quantities in both units, so
	 * the copied operation shows no progress.
	 */
	private void setZeroQty(DynamicObject entity) {
		entity.set("oprtotalinqty", BigDecimal.ZERO);
		entity.set("oprtotaloutqty", BigDecimal.ZERO);
		entity.set("pushreportqty", BigDecimal.ZERO);
		entity.set("pushreworkreportqty", BigDecimal.ZERO);
		entity.set("oprtotalreportqty", BigDecimal.ZERO);
		entity.set("reworkreportqty", BigDecimal.ZERO);
		entity.set("oprtotalqualifiedqty", BigDecimal.ZERO);
		entity.set("oprtotalconcessionqty", BigDecimal.ZERO);
		entity.set("oprtotalreceiveqty", BigDecimal.ZERO);
		entity.set("oprtotalwasteqty", BigDecimal.ZERO);
		entity.set("oprtotalmaterialqty", BigDecimal.ZERO);
		entity.set("oprtotalscrapqty", BigDecimal.ZERO);
		entity.set("oprtotaljunkqty", BigDecimal.ZERO);
		entity.set("oprrepairedqty", BigDecimal.ZERO);
		entity.set("oprtotalreworkqty", BigDecimal.ZERO);
		entity.set("oprtotalunqualifiedqty", BigDecimal.ZERO);
		entity.set("oprtotalinbaseqty", BigDecimal.ZERO);
		entity.set("oprtotaloutbaseqty", BigDecimal.ZERO);
		entity.set("pushreportbaseqty", BigDecimal.ZERO);
		entity.set("pushreportbaseqty", BigDecimal.ZERO);
		entity.set("oprtotalreportbaseqty", BigDecimal.ZERO);
		entity.set("reworkreportbaseqty", BigDecimal.ZERO);
		entity.set("oprtotalqualifiedbaseqty", BigDecimal.ZERO);
		entity.set("oprtotalreceivebaseqty", BigDecimal.ZERO);
		entity.set("oprtotalwastebaseqty", BigDecimal.ZERO);
		entity.set("oprtotalmaterialbaseqty", BigDecimal.ZERO);
		entity.set("oprtotaljunkbaseqty", BigDecimal.ZERO);
		entity.set("oprrepairedbaseqty", BigDecimal.ZERO);
		entity.set("oprtotalreworkbaseqty", BigDecimal.ZERO);
		entity.set("oprrepairedbaseqty", BigDecimal.ZERO);
		entity.set("oprtotalreworkbaseqty", BigDecimal.ZERO);
		entity.set("oprtotalsplitqty", BigDecimal.ZERO);
		entity.set("oprtotalsplitbaseqty", BigDecimal.ZERO);
	}

	/**
	 * Integer.parseInt throws NumberFormatException if oprno is empty or not numeric. The status
	 * checks ignore case. For a split at 30, an operation numbered 40 that is valid and in status
	 * A passes, while one in status F or G is dropped.
	 */
	private boolean isNeedDeal(DynamicObject entity, int splitoprnoNum) {
		boolean oprinvalid = entity.getBoolean("oprinvalid");
		int oprnonum = Integer.parseInt(entity.getString("oprno"));
		String oprstatus = entity.getString("oprstatus");
		return oprnonum>=splitoprnoNum && !oprinvalid && !"F".equalsIgnoreCase(oprstatus) && !"G".equalsIgnoreCase(oprstatus);
	}

}
