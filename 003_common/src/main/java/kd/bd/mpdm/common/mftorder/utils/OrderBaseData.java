/*
 * Holds the state shared by one component-list generation run. Its lookup maps are keyed mostly by
 * order entry ID, or by organization and then material master. It also keeps run-wide values such
 * as user, bill type and dates, and collects stock records to save, update and delete. Loaders
 * fill it through setters or through the live maps that getters return, and later steps read it
 * through keyed getters. Getters hand out the stored maps and lists themselves, so whatever a
 * caller adds through them changes this cache directly.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.coderule.api.CodeRuleInfo;

/**
 * 生成组件清单时一次运行的数据缓存：工单、分录、BOM分录、物料生产/计划信息、供应、仓库以及生成结果
 */
public class OrderBaseData {

    /** 工单分录ID - 工单 */
    private Map<Long, DynamicObject> orderMap = new HashMap<>(16);
    /** 工单分录ID - 工单分录 */
    private Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
    /**
     * Order entry IDs kept as a list so their order is preserved; it is set separately from the
     * two entry maps and is not checked against them.
     */
    private List<Long> orderEntryList = new ArrayList<>(16);
    /**
     * Message text keyed by order entry ID; it starts empty and is filled by callers through the
     * map the getter returns.
     */
    private Map<Long, String> orderErrInfoMap = new HashMap<>(16);
    /** 组织 - (物料 - 损耗率公式) */
    private Map<Long, Object> orgMasterWastMap = new HashMap<>(16);
    /** 组织 - (物料 - 生产信息) */
    private Map<Long, Object> orgMaterialMftInfoMap = new HashMap<>(16);
    /** 组织 - (物料 - 计划信息) */
    private Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = new HashMap<>(16);
    /** 供应组织 - 货主 */
    private Map<Long, Object> supplyMap = new HashMap<>(16);
    /**
     * BOM entry rows keyed by Long ID; they are only exposed as a whole map, with no keyed getter.
     */
    private Map<Long, DynamicObject> bomEntryMap = new HashMap<>(16);
    private Map<Long, DynamicObject> planStockMap = new HashMap<>(16);
    /**
     * Keyed by the transaction type's primary key typed as Object, so lookups must use the same
     * key type the loader stored, since a Long 100 key and an Integer 100 key do not match.
     */
    private Map<Object, DynamicObject> wwTranMap = new HashMap<>(16);
    private Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<>(16);
    /** 组织 - 仓库来源 */
    private Map<String, Object> warehouseOrgMap = new HashMap<>(16);
    /**
     * Each Long key can map to several stock records, hence a list per key.
     */
    private Map<Long, List<DynamicObject>> mftStockHeadMap = new HashMap<>(16);
    private Map<Long, DynamicObject> stockMap = new HashMap<>(16);
    /**
     * Lazily filled cache behind getWcBlackWHMap; it has no setter and starts empty.
     */
    private Map<Long, DynamicObject> wcMap = new HashMap<>(16);
    /**
     * Filled by callers through its getter, for example with the result of
     * PlanScopeHelper.getSupplynetworkMap, keyed by supply network primary key.
     */
    private Map<Object, DynamicObject> supplynetworkMap = new HashMap<>(16);
    /**
     * Unlike the other maps this starts null until setSupplyInfos is called; PlanScopeHelper
     * checks for null and then uses the material production info's warehouse.
     */
    private Map<String, Map<String, Long>> supplyInfos;
    private Map<Object, Object> progEntryMap = new HashMap<>(16);
    /** 扩展插件配置：扩展点 - 配置（classpath） */
    private Map<String, DynamicObject> expandConfigMap = new HashMap<>(4);
    /**
     * Stock records to insert, collected by the run and saved by the caller.
     */
    private List<DynamicObject> saveStocks = new ArrayList<>(16);
    /**
     * Stock records to update; there is no setter, so callers add to the returned list.
     */
    private List<DynamicObject> updateStocks = new ArrayList<>(16);
    /**
     * A set, so an order entry ID added twice is recorded once.
     */
    private Set<Long> deleteOrderEntryIds = new HashSet<>(16);
    private DynamicObject ordertostockDym;
    private Object billtypeObj;
    private Object user;
    private Date nowDate;
    private Date expendBomTime;

    public Map<Long, DynamicObject> getOrderMap() {
        return orderMap;
    }

    public void setOrderMap(Map<Long, DynamicObject> orderMap) {
        this.orderMap = orderMap;
    }

    /**
     * Keyed by entry ID rather than order ID, so every entry of one order maps to that same order;
     * an unknown ID returns null.
     */
    public DynamicObject getOrderByEntryId(Long orderEntryId) {
        return orderMap.get(orderEntryId);
    }

    public Map<Long, DynamicObject> getOrderEntryMap() {
        return orderEntryMap;
    }

    public void setOrderEntryMap(Map<Long, DynamicObject> orderEntryMap) {
        this.orderEntryMap = orderEntryMap;
    }

    public DynamicObject getOrderEntry(Long orderEntryId) {
        return orderEntryMap.get(orderEntryId);
    }

    public List<Long> getOrderEntryList() {
        return orderEntryList;
    }

    public void setOrderEntryList(List<Long> orderEntryList) {
        this.orderEntryList = orderEntryList;
    }

    public Map<Long, String> getOrderErrInfoMap() {
        return orderErrInfoMap;
    }

    public void setOrderErrInfoMap(Map<Long, String> orderErrInfoMap) {
        this.orderErrInfoMap = orderErrInfoMap;
    }

    public Map<Long, Object> getOrgMasterWastMap() {
        return orgMasterWastMap;
    }

    public void setOrgMasterWastMap(Map<Long, Object> orgMasterWastMap) {
        this.orgMasterWastMap = orgMasterWastMap;
    }

    /**
     * Two-level lookup: the organization's inner map, then the master ID. It returns null when
     * either level is missing. The inner map must hold String values, because the cast is
     * unchecked and a wrong type would only fail where the result is used.
     */
    public String getOrgMasterWast(Long orgId, Long masterId) {
        Map<Long, String> masterWastMap = (Map<Long, String>) orgMasterWastMap.get(orgId);
        return masterWastMap == null ? null : masterWastMap.get(masterId);
    }

    public Map<Long, Object> getOrgMaterialMftInfoMap() {
        return orgMaterialMftInfoMap;
    }

    public void setOrgMaterialMftInfoMap(Map<Long, Object> orgMaterialMftInfoMap) {
        this.orgMaterialMftInfoMap = orgMaterialMftInfoMap;
    }

    /**
     * Same two-level lookup as the wastage formula, with the inner map cast unchecked to
     * DynamicObject values.
     */
    public DynamicObject getOrgMaterialMftInfo(Long orgId, Long masterId) {
        Map<Long, DynamicObject> mftInfoMap = (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(orgId);
        return mftInfoMap == null ? null : mftInfoMap.get(masterId);
    }

    public Map<Long, Map<Long, DynamicObject>> getOrgMaterialPlanInfoMap() {
        return orgMaterialPlanInfoMap;
    }

    public void setOrgMaterialPlanInfoMap(Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap) {
        this.orgMaterialPlanInfoMap = orgMaterialPlanInfoMap;
    }

    /**
     * Typed map, so no cast is needed; it returns null if the organization or the master is
     * absent.
     */
    public DynamicObject getOrgMaterialPlanInfo(Long orgId, Long masterId) {
        Map<Long, DynamicObject> planInfoMap = orgMaterialPlanInfoMap.get(orgId);
        return planInfoMap == null ? null : planInfoMap.get(masterId);
    }

    public Map<Long, Object> getSupplyMap() {
        return supplyMap;
    }

    public void setSupplyMap(Map<Long, Object> supplyMap) {
        this.supplyMap = supplyMap;
    }

    /**
     * Returns null for a supply organization that was never loaded.
     */
    public Object getSupply(Long supplyOrgId) {
        return supplyMap.get(supplyOrgId);
    }

    public Map<Long, DynamicObject> getBomEntryMap() {
        return bomEntryMap;
    }

    public void setBomEntryMap(Map<Long, DynamicObject> bomEntryMap) {
        this.bomEntryMap = bomEntryMap;
    }

    public Map<Long, DynamicObject> getPlanStockMap() {
        return planStockMap;
    }

    public void setPlanStockMap(Map<Long, DynamicObject> planStockMap) {
        this.planStockMap = planStockMap;
    }

    public void setWwTranMap(Map<Object, DynamicObject> wwTranMap) {
        this.wwTranMap = wwTranMap;
    }

    /**
     * 委外事务类型，参数可为事务类型或其ID
     */
    public DynamicObject getWwTranMapById(Object tran) {
        // Passing a transaction type object whose primary key is 100L, or passing 100L itself,
        // reads the same key 100L.
        Object tranId = tran instanceof DynamicObject ? ((DynamicObject) tran).getPkValue() : tran;
        return wwTranMap.get(tranId);
    }

    public void setCodeRuleInfoMap(Map<String, CodeRuleInfo> codeRuleInfoMap) {
        this.codeRuleInfoMap = codeRuleInfoMap;
    }

    public Map<String, Object> getWarehouseOrgMap() {
        return warehouseOrgMap;
    }

    public void setWarehouseOrgMap(Map<String, Object> warehouseOrgMap) {
        this.warehouseOrgMap = warehouseOrgMap;
    }

    public Map<Long, List<DynamicObject>> getMftStockHeadMap() {
        return mftStockHeadMap;
    }

    public void setMftStockHeadMap(Map<Long, List<DynamicObject>> mftStockHeadMap) {
        this.mftStockHeadMap = mftStockHeadMap;
    }

    public Map<Long, DynamicObject> getStockMap() {
        return stockMap;
    }

    public void setStockMap(Map<Long, DynamicObject> stockMap) {
        this.stockMap = stockMap;
    }

    /**
     * 工作中心（含线边仓），同一次运行内只读取一次
     */
    public DynamicObject getWcBlackWHMap(Long workCenterId) {
        // The first call for an ID queries the helper and stores the result, and later calls reuse
        // it. If the helper returns null, computeIfAbsent stores nothing, so the query runs again
        // on the next call.
        return wcMap.computeIfAbsent(workCenterId, WorkcenterQueryHelper::getDataCacheByID);
    }

    public Map<Object, DynamicObject> getSupplynetworkMap() {
        return supplynetworkMap;
    }

    public Map<String, Map<String, Long>> getSupplyInfos() {
        return supplyInfos;
    }

    public void setSupplyInfos(Map<String, Map<String, Long>> supplyInfos) {
        this.supplyInfos = supplyInfos;
    }

    public Map<Object, Object> getProgEntryMap() {
        return progEntryMap;
    }

    /**
     * There is no setter; callers put configurations into the map this returns.
     */
    public Map<String, DynamicObject> getExpandConfigMap() {
        return expandConfigMap;
    }

    public List<DynamicObject> getSaveStocks() {
        return saveStocks;
    }

    public void setSaveStocks(List<DynamicObject> saveStocks) {
        this.saveStocks = saveStocks;
    }

    public List<DynamicObject> getUpdateStocks() {
        return updateStocks;
    }

    /**
     * IDs of order entries whose stock records are to be removed; callers add to this set
     * directly.
     */
    public Set<Long> getDeleteOrderEntryIds() {
        return deleteOrderEntryIds;
    }

    public DynamicObject getOrdertostockDym() {
        return ordertostockDym;
    }

    public void setOrdertostockDym(DynamicObject ordertostockDym) {
        this.ordertostockDym = ordertostockDym;
    }

    public Object getBilltypeObj() {
        return billtypeObj;
    }

    public void setBilltypeObj(Object billtypeObj) {
        this.billtypeObj = billtypeObj;
    }

    public Object getUser() {
        return user;
    }

    public void setUser(Object user) {
        this.user = user;
    }

    public Date getNowDate() {
        return nowDate;
    }

    public void setNowDate(Date nowDate) {
        this.nowDate = nowDate;
    }

    public Date getExpendBomTime() {
        return expendBomTime;
    }

    public void setExpendBomTime(Date expendBomTime) {
        this.expendBomTime = expendBomTime;
    }
}
