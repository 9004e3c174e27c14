package kd.bd.mpdm.common.mftorder.utils;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.business.RequireTypeUtil;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Builds and updates stock entries for manufacturing orders: sets warehouses,
 * supply data and backflush settings.
 */
public class CreateStockUtils {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(CreateStockUtils.class);


    /**
     * 生产应用参数
     */
    private static final Map<String, Map<String, Object>> pmAppParameterMap = new HashMap<>(10);

    /**
     * 获取供应数据映射 发料组织，BOM组织、发料仓库、发料货位等信息
     *
     * @param saveBomStocks
     * @param baseData
     * @param params        返回值：{物料生产管理信息ID+生产组织ID+BOM版本ID+BOM子项ID : [BOM子项, 物料生产管理信息, 生产组织, BOM版本, 发料组织]}
     * @return void 返回类型
     * @see CreateStockUtils
     */
    private static void getSupplyParams(List<DynamicObject> saveBomStocks, OrderBaseData baseData,
                                        Map<String, LinkedList<Object>> params) {
        Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
        for (DynamicObject saveBomStock : saveBomStocks) {
            DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
            // The order entry must exist in baseData, because its manuversion is read without a
            // null check.
            Long orderEntryId = getPkid(saveBomStock.get("orderentryid"));
            DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
            DynamicObject manuVersiontInfo = orderEntry.getDynamicObject("manuversion");
            DynamicObject org = saveBomStock.getDynamicObject("org");
            // The production org pk is cast to Long.
            Long orgId = (Long) org.getPkValue();
            for (DynamicObject stockEntry : stockEntrys) {
                Long masterid = getPkid(stockEntry.get("materielmasterid"));
                // 根据物料ID和生产组织ID，获取物料生产管理信息
                DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
                Long bomEntryId = getPkid(stockEntry.get("bomentryid"));
                DynamicObject bomEntry = bomEntryMap.get(bomEntryId);
                // 存在内部关联采购的发货组织时，取该组织的物料生产管理信息
                DynamicObject innerOrg = getinnerOrg(baseData, orgId, masterid);
                // When the material has an inner supply org, that org's production info replaces
                // the production org's. If that lookup yields null, the key below uses 0.
                if (innerOrg != null) {
                    materialmftInfo = baseData.getOrgMaterialMftInfo(getPkid(innerOrg), masterid);
                }
                // 获取物料生产管理信息ID
                Long entrymaterialId = materialmftInfo == null ? 0L : materialmftInfo.getLong("id");
                Long manuVersionId = manuVersiontInfo == null ? 0L : manuVersiontInfo.getLong("id");
                // BOM物料：生产组织您物料生产管理信息对应的org
                StringBuilder keystr = new StringBuilder(150);
                // The key joins the material production info id, production org id, BOM version id
                // and BOM entry id with no separator. A missing production info or version
                // contributes 0; for example ids 7, 100, 0 and 55 give "7100055".
                keystr.append(entrymaterialId).append(org.getPkValue()).append(manuVersionId).append(bomEntryId);
                // The same key can recur, and each pass appends five more items in a fixed order:
                // BOM entry, material production info, production org, BOM version, supply org.
                // The list length is therefore always a multiple of five, and readers must take
                // items by position.
                LinkedList param = params.computeIfAbsent(keystr.toString(), k -> new LinkedList());
                param.add(bomEntry);// 标准BOM子项
                param.add(materialmftInfo);// 物料生产管理信息
                param.add(org);// 生产组织——默认供应组织
                param.add(manuVersiontInfo);// BOM版本
                param.add(innerOrg);// 发料（Supply）组织
            }
        }
    }

    /**
     * 汇总map sets
     *
     * @param orgMasterSet
     * @param orgkey
     * @param masteridValue
     * @return void 返回类型
     * @see CreateStockUtils
     */
    private static void putMapSet(Map<Long, Set<Long>> orgMasterSet, Long orgkey, Long masteridValue) {
        Set<Long> masteridSet = orgMasterSet.get(orgkey);
        // A set is created on the first id for an org; putting it back is then needed to register
        // it.
        if (masteridSet == null) {
            masteridSet = new HashSet<>(16);
        }
        masteridSet.add(masteridValue);
        orgMasterSet.put(orgkey, masteridSet);
    }


    /**
     * Stock中获取物料生产管理信息
     *
     * @param orgId
     * @param orgMaterialMftInfoMap
     * @param orgMasterMap
     * @param supplyOrgIdSet
     * @return void 返回类型
     * @see CreateStockUtils
     */
    public static void getMaterialMftInfoByMaster(Long orgId, Map<Long, Object> orgMaterialMftInfoMap,
                                                  Map<Long, Set<Long>> orgMasterMap, Set<Long> supplyOrgIdSet) {
        // 物料
        Set<Long> masterSet = orgMasterMap.get(orgId);
        Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);
        Map<Long, DynamicObject> materialMftInfoMap = (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(orgId);
        if (materialMftInfoMap == null) {
            materialMftInfoMap = new HashMap<>(16);
        }
        for (Map.Entry<Object, DynamicObject> loadMap : mftMap.entrySet()) {
            DynamicObject load = loadMap.getValue();
            if (load == null) {
                continue;
            }
            DynamicObject master = load.getDynamicObject("masterid");
            // 获取物料编号
            load.set("number", master.get("number"));
            // Keyed by master id; a later record for the same master replaces the earlier one.
            materialMftInfoMap.put((Long) master.getPkValue(), load);
            // 获取供应组织——内部关联采购供货组织
            DynamicObject supply = load.getDynamicObject("supplyorgunitid");
            if (supply != null) {
                // Supply org ids are collected into the caller's set across all calls.
                supplyOrgIdSet.add((Long) supply.getPkValue());
            }
        }
        // Stored back so that a map created on the first call is kept.
        orgMaterialMftInfoMap.put(orgId, materialMftInfoMap);
    }

    /**
     * 获取主物料
     *
     * @param orgId
     * @param materialIdSet {物料主ID}
     * @return java.util.Map<java.lang.Object, kd.bos.dataentity.entity.DynamicObject>
     * @see CreateStockUtils
     */
    public static Map<Object, DynamicObject> getMaterialByMftInfo(Long orgId, Set<Long> materialIdSet) {
        // Copies the Long ids into a Set<Object>, the type the query helper takes.
        Set<Object> materialSet = new HashSet<>(materialIdSet.size());
        Iterator<Long> iterator = materialIdSet.iterator();
        Long materialid;
        while (iterator.hasNext()) {
            materialid = iterator.next();
            materialSet.add(materialid);
        }
        Map<Object, DynamicObject> materialMap = MaterialQueryHelper.getDataCacheBySet(materialSet);
        materialMap = MaterialQueryHelper.getDataCacheBySet(materialSet);
        logger.info("getMaterialByMftInfo--materialMap---" + materialMap.keySet());
        return materialMap;
    }


    /**
     * 获取物料计划信息
     *
     * @param orgId
     * @param orgMasterWastMap
     * @param orgMaterialPlanInfoMap
     * @param orgMasterMap
     * @return void
     * @see CreateStockUtils
     */
    public static void getMaterialPlanInfoByMaster(Long orgId, Map<Long, Object> orgMasterWastMap,
                                                   Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap,
                                                   Map<Long, Set<Long>> orgMasterMap, OrderBaseData baseData) {
        // 物料
        Set<Long> masterSet = orgMasterMap.get(orgId);
        Map<Object, DynamicObject> planMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);
        Map<Long, String> masterWastagerateformulaMap = (Map<Long, String>) orgMasterWastMap.get(orgId);
        if (masterWastagerateformulaMap == null) {
            masterWastagerateformulaMap = new HashMap<>(16);
        }
        Map<Long, DynamicObject> materialPlanInfoMap = orgMaterialPlanInfoMap.computeIfAbsent(orgId, k -> new HashMap<>(16));
        for (Map.Entry<Object, DynamicObject> loadMap : planMap.entrySet()) {
            DynamicObject load = loadMap.getValue();
            if (load == null) {
                continue;
            }
            long materialmasterid = (Long) load.getDynamicObject("masterid").getPkValue();
            // The wastage rate formula is keyed by master id and may be null.
            masterWastagerateformulaMap.put(materialmasterid, load.getString("wastagerateformula"));
            materialPlanInfoMap.put(materialmasterid, load);
        }
        Map<Object, DynamicObject> supplynetworkMap = baseData.getSupplynetworkMap();
        // Built from every plan info gathered for this org so far, not only this call's, and
        // merged into the shared map.
        supplynetworkMap.putAll(PlanScopeHelper.getSupplynetworkMap(materialPlanInfoMap.values()));
        // Stored back so that a map created on the first call is kept.
        orgMasterWastMap.put(orgId, masterWastagerateformulaMap);
    }

    /**
     * 获取工作中心
     *
     * @param stockEntry
     * @param orderEntry
     * @param baseData
     * @param orgId
     * @return java.util.Map<java.lang.String,kd.bos.dataentity.entity.DynamicObject>
     * @see CreateStockUtils
     */
    public static Map<String, DynamicObject> getworkCenter(DynamicObject stockEntry, DynamicObject orderEntry, OrderBaseData baseData, Long orgId) {
        Map<String, DynamicObject> workCenterMap = new HashMap<>(2);
        // The cache is local to this call, so it is shared only between the two lookups below.
        Map<String, Object> cacheMap = new HashMap<>(16);
        //工作中心
        DynamicObject workCenter = null;
        // workcenter wins over productline when the order entry has both properties.
        if (orderEntry.containsProperty("workcenter")) {
            workCenter = orderEntry.getDynamicObject("workcenter");
        } else if (orderEntry.containsProperty("productline")) {//产线
            workCenter = orderEntry.getDynamicObject("productline");
        }
        logger.info("getworkCenter--orderEntry---工作中心--" + workCenter);
        // A missing work center gives id 0, and no lookup is done.
        Long wcID = (workCenter == null ? Long.valueOf("0") : (Long) workCenter.getPkValue());
        if (wcID != 0) {
            if (baseData == null) {
                if (cacheMap.containsKey("wh_" + wcID)) {
                    workCenter = (DynamicObject) cacheMap.get("wh_" + wcID);
                } else {
                    workCenter = WorkcenterQueryHelper.getDataCacheByID(wcID);
                    cacheMap.put("wh_" + wcID, workCenter);
                }
            } else {
                // With baseData present, work centers come from its map instead of a query.
                workCenter = baseData.getWcBlackWHMap(wcID);
            }
        }
        //分录
        //分录的工作中心
        DynamicObject workCenterEntryDym = null;
        Object workCenterEntry = null;
        if (stockEntry.containsProperty("oprworkcenter")) {
            workCenterEntry = stockEntry.get("oprworkcenter");
        }
        Long entryWcID = 0L;
        if (workCenterEntry != null) {
            // oprworkcenter may hold either a loaded object or a bare Long id.
            if (workCenterEntry instanceof DynamicObject) {
                entryWcID = (Long) ((DynamicObject) workCenterEntry).getPkValue();
            } else {
                entryWcID = (Long) workCenterEntry;
            }
        }
        if (entryWcID != 0) {
            if (baseData == null) {
                if (cacheMap.containsKey("wh_" + entryWcID)) {
                    workCenterEntryDym = (DynamicObject) cacheMap.get("wh_" + entryWcID);
                } else {
                    workCenterEntryDym = WorkcenterQueryHelper.getDataCacheByID(entryWcID);
                    cacheMap.put("wh_" + entryWcID, workCenterEntry);
                }
            } else {
                workCenterEntryDym = baseData.getWcBlackWHMap(entryWcID);
            }
        }
        // Both keys are always present; either value may be null.
        workCenterMap.put("workCenter", workCenter);
        workCenterMap.put("workCenterEntryDym", workCenterEntryDym);
        return workCenterMap;
    }

    /**
     * 获取工作中心和应用参数中的是否倒冲
     *
     * @param isbackflush
     * @param stockEntry
     * @param baseData
     * @param orderEntry
     * @param orgId
     * @return 是否倒冲
     * @see CreateStockUtils
     */
    public static Object getIsbackflush(Object isbackflush, DynamicObject stockEntry, OrderBaseData baseData, DynamicObject orderEntry, Long orgId) {
        // Only "B" can be turned into "A". Any other value, including null, is returned unchanged.
        if (!Objects.isNull(isbackflush) && "B".equals(isbackflush.toString())) {
            String stockName = ((DynamicObject) stockEntry.getParent()).getDataEntityType().getName();
            String paramKey = stockName + "@@" + orgId;
            Map<String, Object> parameterMap = new HashMap<>(16);
            // Parameters are cached in a static map per entity name and org, e.g. "<entity>@@100".
            // Nothing in this class removes entries, so each key is loaded once.
            if (pmAppParameterMap.containsKey(paramKey)) {
                parameterMap = pmAppParameterMap.get(paramKey);
            } else {
                parameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(orgId, stockName);
                pmAppParameterMap.put(paramKey, parameterMap);
            }
            Object fwarehousesource = parameterMap.get("fwarehousesource");
            // Work center flags override the value only when the parameter source is "0".
            if (fwarehousesource != null && "0".equals(fwarehousesource.toString())) {
                //工作中心的是否倒冲
                Map<String, DynamicObject> workCenterMap = CreateStockUtils.getworkCenter(stockEntry, orderEntry, baseData, orgId);
                DynamicObject workCenter = workCenterMap.get("workCenter");
                DynamicObject workCenterEntryDym = workCenterMap.get("workCenterEntryDym");
                // The order's work center is checked before the entry's operation work center.
                // Either one with flag "0" yields "A".
                if (workCenter != null && "0".equals(workCenter.getString("backflushflag"))) {
                    isbackflush = "A";//不倒冲
                } else if (workCenterEntryDym != null && "0".equals(workCenterEntryDym.getString("backflushflag"))) {
                    isbackflush = "A";//不倒冲
                }
            }
        }
        return isbackflush;
    }

    public static Boolean isNeedIsbackflushChange(DynamicObject stockEntry, Long orgId) {
        Boolean change = Boolean.FALSE;
        String stockName = ((DynamicObject) stockEntry.getParent()).getDataEntityType().getName();
        String paramKey = stockName + "@@" + orgId;
        Map<String, Object> parameterMap = new HashMap<>(16);
        if (pmAppParameterMap.containsKey(paramKey)) {
            parameterMap = pmAppParameterMap.get(paramKey);
        } else {
            parameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(orgId, stockName);
            pmAppParameterMap.put(paramKey, parameterMap);
        }
        Object fwarehousesource = parameterMap.get("fwarehousesource");
        // TRUE only when the parameter source is exactly "0"; a missing parameter gives FALSE.
        if (fwarehousesource != null && "0".equals(fwarehousesource.toString())) {
            change = Boolean.TRUE;
        }
        return change;
    }

    //按生产组织的物料生产信息确定是否倒冲；不倒冲时按物料生产信息设置发料仓库，否则按默认规则设置仓库
    public static void updateSetWareHouse(DynamicObject stockEntry, DynamicObject orderEntry, OrderBaseData baseData, String materialsource, DynamicObject mtfOrg, DynamicObject transactiontype) {
        DynamicObject materialold = (DynamicObject) stockEntry.getDynamicObject("materialid");
        DynamicObject masterid = (DynamicObject) materialold.getDynamicObject("masterid");
        // Loaded by the material's own pk. It is kept only as a fallback when no audited, enabled
        // record matches the filters below.
        DynamicObject materialinfoold = BusinessDataServiceHelper.loadSingle(materialold.getPkValue(), "bd_materialmftinfo");
        QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", (Long) mtfOrg.getPkValue());
        DynamicObject[] materialinfos = BusinessDataServiceHelper.load("bd_materialmftinfo", "supplyorgunitid,warehouse,location,outstorageunit,outwarehouse,outwarelocation,issuemode,isbackflush,iskeypart,isquotacontrol,issinhighlimit,issinlowlimit,isstockallot,isbulkmaterial,createorg", new QFilter[]{filter, orgFilter});
        DynamicObject materialinfo = materialinfoold;
        if (materialinfos != null && materialinfos.length > 0) {
            // Prefer the record created by the production org itself. Otherwise fall back to the
            // first record the org filter allows.
            materialinfo = Arrays.stream(materialinfos).filter(d -> Long.parseLong(d.getDynamicObject("createorg").getPkValue().toString()) == (Long) mtfOrg.getPkValue()).findFirst().orElseGet(
                    () -> {
                        return materialinfos[0];
                    }
            );
        }

        Boolean needIsbackflushChange = CreateStockUtils.isNeedIsbackflushChange(stockEntry, mtfOrg.getLong("id"));
        // Nothing on the stock entry changes unless the org's parameter source is "0".
        if (needIsbackflushChange) {
            // baseData is passed as null, so work centers are read through WorkcenterQueryHelper
            // rather than the order's cached data.
            Object isbackflush = CreateStockUtils.getIsbackflush(materialinfo.getString("isbackflush"), stockEntry, null, orderEntry, mtfOrg.getLong("id"));
            stockEntry.set("isbackflush", isbackflush);
            Object backflushtime = null;
            if (Boolean.valueOf(Objects.nonNull(transactiontype))) {
                backflushtime = transactiontype.get("backflushtime");
            }
            // "A" means no backflush: the backflush time is cleared and the issue warehouse comes
            // from the production info. Any other value takes the transaction type's backflush
            // time and the default warehouse rule.
            if ("A".equals(stockEntry.getString("isbackflush"))) {
                stockEntry.set("backflushtime", null);
                setWareHouseByMaterialSource(materialinfo, null, materialsource, stockEntry);
            } else {
                stockEntry.set("backflushtime", backflushtime);
                CreateStockUtils.setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
            }
        }
    }

    //按BOM子项确定是否倒冲；不倒冲时按BOM子项设置发料仓库
    public static void setSourcebomEntry(DynamicObject stockEntry, DynamicObject orderEntry, OrderBaseData baseData, DynamicObject mtfOrg, DynamicObject transactiontype, Map<Long, DynamicObject> entryMap) {
        // transactiontype is read here, so it must not be null on this path.
        String materialsource = transactiontype.getString("materialsource");
        // Material source "B" takes backflush and warehouse from the material production info
        // instead of the BOM entry.
        if ("B".equals(materialsource)) {
            updateSetWareHouse(stockEntry, orderEntry, baseData, materialsource, mtfOrg, transactiontype);
        } else {
            Long bomeid = stockEntry.getLong("bomentryid");
            Boolean needIsbackflushChange = CreateStockUtils.isNeedIsbackflushChange(stockEntry, mtfOrg.getLong("id"));
            // If the stock entry's BOM entry is not in entryMap, the stock entry is left as it is.
            if (needIsbackflushChange && entryMap.containsKey(bomeid)) {
                DynamicObject bomentry = (DynamicObject) entryMap.get(bomeid);
                Object isbackflush = CreateStockUtils.getIsbackflush(bomentry.getString("entryisbackflush"), stockEntry, null, orderEntry, mtfOrg.getLong("id"));
                stockEntry.set("isbackflush", isbackflush);
                Object backflushtime = null;
                if (Boolean.valueOf(Objects.nonNull(transactiontype))) {
                    backflushtime = transactiontype.get("backflushtime");
                }
                if ("A".equals(stockEntry.getString("isbackflush"))) {
                    stockEntry.set("backflushtime", null);
                    setWareHouseByMaterialSource(null, bomentry, materialsource, stockEntry);
                } else {
                    stockEntry.set("backflushtime", backflushtime);
                    CreateStockUtils.setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
                }
            }
        }
    }

    //按方案分录确定是否倒冲；不倒冲时供应组织、发料仓库、仓位取自方案分录
    public static void setSourceProgrameEntry(DynamicObject stockEntry, DynamicObject orderEntry, OrderBaseData baseData, DynamicObject mtfOrg, DynamicObject transactiontype, Map<Long, Map<String, Object>> programeMap) {
        String materialsource = transactiontype.getString("materialsource");
        if ("B".equals(materialsource)) {
            updateSetWareHouse(stockEntry, orderEntry, baseData, materialsource, mtfOrg, transactiontype);
        } else {
            Long progentryid = stockEntry.getLong("progentryid");
            Boolean needIsbackflushChange = CreateStockUtils.isNeedIsbackflushChange(stockEntry, mtfOrg.getLong("id"));
            // If the programme entry id is not in programeMap, the stock entry is left as it is.
            if (needIsbackflushChange && programeMap.containsKey(progentryid)) {
                Map<String, Object> entryMap = (Map<String, Object>) programeMap.get(progentryid);
                Object isbackflush = CreateStockUtils.getIsbackflush(entryMap.get("entryisbackflush"), stockEntry, null, orderEntry, mtfOrg.getLong("id"));
                stockEntry.set("isbackflush", isbackflush);
                Object backflushtime = null;
                if (Boolean.valueOf(Objects.nonNull(transactiontype))) {
                    backflushtime = transactiontype.get("backflushtime");
                }
                if ("A".equals(stockEntry.getString("isbackflush"))) {
                    stockEntry.set("backflushtime", null);
                    // Values are copied as they are; a key missing from the programme entry sets
                    // the field to null.
                    stockEntry.set("supplyorgid", entryMap.get("entrysupplyorg"));
                    stockEntry.set("warehouseid", entryMap.get("entrywarehouse"));
                    stockEntry.set("location", entryMap.get("entrylocation"));
                } else {
                    stockEntry.set("backflushtime", backflushtime);
                    CreateStockUtils.setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
                }
            }
        }
    }

    /**
     * 根据订单分录设置领料分录的跟踪信息
     *
     * @param stockEntry
     * @param orderEntry
     * @param stockEntityId
     * @return void
     * @see CreateStockUtils
     */
    public static void setStockEntryFieldByOrderEntry(DynamicObject stockEntry, DynamicObject orderEntry, String stockEntityId) {
        RequireTypeUtil.setTraceInfo(stockEntry, orderEntry);
    }

}
