/*
 * Holds the entity keys and push rule ids configured for the split and restructure flow, and turns
 * an operation type code into the ordered list of service classes to run for it. The first twenty
 * fields carry the same names as the entries of SplitAndRestructConsts.DEFAULT_CONFIG_KEYS;
 * autoBackExceptionBill and otherConfig have no entry there. getServiceList returns classes, not
 * instances, and builds a new list on each call, so a caller may alter the result without
 * affecting later calls. Only the production order entity pom_mftorder produces a non-empty list.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

import static kd.bd.mpdm.business.splitandrestruct.consts.SplitAndRestructConsts.POM_RESTRUCTURE_INVENT;
import static kd.bd.mpdm.business.splitandrestruct.consts.SplitAndRestructConsts.POM_RESTRUCTURE_PRODUCT;
import static kd.bd.mpdm.business.splitandrestruct.consts.SplitAndRestructConsts.POM_SEGMENTATION_OUT;
import static kd.bd.mpdm.business.splitandrestruct.consts.SplitAndRestructConsts.POM_SEGMENTATION_PRODUCT;
import static kd.bd.mpdm.business.splitandrestruct.consts.SplitAndRestructConsts.REMAINING_QTY_CREATE;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.service.init.EntryLockService;
import kd.bd.mpdm.business.splitandrestruct.service.init.InvRestructInitService;
import kd.bd.mpdm.business.splitandrestruct.service.init.ProdRestructInitService;
import kd.bd.mpdm.business.splitandrestruct.service.init.SplitInitService;
import kd.bd.mpdm.business.splitandrestruct.service.manuinbill.SplitAndRestructManuinbillService;
import kd.bd.mpdm.business.splitandrestruct.service.manuinbill.SplitManuinbillService;
import kd.bd.mpdm.business.splitandrestruct.service.newmanftech.InvRestructNewManftechService;
import kd.bd.mpdm.business.splitandrestruct.service.newmanftech.ProRestructNewManftechService;
import kd.bd.mpdm.business.splitandrestruct.service.newmanftech.SplitNewManftechService;
import kd.bd.mpdm.business.splitandrestruct.service.neworder.InvRestructNewOrderService;
import kd.bd.mpdm.business.splitandrestruct.service.neworder.RestructNewOrderService;
import kd.bd.mpdm.business.splitandrestruct.service.neworder.SplitNewOrderService;
import kd.bd.mpdm.business.splitandrestruct.service.newproorder.InvRestructNewProorderService;
import kd.bd.mpdm.business.splitandrestruct.service.newproorder.RestructNewProorderService;
import kd.bd.mpdm.business.splitandrestruct.service.newreturnorder.InvRestructNewReturnorderService;
import kd.bd.mpdm.business.splitandrestruct.service.newreturnorder.RestructNewReturnorderService;
import kd.bd.mpdm.business.splitandrestruct.service.newstock.RestructInventStockService;
import kd.bd.mpdm.business.splitandrestruct.service.newstock.RestructProductStockService;
import kd.bd.mpdm.business.splitandrestruct.service.newstock.SplitStockService;
import kd.bd.mpdm.business.splitandrestruct.service.operate.OrderStockTechAuditService;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Every getter returns its field as stored, so unset fields read as null rather than as the
 * defaults listed in SplitAndRestructConsts.
 */
public class SplitAndRestructConfig {

	/** 源单 **/
	private String srcOrderEntityKey;
	/** 新生产订单 **/
	private String newOrderEntityKey;
	/** 新生产订单对外跟踪号 **/
	private String xOrderEntityKey;
	/** 新生产订单下推规则 **/
	private String orderPushRuleId;
	/** 新生产订单对外跟踪号下推规则 **/
	private String orderToOrderRuleId;
	/** 源生产库存单 **/
	private String srcStockEntityKey;
	/** 新生产库存单 **/
	private String newStockEntityKey;
	/** 新生产库存对外跟踪号码 **/
	private String xStockEntityKey;
	/** 生产库存单下推规则 **/
	private String stockPushRuleId;
	/** 源工艺路线 **/
	private String srcTechEntityKey;
	/** 新工艺路线 **/
	private String newTechEntityKey;
	/** 工艺路下推规则 **/
	private String techPushRuleId;
	/** 重构分割单 **/
	private String splitAndRestructApplyEntityKey;
	/** 生产入库单 **/
	private String manuInBillEntityKey;
	/** 生产入库单下推规则 **/
	private String manuInBillPushRuleId;
	/** 生产退料单 **/
	private String returnOrderEntityKey;
	/** 生产退料单下推规则 **/
	private String returnOrderPushRuleId;
	/** 对外生产入库单 **/
	private String proorOrderEntityKey;
	/** 对外生产入库单下推规则 **/
	private String proorOrderPushRuleId;
	/** 分割重构单 **/
	private String splitAndRestructEntityKey;
	/** 是否自动异常反写 **/
	private String autoBackExceptionBill;
	/** 其他配置项 **/
	private Map<String, String> otherConfig;

	public String getSrcOrderEntityKey() {
		return srcOrderEntityKey;
	}

	public void setSrcOrderEntityKey(String srcOrderEntityKey) {
		this.srcOrderEntityKey = srcOrderEntityKey;
	}

	public String getNewOrderEntityKey() {
		return newOrderEntityKey;
	}

	public void setNewOrderEntityKey(String newOrderEntityKey) {
		this.newOrderEntityKey = newOrderEntityKey;
	}

	public String getxOrderEntityKey() {
		return xOrderEntityKey;
	}

	public void setxOrderEntityKey(String xOrderEntityKey) {
		this.xOrderEntityKey = xOrderEntityKey;
	}

	public String getOrderPushRuleId() {
		return orderPushRuleId;
	}

	public void setOrderPushRuleId(String orderPushRuleId) {
		this.orderPushRuleId = orderPushRuleId;
	}

	public String getOrderToOrderRuleId() {
		return orderToOrderRuleId;
	}

	public void setOrderToOrderRuleId(String orderToOrderRuleId) {
		this.orderToOrderRuleId = orderToOrderRuleId;
	}

	public String getSrcStockEntityKey() {
		return srcStockEntityKey;
	}

	public void setSrcStockEntityKey(String srcStockEntityKey) {
		this.srcStockEntityKey = srcStockEntityKey;
	}

	public String getNewStockEntityKey() {
		return newStockEntityKey;
	}

	public void setNewStockEntityKey(String newStockEntityKey) {
		this.newStockEntityKey = newStockEntityKey;
	}

	public String getxStockEntityKey() {
		return xStockEntityKey;
	}

	public void setxStockEntityKey(String xStockEntityKey) {
		this.xStockEntityKey = xStockEntityKey;
	}

	public String getStockPushRuleId() {
		return stockPushRuleId;
	}

	public void setStockPushRuleId(String stockPushRuleId) {
		this.stockPushRuleId = stockPushRuleId;
	}

	public String getSrcTechEntityKey() {
		return srcTechEntityKey;
	}

	public void setSrcTechEntityKey(String srcTechEntityKey) {
		this.srcTechEntityKey = srcTechEntityKey;
	}

	public String getNewTechEntityKey() {
		return newTechEntityKey;
	}

	public void setNewTechEntityKey(String newTechEntityKey) {
		this.newTechEntityKey = newTechEntityKey;
	}

	public String getTechPushRuleId() {
		return techPushRuleId;
	}

	public void setTechPushRuleId(String techPushRuleId) {
		this.techPushRuleId = techPushRuleId;
	}

	public String getSplitAndRestructApplyEntityKey() {
		return splitAndRestructApplyEntityKey;
	}

	public void setSplitAndRestructApplyEntityKey(String splitAndRestructApplyEntityKey) {
		this.splitAndRestructApplyEntityKey = splitAndRestructApplyEntityKey;
	}

	public String getManuInBillEntityKey() {
		return manuInBillEntityKey;
	}

	public void setManuInBillEntityKey(String manuInBillEntityKey) {
		this.manuInBillEntityKey = manuInBillEntityKey;
	}

	public String getManuInBillPushRuleId() {
		return manuInBillPushRuleId;
	}

	public void setManuInBillPushRuleId(String manuInBillPushRuleId) {
		this.manuInBillPushRuleId = manuInBillPushRuleId;
	}

	public String getReturnOrderEntityKey() {
		return returnOrderEntityKey;
	}

	public void setReturnOrderEntityKey(String returnOrderEntityKey) {
		this.returnOrderEntityKey = returnOrderEntityKey;
	}

	public String getReturnOrderPushRuleId() {
		return returnOrderPushRuleId;
	}

	public void setReturnOrderPushRuleId(String returnOrderPushRuleId) {
		this.returnOrderPushRuleId = returnOrderPushRuleId;
	}

	public String getProorOrderEntityKey() {
		return proorOrderEntityKey;
	}

	public void setProorOrderEntityKey(String proorOrderEntityKey) {
		this.proorOrderEntityKey = proorOrderEntityKey;
	}

	public String getProorOrderPushRuleId() {
		return proorOrderPushRuleId;
	}

	public void setProorOrderPushRuleId(String proorOrderPushRuleId) {
		this.proorOrderPushRuleId = proorOrderPushRuleId;
	}

	public String getSplitAndRestructEntityKey() {
		return splitAndRestructEntityKey;
	}

	public void setSplitAndRestructEntityKey(String splitAndRestructEntityKey) {
		this.splitAndRestructEntityKey = splitAndRestructEntityKey;
	}

	/**
	 * The value is returned as the raw string; no conversion to a boolean happens here.
	 */
	public String getAutoBackExceptionBill() {
		return autoBackExceptionBill;
	}

	public void setAutoBackExceptionBill(String autoBackExceptionBill) {
		this.autoBackExceptionBill = autoBackExceptionBill;
	}

	/**
	 * Returns null until setOtherConfig is called; unlike the maps in SplitAndRestructBizData
	 * there is no lazy creation.
	 */
	public Map<String, String> getOtherConfig() {
		return otherConfig;
	}

	/**
	 * Stores the caller's map reference itself, so later changes the caller makes to that map are
	 * seen through getOtherConfig.
	 */
	public void setOtherConfig(Map<String, String> other) {
		this.otherConfig = other;
	}

	/**
	 * 获取操作类型对应的处理逻辑
	 * @param mftorderEntityId 生产订单实体标识
	 * @param splitAndRestructType 操作类型
	 * @return 处理逻辑列表
	 */
	public List<Class<? extends AbstractSplitAndRestructService>> getServiceList(String mftorderEntityId, String splitAndRestructType) {
		// A new empty LinkedList is the fallback result, so callers receive an empty list, never
		// null, when the entity check below fails.
		List<Class<? extends AbstractSplitAndRestructService>> serviceList = new LinkedList<>();
		// Only a mftorderEntityId equal to pom_mftorder passes: that value is non-empty, so the
		// first clause is then already true, and any other id, null included, fails the equals
		// test. Example: (pom_mftorder, B) delegates, while (pom_xmftorder, B) or (null, B)
		// returns the empty list.
		if ((StringUtils.isNotEmpty(mftorderEntityId) || StringUtils.isNotEmpty(splitAndRestructType))
		&&  "pom_mftorder".equals(mftorderEntityId)) {
			// From here the type code alone decides the steps; an empty, null or unknown code
			// still yields an empty list.
			serviceList = getServiceList(splitAndRestructType);
		}
		return serviceList;
	}

	/**
	 * Maps one type code to its service classes in the order they are added, building a fresh
	 * LinkedList on each call. OrderStockTechAuditService appears in every non-empty list, each
	 * time after the new order, stock and process route services.
	 */
	private List<Class<? extends AbstractSplitAndRestructService>> getServiceList(String splitAndRestructType) {
		List<Class<? extends AbstractSplitAndRestructService>> serviceList = new LinkedList<>();
		// Needed because switching on a null String throws NullPointerException; an empty code
		// matches no case and falls to default anyway.
		if (StringUtils.isNotEmpty(splitAndRestructType)) {
			switch (splitAndRestructType) {
				// Inventory restructure (A) adds seven classes, with no EntryLockService and no
				// manuinbill service, and ends with a return order service, which only A and B
				// add.
				case POM_RESTRUCTURE_INVENT:
					// Every case starts with its own init service: InvRestructInitService for A,
					// ProdRestructInitService for B, and SplitInitService for C, D and Z.
					serviceList.add(InvRestructInitService.class);
					serviceList.add(InvRestructNewOrderService.class);
					serviceList.add(RestructInventStockService.class);
					serviceList.add(InvRestructNewManftechService.class);
					serviceList.add(OrderStockTechAuditService.class);
					serviceList.add(InvRestructNewProorderService.class);
					serviceList.add(InvRestructNewReturnorderService.class);
					break;
				// Product restructure (B) has the longest list at nine classes, with both a
				// manuinbill service and a return order service.
				case POM_RESTRUCTURE_PRODUCT:
					serviceList.add(ProdRestructInitService.class);
					// EntryLockService comes directly after the init service in B, C and D only.
					serviceList.add(EntryLockService.class);
					serviceList.add(RestructNewOrderService.class);
					serviceList.add(RestructProductStockService.class);
					serviceList.add(ProRestructNewManftechService.class);
					serviceList.add(OrderStockTechAuditService.class);
					serviceList.add(SplitAndRestructManuinbillService.class);
					serviceList.add(RestructNewProorderService.class);
					serviceList.add(RestructNewReturnorderService.class);
					break;
				// Splittable segmentation (C) adds eight classes, sharing SplitInitService,
				// SplitNewOrderService, SplitStockService and SplitNewManftechService with D and
				// Z, and reusing InvRestructNewProorderService from A.
				case POM_SEGMENTATION_PRODUCT:
					serviceList.add(SplitInitService.class);
					serviceList.add(EntryLockService.class);
					serviceList.add(SplitNewOrderService.class);
					serviceList.add(SplitStockService.class);
					serviceList.add(SplitNewManftechService.class);
					serviceList.add(OrderStockTechAuditService.class);
					serviceList.add(SplitManuinbillService.class);
					serviceList.add(InvRestructNewProorderService.class);
					break;
				// External segmentation (D) adds exactly the same eight classes in the same order
				// as C, so the two codes produce identical lists.
				case POM_SEGMENTATION_OUT:
					serviceList.add(SplitInitService.class);
					serviceList.add(EntryLockService.class);
					serviceList.add(SplitNewOrderService.class);
					serviceList.add(SplitStockService.class);
					serviceList.add(SplitNewManftechService.class);
					serviceList.add(OrderStockTechAuditService.class);
					serviceList.add(SplitManuinbillService.class);
					serviceList.add(InvRestructNewProorderService.class);
					break;
				// Remaining quantity creation (Z) is the C list without EntryLockService, seven
				// classes in all.
				case REMAINING_QTY_CREATE:
					serviceList.add(SplitInitService.class);
					serviceList.add(SplitNewOrderService.class);
					serviceList.add(SplitStockService.class);
					serviceList.add(SplitNewManftechService.class);
					serviceList.add(OrderStockTechAuditService.class);
					serviceList.add(SplitManuinbillService.class);
					serviceList.add(InvRestructNewProorderService.class);
					break;
				// An unknown code leaves the list empty rather than raising an error.
				default:
					break;
			}
		}
		return serviceList;
	}
	
}
