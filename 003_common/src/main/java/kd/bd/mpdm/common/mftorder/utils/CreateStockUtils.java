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
    private static final Map<String, Map<String, Object>> pmAppParameterMap = new HashMap<>(10);


    /**
     * 获取组件清单
     *
     * @param operation 当前操作（生单操作、删除操作）
     */
    public static OrderBaseData getStocks(List<DynamicObject> orderList, String operation, String stockname) {

        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        // The map is static and shared by every caller. It is emptied at the start of each call so
        // parameters gathered by an earlier call are not reused.
        pmAppParameterMap.clear();
        OrderBaseData baseData = null;
        // Only "save" and "delete" are handled. Any other operation returns null.
        if ("save".equals(operation)) {
            // 构造参数
            long start = System.currentTimeMillis();
            baseData = getOrderBasedataMap(orderList, stockname);
            logger.info("生成组件清单：1、获取组件清单相关基础数据耗时--------------" + (System.currentTimeMillis() - start));

            // 获取已生单生产订单id
            readDelOrderEntryIds(baseData, orderList, orderName);
            // 判断是否已经生成组件清单
            long startreadStocks = System.currentTimeMillis();
            readStocks(baseData, stockname);
            logger.info("生成组件清单：2、判断是否已生成组件清单耗时--------------" + (System.currentTimeMillis() - startreadStocks));
            // 展开组件清单
            long startexpandStocks = System.currentTimeMillis();
            expandStocks(baseData, stockname);
            logger.info("生成组件清单：3、组件清单展开耗时--------------" + (System.currentTimeMillis() - startexpandStocks));
        } else if ("delete".equals(operation)) {
            // For delete, the result carries only the order entry ids to delete. Ids repeated
            // across orders collapse in the set.
            baseData = new OrderBaseData();
            Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();
            Set<Long> orderEntryids = new HashSet<>();
            for (DynamicObject order : orderList) {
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
        List<DynamicObject> saveStocks = baseData.getSaveStocks();
        // With nothing to save, nothing is expanded.
        if (saveStocks.isEmpty()) {
            return;
        }
        String srcbillentity = "sourcebilltype";
        String field = "stockmaterials";
        // This is the transaction-type value that means main-product expansion: "B" by default,
        // "E" for om_componentlist and "A" for pom_mrostock.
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

        if ("om_componentlist".equals(stockname)) {
            // 委外组件清单
            field = "feedtype";
            bomField = "E";
            srcbillentity = "srcbillentity";
            // This runs before the loop, so whatever it puts into baseData is present when each
            // stock is classified.
            putWWBaseData(saveStocks, baseData);
        } else if ("pom_mrostock".equals(stockname)) {
            //生产订单物料追加
            field = "expandstock";
            bomField = "A";
        }

        for (DynamicObject saveStock : saveStocks) {
            DynamicObject tran = getTran(saveStock, stockname, baseData);
            // One stock without a transaction type aborts the whole batch.
            if (tran == null) {
                throw new KDBizException(new ErrorCode("PlanAutoGenerateStock", ResManager.loadKDString("工单事务类型为空。", "CreateStockUtils_1", "bd-mpdm-common")));
            }

            // Programme expansion ("D", any case) is checked before every other rule, so it
            // applies even to pom_mrostock.
            if ("D".equalsIgnoreCase(tran.getString(field))) {
                saveProgrammeStocks.add(saveStock);
                continue;
            }

            // 生产订单物料追加的分支
            if ("expandstock".equals(field)) {
                // For pom_mrostock only "A" is expanded, by work card. Any other value leaves the
                // stock unexpanded.
                if ("A".equals(tran.getString(field))) {
                    saveGKStocks.add(saveStock);
                }
                continue;
            }

            boolean isInnerProcess = false;// 是否内协加工
            Long inStockorderEntryId = saveStock.getLong("orderentryid");
            DynamicObject orderEntry = baseData.getOrderEntry(inStockorderEntryId);
            // With noextendbom set, the stock is put in no list and gets no components. The
            // property check lets entities without this field pass.
            if (("pom_mftstock".equals(stockname) || "om_mftstock".equals(stockname)) && orderEntry != null && orderEntry.containsProperty("noextendbom") && orderEntry.getBoolean("noextendbom")) {
                // 不展开
            } else {
                // 判断是否内协加工
                if ("pom_mftstock".equals(stockname) && orderEntry != null) {
                    long srcorderentryid = orderEntry.getLong("srcorderentryid");
                    long oprentryid = orderEntry.getLong("oprentryid");
                    // A stock counts as inner processing only when both the source order entry and
                    // the operation entry ids are non-zero.
                    if (srcorderentryid != 0L && oprentryid != 0L) {
                        isInnerProcess = true;
                    }
                }
                if (isInnerProcess) {
                    saveInnerProStocks.add(saveStock);
                } else {
                    DynamicObject orderEntryDym = null;
                    Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
                    if (null != orderEntryMap) {
                        // This is a linear match on the entry's "id" field. If nothing matches,
                        // the source entity stays "" and materialspread stays false, so the plan
                        // branch is skipped.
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
                    String orderSrcbillentity = "";
                    boolean materialspread = false;
                    if (orderEntryDym != null) {
                        orderSrcbillentity = orderEntryDym.getString(srcbillentity);
                        materialspread = orderEntryDym.getBoolean("materialspread");
                    }
                    // A stock whose source is a plan order is expanded from the plan, whatever the
                    // transaction type says, unless materialspread is set.
                    if (orderEntryDym != null && !materialspread && ("mrp_planorder".equals(orderSrcbillentity))) {
                        // 计划展开
                        savePlanStocks.add(saveStock);
                    } else {
                        // Stocks from pom_restructurbill, or whose type matches neither "A" nor
                        // bomField, are put in no list and are not expanded.
                        if ("A".equals(tran.getString(field)) && !"pom_restructurbill".equals(orderSrcbillentity)) {
                            // BOM展开
                            saveBomStocks.add(saveStock);
                        } else {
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
            getMainStocksBaseData(saveMainStocks, baseData);
            logger.info("获取组件清单相关基础数据耗时(主产品展开)--------------" + (System.currentTimeMillis() - start));
            expandMainStocks(saveMainStocks, baseData, stockname);
        }

        // 按BOM展开
        if (!saveBomStocks.isEmpty()) {
            logger.info("按BOM展开");
            long startSaveBom = System.currentTimeMillis();
            CreateStockByBomUtils.expandBomStocks(saveBomStocks, baseData);
            logger.info("生成组件清单：按BOM展开耗时--------------" + (System.currentTimeMillis() - startSaveBom));
        }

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
            CreateStockCardUtils.expandGKStocks(saveGKStocks, baseData, stockname);
        }
        // 内协加工组件清单
        if (!saveInnerProStocks.isEmpty()) {
            logger.info("内协加工组件清单");
            InnerProStocksUtils.expandGKStocks(saveInnerProStocks, baseData, stockname);
        }
        // 按配方展开
        if (!saveProgrammeStocks.isEmpty()) {
            logger.info("按配方展开");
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

        Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
        for (DynamicObject savePlanStock : savePlanStocks) {
            Long orderEntryId = savePlanStock.getLong("orderentryid");
            DynamicObject orderEntry = orderEntryMap.get(orderEntryId);

            // Outsourcing skips the sourcebilltype test, because its plan link was already checked
            // through srcbillentity when the stock was classified.
            if (!orderEntry.getBoolean("materialspread")
                    && ("om_componentlist".equals(stockname)
                    || ("mrp_planorder".equals(orderEntry.getString("sourcebilltype"))))) {
                expandPlanStockentry(savePlanStock, orderEntry, baseData, stockname);
            }
        }
        // These steps run on every plan stock, including those skipped above.
        setIsStep(savePlanStocks);
        MPDMMftGenStocksUtils.updateRepPid(savePlanStocks);
        //校正pstockentryid
        CreateStockByBomUtils.setPStockEntryId(savePlanStocks);

    }

    private static void expandPlanStockentry(DynamicObject savePlanStock, DynamicObject orderEntry, OrderBaseData baseData, String stockname) {
        Map<Long, DynamicObject> planStockMap = baseData.getPlanStockMap();

        DynamicObject tran = null;
        if ("om_componentlist".equals(stockname)) {// 委外
            // If the query throws, the exception is only logged and tran stays null. Defaults then
            // apply: jump-level entries are removed, material source is "A" and backflush time is
            // null.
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
        String srcbillentryidStr = "sourceentryseq";
        // 委外订单的来源计划订单的关联字段
        if ("om_componentlist".equals(stockname)) {
            srcbillentryidStr = "srcbillentryid";
        }
        // 获取来源计划订单的实体id
        String planBillId = orderEntry.getString(srcbillentryidStr);
        // With no source entry id, the stock keeps its own entries and they are still checked and
        // filled below.
        if (planBillId == null || planBillId.isEmpty()) {
            //不处理
        } else {
            // 获取计划订单的组件清单单据体
            DynamicObject stock = planStockMap.get(Long.parseLong(planBillId));
            boolean showjump = false;
            if (null != tran && tran.containsProperty("showjump")) {
                showjump = tran.getBoolean("showjump");
            }
            if (!showjump) {
                // This edits the object held in planStockMap, so every later read of the same plan
                // sees the jump-level entries already gone.
                removeJumpEntry(stock);
            }
            logger.info("计划展开组件清单单据体：");
            savePlanStock.set("stockentry", stock.get("stockentry"));
            savePlanStock.set("sourcebillid", stock.get("sourcebillid"));
        }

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

            if (orgMaterialMftInfo == null) {
                continue;
            }

            // 设置计划数量
            setPlanQty(stockEntry, orgMaterialMftInfo);

            // The entry's supply org is kept here and restored after the defaults are applied, so
            // a value already on the plan entry wins. The plan-scope allotment branch below can
            // still replace it.
            DynamicObject supplyorgid = stockEntry.getDynamicObject("supplyorgid");
            if (stockEntry.getBoolean("isbomextend")) {
                stockEntry.set("sourcetype", "A");// 来源类型:生产
            } else {
                stockEntry.set("supplymode", "bos_org");// 供应方式
                stockEntry.set("sourcetype", "B");// 来源类型:自购
            }
            String materialsource = "A";
            if (tran != null) {
                materialsource = tran.getString("materialsource");// 物料来源
            }
            DynamicObject entrysupplyorg = stockEntry.getDynamicObject("supplyorgid");
            DynamicObject entrywarehouse = stockEntry.getDynamicObject("warehouseid");
            DynamicObject entrylocation = stockEntry.getDynamicObject("location");
            DynamicObject bomEntry = bomEntryMap.get(stockEntry.getLong("bomentryid"));
            //按BOM展开
            if (!"B".equals(materialsource) && stockEntry.getBoolean("isbomextend") && bomEntry != null) {
                // The BOM setter may overwrite the auxiliary property, so the value from the plan
                // is put back afterwards.
                Object aux = stockEntry.get("childauxpropertyid");
                setStockEntryByBomInfoExPandWarehouse(stockEntry, bomEntry, orderEntry, baseData, orgId);
                stockEntry.set("childauxpropertyid", aux);
            } else {//自购
                // 带出默认值
                setStockEntryByMftInfoExPandWarehouse(stockEntry, orgMaterialMftInfo, orderEntry, baseData, orgId);
            }
            if (supplyorgid != null) {
                stockEntry.set("supplyorgid", supplyorgid);
            }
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
            // Backflush time is kept only for time-based backflush ("B"). Otherwise it is cleared.
            if ("B".equals(stockEntry.get("isbackflush"))) {//按时间回冲
                stockEntry.set("backflushtime", backflushtime);
            } else {
                stockEntry.set("backflushtime", null);
            }

            // 计划范围体设置出库仓库信息,委外订单信息无出库组织仓库
            if (PlanScopeHelper.isUsePlanscope() && !"om_componentlist".equals(stockname)) {
                // 启用计划范围体、出库类型为 调拨出库、统一供货时，出库仓库使用供货仓库默认值
                if (stockEntry.getBoolean("isstockallot")) {
                    // These values were read before the default setters ran, so the outbound
                    // fields take the plan entry's own supply org, warehouse and location, not the
                    // defaults.
                    stockEntry.set("outorgunitid", entrysupplyorg);
                    stockEntry.set("outwarehouseid", entrywarehouse);
                    stockEntry.set("outlocation", entrylocation);
                }
                // om_mftstock keeps its supply org and warehouse. Other types re-inherit them from
                // the BOM entry or the material's manufacturing info.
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
                if (stockEntry.getBoolean("isstockallot")) {
                    // 领料仓库属性重新赋值,需在出库仓库赋值之后
                    setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
                }
            } else {
                // Without plan scope, or for outsourcing, defaults are filled in only when no
                // warehouse is set yet.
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
                    setStockEntryWarehouse(mtfOrg, stockEntry, orderEntry, baseData);
                }
            }

            // The property check lets entity types without isjumplevel pass. Jump-level entries
            // are always set to issue mode "C".
            if (stockEntry.getDataEntityType().getProperties().containsKey("isjumplevel")
                    && stockEntry.getBoolean("isjumplevel")) {// 跳级
                // 领料模式为倒冲
                stockEntry.set("issuemode", "C");
            }
            // 供应方式为组织时带出供应商基础资料
            if ("bos_org".equals(stockEntry.get("supplymode"))) {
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
        DynamicObjectCollection stockentrys = stock.getDynamicObjectCollection("stockentry");
        List<DynamicObject> stockentryList = new ArrayList<>(16);
        for (DynamicObject stockentry : stockentrys) {
            // Matching entries are collected first and removed afterwards, so the collection is
            // not changed while it is being iterated.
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
        StringBuilder sb = new StringBuilder();
        for (DynamicObject stockEntry : stockEntrys) {

            DynamicObject master = stockEntry.getDynamicObject("materielmasterid");
            if (master != null) {
                DynamicObject orgMaterialMftInfo = baseData.getOrgMaterialMftInfo(orgId, (Long) master.getPkValue());
                // A material passes only if its manufacturing info exists, is enabled and has
                // status "C" (any case). Entries without a master are not checked.
                if (orgMaterialMftInfo == null || !orgMaterialMftInfo.getBoolean("enable")
                        || !"C".equalsIgnoreCase(orgMaterialMftInfo.getString("status"))) {
                    // Failing numbers are joined with commas, e.g. "M1,M2".
                    if ("".equals(sb.toString())) {
                        sb.append(master.getString("number"));
                    } else {
                        sb.append(",");
                        sb.append(master.getString("number"));
                    }
                }
            }

        }
        if (!"".equals(sb.toString())) {
            //存在非法物料
            Long orderEntryId = CreateStockByBomUtils.getOrderEntryIdByStock(savePlanStock);
            setErr(orderEntryId, baseData, String.format(ResManager.loadKDString(
                    "生成组件清单失败：不存在物料（编码：%s）可用的物料生产信息。", "CreateStockUtils_8", "bd-mpdm-common"), sb.toString()), savePlanStock);
            // Returning false tells the caller to skip this stock. The error has already been
            // recorded through setErr.
            return false;
        }
        return true;
    }

}
