package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.mftorder.helper.BotpHelper;
import kd.bd.mpdm.common.query.helper.WwTransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper;
import kd.bos.ext.mmc.business.query.helper.OrgQueryHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Builds stock entries from manufacturing and BOM information, and gathers
 * order, plan and supply data into base data.
 */
public class CreateStockUtils {
    private static final Log logger = LogFactory.getLog(CreateStockUtils.class);
    private static final Map<String, Map<String, Object>> pmAppParameterMap = new HashMap<>(10);


    /**
     * 生产订单 所用的方法
     */
    public static void setStockEntryByMftInfoExPandWarehouse(DynamicObject stockEntry, DynamicObject orgMaterialMftInfo, DynamicObject orderEntry, OrderBaseData baseData, Long orgId) {
        // 标准物料
        stockEntry.set("materialid", orgMaterialMftInfo);
        stockEntry.set("iskeypart", orgMaterialMftInfo.get("iskeypart")); //是否关键件

        stockEntry.set("considerminbatch", orgMaterialMftInfo.get("considerminbatch")); //是否考虑投料最小批量

        // 发料方式
        String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(orgMaterialMftInfo.get("issuemode"));
        stockEntry.set("issuemode", issuemodestr);
        // 是否集中发料
        stockEntry.set("isbulkmaterial", orgMaterialMftInfo.get("isbulkmaterial"));
        // 是否统调统发
        stockEntry.set("isstockallot", orgMaterialMftInfo.get("isstockallot"));
        // 是否倒冲
        Object isbackflush = orgMaterialMftInfo.get("isbackflush");
        // Only when this check passes is the backflush flag recomputed from the order entry and
        // base data. Otherwise the material's own flag is copied unchanged.
        Boolean needIsbackflushChange = isNeedIsbackflushChange(stockEntry,orgId);
        if (needIsbackflushChange) {
            isbackflush = getIsbackflush(orgMaterialMftInfo.get("isbackflush"), stockEntry, baseData, orderEntry,orgId);
        }
        stockEntry.set("isbackflush", isbackflush);

        // 转出组织 fbomoutorg
        stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
        // 转出仓库
        stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));
        // 转出组织 fbomoutorg
        stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
        // 转出仓库
        stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));

        // 转出仓位
        stockEntry.set("outlocation", orgMaterialMftInfo.get("outwarelocation"));

        // 存在工序顺序字段时设置默认工序顺序和工序号
        DataEntityPropertyCollection properties =  stockEntry.getDataEntityType().getProperties();
        // The process sequence is written only when this stock entity type declares the field, so
        // types without it are left as they are. Entries built from material info always start at
        // sequence 1, operation 10.
        if (properties.containsKey("processseq")) {
            stockEntry.set("processseq", "1");
            stockEntry.set("oprno", "10"); // 工序号
        }
    }

    /**
     * 将bom分录的相关信息，映射到提料单分录
     */
    public static void setStockEntryByBomInfo(DynamicObject stockEntry, DynamicObject bomEntry) {
        // A missing BOM entry is logged with the stock entry's BOM entry id, and the stock entry
        // keeps whatever values it already had.
        if (bomEntry == null) {
            logger.info("bom分录id对应的bom为空，" + stockEntry.getLong("bomentryid"));
            return;
        }
        stockEntry.set("iskeypart", bomEntry.get("entryiskey")); //是否关键件

        // 发料方式
        String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(bomEntry.get("entryissuemode"));
        stockEntry.set("issuemode", issuemodestr);

        // 是否集中发料
        stockEntry.set("isbulkmaterial", bomEntry.get("entryisbulkmaterial"));
        //是否统调统发
        stockEntry.set("isstockallot", bomEntry.get("entryisstockalloc"));
        //是否倒冲
        stockEntry.set("isbackflush", bomEntry.get("entryisbackflush"));
        //供应组织
        stockEntry.set("supplyorgid", bomEntry.getDynamicObject("entrysupplyorg"));
        //领料仓库
        stockEntry.set("warehouseid", bomEntry.get("entrywarehouse"));
        //领料仓位
        stockEntry.set("location", bomEntry.get("entrylocation"));
        //转出组织 fbomoutorg
        stockEntry.set("outorgunitid", bomEntry.get("entryoutorg"));
        //转出仓库
        stockEntry.set("outwarehouseid", bomEntry.get("entryoutwarehouse"));
        //转出仓位
        stockEntry.set("outlocation", bomEntry.get("entryoutlocation"));
        //所有者类型
        stockEntry.set("supplymode", bomEntry.get("entryownertype"));
        //子件辅助属性
        stockEntry.set("childauxpropertyid", bomEntry.get("entryauxproperty"));
        // The operation number is always taken from the BOM, but the process sequence is copied
        // only where the field exists.
        stockEntry.set("oprno", bomEntry.get("entryoperationnumber"));
        // 存在工序顺序字段时设置工序顺序
        DataEntityPropertyCollection properties =  stockEntry.getDataEntityType().getProperties();
        if (properties.containsKey("processseq")) {
            stockEntry.set("processseq", bomEntry.get("entryprocessseq"));
        }
    }

    /**
     * 将bom分录的相关信息，映射到提料单分录，同时处理倒冲标识和转出仓库仓位等信息
     *
     * @param stockEntry     提料单分录
     * @param bomEntry       bom分录
     */
    public static void setStockEntryByBomInfoExPandWarehouse(DynamicObject stockEntry, DynamicObject bomEntry,
                                                             DynamicObject orderEntry, OrderBaseData baseData, Long orgId) {
        // Unlike setStockEntryByBomInfo, this variant does not copy the supply org, pick warehouse
        // or location. It does copy the supplier, and it may recompute the backflush flag.
        if (bomEntry == null) {
            logger.info("bom分录id对应的bom为空，" + stockEntry.getLong("bomentryid"));
            return;
        }
        stockEntry.set("iskeypart", bomEntry.get("entryiskey")); //是否关键件

        // 发料方式
        String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(bomEntry.get("entryissuemode"));
        stockEntry.set("issuemode", issuemodestr);

        // 是否集中发料
        stockEntry.set("isbulkmaterial", bomEntry.get("entryisbulkmaterial"));
        //是否统调统发
        stockEntry.set("isstockallot", bomEntry.get("entryisstockalloc"));

        //是否倒冲
        Object isbackflush = bomEntry.get("entryisbackflush");
        Boolean needIsbackflushChange = isNeedIsbackflushChange(stockEntry,orgId);
        if (needIsbackflushChange) {
            isbackflush = getIsbackflush(bomEntry.get("entryisbackflush"), stockEntry, baseData, orderEntry,orgId);
        }
        stockEntry.set("isbackflush", isbackflush);
        //转出组织 fbomoutorg
        stockEntry.set("outorgunitid", bomEntry.get("entryoutorg"));
        //转出仓库
        stockEntry.set("outwarehouseid", bomEntry.get("entryoutwarehouse"));
        //转出仓位
        stockEntry.set("outlocation", bomEntry.get("entryoutlocation"));
        //供应类型
        stockEntry.set("supplymode", bomEntry.get("entryownertype"));
        //供应商
        stockEntry.set("supplierid", bomEntry.get("entryowner"));
        //子件辅助属性
        stockEntry.set("childauxpropertyid", bomEntry.get("entryauxproperty"));
        stockEntry.set("oprno", bomEntry.get("entryoperationnumber"));
        // 存在工序顺序字段时设置工序顺序
        DataEntityPropertyCollection properties =  stockEntry.getDataEntityType().getProperties();
        if (properties.containsKey("processseq")) {
            stockEntry.set("processseq", bomEntry.get("entryprocessseq"));
        }
    }


    /**
     * 生成提料后计算需要使用的map，减少SQL访问次数
     *
     * @param orderList 扫描到的单据数据标集合
     * @param stockname 提料单的实体名称
     */
    public static OrderBaseData getOrderBasedataMap(List<DynamicObject> orderList, String stockname) {

        OrderBaseData baseData = new OrderBaseData();
        //多源单据关联
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);

        List<String> orderIdList = new ArrayList<>(orderList.size());
        for (DynamicObject order : orderList) {
            orderIdList.add(order.getPkValue().toString());
        }
        //生成生产订单和提料单的对应关系
        putStockMap(orderIdList, baseData, stockname);
        //通过生产订单获取生产订单分录
        putOrderMap(orderList, baseData, stockname);
        //生成提料单各个组织的单据编码
        putStockCodeMap(orderList, baseData, stockname);

        QFilter orderfilter = new QFilter("order", "=", orderName);
        QFilter stockfilter = new QFilter("stock", "=", stockname);
        DynamicObject ordertostockDym = BusinessDataServiceHelper.loadSingleFromCache("mpdm_ordertostock",
                "otsentry,otsentry.entityname,otsentryentity,otsentryentity.orderident,otsentryentity.stockident",
                new QFilter[]{orderfilter, stockfilter});
        baseData.setOrdertostockDym(ordertostockDym);

        //当前单据类型
        baseData.setBilltypeObj(BillTypeQueryHelper.getBillTypesCache(stockname));
        baseData.setUser(UserServiceHelper.getCurrentUser("id"));
        // 当前日期
        baseData.setNowDate(TimeServiceHelper.now());
        return baseData;

    }
    /**
     * 将来源计划订单下推生成提料单，并缓存相关基础数据
     */
    private static void putPlanStockMap(OrderBaseData baseData, String stockname) {
        // This reads the maps that putOrderMap fills, so putOrderMap must have run on this
        // baseData first.
        Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
        Map<Long, DynamicObject> orderMap = baseData.getOrderMap();
        Set<Long> planIdList = new HashSet<>(10);
        for (Map.Entry<Long, DynamicObject> m : orderEntryMap.entrySet()) {
            DynamicObject orderEntry = m.getValue();
            // Entries already spread by material are skipped. Component lists take every remaining
            // entry; other stock types only take entries whose source bill type is the plan order.
            if(!orderEntry.getBoolean("materialspread")
                    && ("om_componentlist".equals(stockname) || "mrp_planorder".equals(orderEntry.getString("sourcebilltype")))){
                String srcbillentryidStr = "sourceentryseq";
                if("om_componentlist".equals(stockname)){
                    srcbillentryidStr = "srcbillentryid";
                }
                String planBillId = orderEntry.getString(srcbillentryidStr);
                // An entry with a source link adds every source bill id of its whole order. The
                // set collapses repeats when several entries of one order qualify.
                if (planBillId != null && !planBillId.isEmpty()) {
                    planIdList.addAll(BotpHelper.getAllSourceBillIds(orderMap.get(m.getKey())));
                }
            }
        }
        // The push runs only when at least one plan id was found. With none, planStockMap is not
        // touched.
        if (!planIdList.isEmpty()) {
            Map<Long, DynamicObject> planStockMap = planToStock(planIdList, stockname);
            baseData.setPlanStockMap(planStockMap);
            setPlanStockBaseData(baseData);
        }
    }

    private static void setPlanStockBaseData(OrderBaseData baseData) {
        Map<Long, DynamicObject> planStockMap = baseData.getPlanStockMap();
        Set<Long> orgIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
        Set<Long> supplyOrgIdSet = new HashSet<>(16);
        Set<Long> bomEntryIdSet = new HashSet<>(16);
        for (Map.Entry<Long, DynamicObject> r : planStockMap.entrySet()) {
            DynamicObject stock = r.getValue();
            DynamicObject org = stock.getDynamicObject("org");
            Long orgId = (Long) org.getPkValue();
            orgIdSet.add(orgId);
            // Material master ids are grouped per org. For example, two pushed bills for org 5
            // holding masters {1,2} and {2,3} give 5 -> {1,2,3}.
            Set<Long> masterSet = orgMasterMap.get(orgId);
            if (masterSet == null) {
                masterSet = new HashSet<>(16);
            }
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject proMaster = stockEntry.getDynamicObject("materielmasterid");
                // Every stock entry must carry a material master and its bill an org, or this loop
                // fails on null.
                masterSet.add((Long) proMaster.getPkValue());
                bomEntryIdSet.add(stockEntry.getLong("bomentryid"));
            }
            orgMasterMap.put(orgId, masterSet);
        }
        Map<Long, Object> orgMasterWastMap = baseData.getOrgMasterWastMap();
        Map<Long, Object> orgMaterialMftInfoMap = baseData.getOrgMaterialMftInfoMap();
        Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = baseData.getOrgMaterialPlanInfoMap();
        for (Long orgId : orgIdSet) {
            getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap, orgMaterialPlanInfoMap, orgMasterMap, supplyOrgIdSet, baseData);
        }
        // supplyOrgIdSet is filled only through the getInfoByMaster calls above, so the supply
        // lookup has to come after that loop.
        Map<Long, Object> supplyMap = baseData.getSupplyMap();
        getSupplyMap(supplyMap, supplyOrgIdSet);
        setBomEntryMapById(bomEntryIdSet, baseData);
        baseData.setOrgMasterWastMap(orgMasterWastMap);
        baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
        baseData.setSupplyMap(supplyMap);
    }

    /**
     * Each supply org maps to the first of its owners. An accounting org adds itself last, so it
     * becomes the owner only when getOwners returns none. For example, [] plus accounting org 7
     * gives 7, and [4] plus 7 gives 4. With no owners and no accounting flag, the org gets no
     * entry.
     */
    public static void getSupplyMap(Map<Long, Object> supplyMap, Set<Long> supplyOrgIdSet) {
        if (!supplyOrgIdSet.isEmpty()) {
            Map<Object, DynamicObject> loadFromCache = OrgQueryHelper.getOrgBySet(supplyOrgIdSet);
            for (Long supplyOrgId : supplyOrgIdSet) {
                List<Object> owners = MPDMMftGenStocksUtils.getOwners(supplyOrgId);
                DynamicObject supplyOrg = loadFromCache.get(supplyOrgId);
                // The org must be found in the loaded set and must carry a non-null accounting
                // flag, or unboxing fails.
                if (((Boolean) supplyOrg.get("fisaccounting")).booleanValue()) {
                    owners.add(supplyOrg.getPkValue());
                }
                if (!owners.isEmpty()) {
                    supplyMap.put(supplyOrgId, owners.get(0));
                }
            }
        }
    }

    public static void setBomEntryMapById(Set<Long> bomEntryIdSet, OrderBaseData baseData) {
        Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
        // The cached result replaces the map held by baseData instead of being merged into it.
        bomEntryMap = MsBomQueryHelper.getBomEntryFromCache(bomEntryIdSet);
        baseData.setBomEntryMap(bomEntryMap);
    }

    /**
     * 计划订单转换BOTP
     */
    private static Map<Long, DynamicObject> planToStock(Set<Long> planIdList, String stockname) {
        Map<Long, DynamicObject> planStockMap = new HashMap<>(1);
        String orderName = "mrp_planorder";
        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber(stockname);
        pushArgs.setHasRight(true);
        // The conversion report is built so that the error text can be read from the push result
        // when the push fails.
        pushArgs.setBuildConvReport(true);
        pushArgs.setSourceEntityNumber(orderName);

        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        for (Long planId : planIdList) {
            ListSelectedRow srcBill = new ListSelectedRow(planId);
            needPushRows.add(srcBill);
        }
        pushArgs.setSelectedRows(needPushRows);
        // ① 调用下推API服务，并传入参数,生成提料单
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(stockname);
        // A failed push logs the reason and throws, so no part of the plan-to-stock map is kept.
        if (!pushResult.isSuccess()) {
            logger.info("计划订单下推组件清单单失败:" + MPDMMftGenStocksUtils.getErrByRes(pushResult));
            throw new KDBizException(new ErrorCode("PlanAutoGenerateStock", MPDMMftGenStocksUtils.getErrByRes(pushResult)));
        }
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        for (DynamicObject targetBillObj : targetBillObjs) {
            // Each pushed bill is keyed by every plan id it came from, so a bill merged from
            // several plans appears under several keys. If one plan id shows up in two bills, the
            // later bill wins.
            List<Long> allSourceBillIds = BotpHelper.getAllSourceBillIds(targetBillObj);
            for (Long sourceBillId : allSourceBillIds) {
                planStockMap.put(sourceBillId, targetBillObj);
            }
            // When no source link is recorded, the bill's header source bill id is used as the
            // only key.
            if(allSourceBillIds.isEmpty()){
                planStockMap.put(targetBillObj.getLong("sourcebillid"), targetBillObj);
            }
        }
        return planStockMap;
    }

    private static void putWWBaseData(List<DynamicObject> stocks, OrderBaseData baseData) {
        Set<Object> tranList = new HashSet<>(stocks.size());
        for (DynamicObject stock : stocks) {
            Object orderEntryObj = stock.get("transactiontypeid");
            // The transaction type may be a loaded object or a bare id. Both are reduced to the id
            // so that the set removes duplicates before the cache lookup.
            Object newObj = orderEntryObj instanceof DynamicObject ? ((DynamicObject) orderEntryObj).getPkValue() : orderEntryObj;
            tranList.add(newObj);
        }
        Map<Object, DynamicObject> wwtran = WwTransactionTypeQueryHelper.getDataCacheBySet(tranList);
        baseData.setWwTranMap(wwtran);
    }

    /**
     * 生成map用的单据编码
     */
    public static void putStockCodeMap(List<DynamicObject> orderList, OrderBaseData baseData, String stockname) {
        Set<String> orgIdSet = new HashSet<>(16);
        for (DynamicObject order : orderList) {
            DynamicObject org = order.getDynamicObject("org");
            orgIdSet.add(org.getPkValue().toString());
        }
        ORM orm = ORM.create();
        // One blank stock bill is used for every org's code rule lookup, so the rule sees unfilled
        // field values.
        DynamicObject orderStock = orm.newDynamicObject(stockname);

        Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<>(orgIdSet.size());
        // One code rule is looked up per distinct order org, keyed by the org id as a string.
        for (String orgId : orgIdSet) {
            CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(stockname, orderStock, orgId);
            codeRuleInfoMap.put(orgId, codeRuleInfo);
        }
        baseData.setCodeRuleInfoMap(codeRuleInfoMap);
    }

    /**
     * 完成生产订单和生产订单分录map的初始化
     */
    public static void putOrderMap(List<DynamicObject> orderList, OrderBaseData baseData, String stockname) {
        Map<Long, DynamicObject> orderMap = new HashMap<>(16);
        Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
        List<Long> orderEntryList = new ArrayList<>(16);

        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        String orderEntryName = getOrderEntryName(orderName);
        Set<String> orgIdSet = new HashSet<>(16);
        for (DynamicObject order : orderList) {
            DynamicObject org = order.getDynamicObject("org");
            orgIdSet.add(org.getPkValue().toString());
            DynamicObjectCollection entrys = order.getDynamicObjectCollection(orderEntryName);
            // Orders without an entry collection contribute nothing but their org.
            if (entrys != null) {
                for (DynamicObject entry : entrys) {
                    // Purchase orders keep only lines whose line type is a storage type, and the
                    // line type must be set. All other orders keep only entries whose product type
                    // is "C".
                    if (!"pm_om_purorderbill".equals(orderName)) {
                        String producttype = entry.getString("producttype");
                        if (!StringUtils.equals("C", producttype)) {
                            continue;
                        }
                    } else {
                        DynamicObject linetype = entry .getDynamicObject("linetype");
                        if (!linetype.getBoolean("storage")) {
                            continue;
                        }
                    }
                    // Both maps are keyed by entry id, and orderMap points each entry back to its
                    // header order. orderEntryList keeps the entries in the order they were
                    // scanned.
                    Long pkValue = (Long) entry.getPkValue();
                    orderMap.put(pkValue, order);
                    orderEntryMap.put(pkValue, entry);
                    orderEntryList.add(pkValue);
                }
            }
        }
        //按组织缓存仓库取来源，降低读取参数的load次数
        Map<String, Object> warehouseOrgMap = new HashMap<>(orgIdSet.size());
        for (String orgId : orgIdSet) {
            // Parameters are read once per org, not once per entry. The warehouse source is stored
            // under the org id string.
            Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(Long.parseLong(orgId), stockname);
            Object warehousesource = pmAppParameterMap.get("fwarehousesource");
            warehouseOrgMap.put(orgId, warehousesource);
        }
        baseData.setWarehouseOrgMap(warehouseOrgMap);
        //业务数据
        baseData.setOrderMap(orderMap);
        baseData.setOrderEntryMap(orderEntryMap);
        baseData.setOrderEntryList(orderEntryList);
    }

    /**
     * 根据生产订单获取订单分录名称
     *
     * @param orderName 订单名称
     * @return 订单分录名称
     */
    private static String getOrderEntryName(String orderName) {
        // 默认是mfb订单分录
        String entryName = "treeentryentity";
        // Only the purchase order uses "billentry". Every other order name falls back to the tree
        // entry.
        if ("pm_om_purorderbill".equals(orderName)) {
            entryName = "billentry";
        }
        return entryName;
    }
}
