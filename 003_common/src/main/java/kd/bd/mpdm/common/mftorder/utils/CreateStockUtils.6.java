package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CreateStockUtils {
    /**
     * 主产品与首行分录物料相同时，按订单分录更新备料单首行分录的辅助属性、批号、批次等信息
     */
    private static void  updateStockEntry(DynamicObject orderEntry, DynamicObject stock, String orderName){

        DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
        // Only the first entry is ever updated, and a stock with no entries is left unchanged.
        if(stockEntrys == null || stockEntrys.size() < 1){
            return;
        }
        DynamicObject stockEntry = stockEntrys.get(0);
        DynamicObject mainMaterial=stock.getDynamicObject("productid");
        DynamicObject material=stockEntry.getDynamicObject("materialid");
        // Master ids are compared rather than material ids, so different material records that
        // share one master still match.
        if(mainMaterial == null || material == null || !mainMaterial.getDynamicObject("masterid").getPkValue().equals(material.getDynamicObject("masterid").getPkValue())){
            return;
        }

        // Order names other than these three leave the entry untouched. The purchase order path
        // reads "auxpty" and does not copy the configured code.
        if("pm_om_purorderbill".equals(orderName)) {
            stockEntry.set("childauxpropertyid", orderEntry.get("auxpty"));
            stockEntry.set("batchno", orderEntry.get("batchno"));
            stockEntry.set("lot", orderEntry.get("lot"));
        }
        else if("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)) {
            stockEntry.set("childauxpropertyid", orderEntry.get("auxproperty"));
            stockEntry.set("batchno", orderEntry.get("batchno"));
            stockEntry.set("lot", orderEntry.get("lot"));
            stockEntry.set("entryconfiguredcode", orderEntry.get("configuredcode"));
        }
    }

    private static final Log logger = LogFactory.getLog(CreateStockUtils.class);
    private static final Map<String, Map<String, Object>> pmAppParameterMap = new HashMap<>(10);
    /**
     * 批量生成单据号
     */
    private static void batchSetBillNumber(OrderBaseData baseData,String stockname) {
        List<DynamicObject> saveStocks = baseData.getSaveStocks();
        //按业务单元生成单据号
        Map<Long, DynamicObjectCollection> orgStockNumberMap = new HashMap(16);
        DynamicObjectCollection coll = null;
        for (DynamicObject stocks : saveStocks) {
            Long orgID = stocks.getDynamicObject("org").getLong("id");
            // A stock that already has a bill number other than empty or a single space keeps it
            // and is left out of the grouping.
            if(stocks.get("billno") != null && !(stocks.get("billno")).equals("") && !(stocks.get("billno")).equals(" ")) {
                continue;
            }
            // Stocks without a number are grouped by org id and keep their order from saveStocks
            // within each group.
            if(orgStockNumberMap.containsKey(orgID)){
                coll = orgStockNumberMap.get(orgID);
            } else {
                coll = new DynamicObjectCollection();
            }
            coll.add(stocks);
            orgStockNumberMap.put(orgID, coll);
        }
        for(Map.Entry<Long, DynamicObjectCollection> stockMaps : orgStockNumberMap.entrySet()) {
            Long orgID = stockMaps.getKey();
            coll = stockMaps.getValue();
            // There is one batch request per business unit. The first stock of the group is passed
            // as the data package and the count equals the group size, so numbers[i] belongs to
            // coll.get(i).
            String[] numbers = CodeRuleServiceHelper.getBatchNumber(stockname, coll.get(0), orgID.toString(), coll.size());

            for( int i=0; i<coll.size(); i++ ){
                DynamicObject orderStock = coll.get(i);
                // Each row falls back on its own when the code rule returns fewer numbers than
                // stocks, or a null at that position. For example, 3 stocks with 2 numbers gives
                // the third stock "mo_" followed by its order entry id.
                if ( numbers != null && numbers.length >= i+1 && numbers[i] != null) {
                    orderStock.set("billno", numbers[i]);
                }else{
                    orderStock.set("billno", "mo_" + orderStock.get("orderentryid"));
                }
            }
        }
    }

    /**
     * 获取物料清单分录提前期信息.
     *
     * @param bomentryIDSet 物料分录ids
     * @return 物料分录提前期信息
     */
    private static Map<Long, BigDecimal> getBomEntryLeadTimeMap(Set<Long> bomentryIDSet) {
        // Returns null for null or empty input but an empty map when the cache yields nothing, so
        // callers must handle both.
        if (bomentryIDSet==null || bomentryIDSet.size()<1)
            return null;

        //从缓存中获取物料清单分录所引用的数据，bom cache key ==bom entryID
        Map<Long, DynamicObject> entryMap = MsBomQueryHelper.getBomEntryFromCache(bomentryIDSet);
        Map<Long, BigDecimal> returnMap = new HashMap<Long, BigDecimal>(16);
        if (entryMap != null) {
            BigDecimal leadtime = BigDecimal.ZERO;
            for (Map.Entry<Long, DynamicObject> bomentrys : entryMap.entrySet()) {
                DynamicObject bomentry = bomentrys.getValue();
                //获取物料清单分录提前期信息
                leadtime = bomentry.getBigDecimal("entryleadtime");
                // Entries whose lead time equals exactly 1 are left out, so callers find no key
                // for them. compareTo makes 1 and 1.00 both match.
                if (leadtime.compareTo(BigDecimal.ONE) == 0) {
                    continue;
                }
                //物料清单条目id，物料清单条目提前期
                returnMap.put(bomentry.getLong("id"), leadtime);
            }
        }
        return returnMap;
    }

    /**
     * 获取备料单工作中心
     *
     * @param stock 备料单数据包
     * @return 工作中心ID
     */
    private static String getStockWorkCenterId(DynamicObject stock) {
        if (stock == null) {
            // "0" is returned as the work center id when there is no stock.
            return "0";
        }
        DynamicObject orderEntryF7 = stock.getDynamicObject("orderentryid");
        return getFieldId(orderEntryF7, "workcenter");
    }

    /**
     * 设置收料仓库、发料仓库
     *
     * @param stockEntry     备料单分录
     * @param orderEntry     订单分录
     * @param org            业务单元
     * @param stockName      备料单类型
     */
    public static void getStockWareHouse(DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org, String stockName) {
        Long orgId = getPkid(org);
        Long masterid = getPkid(stockEntry.get("materielmasterid"));
        //使用临时的 baseData 来组织库存计划范围数据
        Set<Long> masterSet = new HashSet<>(16);
        masterSet.add(masterid);
        Map<Object, DynamicObject> planMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);
        Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = new HashMap(16);
        Map<Long, DynamicObject> planInfoMap = new HashMap(16);
        // Plan rows are re-keyed by material master id, and null rows from the cache are skipped.
        for(Map.Entry<Object, DynamicObject> loadMap : planMap.entrySet()){
            DynamicObject load = loadMap.getValue();
            if (load == null)
                continue;
            planInfoMap.put((Long) load.getDynamicObject("masterid").getPkValue(), load);
        }
        OrderBaseData baseData = new OrderBaseData();
        Map<String, Object> warehouseOrgMap = new HashMap<String, Object>(16);
        //获取应用参数中的仓库来源
        Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(orgId, stockName);
        Object warehousesource = pmAppParameterMap.get("fwarehousesource");
        warehouseOrgMap.put(orgId.toString(), warehousesource);
        baseData.setWarehouseOrgMap(warehouseOrgMap);
        Map<Object, DynamicObject> supplynetworkMap = baseData.getSupplynetworkMap();
        supplynetworkMap.putAll(PlanScopeHelper.getSupplynetworkMap(planInfoMap.values()));
        orgMaterialPlanInfoMap.put(orgId, planInfoMap);
        baseData.setOrgMaterialPlanInfoMap(orgMaterialPlanInfoMap);

        //填充收发料仓库、供应商
        Map<Long, Set<Long>> orgMasterSet = new HashMap<Long, Set<Long>>(16);
        putMapSet(orgMasterSet, getPkid(org), masterid);
        // Manufacturing info is loaded for this org and, when one exists, for the inner org, so
        // the fill steps below can read either.
        DynamicObject innerOrg = getinnerOrg(baseData, orgId, masterid);
        if (innerOrg != null) {
            putMapSet(orgMasterSet, getPkid(innerOrg), masterid);
        }
        if (!orgMasterSet.isEmpty()){
            setBaseDataMftInfo(orgMasterSet, baseData);
        }
        boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
        // The material source stays "B" here, because no transact product is consulted on this
        // single-entry path.
        String materialsource="B";
        // Both component list types always take the non plan scope path, even when plan scope is
        // enabled.
        if (usePlanscope && !"om_componentlist".equals(stockName) && !"om_xxcomponentlist".equals(stockName)) {
            Map<String, LinkedList<Object>> params = new HashMap<>(16);
            getSupplyParams(stockEntry,orderEntry,org,baseData,params);

            Map<String, Map<String, Long>> supplyInfos = null;
            if (params.size() > 0) {
                Long startdate = System.currentTimeMillis();
                logger.info("开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist");
                supplyInfos = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(params);
                logger.info("生成组件清单：开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist cost:" + (System.currentTimeMillis() - startdate));
                params.clear();
            }
            // supplyInfos stays null when no parameters were collected, and it is still set on
            // baseData.
            baseData.setSupplyInfos(supplyInfos);

            setStockEntryWareHousePlanScopeAll(stockEntry, baseData, orderEntry, org, materialsource, stockName);
            logger.info("updateWareHouseBefore,warehouseid："+stockEntry.get("warehouseid")+"，outwarehouseid："+stockEntry.get("outwarehouseid"));
            // This runs after the warehouses are filled, so a transfer entry can have its
            // receiving side overwritten. The two logs record the values before and after.
            updateWareHouseFromPlanScope(stockEntry);
            logger.info("updateWareHouseAfter,warehouseid："+stockEntry.get("warehouseid")+"，outwarehouseid："+stockEntry.get("outwarehouseid"));
        } else {
            setStockEntryWareHouseNoPlanScopeAll(stockEntry, baseData, orderEntry, org, materialsource, stockName);
        }
    }

    /**
     * 调拨分录按计划范围判断，需要时以调出组织、仓库、库位更新供货组织和收料仓库、库位
     */
    private static void updateWareHouseFromPlanScope(DynamicObject stockentry) {
        Set<Long> masteridSet = new HashSet<>(16);
        Set<Long> outorgidSet = new HashSet<>(16);
        Set<Long> warehouseIdSet = new HashSet<>(16);
        Set<Long> warehouseOrgIdSet = new HashSet<>(16);
        DynamicObject material = stockentry.getDynamicObject("materialid");
        // Only entries flagged as stock transfer with a material contribute ids. Otherwise both
        // lookups below run with empty sets.
        if (stockentry.getBoolean("isstockallot") && material!=null) {
            masteridSet.add((Long) material.getDynamicObject("masterid").getPkValue());
            addSetValue(outorgidSet, warehouseIdSet, warehouseOrgIdSet, stockentry);
        }

        //按照业务单元、物料master、组织间策略查询组织间策略内容
        Map<Long, Map<Long, Set<Long>>> orgMasterIdPlanscopeMap = getOrgMasterIdPlanscopeMap(outorgidSet, masteridSet);

        //查询所有的货位属性（仓库或组织）
        Map<String, Long> orgWarehousePlanscopeMap = getOrgWarehousePlanscopeMap(warehouseIdSet, warehouseOrgIdSet);

        if (stockentry.getBoolean("isstockallot") && material!=null) {
            Long masterid = (Long) material.getDynamicObject("masterid").getPkValue();
            Object outorgunit = stockentry.get("outorgunitid");
            // Nothing changes when there is no transfer-out org or its string form is "0".
            if (outorgunit == null || "0".equals(outorgunit.toString())) {
                return;
            }
            Long outorgunitId = getPkid(outorgunit);
            Map<Long, Set<Long>> masterIdPlanscopeMap = orgMasterIdPlanscopeMap.get(outorgunitId);
            if (masterIdPlanscopeMap == null) {
                return;
            }
            Set<Long> planscopeSet = masterIdPlanscopeMap.get(masterid);
            // The method also stops when the out org has no plan scope for this material master.
            if (planscopeSet == null)
                return;
            if (getIsNeedChange(stockentry, outorgunitId, orgWarehousePlanscopeMap, planscopeSet)) {
                stockentry.set("supplyorgid", stockentry.get("outorgunitid"));
                stockentry.set("warehouseid", stockentry.get("outwarehouseid"));
                stockentry.set("location", stockentry.get("outlocation"));
                // The *_id fields are set as well only when the out warehouse value is a Long id
                // rather than a data package.
                if (stockentry.get("outwarehouseid") instanceof Long){
                    stockentry.set("warehouseid_id", stockentry.get("outwarehouseid"));
                    stockentry.set("location_id", stockentry.get("outlocation"));
                }
            }
        }
    }
    /**
     * 给备料单分录设置收料仓库、发料仓库
     *
     * @param saveBomStocks 备料单列表
     * @param baseData      订单基础数据
     */
    public static void setStockWareHouse(List<DynamicObject> saveBomStocks, OrderBaseData baseData) {
        if (saveBomStocks == null || saveBomStocks.isEmpty()) {
            return;
        }
        // A null baseData is replaced with a new one so the method can still run.
        if (baseData == null) {
            baseData = new OrderBaseData();
        }
        Map<Long, Set<Long>> orgMasterSet = new HashMap<Long, Set<Long>>(16);
        for (DynamicObject saveBomStock : saveBomStocks) {
            Long orgId = getPkid(saveBomStock.get("org"));
            DynamicObjectCollection stockentrys = saveBomStock.getDynamicObjectCollection("stockentry");
            for (DynamicObject stockentry : stockentrys) {
                Long masterid = getPkid(stockentry.get("materielmasterid"));
                // Unlike getStockWareHouse, only inner orgs are collected here, not the stock's
                // own org.
                DynamicObject innerOrg = getinnerOrg(baseData, orgId, masterid);
                if (innerOrg != null) {
                    putMapSet(orgMasterSet, getPkid(innerOrg), masterid);
                }
            }
        }
        if (!orgMasterSet.isEmpty())
            setBaseDataMftInfo(orgMasterSet, baseData);

        boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
        // The stock type is taken from the first stock, so every stock in the list is handled as
        // that type.
        String stockName = saveBomStocks.get(0).getDataEntityType().getName();
        if (usePlanscope && !"om_componentlist".equals(stockName) && !"om_xxcomponentlist".equals(stockName)) {
            //获取供货方信息
            Map<String, LinkedList<Object>> params = new HashMap<>(16);
            getSupplyParams(saveBomStocks,baseData,params);

            Map<String, Map<String, Long>> supplyInfos = null;
            if (params.size() > 0) {
                Long startdate = System.currentTimeMillis();
                logger.info("开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist");
                supplyInfos = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(params);
                logger.info("生成组件清单：开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist cost:" + (System.currentTimeMillis() - startdate));
                params.clear();
            }
            baseData.setSupplyInfos(supplyInfos);
            for (DynamicObject saveBomStock : saveBomStocks) {
                DynamicObject org = saveBomStock.getDynamicObject("org");
                String materialsource="B";
                DynamicObject transactproduct = getTran(saveBomStock, stockName, baseData);
                if (transactproduct != null) {
                    materialsource = transactproduct.getString("materialsource");
                }

                Long orderEntryId = getPkid(saveBomStock.get("orderentryid"));
                DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);

                DynamicObjectCollection stockentrys = saveBomStock.getDynamicObjectCollection("stockentry");
                for (DynamicObject stockEntry : stockentrys) {
                    setStockEntryWareHousePlanScopeAll(stockEntry, baseData, orderEntry, org, materialsource, stockName);
                    // For org-supplied entries the supplier comes from the supply org chosen by
                    // the call above, so this step must follow it.
                    if ("bos_org".equals(stockEntry.get("supplymode"))) {
                        DynamicObject orgfield = (DynamicObject) stockEntry.get("supplyorgid");
                        if (orgfield != null) {
                            Long orgfieldId = (Long) orgfield.getPkValue();
                            stockEntry.set("supplierid", CreateStockByBomUtils.getSupplyByBaseData(baseData, orgfieldId));
                        }
                    }
                }
            }
            // In plan scope mode the transfer adjustment runs once for the whole list, after all
            // entries are filled.
            updateWareHouseFromPlanScope(saveBomStocks);

        } else {
            for (DynamicObject saveBomStock : saveBomStocks) {
                DynamicObject org = saveBomStock.getDynamicObject("org");
                String materialsource="B";
                DynamicObject transactproduct = getTran(saveBomStock, stockName, baseData);
                if (transactproduct != null) {
                    materialsource = transactproduct.getString("materialsource");
                }

                Long orderEntryId = getPkid(saveBomStock.get("orderentryid"));
                DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);

                DynamicObjectCollection stockentrys = saveBomStock.getDynamicObjectCollection("stockentry");
                for (DynamicObject stockEntry : stockentrys) {
                    setStockEntryWareHouseNoPlanScopeAll(stockEntry, baseData, orderEntry, org, materialsource, stockName);
                    if ("bos_org".equals(stockEntry.get("supplymode"))) {
                        DynamicObject orgfield = (DynamicObject) stockEntry.get("supplyorgid");
                        if (orgfield != null) {
                            Long orgfieldId = (Long) orgfield.getPkValue();
                            stockEntry.set("supplierid", CreateStockByBomUtils.getSupplyByBaseData(baseData, orgfieldId));
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置收料仓库、发料仓库 非组织间策略
     *
     * @param stockEntry     备料单分录
     * @param baseData       订单基础数据
     * @param orderEntry     订单分录
     * @param org            业务单元
     * @param materialsource 物料来源
     * @param stockName      备料单类型
     */
    private static void setStockEntryWareHouseNoPlanScopeAll(DynamicObject stockEntry, OrderBaseData baseData, DynamicObject orderEntry, DynamicObject org, String materialsource, String stockName) {
        Long orgId = getPkid(org);
        Long masterid = getPkid(stockEntry.get("materielmasterid"));
        DynamicObject bomOrProgRow = null;
        // MRO stocks look up no BOM row, so bomOrProgRow stays null for them.
        if (!"pom_mrostock".equals(stockName)){
            Long bomEntryId = getPkid(stockEntry.get("bomentryid"));
            Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
            bomOrProgRow = bomEntryMap.get(bomEntryId);
            //未找到物料清单分录时，按progentryid取对应分录
            if(null == bomOrProgRow && "prop_mftstock".equals(stockName)){
                Long progentryid=getPkid(stockEntry.get("progentryid"));
                bomOrProgRow=(DynamicObject) baseData.getProgEntryMap().get(progentryid);
            }
        }

        DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
        // Without manufacturing info for this org and master, the entry is left as it is.
        if (materialmftInfo == null) {
            return;
        }
        DynamicObject innerOrg = getinnerOrg(baseData, orgId, masterid);
        if (innerOrg == null) {
            //填充普通供货
            setWareHouseByMaterialSource(materialmftInfo, bomOrProgRow, materialsource, stockEntry);
            // The order-based warehouse setting applies only to these three stock types. It sits
            // between the receiving and out warehouse settings, so it can replace the receiving
            // result before the out side is filled.
            if (("pom_mftstock".equals(stockName) || "om_mftstock".equals(stockName) || "prop_mftstock".equals(stockName))) {
                setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
            }
            setOutWareHouseByMaterialSource(materialmftInfo, bomOrProgRow, materialsource, stockEntry);
        } else {
            //填充组织间供货
            DynamicObject innerMaterialmftInfo = baseData.getOrgMaterialMftInfo(getPkid(innerOrg), masterid);
            // When the inner org has no manufacturing info, the supply org is forced to the inner
            // org and the warehouse and location are cleared. For stock transfer entries the out
            // side is cleared too. The calls below still run with the null info.
            if(innerMaterialmftInfo == null){
                stockEntry.set("supplyorgid", innerOrg);
                stockEntry.set("warehouseid", null);
                stockEntry.set("location", null);
                if (stockEntry.getBoolean("isstockallot")) {
                    stockEntry.set("outorgunitid", innerOrg);
                    stockEntry.set("outwarehouseid", null);
                    stockEntry.set("outlocation", null);
                }
            }
            setWareHouseByMaterialSource(innerMaterialmftInfo, bomOrProgRow, materialsource, stockEntry);
            if (("pom_mftstock".equals(stockName) || "om_mftstock".equals(stockName) || "prop_mftstock".equals(stockName))) {
                setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
            }
            setOutWareHouseByMaterialSource(innerMaterialmftInfo, bomOrProgRow, materialsource, stockEntry);
        }
    }

}
