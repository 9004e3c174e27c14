/*
 * Holds working state as a forward set of production order entry ids, a backward set for ids taken
 * out of it, a lock cache, and many id-keyed maps linking entries to quantities, new orders, stock
 * bills, process routes and return data. Most map getters create an empty HashMap on first use and
 * return that same instance, so data is added by putting into the returned map. The two id-set
 * getters instead hand out copies once non-empty, and removeErrOrderEntryIds shifts an id from the
 * forward set to the backward set.
 */
package kd.bd.mpdm.business.splitandrestruct.dto;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.cache.PageCache;

public class SplitAndRestructBizData {

	/** 正向流程生产订单中的分录id **/
	private Set<Long> orderEntryIds;

	/**
	 * Receives entry ids moved out of orderEntryIds by removeErrOrderEntryIds; its getter follows
	 * the same rule as getOrderEntryIds, returning the field itself while empty and a copy once it
	 * holds ids.
	 */
	private Set<Long> backwardOrderEntryIds;
	/** 生产订单分录map */
	private Map<Long, DynamicObject> orderEntryMap;
	/** 已锁定数据 */
	private PageCache lockContext;
	/** 正向流程生产订单分录id和可重构份及可分割数的map */
	private Map<Long, BigDecimal> entrySeparableBaseqtyMap;

	/** 分录id和可重构份及可分割数的map */
	private Map<Long, BigDecimal> entrySegResQtyMap;

	private Map<Long, BigDecimal> entrySegResBaseqtyMap;

	private Map<Long, BigDecimal> entrySegresAuxQty;

	private Map<Long, Boolean> entrySourceExcute;

	/** 新生产订单本体分录map */
	private Map<Long, List<DynamicObject>> newOrderEntryMap;

	/** 新生产订单本体map */
	private Map<Long, DynamicObject> newOrderMap;

	private Map<Long, Long> orderEntryReflexMap;

	private Map<Long, Long> segSplitToSourceEntry;

	private Map<Long, Long> orderEntryToSegSplit;

	private Map<Long, DynamicObject> segSplitToNewOrder;
	
	private Map<Long, Long> orderReflexMap;

	private Map<Long, List<DynamicObject>> entryOrderListReflexMap;

	/** 新生产订单生成后本体和工艺路线的关联map **/
	private Map<Long, Long> orderEntryReflexTechId;

	/** 存储重构分割单分录id与生产订单分录id对应 **/
	private Map<Long, Long> entryToOrder;

	/** 存储产品重构检验单的分录id与生产库存单的对应 **/
	private Map<Long, DynamicObject> entryToStock;

	/** 存储生产退料单生产库存map **/
	private Map<Long, List<Long>> stockToReturnEntryIdMap;

	/**
	 * Unlike the other maps this one is created at construction and its getter has no null check,
	 * so passing null to the setter makes the getter return null.
	 */
	private Map<Long, Long> proorderEntryIdToStockId = new HashMap<>();
	
	/**
	 * Also created eagerly, with the same getter behaviour as proorderEntryIdToStockId.
	 */
	private Map<Long, String> stockEntryIdAndLotNum = new HashMap<>();

	/** 存储生产退料单对外跟踪号、批号、生产日期、有效期map **/
	private Map<Long, Map<String, Object>> stockToReturnValueMap;


	/**
	 * A null field is first created with initial capacity 16. While the set is empty the field
	 * itself is returned, so a caller can add ids through that reference; once it holds any id, a
	 * new HashSet copy is returned and changes to it are not kept. Example: the first call returns
	 * the live empty set, the caller adds 101 and 102 to it, and a later call returns a separate
	 * copy {101, 102}.
	 */
	public Set<Long> getOrderEntryIds() {
		if (orderEntryIds == null) {
			orderEntryIds = new HashSet<>(16);
		}
		if (orderEntryIds.isEmpty()) {
			return orderEntryIds;
		}
		return new HashSet<>(orderEntryIds);
	}

	/**
	 * Used by removeErrOrderEntryIds as well as by callers.
	 */
	public Set<Long> getBackwardOrderEntryIds() {
		if (backwardOrderEntryIds == null) {
			backwardOrderEntryIds = new HashSet<>(16);
		}
		if (backwardOrderEntryIds.isEmpty()) {
			return backwardOrderEntryIds;
		}
		return new HashSet<>(backwardOrderEntryIds);
	}

	/**
	 * Moves one entry id from the forward set to the backward set by writing to both fields
	 * directly, bypassing the copying getters. orderEntryIds is dereferenced without a null check,
	 * so it must already exist, for example from an earlier getOrderEntryIds call. Removing an
	 * absent id leaves the forward set unchanged, and adding an id already present leaves the
	 * backward set unchanged.
	 */
	public void removeErrOrderEntryIds(Long orderEntryId) {
		this.orderEntryIds.remove(orderEntryId);
		// Called only to create backwardOrderEntryIds when it is still null; the set it returns is
		// discarded.
		getBackwardOrderEntryIds();
		this.backwardOrderEntryIds.add(orderEntryId);
	}

	/**
	 * This lazy pattern is shared by most maps here: an empty HashMap with capacity 16 is created
	 * on first access, and the same instance is returned afterwards, so entries put into it stay
	 * in this object.
	 */
	public Map<Long, DynamicObject> getOrderEntryMap() {
		if (orderEntryMap == null) {
			orderEntryMap = new HashMap<>(16);
		}
		return orderEntryMap;
	}

	/**
	 * Replaces the map outright; passing null makes the next getOrderEntryMap call create a fresh
	 * empty map.
	 */
	public void setOrderEntryMap(Map<Long, DynamicObject> orderEntryMap) {
		this.orderEntryMap = orderEntryMap;
	}

	public Map<Long, BigDecimal> getEntrySegResQtyMap() {
		if (entrySegResQtyMap == null) {
			entrySegResQtyMap = new HashMap<>(16);
		}
		return entrySegResQtyMap;
	}

	public void setEntrySegResQtyMap(Map<Long, BigDecimal> entrySegResQtyMap) {
		this.entrySegResQtyMap = entrySegResQtyMap;
	}

	public Map<Long, BigDecimal> getEntrySeparableBaseqtyMap() {
		if (entrySeparableBaseqtyMap == null) {
			entrySeparableBaseqtyMap = new HashMap<>(16);
		}
		return entrySeparableBaseqtyMap;
	}

	public void setEntrySeparableBaseqtyMap(Map<Long, BigDecimal> entrySeparableBaseqtyMap) {
		this.entrySeparableBaseqtyMap = entrySeparableBaseqtyMap;
	}


	public Map<Long, BigDecimal> getEntrySegResBaseqtyMap() {
		if (this.entrySegResBaseqtyMap == null) {
			this.entrySegResBaseqtyMap = new HashMap<>(16);
		}
		return this.entrySegResBaseqtyMap;
	}

	public void setEntrySegResBaseqtyMap(Map<Long, BigDecimal> entrySegResBaseqtyMap) {
		this.entrySegResBaseqtyMap = entrySegResBaseqtyMap;
	}

	public Map<Long, Boolean> getEntrySourceExcute() {
		if (this.entrySourceExcute == null) {
			this.entrySourceExcute = new HashMap<>(16);
		}
		return this.entrySourceExcute;
	}

	public void setEntrySourceExcute(Map<Long, Boolean> entrySourceExcute) {
		this.entrySourceExcute = entrySourceExcute;
	}

	/**
	 * Only the outer map is created lazily; the List stored under each key must be created by
	 * whoever fills the map.
	 */
	public Map<Long, List<DynamicObject>> getNewOrderEntryMap() {
		if (this.newOrderEntryMap == null) {
			this.newOrderEntryMap = new HashMap<>(16);
		}
		return this.newOrderEntryMap;
	}

	public void setNewOrderEntryMap(Map<Long, List<DynamicObject>> newOrderEntryMap) {
		this.newOrderEntryMap = newOrderEntryMap;
	}

	public Map<Long, DynamicObject> getNewOrderMap() {
		if (this.newOrderMap == null) {
			this.newOrderMap = new HashMap<>(16);
		}
		return this.newOrderMap;
	}

	public void setNewOrderMap(Map<Long, DynamicObject> newOrderMap) {
		this.newOrderMap = newOrderMap;
	}

	public Map<Long, Long> getOrderEntryReflexMap() {
		if (this.orderEntryReflexMap == null) {
			this.orderEntryReflexMap = new HashMap<>(16);
		}
		return this.orderEntryReflexMap;
	}

	public void setOrderEntryReflexMap(Map<Long, Long> orderEntryReflexMap) {
		this.orderEntryReflexMap = orderEntryReflexMap;
	}

	public Map<Long, Long> getSegSplitToSourceEntry() {
		if (this.segSplitToSourceEntry == null) {
			this.segSplitToSourceEntry = new HashMap<>(16);
		}
		return this.segSplitToSourceEntry;
	}

	public void setSegSplitToSourceEntry(Map<Long, Long> segSplitToSourceEntry) {
		this.segSplitToSourceEntry = segSplitToSourceEntry;
	}

	public Map<Long, Long> getOrderEntryToSegSplit() {
		if (this.orderEntryToSegSplit == null) {
			this.orderEntryToSegSplit = new HashMap<>(16);
		}
		return this.orderEntryToSegSplit;
	}

	public void setOrderEntryToSegSplit(Map<Long, Long> orderEntryToSegSplit) {
		this.orderEntryToSegSplit = orderEntryToSegSplit;
	}

	public Map<Long, DynamicObject> getSegSplitToNewOrder() {
		if (this.segSplitToNewOrder == null) {
			this.segSplitToNewOrder = new HashMap<>(16);
		}
		return this.segSplitToNewOrder;
	}

	public void setSegSplitToNewOrder(Map<Long, DynamicObject> segSplitToNewOrder) {
		this.segSplitToNewOrder = segSplitToNewOrder;
	}

	public Map<Long, Long> getOrderReflexMap() {
		if (this.orderReflexMap == null) {
			this.orderReflexMap = new HashMap<>(16);
		}
		return this.orderReflexMap;
	}

	public void setOrderReflexMap(Map<Long, Long> orderReflexMap) {
		this.orderReflexMap = orderReflexMap;
	}

	public Map<Long, List<DynamicObject>> getEntryOrderListReflexMap() {
		if (this.entryOrderListReflexMap == null) {
			this.entryOrderListReflexMap = new HashMap<>(16);
		}
		return this.entryOrderListReflexMap;
	}

	public void setEntryOrderListReflexMap(Map<Long, List<DynamicObject>> entryOrderListReflexMap) {
		this.entryOrderListReflexMap = entryOrderListReflexMap;
	}

	public Map<Long, Long> getOrderEntryReflexTechId() {
		if (this.orderEntryReflexTechId == null) {
			this.orderEntryReflexTechId = new HashMap<>(16);
		}
		return this.orderEntryReflexTechId;
	}

	public void setOrderEntryReflexTechId(Map<Long, Long> orderEntryReflexTechId) {
		this.orderEntryReflexTechId = orderEntryReflexTechId;
	}

	public Map<Long, Long> getEntryToOrder() {
		if (this.entryToOrder == null) {
			this.entryToOrder = new HashMap<>(16);
		}
		return this.entryToOrder;
	}

	public void setEntryToOrder(Map<Long, Long> entryToOrder) {
		this.entryToOrder = entryToOrder;
	}

	public Map<Long, DynamicObject> getEntryToStock() {
		if (this.entryToStock == null) {
			this.entryToStock = new HashMap<>(16);
		}
		return this.entryToStock;
	}

	public void setEntryToStock(Map<Long, DynamicObject> entryToStock) {
		this.entryToStock = entryToStock;
	}

	/**
	 * As with newOrderEntryMap, the per-stock List values are not created here and must be put in
	 * before ids can be appended to them.
	 */
	public Map<Long, List<Long>> getStockToReturnEntryIdMap() {
		if (this.stockToReturnEntryIdMap == null) {
			this.stockToReturnEntryIdMap = new HashMap<>(16);
		}
		return this.stockToReturnEntryIdMap;
	}

	public void setStockToReturnEntryIdMap(Map<Long, List<Long>> stockToReturnEntryIdMap) {
		this.stockToReturnEntryIdMap = stockToReturnEntryIdMap;
	}

	public Map<Long, Map<String, Object>> getstockToReturnValueMap() {
		if (this.stockToReturnValueMap == null) {
			this.stockToReturnValueMap = new HashMap<>(16);
		}
		return this.stockToReturnValueMap;
	}

	public void setstockToReturnValueMap(Map<Long, Map<String, Object>> stockToReturnValueMap) {
		this.stockToReturnValueMap = stockToReturnValueMap;
	}

	/**
	 * No lazy creation here, so this returns null until setLockContext is called.
	 */
	public PageCache getLockContext() {
		return lockContext;
	}

	public void setLockContext(PageCache lockContext) {
		this.lockContext = lockContext;
	}

	public Map<Long, BigDecimal> getEntrySegresAuxQty() {
		if (this.entrySegresAuxQty == null) {
			this.entrySegresAuxQty = new HashMap<>(16);
		}
		return entrySegresAuxQty;
	}

	public void setEntrySegresAuxQty(Map<Long, BigDecimal> entrySegresAuxQty) {
		this.entrySegresAuxQty = entrySegresAuxQty;
	}

	public Map<Long, Long> getProorderEntryIdToStockId() {
		return proorderEntryIdToStockId;
	}

	public void setProorderEntryIdToStockId(Map<Long, Long> proorderEntryIdToStockId) {
		this.proorderEntryIdToStockId = proorderEntryIdToStockId;
	}

	public Map<Long, String> getStockEntryIdAndLotNum() {
		return stockEntryIdAndLotNum;
	}

	public void setStockEntryIdAndLotNum(Map<Long, String> stockEntryIdAndLotNum) {
		this.stockEntryIdAndLotNum = stockEntryIdAndLotNum;
	}
}
