/*
 * Builds and refreshes the component stock lists that hang off order entries: manufacturing,
 * outsourced manufacturing, formula, MRO and outsourcing purchase lines. getStocks is the entry
 * point. For a save, it fills one OrderBaseData with lookups, marks order entries whose old lists
 * must go, and decides for each entry whether the existing list is updated in place or replaced by
 * a new header. Each new list is then routed to an expansion strategy chosen from its transaction
 * type. Warehouse, supply organisation and backflush fields on each entry come from BOM rows,
 * material production info, work centers and plan-scope rules, and the static parameter cache is
 * cleared at the start of every getStocks call.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.mftorderbom.utils.CreateStockCardUtils;
import kd.bd.mpdm.common.mftorderbom.utils.InnerProStocksUtils;
import kd.bd.mpdm.common.programe.utils.ProgrameOperateStockUtils;
import kd.bd.mpdm.common.query.helper.WwTransactionTypeQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bd.mpdm.common.business.RequireTypeUtil;
import kd.bd.mpdm.common.mftorder.helper.BotpHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.ext.mmc.business.query.helper.OrgQueryHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Builds component stock lists for manufacturing orders.
 */
public class CreateStockUtils {
    private static final Log logger = LogFactory.getLog(CreateStockUtils.class);
    private static final String REPLACENO = "replaceno";
    private static final String BOMREPLACENONAME = "bomreplacenoname";
    private static final String ISQUOTACONTROL2 = "isquotacontrol";
    private static final String PRODUCTMASTERID = "productmasterid";
    public static final String PROGRAMME = "programme";
    private static final Map<String, Map<String, Object>> pmAppParameterMap = Collections.synchronizedMap(new HashMap<>(10));


    /**
     * 获取组件清单
     *
     * @param operation 当前操作（生单操作、删除操作）
     */
    public static OrderBaseData getStocks(List<DynamicObject> orderList, String operation, String stockname) {

        // Resolves the order entity that owns this kind of stock list. Here it is used only by
        // readDelOrderEntryIds, to choose between the "billentry" and "treeentryentity"
        // collections.
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        // Cleared first so that parameters read during this run are not served from a previous
        // call that used a different stock entity or org.
        pmAppParameterMap.clear();
        OrderBaseData baseData = null;
        // Only "save" and "delete" are recognised. Any other operation string returns null, so
        // callers must handle a null result.
        if ("save".equals(operation)) {
            // 构造参数
            long start = System.currentTimeMillis();
            // Loads in one pass everything later steps read: existing stocks keyed by order entry
            // id, the order and entry maps, code rules per org, the order-to-stock field mapping,
            // the bill type, the current user and the current date.
            baseData = getOrderBasedataMap(orderList, stockname);
            logger.info("生成组件清单：1、获取组件清单相关基础数据耗时--------------" + (System.currentTimeMillis() - start));

            // 获取已生单生产订单id
            readDelOrderEntryIds(baseData, orderList, orderName);
            // 判断是否已经生成组件清单
            long startreadStocks = System.currentTimeMillis();
            // Sorts each eligible order entry into three groups. It gets a brand-new list
            // (saveStocks), has its existing list updated in place (updateStocks), or has its old
            // list marked for deletion and a new one created. New lists are given bill numbers in
            // one batch per org. Only saveStocks are expanded afterwards.
            readStocks(baseData, stockname);
            logger.info("生成组件清单：2、判断是否已生成组件清单耗时--------------" + (System.currentTimeMillis() - startreadStocks));
            // 展开组件清单
            long startexpandStocks = System.currentTimeMillis();
            // Fills the entry rows of every new list. Lists that were updated in place already
            // keep their entries and are not expanded.
            expandStocks(baseData, stockname);
            logger.info("生成组件清单：3、组件清单展开耗时--------------" + (System.currentTimeMillis() - startexpandStocks));
        } else if ("delete".equals(operation)) {
            // Delete builds a fresh OrderBaseData that holds only the ids of every "billentry" row
            // of the given orders. Nothing is loaded from the database, so callers act on
            // deleteOrderEntryIds alone.
            baseData = new OrderBaseData();
            Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();
            Set<Long> orderEntryids = new HashSet<>();
            for (DynamicObject order : orderList) {
                // Every entry row is collected without the product-type or line-type filtering
                // that putOrderMap applies on save.
                DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("billentry");
                for (DynamicObject orderEntry : orderEntrys) {
                    orderEntryids.add((Long) orderEntry.getPkValue());
                }
            }
            deleteOrderEntryIds.addAll(orderEntryids);
        }
        return baseData;
    }

    /**
     * 展开组件清单
     *
     * @param stockname 单据名称
     */
    private static void expandStocks(OrderBaseData baseData, String stockname) {
        // An empty saveStocks means every eligible order entry kept its existing list, so there is
        // nothing to expand and no lookups are spent.
        List<DynamicObject> saveStocks = baseData.getSaveStocks();
        if (saveStocks.isEmpty()) {
            return;
        }
        // Defaults apply to manufacturing-style lists. The order entry names its source entity in
        // "sourcebilltype", the transaction type's routing code is read from "stockmaterials", and
        // "B" on that field selects main-product expansion.
        String srcbillentity = "sourcebilltype";
        String field = "stockmaterials";
        String bomField = "B";
        // 主产品展开
        List<DynamicObject> saveMainStocks = new ArrayList<>(16);
        // 按BOM展开
        List<DynamicObject> saveBomStocks = new ArrayList<>(16);
        // 计划订单展开
        List<DynamicObject> savePlanStocks = new ArrayList<>(16);
        // 按工卡展开
        List<DynamicObject> saveGKStocks = new ArrayList<>(16);
        // 按配方展开
        List<DynamicObject> saveProgrammeStocks = new ArrayList<>(16);
        // 内协加工展开
        List<DynamicObject> saveInnerProStocks = new ArrayList<>(16);

        // Outsourcing component lists read the routing code from "feedtype", treat "E" as the
        // main-product code and read the source entity from "srcbillentity". putWWBaseData
        // preloads their transaction types by id, and this must happen before the loop because
        // getTran looks them up there.
        if ("om_componentlist".equals(stockname)) {
            // 委外组件清单
            field = "feedtype";
            bomField = "E";
            srcbillentity = "srcbillentity";
            putWWBaseData(saveStocks, baseData);
        } else if ("pom_mrostock".equals(stockname)) {
            //生产订单物料追加
            field = "expandstock";
            bomField = "A";
        }

        // Each new list lands in at most one expansion bucket. A list that matches no rule stays
        // in saveStocks with no entries added here.
        for (DynamicObject saveStock : saveStocks) {
            DynamicObject tran = getTran(saveStock, stockname, baseData);
            // A single list without a transaction type aborts the whole batch, not just that list.
            if (tran == null) {
                throw new KDBizException(new ErrorCode("PlanAutoGenerateStock", ResManager.loadKDString("工单事务类型为空。", "CreateStockUtils_1", "bd-mpdm-common")));
            }

            // Routing code "D" sends the list to formula expansion for any stock type. It is
            // tested before the MRO branch, so an MRO list with "D" is also expanded by formula.
            if ("D".equalsIgnoreCase(tran.getString(field))) {
                saveProgrammeStocks.add(saveStock);
                continue;
            }

            // 生产订单物料追加的分支
            if ("expandstock".equals(field)) {
                // MRO lists are expanded by work card only when the code is "A". Any other code
                // leaves the list empty.
                if ("A".equals(tran.getString(field))) {
                    saveGKStocks.add(saveStock);
                }
                continue;
            }

            // Inner-process detection applies only to "pom_mftstock" lists. The flag is set
            // further down, only when the order entry carries both a source order entry id and an
            // operation entry id that are non-zero.
            boolean isInnerProcess = false;// 是否内协加工
            Long inStockorderEntryId = saveStock.getLong("orderentryid");
            DynamicObject orderEntry = baseData.getOrderEntry(inStockorderEntryId);
            // An order entry flagged noextendbom skips expansion entirely for pom_mftstock and
            // om_mftstock. The header is still kept in saveStocks but gets no entries. The
            // containsProperty check is needed because not every order entity defines the field.
            if (("pom_mftstock".equals(stockname) || "om_mftstock".equals(stockname)) && orderEntry != null && orderEntry.containsProperty("noextendbom") && orderEntry.getBoolean("noextendbom")) {
                // 不展开
            } else {
                // 判断是否内协加工
                if ("pom_mftstock".equals(stockname) && orderEntry != null) {
                    // Example: srcorderentryid 5001 with oprentryid 7002 makes this an
                    // inner-process list. If either value is 0, it falls through to the plan, BOM
                    // and main-product tests.
                    long srcorderentryid = orderEntry.getLong("srcorderentryid");
                    long oprentryid = orderEntry.getLong("oprentryid");
                    if (srcorderentryid != 0L && oprentryid != 0L) {
                        isInnerProcess = true;
                    }
                }
                if (isInnerProcess) {
                    saveInnerProStocks.add(saveStock);
                } else {
                    DynamicObject orderEntryDym = null;
                    // Finds the order entry by scanning every map value for a matching "id" rather
                    // than by key lookup. If none matches, orderEntryDym stays null, the source
                    // entity stays "" and materialspread stays false, so only the BOM and
                    // main-product tests can apply.
                    Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
                    if (null != orderEntryMap) {
                        for (Map.Entry<Long, DynamicObject> entry : orderEntryMap.entrySet()) {
                            DynamicObject orderEntryDyn = entry.getValue();
                            if (null != orderEntryDyn) {
                                Long orderEntryId = orderEntryDyn.getLong("id");
                                Long orderEntryIdInStock = saveStock.getLong("orderentryid");
                                if (orderEntryId.equals(orderEntryIdInStock)) {
                                    orderEntryDym = orderEntryDyn;
                                    break;
                                }
                            }
                        }
                    }
                    // The source entity is read from the field chosen above: "sourcebilltype" for
                    // manufacturing lists and "srcbillentity" for outsourcing component lists.
                    String orderSrcbillentity = "";
                    boolean materialspread = false;
                    if (orderEntryDym != null) {
                        orderSrcbillentity = orderEntryDym.getString(srcbillentity);
                        materialspread = orderEntryDym.getBoolean("materialspread");
                    }
                    // Lists whose order entry came from a plan order and is not flagged
                    // materialspread copy their components from the plan order instead of
                    // expanding a BOM. This test runs before the transaction-type code is
                    // consulted.
                    if (orderEntryDym != null && !materialspread && ("mrp_planorder".equals(orderSrcbillentity))) {
                        // 计划展开
                        savePlanStocks.add(saveStock);
                    } else {
                        // Code "A" means BOM expansion. Entries sourced from a restructuring bill
                        // are excluded from both BOM and main-product expansion and receive no
                        // entries here.
                        if ("A".equals(tran.getString(field)) && !"pom_restructurbill".equals(orderSrcbillentity)) {
                            // BOM展开
                            saveBomStocks.add(saveStock);
                        } else {
                            // Example: a pom_mftstock list with stockmaterials "B", or an
                            // outsourcing list with feedtype "E", gets a single row for the
                            // order's own product.
                            if (bomField.equals(tran.getString(field)) && !"pom_restructurbill".equals(orderSrcbillentity)) {
                                // 主产品展开
                                saveMainStocks.add(saveStock);
                            }
                        }
                    }
                }
            }
        }
        long start = System.currentTimeMillis();
        // 主产品展开
        if (!saveMainStocks.isEmpty()) {
            // Replaces orgMasterWastMap, orgMaterialMftInfoMap and supplyMap in baseData with maps
            // built only from the main products' org and master pairs. This must precede
            // expandMainStocks, which reads those maps.
            getMainStocksBaseData(saveMainStocks, baseData);
            logger.info("获取组件清单相关基础数据耗时(主产品展开)--------------" + (System.currentTimeMillis() - start));
            expandMainStocks(saveMainStocks, baseData, stockname);
        }

        // 按BOM展开
        if (!saveBomStocks.isEmpty()) {
            logger.info("按BOM展开");
            long startSaveBom = System.currentTimeMillis();
            // BOM expansion is delegated entirely and receives the shared baseData, so any lookups
            // it caches stay visible to the later steps.
            CreateStockByBomUtils.expandBomStocks(saveBomStocks, baseData);
            logger.info("生成组件清单：按BOM展开耗时--------------" + (System.currentTimeMillis() - startSaveBom));
        }

        // Plan lists are collected only outside the MRO path, so in practice this runs for every
        // other stock type that has plan lists. putPlanStockMap must come first: it pushes the
        // plan orders and loads the BOM entries and material info that expandPlanStocks reads.
        if (("B".equals(bomField) || "E".equals(bomField)) && !savePlanStocks.isEmpty()) {
            logger.info("按计划订单展开");
            long startPlanStock = System.currentTimeMillis();
            // 计划展开
            putPlanStockMap(baseData, stockname);

            expandPlanStocks(savePlanStocks, baseData, stockname);
            logger.info("按计划订单展开耗时--------------" + (System.currentTimeMillis() - startPlanStock));
        }

        // 按工卡展开
        if (!saveGKStocks.isEmpty()) {
            logger.info("按工卡展开");
            // Work-card lists are expanded by a separate utility that also receives the stock
            // entity name.
            CreateStockCardUtils.expandGKStocks(saveGKStocks, baseData, stockname);
        }
        // 内协加工组件清单
        if (!saveInnerProStocks.isEmpty()) {
            logger.info("内协加工组件清单");
            // Inner-process lists are also handed to a separate utility, which receives the stock
            // entity name.
            InnerProStocksUtils.expandGKStocks(saveInnerProStocks, baseData, stockname);
        }
        // 按配方展开
        if (!saveProgrammeStocks.isEmpty()) {
            logger.info("按配方展开");
            // Formula lists run last and receive no stock entity name.
            ProgrameOperateStockUtils.expandStocks(saveProgrammeStocks, baseData);
        }
    }

    /**
     * 计划订单展开
     *
     * @param savePlanStocks 计划订单展开组件清单
     * @param baseData       基础数据
     * @param stockname      单据名称
     */
    private static void expandPlanStocks(List<DynamicObject> savePlanStocks, OrderBaseData baseData, String stockname) {

        // Entries are looked up by the list's orderentryid. The map only holds entries that passed
        // putOrderMap's product-type or line-type filter.
        Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
        for (DynamicObject savePlanStock : savePlanStocks) {
            Long orderEntryId = savePlanStock.getLong("orderentryid");
            DynamicObject orderEntry = orderEntryMap.get(orderEntryId);

            // Repeats the selection rule used in putPlanStockMap. For outsourcing lists, any entry
            // not flagged materialspread qualifies. For other lists, the entry must also be
            // sourced from a plan order. Lists that fail the test keep no entries.
            if (!orderEntry.getBoolean("materialspread")
                    && ("om_componentlist".equals(stockname)
                    || ("mrp_planorder".equals(orderEntry.getString("sourcebilltype"))))) {
                expandPlanStockentry(savePlanStock, orderEntry, baseData, stockname);
            }
        }
        // These steps run only after every list has its entries. setIsStep needs the final
        // bomentryid values, and the parent-id fix-ups need the full entry collections.
        setIsStep(savePlanStocks);
        // Repairs the replacement parent references on the copied entries before setPStockEntryId
        // corrects pstockentryid.
        MPDMMftGenStocksUtils.updateRepPid(savePlanStocks);
        //校正pstockentryid
        CreateStockByBomUtils.setPStockEntryId(savePlanStocks);

    }

    private static void expandPlanStockentry(DynamicObject savePlanStock, DynamicObject orderEntry, OrderBaseData baseData, String stockname) {
        // Keyed by the ids that planToStock recorded for each pushed list, so the lookup below
        // depends on putPlanStockMap having run.
        Map<Long, DynamicObject> planStockMap = baseData.getPlanStockMap();

        DynamicObject tran = null;
        // Outsourcing orders hold only the transaction type id, so it is loaded here. A failure is
        // only logged and tran stays null. The loop then uses defaults: material source "A", no
        // backflush time, and jump rows removed because showjump counts as false.
        if ("om_componentlist".equals(stockname)) {// 委外
            Long tranId = baseData.getOrderByEntryId((Long) orderEntry.getPkValue()).getLong("transactiontype");
            try {
                tran = WwTransactionTypeQueryHelper.getDataCacheByID(tranId);
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        } else {//普通和预测
            tran = baseData.getOrderByEntryId((Long) orderEntry.getPkValue()).getDynamicObject("transactiontype");
        }
        logger.info("计划展开：");
        // The link to the plan order is stored in "sourceentryseq" on manufacturing entries and in
        // "srcbillentryid" on outsourcing entries.
        String srcbillentryidStr = "sourceentryseq";
        // 委外订单的来源计划订单的关联字段
        if ("om_componentlist".equals(stockname)) {
            srcbillentryidStr = "srcbillentryid";
        }
        // 获取来源计划订单的实体id
        String planBillId = orderEntry.getString(srcbillentryidStr);
        // Without a link, nothing is copied from the plan order and the loop below works on
        // whatever entries the new list already has.
        if (planBillId == null || planBillId.isEmpty()) {
            //不处理
        } else {
            // 获取计划订单的组件清单单据体
            DynamicObject stock = planStockMap.get(Long.parseLong(planBillId));
            boolean showjump = false;
            if (null != tran && tran.containsProperty("showjump")) {
                showjump = tran.getBoolean("showjump");
            }
            // Jump-level rows are removed from the pushed list unless the transaction type exposes
            // showjump and it is true. removeJumpEntry changes that pushed collection itself,
            // which is then attached below.
            if (!showjump) {
                removeJumpEntry(stock);
            }
            logger.info("计划展开组件清单单据体：");
            // The pushed list's entry collection and source bill id are assigned onto the list
            // being generated, so its rows become this list's rows.
            savePlanStock.set("stockentry", stock.get("stockentry"));
            savePlanStock.set("sourcebillid", stock.get("sourcebillid"));
        }

        // Org data for every entry comes from the list header's org, not from each entry's own
        // supply org.
        DynamicObject mtfOrg = savePlanStock.getDynamicObject("org");
        Long orgId = (Long) mtfOrg.getPkValue();
        Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
        DynamicObjectCollection stockEntrys = savePlanStock.getDynamicObjectCollection("stockentry");
        // 在填充基础数据事前先校验是否存在不可用的物料主数据
        if (!checkMterialErr(baseData, stockEntrys, orgId, savePlanStock)) {
            return;
        }
        for (DynamicObject stockEntry : stockEntrys) {
            Long masterId = (Long) stockEntry.getDynamicObject("materielmasterid").getPkValue();
            // 填充基础物料
            DynamicObject orgMaterialMftInfo = baseData.getOrgMaterialMftInfo(orgId, masterId);

            // Entries without production info for the list's org are skipped and keep the values
            // copied from the plan order.
            if (orgMaterialMftInfo == null) {
                continue;
            }

            // 设置计划数量
            setPlanQty(stockEntry, orgMaterialMftInfo);

            DynamicObject supplyorgid = stockEntry.getDynamicObject("supplyorgid");
            // Rows expanded from a BOM are sourced as production ("A"). Every other row becomes
            // self-purchased ("B") and is supplied by an organisation.
            if (stockEntry.getBoolean("isbomextend")) {
                stockEntry.set("sourcetype", "A");// 来源类型:生产
            } else {
                stockEntry.set("supplymode", "bos_org");// 供应方式
                stockEntry.set("sourcetype", "B");// 来源类型:自购
            }
            // With no transaction type, material source "A" lets BOM rows drive the defaults
            // whenever the row is BOM-extended and its BOM entry is loaded.
            String materialsource = "A";
            if (tran != null) {
                materialsource = tran.getString("materialsource");// 物料来源
            }
            // The plan order's supply org, warehouse and location are captured before the setters
            // below overwrite them. The plan-scope branch reuses them as the out org, out
            // warehouse and out location of stock-allot rows.
            DynamicObject entrysupplyorg = stockEntry.getDynamicObject("supplyorgid");
            DynamicObject entrywarehouse = stockEntry.getDynamicObject("warehouseid");
            DynamicObject entrylocation = stockEntry.getDynamicObject("location");
            // The BOM entry comes from the map that setPlanStockBaseData loaded. An id missing
            // from that map yields null, which sends the row to the material-info branch.
            DynamicObject bomEntry = bomEntryMap.get(stockEntry.getLong("bomentryid"));
            //按BOM展开
            if (!"B".equals(materialsource) && stockEntry.getBoolean("isbomextend") && bomEntry != null) {
                // The auxiliary property copied from the plan order is saved and put back because
                // the BOM setter overwrites it with the BOM row's own auxiliary property.
                Object aux = stockEntry.get("childauxpropertyid");
                setStockEntryByBomInfoExPandWarehouse(stockEntry, bomEntry, orderEntry, baseData, orgId);
                stockEntry.set("childauxpropertyid", aux);
            } else {//自购
                // 带出默认值
                setStockEntryByMftInfoExPandWarehouse(stockEntry, orgMaterialMftInfo, orderEntry, baseData, orgId);
            }
            // Restores the plan order's supply org when it had one.
            if (supplyorgid != null) {
                stockEntry.set("supplyorgid", supplyorgid);
            }
            // An extension plugin registered under this key may adjust each row. The class is
            // loaded by reflection, and any failure to load or run it is only logged, so
            // generation continues without it.
            Map<String, DynamicObject> expandConfigMap = baseData.getExpandConfigMap();
            DynamicObject expandConfig = expandConfigMap.get("ICreateStockExpandPlugin.setStockEntryByChild");
            //配置了扩展插件类路径时，由插件处理单据体
            if (expandConfig != null && !"".equals(expandConfig.getString("classpath"))) {
                try {
                    //根据classpath查找自定义处理插件类
                    Class<?> clazz = Class.forName(expandConfig.getString("classpath"));
                    //根据插件类创建被调用对象
                    ICreateStockExpandPlugin newInstance = (ICreateStockExpandPlugin) clazz.newInstance();
                    //调用自定义赋值方法，传递组件分录和组件清单
                    newInstance.setStockEntryByChild(stockEntry, savePlanStock);
                } catch (Exception e) {
                    logger.info("组件清单找不到实现类");
                }
            }

            //继承事务类型 时间周期
            Object backflushtime = null;
            if (tran != null) {
                backflushtime = tran.get("backflushtime");
            }
            // The backflush time is inherited from the transaction type only for time-based
            // backflush ("B"). For any other value it is cleared.
            if ("B".equals(stockEntry.get("isbackflush"))) {//按时间回冲
                stockEntry.set("backflushtime", backflushtime);
            } else {
                stockEntry.set("backflushtime", null);
            }

            // 计划范围体设置出库仓库信息,委外订单信息无出库组织仓库
            if (PlanScopeHelper.isUsePlanscope() && !"om_componentlist".equals(stockname)) {
                // 启用计划范围体、出库类型为 调拨出库、统一供货时，出库仓库使用供货仓库默认值
                if (stockEntry.getBoolean("isstockallot")) {
                    // With plan scope on, a stock-allot row ships from the warehouse the plan
                    // order had chosen, so that becomes the out side.
                    stockEntry.set("outorgunitid", entrysupplyorg);
                    stockEntry.set("outwarehouseid", entrywarehouse);
                    stockEntry.set("outlocation", entrylocation);
                }
                // Outsourced manufacturing lists keep the plan order's receiving side. Other
                // stock-allot rows take the supply org, warehouse and location from the BOM row,
                // or from material info, using the same BOM-or-material test as above.
                if (stockEntry.getBoolean("isstockallot") && !"om_mftstock".equals(stockname)) {
                    // 按BOM展开继承
                    if (!"B".equals(materialsource) && stockEntry.getBoolean("isbomextend") && bomEntry != null) {
                        stockEntry.set("supplyorgid", bomEntry.getDynamicObject("entrysupplyorg"));
                        stockEntry.set("warehouseid", bomEntry.get("entrywarehouse"));
                        stockEntry.set("location", bomEntry.get("entrylocation"));
                    } else {
                        // 按物料主数据继承
                        stockEntry.set("supplyorgid", orgMaterialMftInfo.getDynamicObject("supplyorgunitid"));
                        stockEntry.set("warehouseid", orgMaterialMftInfo.get("warehouse"));
                        stockEntry.set("location", orgMaterialMftInfo.get("location"));
                    }
                }
                // Must run after the out-warehouse fields are set. It may replace the receiving
                // warehouse with a work center's warehouse, or clear it.
                if (stockEntry.getBoolean("isstockallot")) {
                    // 领料仓库属性重新赋值,需在出库仓库赋值之后
                    setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
                }
            } else {
                // Without plan scope, the defaults apply only when the row has no warehouse yet. A
                // warehouse inherited from the plan order is left untouched.
                if (stockEntry.get("warehouseid") == null) {
                    // 按BOM展开继承
                    if (!"B".equals(materialsource) && stockEntry.getBoolean("isbomextend") && bomEntry != null) {
                        stockEntry.set("supplyorgid", bomEntry.getDynamicObject("entrysupplyorg"));
                        stockEntry.set("warehouseid", bomEntry.get("entrywarehouse"));
                        stockEntry.set("location", bomEntry.get("entrylocation"));
                    } else {
                        // 按物料主数据继承
                        stockEntry.set("supplyorgid", orgMaterialMftInfo.getDynamicObject("supplyorgunitid"));
                        stockEntry.set("warehouseid", orgMaterialMftInfo.get("warehouse"));
                        stockEntry.set("location", orgMaterialMftInfo.get("location"));
                    }
                    // Work-center warehouse rules are applied only to rows that just received
                    // default warehouses.
                    setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
                }
            }

            // Jump-level rows are forced to issue mode "C". The property check is needed because
            // not every stock entity defines isjumplevel.
            if (stockEntry.getDataEntityType().getProperties().containsKey("isjumplevel")
                    && stockEntry.getBoolean("isjumplevel")) {// 跳级
                // 领料模式为倒冲
                stockEntry.set("issuemode", "C");
            }
            // 供应方式为组织时带出供应商基础资料
            if ("bos_org".equals(stockEntry.get("supplymode"))) {
                // For organisation-supplied rows, the supplier is the owner resolved from that
                // supply org through baseData's supply map.
                DynamicObject orgfield = (DynamicObject) stockEntry.get("supplyorgid");
                if (orgfield != null) {
                    stockEntry.set("supplierid", baseData.getSupply((Long) orgfield.getPkValue()));
                }
            }
        }
    }

    /**
     * 计划订单去掉跳阶物料
     */
    private static void removeJumpEntry(DynamicObject stock) {
        // Jump-level rows are collected first and removed afterwards, so the collection is not
        // modified while it is being iterated.
        DynamicObjectCollection stockentrys = stock.getDynamicObjectCollection("stockentry");
        List<DynamicObject> stockentryList = new ArrayList<>(16);
        for (DynamicObject stockentry : stockentrys) {
            if (stockentry.getBoolean("isjumplevel")) {
                stockentryList.add(stockentry);
            }
        }
        if (!stockentryList.isEmpty()) {
            stockentrys.removeAll(stockentryList);
        }

    }

    /**
     * 是否存在非法物料主数据
     */
    public static boolean checkMterialErr(OrderBaseData baseData, DynamicObjectCollection stockEntrys, Long orgId, DynamicObject savePlanStock) {
        // Collects the numbers of every bad master so one message names them all.
        StringBuilder sb = new StringBuilder();
        for (DynamicObject stockEntry : stockEntrys) {

            DynamicObject master = stockEntry.getDynamicObject("materielmasterid");
            if (master != null) {
                DynamicObject orgMaterialMftInfo = baseData.getOrgMaterialMftInfo(orgId, (Long) master.getPkValue());
                // A master is bad when its org production info is missing, disabled, or has a
                // status other than "C" (compared case-insensitively). Rows with no master at all
                // are ignored.
                if (orgMaterialMftInfo == null || !orgMaterialMftInfo.getBoolean("enable")
                        || !"C".equalsIgnoreCase(orgMaterialMftInfo.getString("status"))) {
                    // Example: masters "M001" and "M002" both failing yields "M001,M002" in the
                    // message.
                    if ("".equals(sb.toString())) {
                        sb.append(master.getString("number"));
                    } else {
                        sb.append(",");
                        sb.append(master.getString("number"));
                    }
                }
            }

        }
        // The order entry id is taken from the list itself, so the error is recorded against the
        // order that owns the list.
        if (!"".equals(sb.toString())) {
            //存在非法物料
            Long orderEntryId = CreateStockByBomUtils.getOrderEntryIdByStock(savePlanStock);
            // Records the message and drops the list from saveStocks, then returns false so the
            // caller stops filling this list.
            setErr(orderEntryId, baseData, String.format(ResManager.loadKDString(
                    "生成组件清单失败：不存在物料（编码：%s）可用的物料生产信息。", "CreateStockUtils_8", "bd-mpdm-common"), sb.toString()), savePlanStock);
            return false;
        }
        return true;
    }


	private static void setPlanQty(final DynamicObject stockEntry, final DynamicObject orgMaterialMftInfo) {
		// A null isquotacontrol counts as false. Quota control turns on over-issue control "B" and
		// derives the tolerance quantities from the production info's percentage limits.
		final Boolean isquotacontrol = orgMaterialMftInfo.get("isquotacontrol") != null
				&& orgMaterialMftInfo.getBoolean("isquotacontrol");
		if (isquotacontrol) {
			stockEntry.set("overissuecontrl", (Object) "B");
			stockEntry.set("issinhighlimit", orgMaterialMftInfo.get("issinhighlimit"));
			// Example: demandqty 100 with issinhighlimit 5 gives 5/100 = 0.0500 (four decimals,
			// ROUND_HALF_UP) and extraratioqty 105. With issinlowlimit 3, lackraitioqty becomes
			// 97. demandqty itself is not recomputed here; the value copied from the plan order is
			// used.
			stockEntry.set("extraratioqty", (Object) stockEntry.getBigDecimal("demandqty")
					.multiply(BigDecimal.ONE.add(orgMaterialMftInfo.getBigDecimal("issinhighlimit")
							.divide(BigDecimal.valueOf(100L), 4, 4))));

			stockEntry.set("issinlowlimit", orgMaterialMftInfo.get("issinlowlimit"));
			stockEntry.set("lackraitioqty", (Object) stockEntry.getBigDecimal("demandqty")
					.multiply(BigDecimal.ONE.subtract(orgMaterialMftInfo.getBigDecimal("issinlowlimit")
							.divide(BigDecimal.valueOf(100L), 4, 4))));

		} else {
			// Without quota control, both tolerance quantities equal the demand quantity, so no
			// over-issue or under-issue margin exists.
			stockEntry.set("overissuecontrl", (Object) "A");
			stockEntry.set("extraratioqty", (Object) stockEntry.get("demandqty"));
			stockEntry.set("lackraitioqty", (Object) stockEntry.get("demandqty"));
		}

		// Computed last so that the sendable and unissued quantities see the tolerance fields just
		// written.
		stockEntry.set("cansendqty", (Object) MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
		stockEntry.set("unissueqty", (Object) MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
	}

	/**
	 * Lists other than outsourcing component lists hold the transaction type as a reference object
	 * and return it directly. The result is null when the field is empty; expandStocks turns that
	 * into an exception.
	 */
	public static DynamicObject getTran(final DynamicObject saveStock, final String stockname,
			final OrderBaseData baseData) {
		// component lists only carry the transaction type id, resolved through the base data
		if ("om_componentlist".equals(stockname)) {
			return baseData.getWwTranMapById(saveStock.get("transactiontypeid"));
		}
		// The outsourcing branch above works only after putWWBaseData has filled the outsourcing
		// transaction type map.
		return saveStock.getDynamicObject("transactiontypeid");
	}

	public static void setIsStep(final List<DynamicObject> saveBomStocks) {
		// Gathers bomentryid values from every row of every list, including 0 for rows without a
		// BOM link, so a single cache lookup covers all lists.
		final Set<Long> bomEntryIdSet = new HashSet<Long>(16);
		for (final DynamicObject saveBomStock : saveBomStocks) {
			final DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
			for (final DynamicObject stockEntry : stockEntrys) {
				bomEntryIdSet.add(stockEntry.getLong("bomentryid"));
			}
		}
		// When the cache returns no BOM entries, isstep is left as it was on every row.
		if (bomEntryIdSet != null && !bomEntryIdSet.isEmpty()) {
			final Map<Long, DynamicObject> bomentryMap = MsBomQueryHelper.getBomEntryFromCache(bomEntryIdSet);
			final Map<Long, Boolean> stepMap = new HashMap<Long, Boolean>(16);
			if (bomentryMap != null && bomentryMap.size() >= 1) {
				// BOM entries with quantity type "C" are stepped
				for (final Map.Entry<Long, DynamicObject> entry : bomentryMap.entrySet()) {
					final DynamicObject query = entry.getValue();
					// Only BOM entries whose quantity type is "C" are stepped, and stepped rows
					// are the ones that updateStockEntrys recalculates through setQtyByType when
					// the order quantity changes.
					if ("C".equals(query.getString("entryqtytype"))) {
						stepMap.put(query.getLong("id"), Boolean.TRUE);
					}
				}
				for (final DynamicObject saveBomStock : saveBomStocks) {
					final DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
					for (final DynamicObject stockEntry : stockEntrys) {
						if (stepMap != null && stepMap.containsKey(stockEntry.getLong("bomentryid"))) {
							// Every row is written: true when its BOM entry is stepped, false
							// otherwise, including rows whose BOM entry was not returned.
							stockEntry.set("isstep", (Object) Boolean.TRUE);
							continue;
						}
						stockEntry.set("isstep", (Object) Boolean.FALSE);
					}
				}
				return;
			}
			return;
		}
	}

	private static void getMainStocksBaseData(final List<DynamicObject> saveMainStocks, final OrderBaseData baseData) {
		// Groups each list's product master by the list's org. Example: two lists in org 1 for
		// masters 10 and 11 give {1: {10, 11}}.
		final Set<Long> orgIdSet = new HashSet<Long>(16);
		final Map<Long, Set<Long>> orgMasterMap = new HashMap<Long, Set<Long>>(16);
		final Set<Long> supplyOrgIdSet = new HashSet<Long>(16);
		for (final DynamicObject saveMainStock : saveMainStocks) {
			final DynamicObject org = saveMainStock.getDynamicObject("org");
			final Long orgId = (Long) org.getPkValue();
			orgIdSet.add(orgId);
			// The set is created on first use and stored back under the org on every pass.
			Set<Long> masterSet = orgMasterMap.get(orgId);
			if (masterSet == null) {
				masterSet = new HashSet<Long>(16);
			}
			masterSet.add((Long) saveMainStock.getDynamicObject("productmasterid").getPkValue());
			orgMasterMap.put(orgId, masterSet);
		}
		// New maps are built, so the material info and wastage formulas stored in baseData so far
		// are replaced, not merged. The plan-info map below is baseData's own and is merged into.
		final Map<Long, Object> orgMasterWastMap = new HashMap<Long, Object>(orgIdSet.size());
		final Map<Long, Object> orgMaterialMftInfoMap = new HashMap<Long, Object>(orgIdSet.size());
		// Plan info collected here is also read later by getinnerOrg and getMainStocksBaseData's
		// callers through baseData.
		final Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = baseData.getOrgMaterialPlanInfoMap();
		for (final Long orgId : orgIdSet) {
			getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap, orgMaterialPlanInfoMap, orgMasterMap,
					supplyOrgIdSet, baseData);
		}
		// Supply orgs found on the production info are resolved to a supplier each. Then all three
		// maps are stored in baseData.
		final Map<Long, Object> supplyMap = new HashMap<Long, Object>(16);
		getSupplyMap(supplyMap, supplyOrgIdSet);
		baseData.setOrgMasterWastMap(orgMasterWastMap);
		baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
		baseData.setSupplyMap(supplyMap);
	}

	public static void getInfoByMaster(final Long orgId, final Map<Long, Object> orgMasterWastMap,
			final Map<Long, Object> orgMaterialMftInfoMap, final Map<Long, Set<Long>> orgMasterMap,
			final Set<Long> supplyOrgIdSet) {
		// This overload loads plan info only for wastage formulas and production info only for
		// supply orgs. Unlike the seven-argument overload, it neither stores plan info in
		// baseData, nor collects supply networks, nor stamps the material number.
		final Set<Long> masterSet = orgMasterMap.get(orgId);
		final Map<Object, DynamicObject> planMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);
		// The per-org inner maps are reused when present, so repeated calls for the same org add
		// to them instead of replacing them.
		Map<Long, String> masterWastagerateformulaMap = (Map<Long, String>) orgMasterWastMap.get(orgId);
		if (masterWastagerateformulaMap == null) {
			masterWastagerateformulaMap = new HashMap<Long, String>(16);
		}
		for (final Map.Entry<Object, DynamicObject> entry : planMap.entrySet()) {
			final DynamicObject load = entry.getValue();
			if (load == null) {
				continue;
			}
			masterWastagerateformulaMap.put((Long) load.getDynamicObject("masterid").getPkValue(),
					load.getString("wastagerateformula"));
		}
		// Production info is keyed by master id, and every supply org found is added to the
		// caller's set for getSupplyMap.
		final Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterSet,
				orgId);
		Map<Long, DynamicObject> materialMftInfoMap = (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(orgId);
		if (materialMftInfoMap == null) {
			materialMftInfoMap = new HashMap<Long, DynamicObject>(16);
		}
		for (final Map.Entry<Object, DynamicObject> entry : mftMap.entrySet()) {
			final DynamicObject load = entry.getValue();
			if (load == null) {
				continue;
			}
			materialMftInfoMap.put((Long) load.getDynamicObject("masterid").getPkValue(),
					load);
			final DynamicObject supply = load.getDynamicObject("supplyorgunitid");
			if (supply != null) {
				supplyOrgIdSet.add((Long) supply.getPkValue());
			}
		}
		// Both per-org maps are put back, which also registers them when they were newly created.
		orgMasterWastMap.put(orgId, masterWastagerateformulaMap);
		orgMaterialMftInfoMap.put(orgId, materialMftInfoMap);
	}

	public static void getInfoByMaster(final Long orgId, final Map<Long, Object> orgMasterWastMap,
			final Map<Long, Object> orgMaterialMftInfoMap,
			final Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap, final Map<Long, Set<Long>> orgMasterMap,
			final Set<Long> supplyOrgIdSet, final OrderBaseData baseData) {
		// Plan info must load first: it fills baseData's supply networks and plan-info map, which
		// getinnerOrg later reads. The production info step also stamps each record with its
		// material number.
		getMaterialPlanInfoByMaster(orgId, orgMasterWastMap, orgMaterialPlanInfoMap, orgMasterMap, baseData);
		getMaterialMftInfoByMaster(orgId, orgMaterialMftInfoMap, orgMasterMap, supplyOrgIdSet);
	}

	private static void expandMainStocks(final List<DynamicObject> saveMainStocks, final OrderBaseData baseData,
			final String stockname) {
		// The empty check also prevents creating an ORM instance when there are no main-product
		// lists.
		if (saveMainStocks.isEmpty()) {
			return;
		}
		// One ORM instance creates every new row in this loop.
		final ORM orm = ORM.create();
		final Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
		for (final DynamicObject saveMainStock : saveMainStocks) {
			final DynamicObjectCollection stockEntrys = saveMainStock
					.getDynamicObjectCollection("stockentry");
			final Long orderEntryId = saveMainStock.getLong("orderentryid");
			final DynamicObject stockEntry = getNewDynamicObject(stockname + ".stockentry", orm);
			final DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
			// The row is added to its list before it is filled because the backflush check in the
			// material-info setter reads the list's entity name through stockEntry.getParent().
			stockEntrys.add(stockEntry);
			expandMainStockentry(stockEntry, saveMainStock, orderEntry, baseData, stockname);
			// Set after the fill, so a main-product row is always sourced as "B" whatever the
			// setters wrote.
			stockEntry.set("sourcetype", "B");
			setStockEntryFieldByOrderEntry(stockEntry, orderEntry, saveMainStock.getDataEntityType().getName());
		}
		// Warehouses are resolved for all main-product lists together once every row exists. Lists
		// that setErr removed from saveStocks are still passed here.
		setStockWareHouse(saveMainStocks, baseData);
	}

	private static Long getPkid(final Object obj) {
		// Normalises an id held in any of several forms. A DynamicObject gives its "id" and a Long
		// is returned as is. A String is parsed with NumberUtils.toLong, so "123" gives 123 and
		// "abc" gives 0. null or any other type gives 0.
		Long objId = 0L;
		if (obj instanceof DynamicObject) {
			objId = ((DynamicObject) obj).getLong("id");
		} else if (obj instanceof Long) {
			objId = (Long) obj;
		} else if (obj instanceof String) {
			objId = NumberUtils.toLong(obj.toString());
		}
		return objId;
	}

	public static DynamicObject getNewDynamicObject(final String name, final ORM orm) {
		// Creates an empty object for an entity or entry path, for example
		// "pom_mftstock.stockentry" for a row of that list.
		return (DynamicObject) orm.newDynamicObject(name);
	}

	private static void expandMainStockentry(final DynamicObject stockEntry, final DynamicObject saveMainStock,
			final DynamicObject orderEntry, final OrderBaseData baseData, final String stockname) {
		// Builds the single row of a main-product list: the order's own product consumed one to
		// one.
		final DynamicObject mtfOrg = saveMainStock.getDynamicObject("org");
		final Long orgId = (Long) mtfOrg.getPkValue();
		final DynamicObject tran = getTran(saveMainStock, stockname, baseData);
		final DynamicObject master = saveMainStock.getDynamicObject("productmasterid");
		final DynamicObject entryunit = orderEntry.getDynamicObject("baseunit");
		final Long masterId = (Long) master.getPkValue();

		// Outsourcing rows need their product on the delivery date and use the order's "auxpty".
		// Other rows compute the demand date from the planned start and end and carry the BOM
		// version, "auxproperty" and lot.
		if ("om_componentlist".equals(stockname)) {
			stockEntry.set("demanddate", (Object) orderEntry.get("deliverdate"));
			stockEntry.set("childauxpropertyid", (Object) orderEntry.get("auxpty"));
		} else {
			final Date planbegintime = orderEntry.getDate("planbegintime");
			final Date planendtime = orderEntry.getDate("planendtime");
			stockEntry.set("demanddate", (Object) MPDMMftGenStocksUtils.getDemandDate(mtfOrg, planbegintime, stockEntry, planendtime));
			if (orderEntry.getDynamicObject("bomid") == null) {
				stockEntry.set("bomreversion", (Object) null);
			} else {
				stockEntry.set("bomreversion", (Object) orderEntry.getDynamicObject("bomid").get("version"));
			}
			stockEntry.set("childauxpropertyid", (Object) orderEntry.get("auxproperty"));

			stockEntry.set("lot", (Object) orderEntry.get("lot"));
		}
		// The batch number is copied for every stock type, after the type-specific fields.
		stockEntry.set("batchno", (Object) orderEntry.get("batchno"));
		final String orgMasterWast = baseData.getOrgMasterWast(orgId, masterId);
		final DynamicObject orgMaterialMftInfo = baseData.getOrgMaterialMftInfo(orgId, masterId);
		// Same validity rule as checkMterialErr: the production info must exist, be enabled, and
		// have status "C" (case-insensitive). Otherwise the list is rejected below.
		if (orgMaterialMftInfo != null && orgMaterialMftInfo.getBoolean("enable")
				&& "C".equalsIgnoreCase(orgMaterialMftInfo.getString("status"))) {
			boolean isconsiderloss = false;
			if (tran != null) {
				isconsiderloss = tran.getBoolean("isconsiderloss");
			}
			// The plan info's own formula wins whenever one exists. Otherwise "B" is used when the
			// transaction type considers loss, and "" when it does not. Example: no plan formula
			// and isconsiderloss false gives "".
			String wastagerateformula = "B";
			if (orgMasterWast != null) {
				wastagerateformula = orgMasterWast;
			} else if (!isconsiderloss) {
				wastagerateformula = "";
			}

			// Fills issue mode, key-part, bulk, stock-allot, backflush and out-warehouse fields
			// from production info. Supply org and receiving warehouse are left for
			// setStockWareHouse.
			setStockEntryByMftInfoExPandWarehouse(stockEntry, orgMaterialMftInfo, orderEntry, baseData, orgId);
			stockEntry.set("entryconfiguredcode", (Object) orderEntry.get("configuredcode"));

			stockEntry.set("supplymode", (Object) "bos_org");
			stockEntry.set("materielmasterid", (Object) master);
			stockEntry.set("materialunitid", (Object) entryunit);
			// Defaults must be written before setMainQty, which reads qtytype, useratio, the
			// numerator and denominator, and the scrap fields from the row.
			setMainDefault(stockEntry);
			// The wastage formula must also be on the row before setMainQty, which reads it back
			// from the row.
			stockEntry.set("wastagerateformula", (Object) wastagerateformula);
			Object backflushtime = null;
			if (tran != null) {
				backflushtime = tran.get("backflushtime");
			}
			if ("B".equals(orgMaterialMftInfo.get("isbackflush"))) {
				stockEntry.set("backflushtime", backflushtime);
			} else {
				stockEntry.set("backflushtime", (Object) null);
			}
			// Quantities are derived from the order entry's base quantity using the defaults just
			// set.
			setMainQty(stockEntry, orderEntry, orgMaterialMftInfo, isconsiderloss);
			return;
		}

		// setErr removes the list from saveStocks. The empty row already added to it stays in its
		// collection.
		final Long orderEntryId = (Long) orderEntry.getPkValue();
		setErr(orderEntryId, baseData,
				String.format(
						ResManager.loadKDString("不存在物料（编码：%s）可用的物料生产信息。", "CreateStockUtils_7", "bd-mpdm-common", new Object[0]),
						master.getString("number")), saveMainStock);
	}

	public static void setErr(final Long orderEntryId, final OrderBaseData baseData, final String format,
			final DynamicObject saveBomStock) {
		// Errors are grouped by the order header, so several failing entries of one order share
		// one message.
		final DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
		final Map<Long, String> orderErrInfoMap = baseData.getOrderErrInfoMap();
		// Example: an existing message "X" plus a new "Y" becomes "X,Y". With no earlier message,
		// the text is stored as is.
		String err = orderErrInfoMap.get(order.getPkValue());
		if (err == null) {
			err = format;
		} else {
			err = String.format("%s,%s", err, format);
		}
		// The order's primary key is cast to Long, so orders are expected to have Long keys.
		orderErrInfoMap.put((Long) order.getPkValue(), err);
		baseData.setOrderErrInfoMap(orderErrInfoMap);
		final List<DynamicObject> saveStocks = baseData.getSaveStocks();
		// Dropping the list from saveStocks keeps it from being saved. Other local lists that
		// still hold it are not changed.
		saveStocks.remove(saveBomStock);
	}

	private static void setMainDefault(final DynamicObject stockEntry) {
		// Ratio 1/1, 100 percent use and zero scrap make the main product consume the same
		// quantity as the order's base quantity, before any wastage formula. The row is marked as
		// rework and not BOM-extended.
		stockEntry.set("seq", (Object) 1);
		stockEntry.set("isbomextend", (Object) false);
		stockEntry.set("rework", (Object) true);
		stockEntry.set("qtytype", (Object) "A");
		stockEntry.set("useratio", (Object) 100);
		stockEntry.set("qtynumerator", (Object) BigDecimal.ONE);
		stockEntry.set("qtydenominator", (Object) BigDecimal.ONE);
		stockEntry.set("fixscrap", (Object) BigDecimal.ZERO);
		stockEntry.set("scraprate", (Object) BigDecimal.ZERO);
	}

	public static void setMainQty(final DynamicObject stockEntry, final DynamicObject orderEntry,
			final DynamicObject orgMaterialMftInfo, final boolean isconsiderloss) {
		// Precision comes from the order entry's base unit, which is also the row's material unit
		// set by expandMainStockentry.
		final DynamicObject entryunit = orderEntry.getDynamicObject("baseunit");
		final String wastagerateformula = stockEntry.getString("wastagerateformula");
		final int precision = MPDMMftGenStocksUtils.getPrecision(entryunit);
		final String qtyType = stockEntry.getString("qtytype");
		// The percentage is turned into a fraction with four decimals and ROUND_HALF_UP. Example:
		// 100 becomes 1.0000.
		final BigDecimal useratio = stockEntry.getBigDecimal("useratio").divide(BigDecimal.valueOf(100L), 4, 4);
		final BigDecimal qtynumerator = stockEntry.getBigDecimal("qtynumerator");
		final BigDecimal qtydenominator = stockEntry.getBigDecimal("qtydenominator");
		final BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
		// The standard quantity is derived from the order's base quantity and the row's ratio
		// fields by the shared helper.
		final BigDecimal standqty = MPDMMftGenStocksUtils.calculateStandQty(entryunit, qtyType, useratio, baseqty,
 qtynumerator, qtydenominator);
		final BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
		final BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
		// Scrap and the wastage formula are applied to the standard quantity, rounded to the unit
		// precision. isconsiderloss comes from the transaction type.
		final BigDecimal demandQty = MPDMMftGenStocksUtils.calculateDemadQty(precision, isconsiderloss, standqty, scraprate,
 fixscrap, wastagerateformula);
		stockEntry.set("standqty", (Object) standqty);
		stockEntry.set("demandqty", (Object) demandQty);
		// Tolerance handling is the same as setPlanQty, but applied after demandqty has just been
		// recomputed here.
		final Boolean isquotacontrol = orgMaterialMftInfo.get("isquotacontrol") != null
				&& orgMaterialMftInfo.getBoolean("isquotacontrol");
		if (isquotacontrol) {
			stockEntry.set("overissuecontrl", (Object) "B");
			stockEntry.set("issinhighlimit", orgMaterialMftInfo.get("issinhighlimit"));
			stockEntry.set("extraratioqty", (Object) stockEntry.getBigDecimal("demandqty")
					.multiply(BigDecimal.ONE.add(orgMaterialMftInfo.getBigDecimal("issinhighlimit")
							.divide(BigDecimal.valueOf(100L), 4, 4))));

			stockEntry.set("issinlowlimit", orgMaterialMftInfo.get("issinlowlimit"));
			stockEntry.set("lackraitioqty", (Object) stockEntry.getBigDecimal("demandqty")
					.multiply(BigDecimal.ONE.subtract(orgMaterialMftInfo.getBigDecimal("issinlowlimit")
							.divide(BigDecimal.valueOf(100L), 4, 4))));

		} else {
			stockEntry.set("overissuecontrl", (Object) "A");
			stockEntry.set("extraratioqty", (Object) stockEntry.get("demandqty"));
			stockEntry.set("lackraitioqty", (Object) stockEntry.get("demandqty"));
		}

		stockEntry.set("cansendqty", (Object) MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
		stockEntry.set("unissueqty", (Object) MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
	}

	public static void setStockEntryByMftInfo(final DynamicObject stockEntry, final DynamicObject orgMaterialMftInfo) {
		// Unlike the ExPandWarehouse variant, this also writes the supply org, receiving warehouse
		// and location from production info, and it copies isbackflush without any work-center
		// check.
		stockEntry.set("materialid", (Object) orgMaterialMftInfo);
		stockEntry.set("iskeypart", orgMaterialMftInfo.get("iskeypart"));
		stockEntry.set("considerminbatch", orgMaterialMftInfo.get("considerminbatch"));
		final String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(orgMaterialMftInfo.get("issuemode"));
		stockEntry.set("issuemode", (Object) issuemodestr);
		stockEntry.set("supplyorgid", (Object) orgMaterialMftInfo.getDynamicObject("supplyorgunitid"));
		stockEntry.set("warehouseid", orgMaterialMftInfo.get("warehouse"));
		stockEntry.set("location", orgMaterialMftInfo.get("location"));
		stockEntry.set("isbulkmaterial", orgMaterialMftInfo.get("isbulkmaterial"));
		stockEntry.set("isstockallot", orgMaterialMftInfo.get("isstockallot"));
		stockEntry.set("isbackflush", orgMaterialMftInfo.get("isbackflush"));
		stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
		stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));
		stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
		stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));
		stockEntry.set("outlocation", orgMaterialMftInfo.get("outwarelocation"));
		// The operation sequence defaults to "1" and the operation number to "10", but only on
		// entities that define processseq.
		final DataEntityPropertyCollection properties = stockEntry.getDataEntityType().getProperties();
		if (properties.containsKey("processseq")) {
			stockEntry.set("processseq", (Object) "1");
			stockEntry.set("oprno", (Object) "10");
		}
	}

    /**
     * 生产订单 所用的方法
     */
    public static void setStockEntryByMftInfoExPandWarehouse(DynamicObject stockEntry, DynamicObject orgMaterialMftInfo, DynamicObject orderEntry, OrderBaseData baseData, Long orgId) {
        // 标准物料
        stockEntry.set("materialid", orgMaterialMftInfo);
        // The production info itself is stored as the row's material.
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
        // Applies only when the org's warehouse-source parameter is "0". The row must already
        // belong to its list, because the stock entity name is read through getParent().
        Boolean needIsbackflushChange = isNeedIsbackflushChange(stockEntry,orgId);
        if (needIsbackflushChange) {
            isbackflush = getIsbackflush(orgMaterialMftInfo.get("isbackflush"), stockEntry, baseData, orderEntry,orgId);
        }
        // Example: production info "B" with the order's work center flagged backflushflag "0"
        // stores "A".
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
        // The operation sequence defaults to "1" and the operation number to "10", but only on
        // entities that define processseq.
        if (properties.containsKey("processseq")) {
            stockEntry.set("processseq", "1");
            stockEntry.set("oprno", "10"); // 工序号
        }
    }

    /**
     * 将bom分录的相关信息，映射到提料单分录
     */
    public static void setStockEntryByBomInfo(DynamicObject stockEntry, DynamicObject bomEntry) {
        // A missing BOM entry only logs and returns, so the row keeps whatever values it had.
        if (bomEntry == null) {
            logger.info("bom分录id对应的bom为空，" + stockEntry.getLong("bomentryid"));
            return;
        }
        // Maps BOM row fields one to one, including supply org and receiving warehouse. The BOM's
        // owner type becomes the supply mode, and isbackflush is copied without any work-center
        // check.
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
        // The operation number always comes from the BOM row. The sequence is copied only on
        // entities that define processseq.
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
        // A missing BOM entry only logs and returns, so the row keeps whatever values it had.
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
        // Applies only when the org's warehouse-source parameter is "0". It can turn the BOM's "B"
        // into "A" based on work-center flags, and the row must already be attached to its list.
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
        // Unlike setStockEntryByBomInfo, this variant also sets the supplier from the BOM owner.
        // It leaves supply org, receiving warehouse and location for the later warehouse step.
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

        // Each call returns a fresh OrderBaseData, so lookups are never shared between runs.
        OrderBaseData baseData = new OrderBaseData();
        //多源单据关联
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);

        // Order ids are passed as strings to match the orderid filter in putStockMap.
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

        // The field mapping between order and stock entity is loaded once per run. When none is
        // configured it is null, and createHeadOfStockInfo skips mapped fields.
        QFilter orderfilter = new QFilter("order", "=", orderName);
        QFilter stockfilter = new QFilter("stock", "=", stockname);
        DynamicObject ordertostockDym = BusinessDataServiceHelper.loadSingleFromCache("mpdm_ordertostock",
                "otsentry,otsentry.entityname,otsentryentity,otsentryentity.orderident,otsentryentity.stockident",
                new QFilter[]{orderfilter, stockfilter});
        // Bill type, user and current date stored below are stamped on every new or updated
        // header, so all lists in one run share one timestamp.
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
        // Both maps come from putOrderMap and are keyed by order entry id. orderMap gives the
        // entry's header.
        Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
        Map<Long, DynamicObject> orderMap = baseData.getOrderMap();
        // A set, so several qualifying entries of one order add its plan order ids only once.
        Set<Long> planIdList = new HashSet<>(10);
        for (Map.Entry<Long, DynamicObject> m : orderEntryMap.entrySet()) {
            DynamicObject orderEntry = m.getValue();
            // Same selection rule as expandPlanStocks: not materialspread, and either an
            // outsourcing list or a plan-order source.
            if(!orderEntry.getBoolean("materialspread")
                    && ("om_componentlist".equals(stockname) || "mrp_planorder".equals(orderEntry.getString("sourcebilltype")))){
                String srcbillentryidStr = "sourceentryseq";
                if("om_componentlist".equals(stockname)){
                    srcbillentryidStr = "srcbillentryid";
                }
                // Only entries that actually carry a link trigger a push. An empty link leaves the
                // order out.
                String planBillId = orderEntry.getString(srcbillentryidStr);
                if (planBillId != null && !planBillId.isEmpty()) {
                    // Collects every source bill id of the whole order, not only the one linked
                    // from this entry.
                    planIdList.addAll(BotpHelper.getAllSourceBillIds(orderMap.get(m.getKey())));
                }
            }
        }
        // When nothing qualifies, no push is made and planStockMap is left as baseData already
        // holds it.
        if (!planIdList.isEmpty()) {
            Map<Long, DynamicObject> planStockMap = planToStock(planIdList, stockname);
            baseData.setPlanStockMap(planStockMap);
            setPlanStockBaseData(baseData);
        }
    }

    private static void setPlanStockBaseData(OrderBaseData baseData) {
        // Gathers the component masters and BOM entry ids from the pushed lists, grouped by each
        // list's org.
        Map<Long, DynamicObject> planStockMap = baseData.getPlanStockMap();
        Set<Long> orgIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
        Set<Long> supplyOrgIdSet = new HashSet<>(16);
        Set<Long> bomEntryIdSet = new HashSet<>(16);
        // Each pushed list's rows are scanned. A row without a master would fail at getPkValue.
        for (Map.Entry<Long, DynamicObject> r : planStockMap.entrySet()) {
            DynamicObject stock = r.getValue();
            DynamicObject org = stock.getDynamicObject("org");
            Long orgId = (Long) org.getPkValue();
            orgIdSet.add(orgId);
            Set<Long> masterSet = orgMasterMap.get(orgId);
            if (masterSet == null) {
                masterSet = new HashSet<>(16);
            }
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                DynamicObject proMaster = stockEntry.getDynamicObject("materielmasterid");
                masterSet.add((Long) proMaster.getPkValue());
                bomEntryIdSet.add(stockEntry.getLong("bomentryid"));
            }
            orgMasterMap.put(orgId, masterSet);
        }
        // Unlike getMainStocksBaseData, this reuses baseData's existing maps, so info already
        // loaded for other lists is kept and extended.
        Map<Long, Object> orgMasterWastMap = baseData.getOrgMasterWastMap();
        Map<Long, Object> orgMaterialMftInfoMap = baseData.getOrgMaterialMftInfoMap();
        Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = baseData.getOrgMaterialPlanInfoMap();
        for (Long orgId : orgIdSet) {
            getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap, orgMaterialPlanInfoMap, orgMasterMap, supplyOrgIdSet, baseData);
        }
        // Suppliers are added to baseData's current supply map, so entries already loaded stay in
        // it.
        Map<Long, Object> supplyMap = baseData.getSupplyMap();
        getSupplyMap(supplyMap, supplyOrgIdSet);
        // The BOM entry map is replaced by entries for these ids only, which expandPlanStockentry
        // then reads.
        setBomEntryMapById(bomEntryIdSet, baseData);
        baseData.setOrgMasterWastMap(orgMasterWastMap);
        baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
        baseData.setSupplyMap(supplyMap);
    }

    public static void getSupplyMap(Map<Long, Object> supplyMap, Set<Long> supplyOrgIdSet) {
        // An empty set does nothing, so supplyMap is left unchanged.
        if (!supplyOrgIdSet.isEmpty()) {
            Map<Object, DynamicObject> loadFromCache = OrgQueryHelper.getOrgBySet(supplyOrgIdSet);
            for (Long supplyOrgId : supplyOrgIdSet) {
                // Candidate owners for the supply org come first, and the org itself is appended
                // when it is an accounting org. The first candidate becomes the supplier. Example:
                // no owners and an accounting org makes the org its own supplier. No owners and a
                // non-accounting org means no entry is added.
                List<Object> owners = MPDMMftGenStocksUtils.getOwners(supplyOrgId);
                DynamicObject supplyOrg = loadFromCache.get(supplyOrgId);
                // Assumes every id in the set exists in the loaded org map and has a non-null
                // fisaccounting value; otherwise unboxing throws.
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
        // Whatever map baseData held before is replaced by the cache result for exactly these ids.
        bomEntryMap = MsBomQueryHelper.getBomEntryFromCache(bomEntryIdSet);
        baseData.setBomEntryMap(bomEntryMap);
    }

    /**
     * 计划订单转换BOTP
     */
    private static Map<Long, DynamicObject> planToStock(Set<Long> planIdList, String stockname) {
        // Converts the plan orders into in-memory stock lists, keyed by plan order id.
        Map<Long, DynamicObject> planStockMap = new HashMap<>(1);
        String orderName = "mrp_planorder";
        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber(stockname);
        pushArgs.setHasRight(true);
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
        // A failed push aborts the whole generation with the conversion errors as the message.
        if (!pushResult.isSuccess()) {
            logger.info("计划订单下推组件清单单失败:" + MPDMMftGenStocksUtils.getErrByRes(pushResult));
            throw new KDBizException(new ErrorCode("PlanAutoGenerateStock", MPDMMftGenStocksUtils.getErrByRes(pushResult)));
        }
        // The converted lists are built in memory only. Nothing is saved here, and callers copy
        // their entry collections onto the lists being generated.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        for (DynamicObject targetBillObj : targetBillObjs) {
            // Each target is keyed by every source bill id recorded in its conversion links. If
            // one target merges several plan orders, they all map to the same object.
            List<Long> allSourceBillIds = BotpHelper.getAllSourceBillIds(targetBillObj);
            for (Long sourceBillId : allSourceBillIds) {
                planStockMap.put(sourceBillId, targetBillObj);
            }
            // Falls back to the target's own sourcebillid field when no link ids are found.
            if(allSourceBillIds.isEmpty()){
                planStockMap.put(targetBillObj.getLong("sourcebillid"), targetBillObj);
            }
        }
        return planStockMap;
    }

    private static void putWWBaseData(List<DynamicObject> stocks, OrderBaseData baseData) {
        // Transaction type ids are gathered whether the field holds a reference object or a bare
        // id, then loaded in one cached call.
        Set<Object> tranList = new HashSet<>(stocks.size());
        for (DynamicObject stock : stocks) {
            Object orderEntryObj = stock.get("transactiontypeid");
            Object newObj = orderEntryObj instanceof DynamicObject ? ((DynamicObject) orderEntryObj).getPkValue() : orderEntryObj;
            tranList.add(newObj);
        }
        // The map is keyed as the cache returns it, and getTran reads it with the raw field value.
        Map<Object, DynamicObject> wwtran = WwTransactionTypeQueryHelper.getDataCacheBySet(tranList);
        baseData.setWwTranMap(wwtran);
    }

    /**
     * 生成map用的单据编码
     */
    public static void putStockCodeMap(List<DynamicObject> orderList, OrderBaseData baseData, String stockname) {
        // Org ids are collected as strings because the code rule API takes the org id as a string.
        Set<String> orgIdSet = new HashSet<>(16);
        for (DynamicObject order : orderList) {
            DynamicObject org = order.getDynamicObject("org");
            orgIdSet.add(org.getPkValue().toString());
        }
        ORM orm = ORM.create();
        // A blank list object stands in for every org when resolving that org's code rule.
        DynamicObject orderStock = orm.newDynamicObject(stockname);

        Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<>(orgIdSet.size());
        for (String orgId : orgIdSet) {
            // One rule per org. Numbers themselves are assigned later in batches by
            // batchSetBillNumber.
            CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(stockname, orderStock, orgId);
            codeRuleInfoMap.put(orgId, codeRuleInfo);
        }
        baseData.setCodeRuleInfoMap(codeRuleInfoMap);
    }

    /**
     * 完成生产订单和生产订单分录map的初始化
     */
    public static void putOrderMap(List<DynamicObject> orderList, OrderBaseData baseData, String stockname) {
        // orderMap maps each kept entry id to its header, and orderEntryList keeps the entries in
        // iteration order. readStocks walks that list.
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
            if (entrys != null) {
                for (DynamicObject entry : entrys) {
                    // For orders other than outsourcing purchase orders, only entries with product
                    // type "C" get a stock list. For outsourcing purchase orders, only lines whose
                    // line type has storage set do. Example: an entry with product type "A" is
                    // skipped entirely.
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
                    // Only kept entries are registered, so later steps never see the skipped ones.
                    Long pkValue = (Long) entry.getPkValue();
                    orderMap.put(pkValue, order);
                    orderEntryMap.put(pkValue, entry);
                    orderEntryList.add(pkValue);
                }
            }
        }
        //按组织缓存仓库取来源，降低读取参数的load次数
        Map<String, Object> warehouseOrgMap = new HashMap<>(orgIdSet.size());
        // Orgs of every order are included, even when none of their entries were kept.
        for (String orgId : orgIdSet) {
            // This local map shadows the static cache of the same name. The parameter is read
            // directly, once per org, and its "fwarehousesource" value is keyed by the org id
            // string for setStockEntryWarehouse.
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
        // Outsourcing purchase orders keep their lines in "billentry". Every other order type uses
        // "treeentryentity".
        if ("pm_om_purorderbill".equals(orderName)) {
            entryName = "billentry";
        }
        return entryName;
    }

    /**
     * 获取源单下推备料记录的单据
     *
     * @param orderIdList
     * @param baseData
     * @param stockname
     */
    public static void putStockMap(List<String> orderIdList, OrderBaseData baseData, String stockname) {
        // Existing lists of the given orders, keyed by order entry id.
        Map<Long, DynamicObject> stockMap = new HashMap<>(16);
        QFilter qf = new QFilter("orderid", "in", orderIdList);
        String stockEntity = EntityNameUtils.getEntityName(1, 0, stockname);
        String selectProp = MPDMMftGenStocksUtils.selectStockProperties(stockEntity);
        // The ",orderentryid" part is removed from the load selection only when a comma comes
        // right before it. Example: "a,orderentryid,b" becomes "a,b". The entry id is read from
        // the head query instead.
        String fixOrderEntryProp = ",orderentryid";
        if (selectProp.contains(fixOrderEntryProp)) {
            selectProp = selectProp.replace(fixOrderEntryProp, "");
        }

        // Full objects are loaded for later update or deletion. The lighter query below supplies
        // the entry id and the order-entry fields that isUpdateStock compares.
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockname,
                selectProp,
                qf.toArray());

        // A flat query may return one row per entry row of a list, which is why the rows are
        // grouped by list id.
        DynamicObjectCollection mftStockHeadCol = QueryServiceHelper.query(stockname,
                MPDMMftGenStocksUtils.selectStockHeadProp(stockname),
                qf.toArray());

        // Example: a list 8001 with three rows gives key 8001 mapped to three head rows. Callers
        // only use the first one.
        Map<Long, List<DynamicObject>> mftStockHeadMap = mftStockHeadCol.stream().collect(Collectors.groupingBy(v -> v.getLong("id")));

        logger.info("---mftStockHeadMap--" + mftStockHeadMap);

        for (DynamicObject stock : stocks) {
            Long stockId = stock.getLong("id");
            logger.info("---stockId---" + stockId);

            List<DynamicObject> stockHeadLst = mftStockHeadMap.get(stockId);
            // Lists with no head row, or whose order entry id is 0 or less, are left out of
            // stockMap. If two lists point at one entry, the later one wins.
            if (stockHeadLst != null && stockHeadLst.size() > 0) {
                DynamicObject stockHead = stockHeadLst.get(0);
                Long orderentryid = stockHead.getLong("orderentryid");
                // The head map is stored too, so readStocks and updateStock can compare against
                // it.
                if (orderentryid > 0) {
                    stockMap.put(orderentryid, stock);
                }
            }
        }

        baseData.setMftStockHeadMap(mftStockHeadMap);
        baseData.setStockMap(stockMap);
    }

    private static void readStocks(OrderBaseData baseData, String stockname) {
        // One ORM instance creates every new header in this run.
        ORM orm = ORM.create();
        List<Long> orderEntryIdList = baseData.getOrderEntryList();
        Map<Long, DynamicObject> stockMap = baseData.getStockMap();
        Map<Long, List<DynamicObject>> stockHeadMap = baseData.getMftStockHeadMap();
        Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
        Map<Long, DynamicObject> orderMap = baseData.getOrderMap();
        List<DynamicObject> saveStocks = baseData.getSaveStocks();
        List<DynamicObject> updateStocks = baseData.getUpdateStocks();
        Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();

        // Only entries kept by putOrderMap are processed, in their original order.
        for (Long orderEntryId : orderEntryIdList) {
            //stock存在
            DynamicObject stock = stockMap.get(orderEntryId);
            DynamicObject orderEntry = orderEntryMap.get(orderEntryId);

            List<DynamicObject> stockHeadLst = null;

            // Head rows are looked up by the list's primary key, matching the grouping key from
            // putStockMap.
            if (stockHeadMap != null && stock != null) {
                stockHeadLst = stockHeadMap.get(stock.getPkValue());
            }

            // An entry with no list gets a new header, registered in stockMap so later steps find
            // it by entry id.
            if (stock == null) {
                DynamicObject orderStock = getNewDynamicObject(stockname, orm);
                createHeadOfStockInfo(orderMap.get(orderEntryId), orderEntry, orderStock, baseData);
                stockMap.put(orderEntryId, orderStock);
                saveStocks.add(orderStock);
            } else {
                // A list whose compared fields still match is updated in place and keeps its
                // entries.
                if (isUpdateStock(stock, orderEntry, stockname, stockHeadLst)) {
                    updateStock(orderMap.get(orderEntryId), orderEntry, stock, baseData);
                    updateStocks.add(stock);
                } else {
                    // Otherwise the old list is marked for deletion by entry id and replaced by a
                    // new header. stockMap now points at the new object.
                    logger.info("orderEntryId----" + orderEntryId + "--------");
                    deleteOrderEntryIds.add(orderEntryId);
                    DynamicObject orderStock = getNewDynamicObject(stockname, orm);
                    createHeadOfStockInfo(orderMap.get(orderEntryId), orderEntry, orderStock, baseData);
                    stockMap.put(orderEntryId, orderStock);
                    saveStocks.add(orderStock);
                }
            }
        }
        //同一单据备料单单号集齐后；批量获取备料单单号
        batchSetBillNumber(baseData, stockname);

    }

    private static void updateStock(DynamicObject order, DynamicObject orderEntry, DynamicObject stock, OrderBaseData baseData) {
        // Any missing piece leaves the list untouched, though the caller still adds it to
        // updateStocks.
        if (order == null || orderEntry == null || stock == null) {
            return;
        }
        // The run's shared timestamp and user are used, not the time of each update.
        stock.set("modifytime", baseData.getNowDate());
        stock.set("modifier", baseData.getUser());
        stock.set("qty", orderEntry.get("qty"));
        stock.set("unitid", orderEntry.get("unit"));
        // The old base quantity is read before it is overwritten, so the change check at the end
        // can compare the two.
        BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
        BigDecimal oldQty = stock.getBigDecimal("baseqty");
        stock.set("baseqty", baseqty);
        stock.set("baseunitid", orderEntry.get("baseunit"));
        stock.set("orderno", order.get("billno"));
        stock.set("configuredcode", orderEntry.get("configuredcode"));
        stock.set("tracknumber", orderEntry.get("tracknumber"));
        // These copies go through CommonUtils, which is given the target field name and the source
        // field name. bdproject is copied twice, from the order's "bdproject" and from its
        // "project".
        CommonUtils.copyPropValue(stock,orderEntry,"requiretype", "requiretype");
        CommonUtils.copyPropValue(stock,orderEntry,"bdproject", "bdproject");
        CommonUtils.copyPropValue(stock,orderEntry,"bdproject", "project");
        CommonUtils.copyPropValue(stock,orderEntry,"wbs", "wbs");
        String orderName = order.getDataEntityType().getName();
        logger.info("order.getDataEntityType().getName()----" + orderName);
        DynamicObject mtfOrg = null;
        DynamicObject transactiontype = stock.getDynamicObject("transactiontypeid");
        String feedtype = "";
        Boolean workCenter = false;
        DynamicObject stockHead = null;

        // The first head row of this list feeds the work-center comparison below.
        if (baseData.getMftStockHeadMap() != null) {
            List<DynamicObject> stockHeadLst = baseData.getMftStockHeadMap().get(stock.getPkValue());
            stockHead = stockHeadLst.get(0);
        }
        // Outsourcing purchase orders use different field names for the replacement number,
        // auxiliary property and auxiliary quantity, and also carry the supplier.
        if ("pm_om_purorderbill".equals(orderName)) {
            stock.set("replaceno", orderEntry.get("bomreplacenoname"));
            stock.set("auxproperty", orderEntry.get("auxpty"));
            stock.set("billauxqty", orderEntry.get("auxqty"));
            stock.set("billauxunit", orderEntry.get("auxunit"));
            stock.set("supplier", order.get("supplier"));
            // 取交易类型配置-行供料方式,根据行供料方式设置备料清单是否需改配信息
            feedtype = transactiontype.getString("feedtype");
            // Only feed type "E" refreshes the first row's auxiliary, batch and lot data.
            if ("E".equals(feedtype)) {
                updateStockEntry(orderEntry, stock, orderName);
            }
        } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName) || "prop_mftorder".equals(orderName)) {
            // Manufacturing, outsourced manufacturing and formula orders share these header
            // fields.
            stock.set("replaceno", orderEntry.get("replaceno"));
            if ("om_mftorder".equals(orderName)) {
                stock.set("planpreparetime", orderEntry.get("planpreparetime"));
            }
            stock.set("auxproperty", orderEntry.get("auxproperty"));
            stock.set("billauxqty", orderEntry.get("auxptyqty"));
            stock.set("billauxunit", orderEntry.get("auxptyunit"));
            stock.set("mftdeptorgid", orderEntry.get("producedept"));
            // 取交易类型配置-行领料方式,根据行领料方式设置备料清单是否要更细配信息
            mtfOrg = order.getDynamicObject("org");
            // Only routing code "B" refreshes the first row from the order entry.
            feedtype = transactiontype.getString("stockmaterials");
            // Only when the code is "B" does updateStockEntry copy auxiliary property, batch, lot
            // and, for manufacturing orders, the configured code.
            if ("B".equals(feedtype)) {
                updateStockEntry(orderEntry, stock, orderName);
            }
            // Formula orders carry a product line instead of a work center, so workCenter stays
            // false for them.
            if ("prop_mftorder".equals(orderName)) {
                stock.set("productline", orderEntry.get("productline"));
            } else {
                // 判断岗位是否未变化，岗位变化时需重新设置分录来源信息
                Long oldWorkCenterId = 0L;
                // The old work center comes from the head row's order-entry path, defaulting to 0
                // when there is no head row.
                if (stockHead != null) {
                    oldWorkCenterId = stockHead.getLong("orderentryid.workcenter");
                }
                DynamicObject newWorkCenter = orderEntry.getDynamicObject("workcenter");
                // Both sides of the ternaries unbox to long, so ids are compared by value.
                // Example: old 0 and new null are equal, giving true.
                workCenter = (oldWorkCenterId == null ? 0L : oldWorkCenterId) == (newWorkCenter == null ? 0L : (Long) newWorkCenter.getPkValue());
            }
        } else if ("pom_mroorder".equals(orderName)) {
            stock.set("customer", orderEntry.get("customer"));
            stock.set("workcard", orderEntry.get("workcard"));
            stock.set("project", orderEntry.get("project"));

        }

        // compareTo ignores scale, so 100 and 100.00 count as unchanged. Example: 100 to 120 marks
        // the quantity as changed and triggers the recalculation below.
        Boolean isQtyChange = true;
        if (oldQty.compareTo(baseqty) == 0) {
            isQtyChange = false;
        }

        // Rows are updated after the header so they see the new quantity, and the work-center flag
        // decides whether their warehouses are re-derived.
        updateStockEntrys(stock, orderEntry, orderName, workCenter, mtfOrg, baseData, isQtyChange);

    }

    private static void updateStockEntrys(DynamicObject stock, DynamicObject orderEntry, String orderName, Boolean workCenter,
                                          DynamicObject mtfOrg, OrderBaseData baseData, Boolean isQtyChange) {
        // The list's own transaction type drives row updates, not the order's.
        DynamicObject transactiontype = stock.getDynamicObject("transactiontypeid");
        DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
        String stockName = stock.getDynamicObjectType().getName();
        // Outsourcing purchase orders collect every row's BOM entry id for lead times. Rows
        // sourced from a BOM ("A") or a formula ("F") are collected separately for their source
        // lookups.
        Set<Long> bomentryIDSet = new HashSet(stockEntrys.size());
        Set<Long> bomentryid = new HashSet(stockEntrys.size());
        Set<Long> progentryid = new HashSet(stockEntrys.size());
        for (DynamicObject stockEntry : stockEntrys) {
            if ("pm_om_purorderbill".equals(orderName)) {
                bomentryIDSet.add(stockEntry.getLong("bomentryid"));
            }
            String sourcetype = stockEntry.getString("sourcetype");
            if ("A".equals(sourcetype)) {
                bomentryid.add(stockEntry.getLong("bomentryid"));
            } else if ("F".equals(sourcetype)) {
                progentryid.add(stockEntry.getLong("progentryid"));
            }
        }

        // Only BOM-sourced rows are fetched here. Other rows find no entry and are skipped by
        // setSourcebomEntry.
        Map<Long, DynamicObject> entryMap = MsBomQueryHelper.getBomEntryFromCache(bomentryid);

        // 配方分录信息
        Map<Long, Map<String, Object>> programeMap = new HashMap<>(16);
        // Formula rows are read from fmm_programe in one query. Warehouse, location and supply org
        // are stored as bare ids.
        if (!progentryid.isEmpty()) {
            QFilter progentryidqf = new QFilter("groupentity.id", "in", progentryid);
            String querySql = "groupentity.id,groupentity.entryisbackflush"
                    + ",groupentity.entrywarehouse,groupentity.entrylocation,groupentity.entrysupplyorg";
            // try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("progentry_query", "fmm_programe",
                    querySql, progentryidqf.toArray(), "")) {
                for (Row row : queryDataSet) {
                    Map<String, Object> tempMap = new HashMap<>(16);
                    String entryisbackflush = row.getString("groupentity.entryisbackflush");
                    Long entrywarehouse = row.getLong("groupentity.entrywarehouse");
                    Long entrylocation = row.getLong("groupentity.entrylocation");
                    Long entrysupplyorg = row.getLong("groupentity.entrysupplyorg");
                    Long entryid = row.getLong("groupentity.id");
                    tempMap.put("entryisbackflush", entryisbackflush);
                    tempMap.put("entrywarehouse", entrywarehouse);
                    tempMap.put("entrylocation", entrylocation);
                    tempMap.put("entrysupplyorg", entrysupplyorg);
                    tempMap.put("entryid", entryid);
                    programeMap.put(entryid, tempMap);
                }
            }
        }

        // Null when no outsourcing purchase rows were collected, which getLeadTimeByBomEntryId
        // treats as no lead time.
        Map<Long, BigDecimal> bomLeadTimeMap = getBomEntryLeadTimeMap(bomentryIDSet);
        for (DynamicObject stockEntry : stockEntrys) {
            // Backflush and warehouse are re-derived only for manufacturing-type orders whose list
            // has status "A" and whose work center changed. Formula orders always qualify because
            // their flag is never set true.
            if (!workCenter && ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName) || "prop_mftorder".equals(orderName)) && "A".equals(stock.getString("billstatus"))) {
                String sourcetype = stockEntry.getString("sourcetype");

                // Each row is re-sourced the way it was built: BOM rows from the BOM entry,
                // formula rows from the formula entry, and any other row from material production
                // info with material source "B".
                if ("A".equals(sourcetype)) {
                    setSourcebomEntry(stockEntry, orderEntry, baseData, mtfOrg, transactiontype, entryMap);
                } else if ("F".equals(sourcetype)) {
                    setSourceProgrameEntry(stockEntry, orderEntry, baseData, mtfOrg, transactiontype, programeMap);
                } else {
                    updateSetWareHouse(stockEntry, orderEntry, baseData, "B", mtfOrg, transactiontype);
                }
            }

            // Stepped rows get type-specific quantities only when the order quantity changed.
            if (stockEntry.getBoolean("isstep") && isQtyChange) {
                MPDMMftGenStocksUtils.setQtyByType(stockEntry, stock, orderEntry);
            }

            // 刷新需求日期
            if ("pm_om_purorderbill".equals(orderName)) {
                // Outsourcing purchase rows take the delivery date shifted by the BOM lead time.
                // Manufacturing rows recompute it from the planned start and end.
                stockEntry.set("demanddate", getLeadTimeByBomEntryId(stockEntry, orderEntry, bomLeadTimeMap));
            } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName) || ("prop_mftorder").equals(orderName)) {
                stockEntry.set("demanddate", MPDMMftGenStocksUtils.getDemandDate(mtfOrg, orderEntry.getDate("planbegintime"), stockEntry, orderEntry.getDate("planendtime")));
            }
            // Tracking fields are refreshed on every row regardless of order type.
            setStockEntryFieldByOrderEntry(stockEntry, orderEntry, stockName);

        }
        // Every row's quantities are rebuilt from the new base quantity only when it changed.
        // Stepped rows adjusted above are then overwritten by this general recalculation.
        if (isQtyChange) {
            changeStockQtyByOrder(stock, orderEntry, transactiontype, orderName);
        }
    }

    //根据采购订单lead time刷新到备料单demanddate
    private static Date getLeadTimeByBomEntryId(DynamicObject stockEntry, DynamicObject orderEntry, Map<Long, BigDecimal> bomLeadTimeMap) {
        // The raw field value is used as the map key, so it must box to the same Long that the map
        // holds.
        Object bomentryid = stockEntry.get("bomentryid");

        // Rows whose BOM entry had no lead time, or a null map, fall back to 0.
        BigDecimal leadtime = BigDecimal.ZERO;
        if (bomLeadTimeMap != null && bomLeadTimeMap.containsKey(bomentryid)) {
            leadtime = bomLeadTimeMap.get(bomentryid);
        }

        //leadtime为0时直接取到货时间
        if (leadtime.intValue() == 0) {
            // A lead time whose integer part is 0, such as 0.6, means the delivery date itself.
            return orderEntry.getDate("deliverdate");
        }

        // Lead time is in days with the fraction dropped. Example: 2.7 adds 2 days to the delivery
        // date, and a negative value moves it earlier.
        Calendar c = Calendar.getInstance();
        c.setTime(orderEntry.getDate("deliverdate"));
        // Adding the whole days to a Calendar lets month and year boundaries roll over correctly.
        c.add(Calendar.DATE, leadtime.intValue());
        return c.getTime();
    }


    public static void setStockEntryWarehouse(DynamicObject mtfOrg,
                                              DynamicObject stockEntry, DynamicObject orderEntry, OrderBaseData baseData) {
        // The row must be attached to its list, because the stock entity name is read through
        // getParent().
        String stockName = ((DynamicObject) stockEntry.getParent()).getDataEntityType().getName();

        // Rows with isbackflush "A" keep their warehouse; only other values may be replaced below.
        if ("A".equals(stockEntry.getString("isbackflush"))) {
            return;
        }
        DynamicObject workCenter;
        Long pk = 0L;
        if (mtfOrg != null) {
            pk = (Long) mtfOrg.getPkValue();
        }
        // The local cache lives only for this call, so it only avoids fetching the same work
        // center twice within one row.
        Map<String, Object> cacheMap = new HashMap<>(16);
        Object warehousesource;
        // With baseData, the per-org value loaded by putOrderMap is used. Without it, the app
        // parameter is read directly for this org and stock entity.
        if (baseData != null) {
            Map<String, Object> warehouseOrgMap = baseData.getWarehouseOrgMap();
            warehousesource = warehouseOrgMap.get(pk.toString());
        } else {
            Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(pk, stockName);
            warehousesource = pmAppParameterMap.get("fwarehousesource");
        }

        // Only warehouse source "0" takes warehouses from work centers. Any other value leaves the
        // row unchanged.
        if (warehousesource != null && "0".equals(warehousesource.toString())) {
            // 根据岗位获取仓库赋值
            workCenter = null;
            //部分订单没有岗位只有产品线，按字段是否存在取值
            if (orderEntry.containsProperty("workcenter")) {
                // Orders without a work center field fall back to their product line.
                workCenter = orderEntry.getDynamicObject("workcenter");
            } else if (orderEntry.containsProperty("productline")) {
                workCenter = orderEntry.getDynamicObject("productline");
            }
            logger.info("orderEntry---工作中心--" + workCenter);
            // When the order has a work center, the full record is fetched from the work-center
            // cache or from baseData.
            Long wcID = workCenter == null ? Long.valueOf("0") : (Long) workCenter.getPkValue();
            if (wcID != 0) {
                if (baseData == null) {
                    if (cacheMap.containsKey("wh_" + wcID)) {
                        workCenter = (DynamicObject) cacheMap.get("wh_" + wcID);
                    } else {
                        workCenter = WorkcenterQueryHelper.getDataCacheByID(wcID);
                        cacheMap.put("wh_" + wcID, workCenter);
                    }
                } else {
                    // With baseData, the record comes from baseData's work-center map rather than
                    // a query.
                    workCenter = baseData.getWcBlackWHMap(wcID);
                }
            }

            // 根据工序赋值
            Object workCenterEntry = null;
            // The row's own operation work center is a second candidate, stored either as a
            // reference or as a bare id.
            if (stockEntry.containsProperty("oprworkcenter")) {
                workCenterEntry = stockEntry.get("oprworkcenter");
            }

            Long entryWcID = 0L;
            if (workCenterEntry != null) {
                if (workCenterEntry instanceof DynamicObject) {
                    entryWcID = (Long) ((DynamicObject) workCenterEntry).getPkValue();
                } else {
                    entryWcID = (Long) workCenterEntry;
                }
            }

            DynamicObject workCenterEntryDym = null;
            // A row without an operation work center leaves this candidate null.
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

            //判断岗位是否投料，均不满足时清空仓库信息
            if ((workCenter != null && workCenter.get("warehouse") != null) && "1".equals(workCenter.getString("backflushflag"))) {
                // The order-level work center wins when it has a warehouse and backflushflag "1".
                // Otherwise the row's operation work center is tried under the same test.
                stockEntry.set("warehouseid", workCenter.get("warehouse"));
                stockEntry.set("location", workCenter.get("location"));
            } else if ((workCenterEntryDym != null && workCenterEntryDym.get("warehouse") != null) && "1".equals(workCenterEntryDym.getString("backflushflag"))) {
                stockEntry.set("warehouseid", workCenterEntryDym.get("warehouse"));
                stockEntry.set("location", workCenterEntryDym.get("location"));
            } else {
                // Neither candidate qualifies, so the warehouse and location are cleared rather
                // than kept.
                stockEntry.set("warehouseid", null);
                stockEntry.set("location", null);
            }
        }
    }

    /**
     * 填充组件清单行数据，基于订单和组件清单
     */
    private static void changeStockQtyByOrder(DynamicObject stock, DynamicObject orderEntry,
                                              DynamicObject transactiontype, String orderName) {
        // isconsiderloss is read from the list's transaction type and applied to every row.
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");

        // The new base quantity of the order entry drives every row.
        BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
        // 组件清单-组件清单明细
        DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
        for (DynamicObject stockEntry: stockEntrys) {
            DynamicObject unit = stockEntry.getDynamicObject("materialunitid"); // 物料单位
            String wastagerateformula = (String) stockEntry.get("wastagerateformula");  // 损耗率公式
            // Precision follows each row's own material unit, not the order's unit.
            int precision = MPDMMftGenStocksUtils.getPrecision(unit); // 获取精度
            String qtyType = stockEntry.getString("qtytype"); // 投料类型
            // The percentage becomes a fraction with four decimals and ROUND_HALF_UP, for example
            // 50 gives 0.5000.
            BigDecimal useratio = stockEntry.getBigDecimal("useratio").divide(BigDecimal.valueOf(100),
                    4, 4);  // 用量比例
            BigDecimal qtynumerator = stockEntry.getBigDecimal("qtynumerator");  // 投料数量分子
            BigDecimal qtydenominator = stockEntry.getBigDecimal("qtydenominator");  // 投料数量分母

            // The standard quantity is rebuilt from the row's ratio fields and the new base
            // quantity, and it is stored before the demand quantity is derived from it.
            BigDecimal standqty = MPDMMftGenStocksUtils.calculateStandQty(unit, qtyType, useratio, baseqty,
                    qtynumerator, qtydenominator); // 计算标准数量
            stockEntry.set("standqty", standqty);
            // ---------------------------------需求数量------------------------------------
            // 报损率
            BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
            // 固定损耗
            BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
            // Scrap and the row's stored wastage formula are applied with the row's unit
            // precision.
            BigDecimal demandQty = MPDMMftGenStocksUtils.calculateDemadQty(precision, isconsiderloss, standqty,
                    scraprate, fixscrap, wastagerateformula);
            // Tolerances use the row's own issinhighlimit and issinlowlimit, whatever the
            // quota-control setting. Example: demand 200 with limits 10 and 5 gives 220 and 190;
            // limits of 0 make both equal the demand. The cumulative issued, sendable, unissued,
            // used and WIP quantities are recomputed afterwards.
            stockEntry.set("demandqty", demandQty);

            // 上限超发量:(需求数量*(1+上限备货率))4位小数
            stockEntry.set("extraratioqty", stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE
                    .add((stockEntry.getBigDecimal("issinhighlimit").divide(BigDecimal.valueOf(100), 4, 4)))));

            // 下限欠发量:(需求数量*(1-下限备货率))4位小数
            stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty").multiply(BigDecimal.ONE
                    .subtract((stockEntry.getBigDecimal("issinlowlimit").divide(BigDecimal.valueOf(100), 4, 4)))));

            // 累计发货数量
            stockEntry.set("actissueqty", MPDMMftGenStocksUtils.aculActissueQty(stockEntry));
            // 累计可发数量
            stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
            // 累计未发数量
            stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
            // 累计耗用数量
            stockEntry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype, orderName));
            // 车间在制数量
            stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
        }
    }

    /**
     * 创建组件单头-基础信息
     * @param manufactureOrder 订单
     * @param orderEntry 订单行
     * @param orderStock 组件
     * @param baseData 基础数据
     *
     */
    private static void createHeadOfStockInfo(DynamicObject manufactureOrder, DynamicObject orderEntry,
                                              DynamicObject orderStock, OrderBaseData baseData) {
        // The order entry and order ids are stored as strings on the header.
        String orderEntryid = orderEntry.getPkValue().toString();
        // New headers start in status "A".
        orderStock.set("billstatus", "A");
        orderStock.set("orderentryid", orderEntryid);
        orderStock.set("orderid", manufactureOrder.getPkValue().toString());
        // 根据ORDER映射
        String orderName = manufactureOrder.getDataEntityType().getName();
        // Mapped fields are written first, so the fixed fields set below overwrite any mapping
        // that targets the same field.
        DynamicObject ordertostockDym = baseData.getOrdertostockDym();
        if (ordertostockDym != null) {
            setStockFieldByDym(ordertostockDym, orderStock, orderEntry, manufactureOrder);
        }

        // Manufacturing-type orders name the product master "materielmasterid". Outsourcing
        // purchase orders use "materialmasterid".
        String masterName = "materielmasterid";
        logger.info("createHeadOfStockInfo--orderName----" + orderName);
        // Outsourcing purchase lists take the product and the requesting org from the entry, with
        // the order's org as the purchasing org. Formula orders set the formula and product line.
        // Every other order sets the process route.
        switch (orderName) {
            case "pm_om_purorderbill":
                DynamicObject material = orderEntry.getDynamicObject("material");
                if (null != material) {
                    orderStock.set("productid", material);
                }
                // For purchase orders, the list's org is the line's requesting org, so later
                // org-based lookups use that org.
                orderStock.set("org", orderEntry.get("entryreqorg"));
                orderStock.set("purorg", manufactureOrder.get("org"));
                masterName = "materialmasterid";
                break;
            case "prop_mftorder":
                logger.info("createHeadOfStockInfo--programme----" + orderEntry.get("programme"));
                orderStock.set("programme", orderEntry.get("programme"));
                orderStock.set("productline", orderEntry.get("productline"));
                break;
            default:
                orderStock.set("processroute", orderEntry.get("processroute"));
                break;
        }
        // Bill type, product master, times and user are set last, after any mapped values.
        orderStock.set("billtype", baseData.getBilltypeObj());
        orderStock.set("productmasterid", orderEntry.getDynamicObject(masterName));
        orderStock.set("createtime", baseData.getNowDate());
        orderStock.set("modifytime", baseData.getNowDate());
        orderStock.set("creator", baseData.getUser());
        orderStock.set("modifier", baseData.getUser());
    }

    /**
     * 按订单到组件清单的字段映射给组件清单单头赋值
     */
    private static void setStockFieldByDym(DynamicObject ordertostockDym, DynamicObject orderStock,
                                           DynamicObject orderEntry, DynamicObject manufactureOrder) {
        // Each mapping group names its source level in "entityname": "A" copies from the order
        // header and "B" from the order entry. "stockident" is the target field and "orderident"
        // the source. Example: a "B" row with orderident "tracknumber" copies the entry's
        // tracknumber.
        DynamicObjectCollection otsentryDyms = ordertostockDym.getDynamicObjectCollection("otsentry");
        for (int i = 0; i < otsentryDyms.size(); i++) {
            DynamicObject otsentryDym = otsentryDyms.get(i);
            DynamicObjectCollection otsentryentityDyms = otsentryDym.getDynamicObjectCollection("otsentryentity");
            for (int j = 0; j < otsentryentityDyms.size(); j++) {
                // Groups with any other entityname copy nothing.
                if ("A".equals(otsentryDym.getString("entityname"))) {
                    orderStock.set(otsentryentityDyms.get(j).getString("stockident"),
                            manufactureOrder.get(otsentryentityDyms.get(j).getString("orderident")));
                } else if ("B".equals(otsentryDym.getString("entityname"))) {
                    orderStock.set(otsentryentityDyms.get(j).getString("stockident"),
                            orderEntry.get(otsentryentityDyms.get(j).getString("orderident")));
                }
            }
        }

    }

    private static String getFieldId(DynamicObject orderEntry, String orderName, String key) {
        // "0" is returned when the field is empty or the order type is not handled, so such values
        // compare as equal.
        String fieldId = "0";
        // For outsourcing purchase orders, only bomid is read, as the field's string form. Process
        // route and configured code stay "0".
        if ("pm_om_purorderbill".equals(orderName)) {
            if ("bomid".equals(key)) {
                fieldId = orderEntry.getString(key);
            }
        } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)
                || "prop_mftorder".equals(orderName)) {
            // Manufacturing-type orders give the referenced record's primary key as a string.
            DynamicObject field = orderEntry.getDynamicObject(key);
            if (field != null) {
                fieldId = field.getPkValue().toString();
            }
        }

        return fieldId;
    }

    /**
     * 订单母件物料/完工状态发生变更时，检查下组件清单中是否有单据已提交或审核通过，
     * 如有，先反提交或反审核。
     *
     * @param srcBill 订单
     * @param stockname 组件清单
     * @return 订单行id与组件清单原状态的对应关系
     */
    public static Map<Long, String> unDoStock(DynamicObject srcBill, String stockname) {
        // Maps each order entry id to the state its list had, "audit" or "submit", so reUnDoStock
        // can restore it.
        Map<Long, String> resultMap = new HashMap<>(16);
        Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
        DynamicObjectCollection orderEntryCollection = srcBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject orderEntry: orderEntryCollection) {
            orderEntryMap.put(orderEntry.getLong("id"), orderEntry);
        }
        // Lists are found through the bill's "treeentryentity" rows.
        QFilter qFilter = new QFilter("orderentryid", "in", orderEntryMap.keySet());
        Map<Long, List<DynamicObject>> stockHeadMap = QueryServiceHelper.query(stockname,
                MPDMMftGenStocksUtils.selectStockHeadProp(stockname), qFilter.toArray())
                .stream().collect(Collectors.groupingBy(v -> v.getLong("id")));
        // The same property selection as generation is used, so isUpdateStock sees the fields it
        // compares.
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockname,
                MPDMMftGenStocksUtils.selectStockProperties(EntityNameUtils.getEntityName(1, 0, stockname)), qFilter.toArray());
        if (null != stocks) {
            for (DynamicObject stock: stocks) {
                Long stockOrderEntryId = stock.getDynamicObject("orderentryid").getLong("id");
                // The head rows loaded above let isUpdateStock compare the manufacturing-order
                // fields. Only stocks whose compared fields differ from the order entry get
                // reversed.
                boolean isUpdateStock = isUpdateStock(stock, orderEntryMap.get(stockOrderEntryId), stockname, stockHeadMap.get(stock.getPkValue()));
                // An empty key means nothing is reversed for this list.
                String optionKey = "";
                // Only lists in status "C" or "B" are reversed: "C" is unaudited and "B" is
                // unsubmitted. Lists in any other status are skipped.
                if (!isUpdateStock) {
                    if (stock.getString("billstatus").equals("C")) {
                        optionKey = "audit";
                    }
                    if (stock.getString("billstatus").equals("B")) {
                        optionKey = "submit";
                    }
                }

                // The original state is recorded before the operation runs, so a later failure
                // still leaves earlier successes recorded in the returned map.
                if (StringUtils.isNotBlank(optionKey)) {
                    resultMap.put(stockOrderEntryId, optionKey);
                    String operateKey = "unaudit";
                    String operateName = ResManager.loadKDString("反审核", "CreateStockUtils_10", "bd-mpdm-common", new Object[0]);
                    if ("submit".equals(optionKey)) {
                        operateName = ResManager.loadKDString("反提交", "CreateStockUtils_11", "bd-mpdm-common", new Object[0]);
                        operateKey = "unsubmit";
                    }
                    // 反审核组件清单
                    OperateOption option = OperateOption.create();
                    // Warnings and interactive prompts are suppressed, strict validation is on,
                    // and the plan status check for stock changes is switched off for this
                    // operation.
                    option.setVariableValue("ignorewarn", String.valueOf(true));
                    option.setVariableValue("ignoreinteraction", String.valueOf(true));
                    option.setVariableValue("strictvalidation", String.valueOf(true));
                    option.setVariableValue("stockchangecheckplanstatus","false");
                    // The operation runs per list, so lists reversed before a failure stay
                    // reversed when the exception is thrown.
                    OperationResult executeOperate = OperationServiceHelper.executeOperate(operateKey, stockname,
                            new Object[] {stock.getPkValue()}, option);
                    // A failure aborts with the operation name and the error detail from
                    // OrderOpUtils.
                    if (!executeOperate.isSuccess()) {
                        throw new KDBizException(
                                new ErrorCode("unDoStock",
                                        String.format(ResManager.loadKDString("操作失败，%1$s组件清单异常：%2$s",
                                                "CreateStockUtils_12", "bd-mpdm-common", new Object[0]),operateName, OrderOpUtils.getErrDetail(executeOperate))),
                                new Object[0]);
                    }
                }
            }
        }
        // Only lists that were actually reversed appear in the returned map.
        return resultMap;
    }

    /**
     * 订单母件物料/完工状态发生变更后，将组件清单提交和审核回原来的状态。
     */
    public static void reUnDoStock(DynamicObject srcBill, String stockname, Map<Long, String> map) {
        // Lists are found through the bill's "treeentryentity" rows, the same way unDoStock does.
        Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
        DynamicObjectCollection orderEntryCollection = srcBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject orderEntry: orderEntryCollection) {
            orderEntryMap.put(orderEntry.getLong("id"), orderEntry);
        }
        // Lists are loaded fresh, so the operations work on their current state.
        QFilter qFilter = new QFilter("orderentryid", "in", orderEntryMap.keySet());
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockname,
                MPDMMftGenStocksUtils.selectStockProperties(EntityNameUtils.getEntityName(1, 0, stockname)), qFilter.toArray());
        if (null != stocks) {
            for (DynamicObject stock: stocks) {
                Long stockOrderEntryId = stock.getDynamicObject("orderentryid").getLong("id");
                // Only lists recorded by unDoStock are touched. Every recorded list is
                // resubmitted, and "audit" ones are then audited too.
                if (map.containsKey(stockOrderEntryId)) {
                    String operateKey = map.get(stockOrderEntryId);
                    //提交组件清单
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ignorewarn", String.valueOf(true));
                    option.setVariableValue("ignoreinteraction", String.valueOf(true));
                    option.setVariableValue("strictvalidation", String.valueOf(true));
                    // The same warning, interaction and validation flags are used, but without the
                    // plan status override that unDoStock sets.
                    OperationResult executeOperate = OperationServiceHelper.executeOperate("submit", stockname,
                            new Object[] {stock.getPkValue()}, option);
                    if (!executeOperate.isSuccess()) {
                        throw new KDBizException(
                                new ErrorCode("reUnDoStock",
                                        String.format(
                                                ResManager.loadKDString("操作失败，提交组件清单异常：%1$s", "CreateStockUtils_13", "bd-mpdm-common", new Object[0]),
                                                OrderOpUtils.getErrDetail(executeOperate))),
                                new Object[0]);
                    }
                    // 组件清单审核
                    if ("audit".equals(operateKey)) {
                        // Auditing follows a successful submit, restoring the list to the audited
                        // status it had.
                        OperationResult auditOperate = OperationServiceHelper.executeOperate("audit", stockname,
                                new Object[] {stock.getPkValue()}, option);
                        if (!auditOperate.isSuccess()) {
                            throw new KDBizException(
                                    new ErrorCode("reUnDoStock",
                                            String.format(ResManager.loadKDString("操作失败，审核组件清单异常：%1$s",
                                                    "CreateStockUtils_14", "bd-mpdm-common", new Object[0]), OrderOpUtils.getErrDetail(auditOperate))),
                                    new Object[0]);
                        }
                    }
                }
            }
        }

    }


    /**
     * 校验生产组件清单字段是否变化
     */
    private static boolean isUpdateStock(DynamicObject stock, DynamicObject orderEntry,
                                         String stockname, List<DynamicObject> stockHeadLst) {
        // Returns true when the existing list can be kept and updated in place, false when it must
        // be rebuilt. Plan-sourced entries not flagged materialspread always return true before
        // any field is compared.
        boolean expandByPlan = null != orderEntry && !orderEntry.getBoolean("materialspread"); // 基于计划展开
        String srcEntity = ""; // 订单来源
        // Manufacturing entries name their source in "sourcebilltype" and outsourcing entries in
        // "srcbillentity". With neither, the source is "".
        if (null != orderEntry && orderEntry.containsProperty("sourcebilltype")) {
            srcEntity = orderEntry.getString("sourcebilltype");
        } else if (null != orderEntry && orderEntry.containsProperty("srcbillentity")) {
            srcEntity = orderEntry.getString("srcbillentity");
        }
        // For these entries, the plan order decides the components, so BOM or route changes never
        // force a rebuild.
        if (expandByPlan && "mrp_planorder".equals(srcEntity)) {
            return true;
        }

        // 1、基本需求：BOM、工艺路线、BOM展开时间
        boolean expendBomTimeEquals = true;
        // For order types outside the manufacturing branch, these flags stay true, so only BOM,
        // process route and code-rule comparisons can differ.
        boolean manuversionEquals = true;
        // The order entity is derived from the stock entity, so a purchase-order-based list
        // compares with the purchase-order rules of getFieldId.
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        String newbomId = getFieldId(orderEntry, orderName, "bomid");
        String newprocessrouteId = getFieldId(orderEntry, orderName, "processroute");
        String newConfigedCodeId = getFieldId(orderEntry, orderName, "configuredcode");
        String oldbomId = getFieldId(stock, "bomid");
        String oldprocessrouteId = getFieldId(stock, "processroute");
        String oldConfigedCodeId = getFieldId(stock, "configuredcode");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        boolean isConfigBomEquals = true;
        // Only manufacturing-type orders compare the BOM expansion time, production version and
        // configured code.
        if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)
                || "prop_mftorder".equals(orderName)) {
            // Without head rows there is nothing to compare against, so the list is kept.
            if (stockHeadLst == null || stockHeadLst.size() <= 0) {
                return true;
            }
            DynamicObject stockHead = stockHeadLst.get(0);
            // Both dates must be present, or getTime throws.
            Long oldExpendBomTime = stockHead.getDate("orderentryid.expendbomtime").getTime();
            Long newExpendBomTime = orderEntry.getDate("expendbomtime").getTime();
            // 参数设置的BOM展开时间
            if (!MmcCommonHelper.IsBomExpandTime()) {
                // When the parameter does not use exact BOM expansion times, only the calendar day
                // is compared. Example: 10:00 and 15:00 on the same day count as equal.
                String expendBomTimeFM = sdf.format(stockHead.getDate("orderentryid.expendbomtime"));
                expendBomTimeEquals = sdf.format(orderEntry.getDate("expendbomtime")).equals(expendBomTimeFM);
            } else { // 生产订单BOM展开时间
                // Otherwise the times must match to the millisecond.
                expendBomTimeEquals = oldExpendBomTime.equals(newExpendBomTime);
            }
            // The head row's production version is a raw value, defaulting to "0". The entry side
            // comes from getFieldId, which also yields "0" when empty.
            String oldManuversion = stockHead.getString("orderentryid.manuversion");  // 获取单据头生产订单分录版本
            String oldManuversionStr = (oldManuversion == null) ? "0" : oldManuversion;
            String newManuversionStr = getFieldId(orderEntry, orderName, "manuversion");  // 获取生产订单分录版本
            // The configured code is compared together with the version, and both feed the "A"
            // rule below.
            manuversionEquals = oldManuversionStr.equals(newManuversionStr);
            isConfigBomEquals = newConfigedCodeId.equals(oldConfigedCodeId);

        } else if ("pom_mrostock".equals(stockname)) {
            // MRO lists depend only on the work card; an unchanged card id, with null counted as
            // 0, keeps the list.
            DynamicObject oldCard = stock.getDynamicObject("workcard");
            DynamicObject newCard = orderEntry.getDynamicObject("workcard");
            Long oldCardId = (oldCard == null) ? Long.valueOf("0") : (Long) oldCard.getPkValue();
            Long newCardId = (newCard == null) ? Long.valueOf("0") : (Long) newCard.getPkValue();
            // MRO lists return here, so the transaction-type rules below never apply to them.
            return oldCardId.equals(newCardId);
        }

        // 2、物料类型为自由件，需要考虑方案号的变更需要变更组件清单
        String field = "stockmaterials";
        // Outsourcing component lists read the routing code from "feedtype"; all others read
        // "stockmaterials".
        if ("om_componentlist".equals(stockname)) {
            field = "feedtype";
        }
        DynamicObject transactiontype = stock.getDynamicObject("transactiontypeid");
        // A missing code counts as "A", so lists without one get the strictest comparison.
        String stockmaterials = transactiontype.get(field) == null ? "A" : transactiontype.getString(field);

        logger.info("更新组件清单" + expendBomTimeEquals + "/" + newbomId.equals(oldbomId) + "/"
                + newprocessrouteId.equals(oldprocessrouteId) + "/" + isConfigBomEquals);
        logger.info("更新组件清单" + newbomId + "/" + oldbomId + "/" + newprocessrouteId + "/"
                + oldprocessrouteId + "/" + newConfigedCodeId + "/" + oldConfigedCodeId + "/" + stockmaterials);
       
        // BOM-expanded lists are kept only if expansion time, BOM, process route, configured code
        // and production version all match.
        if ("A".equals(stockmaterials)) {
            return expendBomTimeEquals && newbomId.equals(oldbomId)
                    && newprocessrouteId.equals(oldprocessrouteId) && isConfigBomEquals && manuversionEquals;
        } else if ("D".equals(stockmaterials)) {
            // 需要考虑方案号
            Long newProgrammePk = DynamicObjDataUtil.getDynamicObjectPK(DynamicObjDataUtil.getDynamicObjectDynamicObjectData(orderEntry, "programme"));// 获取方案号
            Long oldProgrammePk = DynamicObjDataUtil.getDynamicObjectPK(DynamicObjDataUtil.getDynamicObjectDynamicObjectData(stock, "programme"));// 获取方案号
            logger.info("更新组件清单" + newProgrammePk + "/" + oldProgrammePk);
            // Formula lists are kept when the expansion time and the formula id match.
            // Objects.equals treats two null ids as equal.
            return expendBomTimeEquals && Objects.equals(newProgrammePk, oldProgrammePk);
        }
                
        // Other routing codes, such as main-product "B", never force a rebuild.
        return true;
    }

    /**
     * 获取组件清单上基础资料字段pk
     */
    private static String getFieldId(DynamicObject stock, String key) {
        // Returns "0" when the reference is empty, matching the order-side getFieldId so that
        // empty values compare equal.
        String fieldId = "0";
        DynamicObject field = stock.getDynamicObject(key);
        if (field != null) {
            fieldId = field.getPkValue().toString();
        }
        return fieldId;
    }

    /**
     * 组件清单对应的订单行id与当前订单行id取差集，记录为删除的订单行id
     *
     * @param baseData
     *            基础数据
     * @param orderList
     *            父订单数据
     */
    private static void readDelOrderEntryIds(OrderBaseData baseData, List<DynamicObject> orderList, String orderName) {
        // Uses every entry of the orders, before putOrderMap's product-type filter, so
        // filtered-out entries do not count as deleted.
        String orderEntryName = getOrderEntryName(orderName);
        // Holds primary key objects, which are compared with stockMap's Long keys through
        // contains.
        Set<Object> existsOrderEntryIds = new HashSet<>();
        for (DynamicObject order: orderList) {
            DynamicObjectCollection entrys = order.getDynamicObjectCollection(orderEntryName);
            if (entrys != null) {
                for (DynamicObject entry: entrys) {
                    existsOrderEntryIds.add(entry.getPkValue());
                }
            }
        }
        // Runs before readStocks, so only lists that existed before this run are checked.
        Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();
        Map<Long, DynamicObject> stockMap = baseData.getStockMap();
        for (Map.Entry<Long, DynamicObject> map: stockMap.entrySet()) {
            Long key = map.getKey();
            // A list whose order entry no longer exists on any given order is marked for deletion.
            // Example: a list for entry 42 when the order's entries are only 40 and 41.
            if (!existsOrderEntryIds.contains(key)) {
                deleteOrderEntryIds.add(key);
            }
        }
    }

    /**
     * 主产品与首行分录物料相同时，按订单分录更新备料单首行分录的辅助属性、批号、批次等信息
     */
    private static void  updateStockEntry(DynamicObject orderEntry, DynamicObject stock, String orderName){

        // Only the first row is refreshed, and only when it exists.
        DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
        if(stockEntrys == null || stockEntrys.size() < 1){
            return;
        }
        // The first row is assumed to be the main product; it is updated only if its material
        // master equals the list's product master.
        DynamicObject stockEntry = stockEntrys.get(0);
        DynamicObject mainMaterial=stock.getDynamicObject("productid");
        DynamicObject material=stockEntry.getDynamicObject("materialid");
        // A missing product or material, or different masters, leaves the row unchanged.
        if(mainMaterial == null || material == null || !mainMaterial.getDynamicObject("masterid").getPkValue().equals(material.getDynamicObject("masterid").getPkValue())){
            return;
        }

        // Purchase orders take "auxpty". Manufacturing and outsourced manufacturing orders take
        // "auxproperty" plus the configured code. Other order types change nothing.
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

    /**
     * 批量生成单据号
     */
    private static void batchSetBillNumber(OrderBaseData baseData,String stockname) {
        // Only new lists are numbered, grouped by org so that each org's code rule issues its
        // numbers in one call.
        List<DynamicObject> saveStocks = baseData.getSaveStocks();
        //按业务单元生成单据号
        Map<Long, DynamicObjectCollection> orgStockNumberMap = new HashMap(16);
        // The collection variable is reused across orgs, and each group is looked up or created
        // before it is filled.
        DynamicObjectCollection coll = null;
        for (DynamicObject stocks : saveStocks) {
            Long orgID = stocks.getDynamicObject("org").getLong("id");
            // Lists that already have a number other than "" or a single space are kept as they
            // are.
            if(stocks.get("billno") != null && !(stocks.get("billno")).equals("") && !(stocks.get("billno")).equals(" ")) {
                continue;
            }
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
            // The first list of each org serves as the template for the code rule, and as many
            // numbers are requested as the org has lists.
            String[] numbers = CodeRuleServiceHelper.getBatchNumber(stockname, coll.get(0), orgID.toString(), coll.size());

            for( int i=0; i<coll.size(); i++ ){
                DynamicObject orderStock = coll.get(i);
                // Numbers are assigned in order. Any list left without one gets "mo_" plus its
                // order entry id. Example: three lists and two numbers, so the third gets "mo_"
                // and its entry id.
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
        // Null is returned for a null or empty set. getLeadTimeByBomEntryId treats null as no lead
        // time.
        if (bomentryIDSet==null || bomentryIDSet.size()<1)
            return null;

        //从缓存中获取物料清单分录所引用的数据，bom cache key ==bom entryID
        Map<Long, DynamicObject> entryMap = MsBomQueryHelper.getBomEntryFromCache(bomentryIDSet);
        // Keys are BOM entry ids, and only entries with a lead time are present.
        Map<Long, BigDecimal> returnMap = new HashMap<Long, BigDecimal>(16);
        if (entryMap != null) {
            BigDecimal leadtime = BigDecimal.ZERO;
            for (Map.Entry<Long, DynamicObject> bomentrys : entryMap.entrySet()) {
                DynamicObject bomentry = bomentrys.getValue();
                //获取物料清单分录提前期信息
                leadtime = bomentry.getBigDecimal("entryleadtime");
                // Entries without a lead time are left out, so callers find no key for them.
                if (leadtime == null) {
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
        // Returns "0" for a missing list, the same empty marker that getFieldId uses.
        if (stock == null) {
            return "0";
        }
        // Reads the work center from the order entry that the list references.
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
        // Single-row version of setStockWareHouse. It builds a throwaway OrderBaseData with only
        // what the warehouse setters read for this org and master.
        Long orgId = getPkid(org);
        Long masterid = getPkid(stockEntry.get("materielmasterid"));
        //使用临时的 baseData 来组织库存计划范围数据
        Set<Long> masterSet = new HashSet<>(16);
        // Plan info for this single master is loaded and keyed by master id, which getinnerOrg
        // reads through baseData.
        masterSet.add(masterid);
        Map<Object, DynamicObject> planMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);
        Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = new HashMap(16);
        Map<Long, DynamicObject> planInfoMap = new HashMap(16);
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
        // The warehouse source is read directly for this org and stored where
        // setStockEntryWarehouse looks it up.
        Object warehousesource = pmAppParameterMap.get("fwarehousesource");
        warehouseOrgMap.put(orgId.toString(), warehousesource);
        baseData.setWarehouseOrgMap(warehouseOrgMap);
        // Supply networks referenced by the plan info are preloaded so getinnerOrg seldom has to
        // query.
        Map<Object, DynamicObject> supplynetworkMap = baseData.getSupplynetworkMap();
        supplynetworkMap.putAll(PlanScopeHelper.getSupplynetworkMap(planInfoMap.values()));
        orgMaterialPlanInfoMap.put(orgId, planInfoMap);
        baseData.setOrgMaterialPlanInfoMap(orgMaterialPlanInfoMap);

        //填充收发料仓库、供应商
        Map<Long, Set<Long>> orgMasterSet = new HashMap<Long, Set<Long>>(16);
        // Production info is loaded for the row's own org and, when an inner supply org exists,
        // for that org too.
        putMapSet(orgMasterSet, getPkid(org), masterid);
        DynamicObject innerOrg = getinnerOrg(baseData, orgId, masterid);
        if (innerOrg != null) {
            putMapSet(orgMasterSet, getPkid(innerOrg), masterid);
        }
        if (!orgMasterSet.isEmpty()){
            setBaseDataMftInfo(orgMasterSet, baseData);
        }
        // Plan-scope rules apply only when enabled and not for outsourcing component lists.
        boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
        // Material source "B" makes the setters use production info only, because no BOM row is
        // loaded in this variant.
        String materialsource="B";
        if (usePlanscope && !"om_componentlist".equals(stockName) && !"om_xxcomponentlist".equals(stockName)) {
            Map<String, LinkedList<Object>> params = new HashMap<>(16);
            getSupplyParams(stockEntry,orderEntry,org,baseData,params);

            // Supplier defaults are fetched in one batch call, keyed as getSupplyParams builds
            // them, and stored for the plan-scope setters.
            Map<String, Map<String, Long>> supplyInfos = null;
            if (params.size() > 0) {
                Long startdate = System.currentTimeMillis();
                logger.info("开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist");
                supplyInfos = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(params);
                logger.info("生成组件清单：开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist cost:" + (System.currentTimeMillis() - startdate));
                params.clear();
            }
            baseData.setSupplyInfos(supplyInfos);

            // Sets the receiving side, the work-center warehouse and the out side under plan-scope
            // rules.
            setStockEntryWareHousePlanScopeAll(stockEntry, baseData, orderEntry, org, materialsource, stockName);
            logger.info("updateWareHouseBefore,warehouseid："+stockEntry.get("warehouseid")+"，outwarehouseid："+stockEntry.get("outwarehouseid"));
            // May then swap the receiving side for the out side when plan scopes differ.
            updateWareHouseFromPlanScope(stockEntry);
            logger.info("updateWareHouseAfter,warehouseid："+stockEntry.get("warehouseid")+"，outwarehouseid："+stockEntry.get("outwarehouseid"));
        } else {
            // Without plan scope, production info and work-center rules alone decide.
            setStockEntryWareHouseNoPlanScopeAll(stockEntry, baseData, orderEntry, org, materialsource, stockName);
        }
    }

    /**
     * 调拨分录按计划范围判断，需要时以调出组织、仓库、库位更新供货组织和收料仓库、库位
     */
    private static void updateWareHouseFromPlanScope(DynamicObject stockentry) {
        // Single-row version of the list overload below, with the same lookups and rules.
        Set<Long> masteridSet = new HashSet<>(16);
        Set<Long> outorgidSet = new HashSet<>(16);
        Set<Long> warehouseIdSet = new HashSet<>(16);
        Set<Long> warehouseOrgIdSet = new HashSet<>(16);
        DynamicObject material = stockentry.getDynamicObject("materialid");
        // Only stock-allot rows with a material take part. Other rows produce empty id sets for
        // the two queries.
        if (stockentry.getBoolean("isstockallot") && material!=null) {
            masteridSet.add((Long) material.getDynamicObject("masterid").getPkValue());
            addSetValue(outorgidSet, warehouseIdSet, warehouseOrgIdSet, stockentry);
        }

        //按照业务单元、物料master、组织间策略查询组织间策略内容
        Map<Long, Map<Long, Set<Long>>> orgMasterIdPlanscopeMap = getOrgMasterIdPlanscopeMap(outorgidSet, masteridSet);

        //查询所有的货位属性（仓库或组织）
        Map<String, Long> orgWarehousePlanscopeMap = getOrgWarehousePlanscopeMap(warehouseIdSet, warehouseOrgIdSet);

        // The row is changed only when its out org, material and plan scopes are all known and
        // getIsNeedChange agrees.
        if (stockentry.getBoolean("isstockallot") && material!=null) {
            Long masterid = (Long) material.getDynamicObject("masterid").getPkValue();
            Object outorgunit = stockentry.get("outorgunitid");
            // An empty out org, or one printed as "0", leaves the row unchanged.
            if (outorgunit == null || "0".equals(outorgunit.toString())) {
                return;
            }
            // getPkid accepts the out org whether it is held as an object, a Long or a String.
            Long outorgunitId = getPkid(outorgunit);
            Map<Long, Set<Long>> masterIdPlanscopeMap = orgMasterIdPlanscopeMap.get(outorgunitId);
            if (masterIdPlanscopeMap == null) {
                return;
            }
            Set<Long> planscopeSet = masterIdPlanscopeMap.get(masterid);
            if (planscopeSet == null)
                return;
            // When the row is changed, the supply side takes the out org, out warehouse and out
            // location.
            if (getIsNeedChange(stockentry, outorgunitId, orgWarehousePlanscopeMap, planscopeSet)) {
                stockentry.set("supplyorgid", stockentry.get("outorgunitid"));
                stockentry.set("warehouseid", stockentry.get("outwarehouseid"));
                stockentry.set("location", stockentry.get("outlocation"));
                // When the out warehouse is held as a bare id, the "_id" fields are set too.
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
        // Null or empty input does nothing.
        if (saveBomStocks == null || saveBomStocks.isEmpty()) {
            return;
        }
        // Callers without baseData get an empty one, so lookups fall back to what is loaded here.
        if (baseData == null) {
            baseData = new OrderBaseData();
        }
        // First collects each row's inner supply org and master, then loads production info for
        // those pairs.
        Map<Long, Set<Long>> orgMasterSet = new HashMap<Long, Set<Long>>(16);
        for (DynamicObject saveBomStock : saveBomStocks) {
            Long orgId = getPkid(saveBomStock.get("org"));
            DynamicObjectCollection stockentrys = saveBomStock.getDynamicObjectCollection("stockentry");
            for (DynamicObject stockentry : stockentrys) {
                Long masterid = getPkid(stockentry.get("materielmasterid"));
                // getinnerOrg reads plan info from baseData, so rows whose plan info was not
                // loaded get no inner org.
                DynamicObject innerOrg = getinnerOrg(baseData, orgId, masterid);
                if (innerOrg != null) {
                    putMapSet(orgMasterSet, getPkid(innerOrg), masterid);
                }
            }
        }
        // Production info for inner orgs is merged into baseData's map, which the setters below
        // read.
        if (!orgMasterSet.isEmpty())
            setBaseDataMftInfo(orgMasterSet, baseData);

        // One parameter check covers every list in the call.
        boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
        // The stock entity name is taken from the first list, so all lists passed together are
        // expected to be of one entity.
        String stockName = saveBomStocks.get(0).getDataEntityType().getName();
        // Outsourcing component lists never use plan-scope rules, even when they are enabled.
        if (usePlanscope && !"om_componentlist".equals(stockName) && !"om_xxcomponentlist".equals(stockName)) {
            //获取供货方信息
            Map<String, LinkedList<Object>> params = new HashMap<>(16);
            // One group of parameters is added per row, keyed so that identical material, org,
            // version and BOM row combinations share a key.
            getSupplyParams(saveBomStocks,baseData,params);

            Map<String, Map<String, Long>> supplyInfos = null;
            // Supplier defaults are fetched in one batch call when any parameters were built.
            if (params.size() > 0) {
                Long startdate = System.currentTimeMillis();
                logger.info("开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist");
                supplyInfos = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(params);
                logger.info("生成组件清单：开始调用批量获取默认的供货信息考虑内协 CreateStockByBomUtils.expandBomStocks PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist cost:" + (System.currentTimeMillis() - startdate));
                params.clear();
            }
            // Stored even when null, so the plan-scope setters read this run's result.
            baseData.setSupplyInfos(supplyInfos);
            // Each list's material source comes from its transaction type, defaulting to "B"
            // (production info only) when there is none.
            for (DynamicObject saveBomStock : saveBomStocks) {
                DynamicObject org = saveBomStock.getDynamicObject("org");
                // The default is replaced whenever the list has a transaction type.
                String materialsource="B";
                DynamicObject transactproduct = getTran(saveBomStock, stockName, baseData);
                if (transactproduct != null) {
                    materialsource = transactproduct.getString("materialsource");
                }

                // The order entry is looked up in baseData by the list's entry id.
                Long orderEntryId = getPkid(saveBomStock.get("orderentryid"));
                DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);

                DynamicObjectCollection stockentrys = saveBomStock.getDynamicObjectCollection("stockentry");
                for (DynamicObject stockEntry : stockentrys) {
                    // Each row's receiving side, work-center warehouse and out side are set under
                    // plan-scope rules.
                    setStockEntryWareHousePlanScopeAll(stockEntry, baseData, orderEntry, org, materialsource, stockName);
                    // Organisation-supplied rows take their supplier from baseData's supply data.
                    if ("bos_org".equals(stockEntry.get("supplymode"))) {
                        DynamicObject orgfield = (DynamicObject) stockEntry.get("supplyorgid");
                        if (orgfield != null) {
                            Long orgfieldId = (Long) orgfield.getPkValue();
                            stockEntry.set("supplierid", CreateStockByBomUtils.getSupplyByBaseData(baseData, orgfieldId));
                        }
                    }
                }
            }
            // Plan-scope swaps are applied once across all lists, after every row has its
            // warehouses.
            updateWareHouseFromPlanScope(saveBomStocks);

        } else {
            // Without plan scope, each row uses production info or BOM data plus work-center
            // rules, then gets its supplier.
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
        // Non-plan-scope warehouse setter. The supply side comes from the BOM row or production
        // info, then work-center rules may adjust the warehouse, and the out side is set last for
        // stock-allot rows.
        Long orgId = getPkid(org);
        Long masterid = getPkid(stockEntry.get("materielmasterid"));
        DynamicObject bomOrProgRow = null;
        // MRO lists have no BOM link, so only production info is used for them.
        if (!"pom_mrostock".equals(stockName)){
            Long bomEntryId = getPkid(stockEntry.get("bomentryid"));
            Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
            bomOrProgRow = bomEntryMap.get(bomEntryId);
            //未找到物料清单分录时，按progentryid取对应分录
            if(null == bomOrProgRow && "prop_mftstock".equals(stockName)){
                // Formula lists whose row has no BOM entry fall back to the formula entry, which
                // has fields with the same names.
                Long progentryid=getPkid(stockEntry.get("progentryid"));
                bomOrProgRow=(DynamicObject) baseData.getProgEntryMap().get(progentryid);
            }
        }

        // A row without production info for the list's org is left untouched.
        DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
        if (materialmftInfo == null) {
            return;
        }
        // With no inner supply org, the org's own production info is used.
        DynamicObject innerOrg = getinnerOrg(baseData, orgId, masterid);
        if (innerOrg == null) {
            //填充普通供货
            setWareHouseByMaterialSource(materialmftInfo, bomOrProgRow, materialsource, stockEntry);
            // Work-center warehouse rules run between the supply side and the out side, so they
            // can replace the receiving warehouse but not the out fields.
            if (("pom_mftstock".equals(stockName) || "om_mftstock".equals(stockName) || "prop_mftstock".equals(stockName))) {
                setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
            }
            // Out fields are set only for stock-allot rows.
            setOutWareHouseByMaterialSource(materialmftInfo, bomOrProgRow, materialsource, stockEntry);
        } else {
            //填充组织间供货
            DynamicObject innerMaterialmftInfo = baseData.getOrgMaterialMftInfo(getPkid(innerOrg), masterid);
            // When the inner org has no production info, the row is pointed at the inner org with
            // warehouses cleared. The setters below still run and may fill fields from a BOM row.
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
            // With the inner org's production info, the same order applies: supply side, then work
            // center, then out side.
            setWareHouseByMaterialSource(innerMaterialmftInfo, bomOrProgRow, materialsource, stockEntry);
            if (("pom_mftstock".equals(stockName) || "om_mftstock".equals(stockName) || "prop_mftstock".equals(stockName))) {
                setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
            }
            setOutWareHouseByMaterialSource(innerMaterialmftInfo, bomOrProgRow, materialsource, stockEntry);
        }
    }

	private static void setStockEntryWareHousePlanScopeAll(DynamicObject stockEntry, OrderBaseData baseData, DynamicObject orderEntry, DynamicObject org, String materialsource,
			String stockName) {
		// Plan-scope warehouse setter. It uses the same production info and BOM lookup as the
		// non-plan-scope version but hands the choice of warehouse to PlanScopeHelper.
		Long masterid = getPkid(stockEntry.get("materielmasterid"));
		Long orgId = getPkid(org);
		
		// Production info is looked up for the list's org.
		DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
		Long bomEntryId = getPkid(stockEntry.get("bomentryid"));
		
		Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
		// The BOM map must already hold the row's entry. Formula lists fall back to the formula
		// entry map below.
		DynamicObject bomOrProgRow = bomEntryMap.get(bomEntryId);
		
		if(null==bomOrProgRow && "prop_mftstock".equals(stockName)) {
			Long progentryid = getPkid(stockEntry.get("progentryid"));
			bomOrProgRow = (DynamicObject) baseData.getProgEntryMap().get(progentryid);
		}

		// A row without production info for the list's org is left untouched.
		if (materialmftInfo == null) {
			return ;
		}
		
		DynamicObject innerOrg = getinnerOrg(baseData, orgId, masterid);
		if(innerOrg==null) {
			// Stock-allot rows set a receiving side, apply work-center rules, then get the out
			// side from the plan-scope service.
			if (stockEntry.getBoolean("isstockallot")) {
				// Outsourced manufacturing lists take the receiving side from the plan-scope
				// service. Others use the BOM row or production info.
				if("om_mftstock".equals(stockName)) {
					PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, materialmftInfo, bomOrProgRow);
				}else {
					setWareHouseByMaterialSource(materialmftInfo, bomOrProgRow, materialsource, stockEntry);
				}
				
				// Work-center rules apply only to manufacturing, outsourced manufacturing and
				// formula lists.
				if("pom_mftstock".equals(stockName) || "om_mftstock".equals(stockName) || "prop_mftstock".equals(stockName)) {
					setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
				}
				// The out side always comes from the plan-scope service for stock-allot rows.
				PlanScopeHelper.setStockEntryOutWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, materialmftInfo, bomOrProgRow );
			}else {
				// Rows that are not stock-allot rely only on the plan-scope service for their
				// receiving side.
				PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, materialmftInfo, bomOrProgRow );
			}
		}else {
			// With an inner supply org, the same logic runs on that org's production info.
			DynamicObject innerMaterialmftInfo = baseData.getOrgMaterialMftInfo(getPkid(innerOrg), masterid);
			if(innerMaterialmftInfo!=null) {
				if (stockEntry.getBoolean("isstockallot")) {
					if("om_mftstock".equals(stockName)) {
						PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, innerMaterialmftInfo, bomOrProgRow);
					}else {
						setWareHouseByMaterialSource(innerMaterialmftInfo, bomOrProgRow, materialsource, stockEntry);
					}
					if("pom_mftstock".equals(stockName) || "om_mftstock".equals(stockName) || "prop_mftstock".equals(stockName)) {
						setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
					}
					PlanScopeHelper.setStockEntryOutWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, innerMaterialmftInfo, bomOrProgRow);
				}else {
					PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, innerMaterialmftInfo, bomOrProgRow);
				}
			}else {
				// When the inner org has no production info, the row is pointed at it with all
				// warehouses cleared, and the out side is cleared too for stock-allot rows.
				stockEntry.set("supplyorgid", innerOrg);
				stockEntry.set("warehouseid", null);
				stockEntry.set("location", null);
				if (stockEntry.getBoolean("isstockallot")) {
					stockEntry.set("outorgunitid", innerOrg);
					stockEntry.set("outwarehouseid", null);
					stockEntry.set("outlocation", null);
				}
			}
		}
	}

	
	private static void setBaseDataMftInfo(Map<Long, Set<Long>> orgMasterSet, OrderBaseData baseData) {
		// For each org, loads production info for its masters and merges it into baseData's map,
		// keyed by master id.
		for(Iterator<Entry<Long, Set<Long>>> m = orgMasterSet.entrySet().iterator();m.hasNext();) {
			Entry<Long, Set<Long>> next = m.next();
			Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(next.getValue(), next.getKey());
			
			// The per-org map is created when missing and stored back after the loop.
			Map<Long, Object> orgMaterialMftInfoMap = baseData.getOrgMaterialMftInfoMap();
			Map<Long, DynamicObject> materialMftInfoMap = (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(next.getKey());
			if(materialMftInfoMap == null) {
				materialMftInfoMap = new HashMap<Long, DynamicObject>(16);
			}
			for(Iterator<Entry<Object, DynamicObject>> loadMaps = mftMap.entrySet().iterator();loadMaps.hasNext();) {
				Entry<Object, DynamicObject> loadMap = loadMaps.next();
				DynamicObject load = loadMap.getValue();
				if(load==null) {
					continue;
				}
				// The material number is stamped onto each record, as getMaterialMftInfoByMaster
				// also does.
				DynamicObject master = load.getDynamicObject("masterid");
				load.set("number", master.get("number"));
				materialMftInfoMap.put((Long)master.getPkValue(), load);
			}
			orgMaterialMftInfoMap.put(next.getKey(), materialMftInfoMap);
		}
	}
	
	
	private static void updateWareHouseFromPlanScope(List<DynamicObject> saveBomStocks) {
		// Collects ids from every stock-allot row so that two queries cover all lists.
		Set<Long> masteridSet = new HashSet<Long>(16);
		Set<Long> outorgidSet = new HashSet<Long>(16);
		Set<Long> warehouseIdSet = new HashSet<Long>(16);
		Set<Long> warehouseOrgIdSet = new HashSet<Long>(16);
		// Rows without stock-allot or without a material contribute nothing.
		for(Iterator<DynamicObject> datas = saveBomStocks.iterator();datas.hasNext();) {
			DynamicObject data = datas.next();
			DynamicObjectCollection stockentrys = data.getDynamicObjectCollection("stockentry");
			for(Iterator<DynamicObject> itor = stockentrys.iterator();itor.hasNext();) {
				DynamicObject stockentry = itor.next();
				DynamicObject material = stockentry.getDynamicObject("materialid");
				if(!stockentry.getBoolean("isstockallot") || material == null) {
					continue;
				}
				masteridSet.add((Long) material.getDynamicObject("masterid").getPkValue());
				addSetValue(outorgidSet, warehouseIdSet, warehouseOrgIdSet, stockentry);
			}
		}
		// Plan scopes allowed for each supplier org and material, and the plan scope of each org
		// and warehouse pair.
		Map<Long, Map<Long, Set<Long>>> orgMasterIdPlanscopeMap = getOrgMasterIdPlanscopeMap(outorgidSet, masteridSet);
		Map<String, Long> orgWarehousePlanscopeMap = getOrgWarehousePlanscopeMap(warehouseIdSet,
				warehouseOrgIdSet);
		
		// A second pass applies the swap using the two lookup maps built above.
		for(Iterator<DynamicObject> datas = saveBomStocks.iterator();datas.hasNext();) {
			DynamicObject data = datas.next();
			DynamicObjectCollection stockentrys = data.getDynamicObjectCollection("stockentry");
			for(Iterator<DynamicObject> itor = stockentrys.iterator();itor.hasNext();) {
				DynamicObject stockentry = itor.next();
				DynamicObject material = stockentry.getDynamicObject("materialid");
				if(!stockentry.getBoolean("isstockallot") || material == null) {
					continue;
				}
				Long masterid = (Long) material.getDynamicObject("masterid").getPkValue();
				Object outorgunit = stockentry.get("outorgunitid");
				// Each missing lookup skips only that row.
				if(outorgunit == null || "0".equals(outorgunit.toString())) {
					continue;
				}
				Long outorgunitId = getPkid(outorgunit);
				Map<Long, Set<Long>> masterIdPlanscopeMap = orgMasterIdPlanscopeMap.get(outorgunitId);
				if(masterIdPlanscopeMap==null) {
					continue;
				}
				Set<Long> planscopeSet = masterIdPlanscopeMap.get(masterid);
				if(planscopeSet==null) {
					continue;
				}
				// When a swap is needed, the supply side takes the out org, out warehouse and out
				// location, including the "_id" fields when the out warehouse is held as a bare
				// id.
				if(!getIsNeedChange(stockentry, outorgunitId, orgWarehousePlanscopeMap, planscopeSet)) continue;
				stockentry.set("supplyorgid", stockentry.get("outorgunitid"));
				stockentry.set("warehouseid", stockentry.get("outwarehouseid"));
				stockentry.set("location", stockentry.get("outlocation"));
				if(stockentry.get("outwarehouseid") instanceof Long) {
					stockentry.set("warehouseid_id", stockentry.get("outwarehouseid"));
					stockentry.set("location_id", stockentry.get("outlocation"));
				}
			}
		}
	}

	private static Boolean getIsNeedChange(DynamicObject stockentry, Long outorgunitId,
			Map<String, Long> orgWarehousePlanscopeMap, Set<Long> planscopeSet) {
		// Decides whether a stock-allot row should receive from its out warehouse, based on plan
		// scopes.
		Boolean isneedChange = false;
		Long outwarehouseId = getPkid(stockentry.get("outwarehouseid"));
		Long warehouseid = getPkid(stockentry.get("warehouseid"));
		Long supplyorgid = getPkid(stockentry.get("supplyorgid"));
		// All three of out warehouse, receiving warehouse and supply org must be set. Any id of 0
		// means no change.
		if("0".equals(Long.toString(outwarehouseId)) || "0".equals(Long.toString(warehouseid)) ||"0".equals(Long.toString(supplyorgid)) ) {
			return false;
		}
		// Keys join org id and warehouse id as strings. Example: org 12 with warehouse 345 gives
		// "12345".
		Long outPlanId = orgWarehousePlanscopeMap.get(Long.toString(outorgunitId)+Long.toString(outwarehouseId));
		Long planId = orgWarehousePlanscopeMap.get(Long.toString(supplyorgid)+Long.toString(warehouseid));
		// A change is needed when both plan scopes are known, differ, and either one is among the
		// material's plan scopes for the out org. Example: out 7, receiving 9, allowed {9} gives
		// true; both 7 gives false.
		if(outPlanId != null && planId != null 
			&& !Long.toString(outPlanId).equals(Long.toString(planId))
			&& (planscopeSet.contains(outPlanId) || planscopeSet.contains(planId)) ){
			isneedChange = true;
		}
		// With only the receiving plan scope known, a change is needed when it is among the
		// allowed ones.
		if(outPlanId == null && planId != null && planscopeSet.contains(planId)) {
			isneedChange = true;
		}
		// With only the out plan scope known, a change is needed when it is among the allowed
		// ones.
		if(planId == null && outPlanId != null && planscopeSet.contains(outPlanId)) {
			isneedChange = true;
		}
		return isneedChange;
	}

	private static Map<String, Long> getOrgWarehousePlanscopeMap(Set<Long> warehouseIdSet,
			Set<Long> warehouseOrgIdSet) {
		// Maps joined org and warehouse keys to plan scope ids. A later row for the same key
		// overwrites the earlier one.
		Map<String, Long> orgWarehousePlanscopeMap = new HashMap<String, Long>(16);
		// Both org and warehouse filters apply, so only pairs built from the collected ids can
		// match.
		QFilter qFilter = new QFilter("createorg", "in", warehouseOrgIdSet);
		qFilter.and("warehouse", "in", warehouseIdSet);
		DynamicObjectCollection matplanscopDym = QueryServiceHelper.query("msplan_planscope_whs",
				"createorg.id,warehouse.id,planscope.id", new QFilter[] { qFilter });
		for(Iterator<DynamicObject> matplanscopDyms = matplanscopDym.iterator();matplanscopDyms.hasNext();) {
			DynamicObject matplanscop = matplanscopDyms.next();
			Long orgId = matplanscop.getLong("createorg.id");
			Long warehouseId = matplanscop.getLong("warehouse.id");
			Long planscopeId = matplanscop.getLong("planscope.id");
			// The key format must match the one getIsNeedChange builds.
			orgWarehousePlanscopeMap.put(Long.toString(orgId)+Long.toString(warehouseId), planscopeId);
		}
		return orgWarehousePlanscopeMap;
	}

	private static void addSetValue(Set<Long> outorgidSet, Set<Long> warehouseIdSet, Set<Long> warehouseOrgIdSet,
			DynamicObject stockentry) {
		// The out org goes into both sets because it is the org half of the out-side key. The
		// supply org is the org half of the receiving-side key.
		Object outorgunitid = stockentry.get("outorgunitid");
		// Empty values, and values that print as "0", are skipped.
		if(outorgunitid != null && !"0".equals(outorgunitid.toString())) {
			outorgidSet.add(getPkid(outorgunitid));
			warehouseOrgIdSet.add(getPkid(outorgunitid));
		}
		Object outwarehouseid = stockentry.get("outwarehouseid");
		if(outwarehouseid != null&& !"0".equals(outwarehouseid.toString())) {
			warehouseIdSet.add(getPkid(outwarehouseid));
		}
		// Out and receiving warehouses share one set for the single plan-scope query.
		Object warehouseid = stockentry.get("warehouseid");
		if(warehouseid != null&& !"0".equals(warehouseid.toString())) {
			warehouseIdSet.add(getPkid(warehouseid));
		}
		// The supply org is added only to the warehouse-org set, not to the out-org set.
		Object supplyorgid = stockentry.get("supplyorgid");
		if(supplyorgid != null && !"0".equals(supplyorgid.toString())) {
			warehouseOrgIdSet.add(getPkid(supplyorgid));
		}
	}

	
	private static Map<Long, Map<Long, Set<Long>>> getOrgMasterIdPlanscopeMap(Set<Long> outorgidSet, Set<Long> masteridSet) {
		// Nested map from supplier org to material master to the set of allowed plan scopes.
		Map<Long, Map<Long, Set<Long>>> orgMasterIdPlanscopeMap = new HashMap<Long, Map<Long, Set<Long>>>(16);
		// Only enabled plan-scope rows whose supplier org is one of the collected out orgs are
		// read.
		QFilter qFilter = new QFilter("entrymatplanscop.supplier_org", "in", outorgidSet);
		qFilter.and("material", "in", masteridSet);
		// Disabled plan-scope rows are excluded.
		qFilter.and("entrymatplanscop.start_useing", "=", true);
		DynamicObjectCollection matplanscopDym = QueryServiceHelper.query("msplan_matplanscop", "material.id,entrymatplanscop.planscope.id,entrymatplanscop.supplier_org.id", new QFilter[] {qFilter});
		for(Iterator<DynamicObject> matplanscopDyms = matplanscopDym.iterator();matplanscopDyms.hasNext();) {
			DynamicObject matplanscop = matplanscopDyms.next();
			Long supplierorgId = matplanscop.getLong("entrymatplanscop.supplier_org.id");
			Long masterId = matplanscop.getLong("material.id");
			Long planscopeId = matplanscop.getLong("entrymatplanscop.planscope.id");
			// Inner maps and sets are created on first use and stored back on every row.
			Map<Long, Set<Long>> masterIdPlanscopeMap = orgMasterIdPlanscopeMap.get(supplierorgId);
			if(masterIdPlanscopeMap==null) {
				masterIdPlanscopeMap = new HashMap<Long, Set<Long>>(16);
			}
			Set<Long> planscopeSet = masterIdPlanscopeMap.get(masterId);
			if(planscopeSet == null) {
				planscopeSet = new HashSet<Long>(16);
			}
			// Several rows for the same org and material add to one set.
			planscopeSet.add(planscopeId);
			masterIdPlanscopeMap.put(masterId, planscopeSet);
			orgMasterIdPlanscopeMap.put(supplierorgId, masterIdPlanscopeMap);
		}
		return orgMasterIdPlanscopeMap;
	}
	

	private static void setOutWareHouseByMaterialSource(DynamicObject orgMaterialMftInfo, DynamicObject bomOrProgRow, String materialsource,
			DynamicObject stockEntry) {
		// Only stock-allot rows get out fields. Others are left as they are.
		if (stockEntry.getBoolean("isstockallot")) {
			// A BOM or formula row wins unless material source is "B". Otherwise production info
			// is used, and when both are missing nothing is set.
			if (!"B".equals(materialsource) && (bomOrProgRow != null)) {
				// 从BOM获取出库仓库信息
				//设置出库工厂、出库仓库、出库仓位
					stockEntry.set("outorgunitid", bomOrProgRow.get("entryoutorg"));
					stockEntry.set("outwarehouseid", bomOrProgRow.get("entryoutwarehouse"));
					stockEntry.set("outlocation", bomOrProgRow.get("entryoutlocation"));
			} else if (orgMaterialMftInfo != null ){
				// 按物料生产信息设置出库工厂、出库仓库、出库仓位
				stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
				stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));
				stockEntry.set("outlocation", orgMaterialMftInfo.get("outwarelocation"));
			}
		}

	}
	
	private static void setWareHouseByMaterialSource(DynamicObject innerMaterialmftInfo, DynamicObject bomOrProgEntry, String materialsource,
			DynamicObject stockEntry) {
			// Same choice as the out-side setter, for the receiving side: the BOM or formula row
			// unless material source is "B", then production info, else nothing is written.
			if (!"B".equals(materialsource) && (bomOrProgEntry != null)) {
				// 从BOM获取供货组织、仓库、仓位
					stockEntry.set("supplyorgid", bomOrProgEntry.get("entrysupplyorg"));
					stockEntry.set("warehouseid", bomOrProgEntry.get("entrywarehouse"));
					stockEntry.set("location", bomOrProgEntry.get("entrylocation"));
			} else if (innerMaterialmftInfo != null ){
				// 按物料生产信息设置供货组织、仓库、仓位
				stockEntry.set("supplyorgid", innerMaterialmftInfo.getDynamicObject("supplyorgunitid"));
				stockEntry.set("warehouseid", innerMaterialmftInfo.get("warehouse"));
				stockEntry.set("location", innerMaterialmftInfo.get("location"));
			}
	}
	
	
	private static DynamicObject getinnerOrg(OrderBaseData baseData, Long orgId, Long masterid) {
		// Returns the inner supply org, or null when there is none.
		DynamicObject orgMaterialPlanInfo = baseData.getOrgMaterialPlanInfo(orgId, masterid);
		// Requires plan info whose materialattr equals the literal "10060" and that has a supply
		// network. Any other plan info returns null.
		if(orgMaterialPlanInfo!=null && "10060".equals(orgMaterialPlanInfo.getString("materialattr"))
				&& orgMaterialPlanInfo.getDynamicObject("supplynetwork") != null) {
			DynamicObject supplynetwork = orgMaterialPlanInfo.getDynamicObject("supplynetwork");
			if(supplynetwork != null) {
				Map<Object, DynamicObject> supplynetworkMap = baseData.getSupplynetworkMap();
				// Networks are taken from baseData first. A network not preloaded is read once
				// from its cache and added to baseData.
				DynamicObject supplynetworkNew = supplynetworkMap.get(supplynetwork.getPkValue());
				if(supplynetworkNew == null) {
					// Loads only the network number, default supply type and supply-org rows.
					DynamicObject supplynetworkQuery = BusinessDataServiceHelper.loadSingleFromCache("mrp_definitionsupply", "number,defsupplytype,orgentry.supplyorg,orgentry.supplyproportion,orgentry.supplyrule,orgentry.supplyorgtype", 
						new QFilter[] {new QFilter("id","=",supplynetwork.getPkValue())});
					if(supplynetworkQuery != null) {
						logger.info("供应网络未做数据准备请检查。");
						supplynetworkNew = supplynetworkQuery;
						supplynetworkMap.put(supplynetworkQuery.getPkValue(), supplynetworkQuery);
					}
					
				}
				// Without a network, null is returned.
				if(supplynetworkNew != null) {
					DynamicObject defsupplytype = supplynetworkNew.getDynamicObject("defsupplytype");
					DynamicObjectCollection orgentrys = supplynetworkNew.getDynamicObjectCollection("orgentry");
					// Returns the supply org of the first row whose org type matches the network's
					// default supply type and whose rule is "A". If no row matches, the method
					// returns null.
					for(Iterator<DynamicObject> itor = orgentrys.iterator();itor.hasNext();) {
						DynamicObject orgentry = itor.next();
						DynamicObject supplyorgtype = orgentry.getDynamicObject("supplyorgtype");
						DynamicObject supplyorg = orgentry.getDynamicObject("supplyorg");
						String supplyrule = orgentry.getString("supplyrule");
						// Types are compared by the string form of their primary keys.
						if(defsupplytype != null && supplyorgtype!= null
							&& defsupplytype.getPkValue().toString().equals(supplyorgtype.getPkValue().toString()) &&  "A".equals(supplyrule)) {
							return supplyorg;
						}
					}
				}
			}
		}
		return null;
	}
	
	private static void getSupplyParams(DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org,
			OrderBaseData baseData, Map<String, LinkedList<Object>> params) {
		// The production version comes from the order entry. When missing, its id counts as 0 in
		// the key.
		DynamicObject manuVersiontInfo = orderEntry.getDynamicObject("manuversion");
		Long orgId = (Long) org.getPkValue();
		Long masterid = getPkid(stockEntry.get("materielmasterid"));
		DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
		Long bomEntryId = getPkid(stockEntry.get("bomentryid"));
		
		// Stays null in this single-row variant, so the BOM slot of the group is always empty.
		DynamicObject bomEntry= null;
		// An inner supply org switches the production info to that org's record.
		DynamicObject innerOrg = getinnerOrg(baseData, orgId, masterid);
		if(innerOrg != null) {
			 materialmftInfo = baseData.getOrgMaterialMftInfo(getPkid(innerOrg), masterid);
		}
		// Missing production info counts as id 0 in the key.
		Long entrymaterialId =  materialmftInfo == null ? 0L : materialmftInfo.getLong("id");
		Long manuVersionId = manuVersiontInfo==null?0L:manuVersiontInfo.getLong("id");
		StringBuilder keystr = new StringBuilder(150);
		// The key joins the production info id, org id, version id and BOM entry id with no
		// separator. Example: 11, 100, 0 and 500 give "111000500".
		keystr.append(entrymaterialId).append(org.getPkValue()).append(manuVersionId).append(bomEntryId);
		// Each call appends a group of five: BOM row, production info, org, version and inner org.
		// Rows sharing a key add further groups of five to the same list.
		LinkedList<Object> param = params.computeIfAbsent(keystr.toString(), k -> new LinkedList<Object>());
		param.add(bomEntry);
		param.add(materialmftInfo);
		param.add(org);
		param.add(manuVersiontInfo);
		param.add(innerOrg);
	}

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
        // The BOM entry map must already hold the rows' entries, or their BOM slot is null.
        Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
        for (DynamicObject saveBomStock : saveBomStocks) {
            DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
            Long orderEntryId = getPkid(saveBomStock.get("orderentryid"));
            DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
            DynamicObject manuVersiontInfo = orderEntry.getDynamicObject("manuversion");
            DynamicObject org = saveBomStock.getDynamicObject("org");
            Long orgId = (Long) org.getPkValue();
            // One group of five per row, in the order the doc comment lists.
            for (DynamicObject stockEntry : stockEntrys) {
                Long masterid = getPkid(stockEntry.get("materielmasterid"));
                // 根据物料ID和生产组织ID，获取物料生产管理信息
                DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
                Long bomEntryId = getPkid(stockEntry.get("bomentryid"));
                DynamicObject bomEntry = bomEntryMap.get(bomEntryId);
                // 存在内部关联采购的发货组织时，取该组织的物料生产管理信息
                DynamicObject innerOrg = getinnerOrg(baseData, orgId, masterid);
                // An inner supply org switches the production info to that org's record.
                if (innerOrg != null) {
                    materialmftInfo = baseData.getOrgMaterialMftInfo(getPkid(innerOrg), masterid);
                }
                // 获取物料生产管理信息ID
                Long entrymaterialId = materialmftInfo == null ? 0L : materialmftInfo.getLong("id");
                Long manuVersionId = manuVersiontInfo == null ? 0L : manuVersiontInfo.getLong("id");
                // BOM物料：生产组织您物料生产管理信息对应的org
                StringBuilder keystr = new StringBuilder(150);
                // The key joins the production info id, org id, version id and BOM entry id with
                // no separator. Example: 11, 100, 0 and 500 give "111000500".
                keystr.append(entrymaterialId).append(org.getPkValue()).append(manuVersionId).append(bomEntryId);
                // Rows sharing a key append further groups of five to the same list.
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
        // Creates the set on first use and stores it back, so several calls for one org collect
        // into one set.
        Set<Long> masteridSet = orgMasterSet.get(orgkey);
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
        // Loads production info for the org's masters and merges it into the per-org map, which is
        // created when missing.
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
            // The material number is stamped onto each record, and the record is keyed by master
            // id.
            DynamicObject master = load.getDynamicObject("masterid");
            // 获取物料编号
            load.set("number", master.get("number"));
            materialMftInfoMap.put((Long) master.getPkValue(), load);
            // 获取供应组织——内部关联采购供货组织
            DynamicObject supply = load.getDynamicObject("supplyorgunitid");
            // Supply orgs found on the records are collected for getSupplyMap.
            if (supply != null) {
                supplyOrgIdSet.add((Long) supply.getPkValue());
            }
        }
        // The per-org map is stored back, which also registers it when it was newly created.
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
        // The Long ids are copied into a Set<Object> for the material cache lookup.
        Set<Object> materialSet = new HashSet<>(materialIdSet.size());
        Iterator<Long> iterator = materialIdSet.iterator();
        Long materialid;
        while (iterator.hasNext()) {
            materialid = iterator.next();
            materialSet.add(materialid);
        }
        // Materials are loaded from the material cache by id, and the result is keyed as the cache
        // returns it.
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
        // Loads plan info for the org's masters and records each master's wastage formula.
        Map<Object, DynamicObject> planMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);
        Map<Long, String> masterWastagerateformulaMap = (Map<Long, String>) orgMasterWastMap.get(orgId);
        if (masterWastagerateformulaMap == null) {
            masterWastagerateformulaMap = new HashMap<>(16);
        }
        // computeIfAbsent reuses the org's existing plan map, so earlier entries are kept and new
        // ones added.
        Map<Long, DynamicObject> materialPlanInfoMap = orgMaterialPlanInfoMap.computeIfAbsent(orgId, k -> new HashMap<>(16));
        for (Map.Entry<Object, DynamicObject> loadMap : planMap.entrySet()) {
            DynamicObject load = loadMap.getValue();
            if (load == null) {
                continue;
            }
            // Keyed by master id for getinnerOrg and expandMainStockentry.
            long materialmasterid = (Long) load.getDynamicObject("masterid").getPkValue();
            masterWastagerateformulaMap.put(materialmasterid, load.getString("wastagerateformula"));
            materialPlanInfoMap.put(materialmasterid, load);
        }
        // Supply networks referenced by all of this org's plan info are preloaded into baseData.
        Map<Object, DynamicObject> supplynetworkMap = baseData.getSupplynetworkMap();
        supplynetworkMap.putAll(PlanScopeHelper.getSupplynetworkMap(materialPlanInfoMap.values()));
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
        // Same candidates as setStockEntryWarehouse: the order's work center or product line, and
        // the row's operation work center. Both are returned for the caller to test.
        Map<String, DynamicObject> workCenterMap = new HashMap<>(2);
        // The local cache lives only for this call, so it avoids nothing across calls.
        Map<String, Object> cacheMap = new HashMap<>(16);
        //工作中心
        DynamicObject workCenter = null;
        // Orders without a work center field fall back to their product line.
        if (orderEntry.containsProperty("workcenter")) {
            workCenter = orderEntry.getDynamicObject("workcenter");
        } else if (orderEntry.containsProperty("productline")) {//产线
            workCenter = orderEntry.getDynamicObject("productline");
        }
        logger.info("getworkCenter--orderEntry---工作中心--" + workCenter);
        // When the order has a work center, the full record is fetched from the work-center cache
        // or from baseData's map.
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
            if (workCenterEntry instanceof DynamicObject) {
                entryWcID = (Long) ((DynamicObject) workCenterEntry).getPkValue();
            } else {
                entryWcID = (Long) workCenterEntry;
            }
        }
        // A row without an operation work center leaves that candidate null.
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
        // Fixed keys "workCenter" and "workCenterEntryDym"; either value may be null.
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
        // Only "B" can change. Any other value, including null, is returned as given.
        if (!Objects.isNull(isbackflush) && "B".equals(isbackflush.toString())) {
            String stockName = ((DynamicObject) stockEntry.getParent()).getDataEntityType().getName();
            // Parameters are cached per stock entity and org, using the row's parent list for the
            // entity name.
            String paramKey = stockName + "@@" + orgId;
            Map<String, Object> parameterMap = new HashMap<>(16);
            // The first call for a key reads the parameter and stores it in the static cache.
            if (pmAppParameterMap.containsKey(paramKey)) {
                parameterMap = pmAppParameterMap.get(paramKey);
            } else {
                parameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(orgId, stockName);
                pmAppParameterMap.put(paramKey, parameterMap);
            }
            // Only warehouse source "0" lets work centers override the flag.
            Object fwarehousesource = parameterMap.get("fwarehousesource");
            if (fwarehousesource != null && "0".equals(fwarehousesource.toString())) {
                //工作中心的是否倒冲
                Map<String, DynamicObject> workCenterMap = CreateStockUtils.getworkCenter(stockEntry, orderEntry, baseData, orgId);
                DynamicObject workCenter = workCenterMap.get("workCenter");
                DynamicObject workCenterEntryDym = workCenterMap.get("workCenterEntryDym");
                // The order's work center is checked first, then the row's operation work center.
                // Either with backflushflag "0" turns "B" into "A". Example: "B" with the order's
                // work center flagged "0" returns "A".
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
        // True only when the org's warehouse source parameter is "0" for this stock entity. The
        // row must be attached to its list.
        Boolean change = Boolean.FALSE;
        String stockName = ((DynamicObject) stockEntry.getParent()).getDataEntityType().getName();
        String paramKey = stockName + "@@" + orgId;
        Map<String, Object> parameterMap = new HashMap<>(16);
        // Shares the static cache with getIsbackflush, so one parameter read serves both.
        if (pmAppParameterMap.containsKey(paramKey)) {
            parameterMap = pmAppParameterMap.get(paramKey);
        } else {
            parameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(orgId, stockName);
            pmAppParameterMap.put(paramKey, parameterMap);
        }
        Object fwarehousesource = parameterMap.get("fwarehousesource");
        // Any other value, or none, leaves the backflush flag as its source gives it.
        if (fwarehousesource != null && "0".equals(fwarehousesource.toString())) {
            change = Boolean.TRUE;
        }
        return change;
    }

    //按生产组织的物料生产信息确定是否倒冲；不倒冲时按物料生产信息设置发料仓库，否则按默认规则设置仓库
    public static void updateSetWareHouse(DynamicObject stockEntry, DynamicObject orderEntry, OrderBaseData baseData, String materialsource, DynamicObject mtfOrg, DynamicObject transactiontype) {
        // Re-derives a row's backflush flag and warehouse from the current production info of the
        // org.
        DynamicObject materialold = stockEntry.getDynamicObject("materialid");
        DynamicObject masterid = materialold.getDynamicObject("masterid");
        // Loads the row's own material record as a production info record, used when no newer
        // match is found below.
        DynamicObject materialinfoold = BusinessDataServiceHelper.loadSingle(materialold.getPkValue(), "bd_materialmftinfo");
        // Looks for enabled production info with status "C" for the same master that the org can
        // use.
        QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // Restricts the search to production info records that the manufacturing org is allowed to
        // use.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", (Long) mtfOrg.getPkValue());
        DynamicObject[] materialinfos = BusinessDataServiceHelper.load("bd_materialmftinfo", "supplyorgunitid,warehouse,location,outstorageunit,outwarehouse,outwarelocation,issuemode,isbackflush,iskeypart,isquotacontrol,issinhighlimit,issinlowlimit,isstockallot,isbulkmaterial,createorg", new QFilter[]{filter, orgFilter});
        // Starts from the row's existing record and replaces it only if the search finds matches.
        DynamicObject materialinfo = materialinfoold;
        if (materialinfos != null && materialinfos.length > 0) {
            // A record created by the manufacturing org itself is preferred; otherwise the first
            // match is used.
            materialinfo = Arrays.stream(materialinfos).filter(d -> Long.parseLong(d.getDynamicObject("createorg").getPkValue().toString()) == (Long) mtfOrg.getPkValue()).findFirst().orElseGet(
                    () -> {
                        return materialinfos[0];
                    }
            );
        }

        // Nothing changes unless the warehouse source parameter is "0".
        Boolean needIsbackflushChange = CreateStockUtils.isNeedIsbackflushChange(stockEntry, mtfOrg.getLong("id"));
        if (needIsbackflushChange) {
            Object isbackflush = CreateStockUtils.getIsbackflush(materialinfo.getString("isbackflush"), stockEntry, null, orderEntry, mtfOrg.getLong("id"));
            stockEntry.set("isbackflush", isbackflush);
            Object backflushtime = null;
            // Only a null check: the backflush time comes from the transaction type when there is
            // one.
            if (Boolean.valueOf(Objects.nonNull(transactiontype))) {
                backflushtime = transactiontype.get("backflushtime");
            }
            // Rows that do not backflush have no backflush time and take the warehouse from
            // production info, since no BOM row is passed. Others take the backflush time and the
            // work-center warehouse.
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
        // Re-derives a BOM-sourced row's backflush flag and warehouse when the work center
        // changed.
        String materialsource = transactiontype.getString("materialsource");
        // Material source "B" ignores the BOM and re-derives from production info instead.
        if ("B".equals(materialsource)) {
            updateSetWareHouse(stockEntry, orderEntry, baseData, materialsource, mtfOrg, transactiontype);
        } else {
            Long bomeid = stockEntry.getLong("bomentryid");
            // Nothing changes unless the warehouse source parameter is "0" and the row's BOM entry
            // was loaded.
            Boolean needIsbackflushChange = CreateStockUtils.isNeedIsbackflushChange(stockEntry, mtfOrg.getLong("id"));
            // The BOM entry is looked up by the row's bomentryid in the map built by
            // updateStockEntrys.
            if (needIsbackflushChange && entryMap.containsKey(bomeid)) {
                DynamicObject bomentry = (DynamicObject) entryMap.get(bomeid);
                Object isbackflush = CreateStockUtils.getIsbackflush(bomentry.getString("entryisbackflush"), stockEntry, null, orderEntry, mtfOrg.getLong("id"));
                stockEntry.set("isbackflush", isbackflush);
                Object backflushtime = null;
                if (Boolean.valueOf(Objects.nonNull(transactiontype))) {
                    backflushtime = transactiontype.get("backflushtime");
                }
                // Rows that do not backflush take supply org, warehouse and location from the BOM
                // entry. Others use the work-center rules.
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
        // Re-derives a formula-sourced row's backflush flag and warehouse, the same way
        // setSourcebomEntry does for BOM rows.
        String materialsource = transactiontype.getString("materialsource");
        if ("B".equals(materialsource)) {
            updateSetWareHouse(stockEntry, orderEntry, baseData, materialsource, mtfOrg, transactiontype);
        } else {
            // The formula entry is found by the row's progentryid in the map built by
            // updateStockEntrys.
            Long progentryid = stockEntry.getLong("progentryid");
            Boolean needIsbackflushChange = CreateStockUtils.isNeedIsbackflushChange(stockEntry, mtfOrg.getLong("id"));
            // Nothing changes unless the warehouse source parameter is "0" and the formula entry
            // was found.
            if (needIsbackflushChange && programeMap.containsKey(progentryid)) {
                Map<String, Object> entryMap = (Map<String, Object>) programeMap.get(progentryid);
                Object isbackflush = CreateStockUtils.getIsbackflush(entryMap.get("entryisbackflush"), stockEntry, null, orderEntry, mtfOrg.getLong("id"));
                stockEntry.set("isbackflush", isbackflush);
                Object backflushtime = null;
                if (Boolean.valueOf(Objects.nonNull(transactiontype))) {
                    backflushtime = transactiontype.get("backflushtime");
                }
                // Rows that do not backflush take supply org, warehouse and location from the
                // formula entry as bare ids. Others use the work-center rules.
                if ("A".equals(stockEntry.getString("isbackflush"))) {
                    stockEntry.set("backflushtime", null);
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
        // Tracking fields are copied by RequireTypeUtil; stockEntityId is not used by this call.
        RequireTypeUtil.setTraceInfo(stockEntry, orderEntry);
    }
}
