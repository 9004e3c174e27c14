package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 组件清单生成公共方法
 */
public class CreateStockUtils {
    private static final Log logger = LogFactory.getLog(CreateStockUtils.class);


    /**
     * 填充组件清单行数据，基于订单和组件清单
     */
    private static void changeStockQtyByOrder(DynamicObject stock, DynamicObject orderEntry,
                                              DynamicObject transactiontype, String orderName) {
        // The transaction type decides, once for all entries, whether loss is considered.
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");

        // Every stock entry is scaled from the same order entry base quantity.
        BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
        // 组件清单-组件清单明细
        DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
        // Entries are updated in place, and nothing is returned.
        for (DynamicObject stockEntry: stockEntrys) {
            DynamicObject unit = stockEntry.getDynamicObject("materialunitid"); // 物料单位
            String wastagerateformula = (String) stockEntry.get("wastagerateformula");  // 损耗率公式
            int precision = MPDMMftGenStocksUtils.getPrecision(unit); // 获取精度
            String qtyType = stockEntry.getString("qtytype"); // 投料类型
            // The percentage becomes a fraction at scale 4 with mode 4 (ROUND_HALF_UP). For
            // example, 12.5 gives 0.1250.
            BigDecimal useratio = stockEntry.getBigDecimal("useratio").divide(BigDecimal.valueOf(100),
                    4, 4);  // 用量比例
            BigDecimal qtynumerator = stockEntry.getBigDecimal("qtynumerator");  // 投料数量分子
            BigDecimal qtydenominator = stockEntry.getBigDecimal("qtydenominator");  // 投料数量分母

            // The standard quantity is stored before the demand quantity, because the demand
            // calculation takes it as input.
            BigDecimal standqty = MPDMMftGenStocksUtils.calculateStandQty(unit, qtyType, useratio, baseqty,
                    qtynumerator, qtydenominator); // 计算标准数量
            stockEntry.set("standqty", standqty);
            // ---------------------------------需求数量------------------------------------
            // 报损率
            BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
            // 固定损耗
            BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
            BigDecimal demandQty = MPDMMftGenStocksUtils.calculateDemadQty(precision, isconsiderloss, standqty,
                    scraprate, fixscrap, wastagerateformula);
            // The upper and lower limit quantities below read demandqty back from the entry, so it
            // must be set first. Only the rates are rounded to 4 places. For example, demandqty
            // 100 with limits 5 and 3 gives 105.0000 and 97.0000. The accumulated quantities after
            // them are also recomputed from the entry.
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
        // The order entry and order ids are stored as strings of their primary keys.
        String orderEntryid = orderEntry.getPkValue().toString();
        // A new stock starts in status "A". unDoStock treats "B" as submitted and "C" as audited.
        orderStock.set("billstatus", "A");
        orderStock.set("orderentryid", orderEntryid);
        orderStock.set("orderid", manufactureOrder.getPkValue().toString());
        // 根据ORDER映射
        String orderName = manufactureOrder.getDataEntityType().getName();
        // The configured mapping runs before the fixed assignments below, so any field also set
        // below overrides the mapped value.
        DynamicObject ordertostockDym = baseData.getOrdertostockDym();
        if (ordertostockDym != null) {
            setStockFieldByDym(ordertostockDym, orderStock, orderEntry, manufactureOrder);
        }

        // Purchase orders keep the product master under materialmasterid, and other orders keep it
        // under materielmasterid.
        String masterName = "materielmasterid";
        logger.info("createHeadOfStockInfo--orderName----" + orderName);
        switch (orderName) {
            case "pm_om_purorderbill":
                DynamicObject material = orderEntry.getDynamicObject("material");
                // The product is set only when the entry has a material, so a mapped value is not
                // cleared.
                if (null != material) {
                    orderStock.set("productid", material);
                }
                // For purchase orders, the stock org comes from the entry's requesting org, and
                // the purchasing org comes from the order header.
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
        DynamicObjectCollection otsentryDyms = ordertostockDym.getDynamicObjectCollection("otsentry");
        for (int i = 0; i < otsentryDyms.size(); i++) {
            DynamicObject otsentryDym = otsentryDyms.get(i);
            DynamicObjectCollection otsentryentityDyms = otsentryDym.getDynamicObjectCollection("otsentryentity");
            for (int j = 0; j < otsentryentityDyms.size(); j++) {
                // "A" copies a header field of the order and "B" copies an entry field; any other
                // value is ignored. A later row wins when two rows name the same stockident.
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
        // "0" stands for "no value", so an empty field on the order side compares equal to an
        // empty field on the stock side. Unknown order names always give "0".
        String fieldId = "0";
        if ("pm_om_purorderbill".equals(orderName)) {
            // For purchase orders only bomid is read, as its raw string, so every other key yields
            // "0".
            if ("bomid".equals(key)) {
                fieldId = orderEntry.getString(key);
            }
        } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)
                || "prop_mftorder".equals(orderName)) {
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
        // This maps an order entry id to the state to restore, "audit" or "submit", for
        // reUnDoStock to read back.
        Map<Long, String> resultMap = new HashMap<>(16);
        Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
        DynamicObjectCollection orderEntryCollection = srcBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject orderEntry: orderEntryCollection) {
            orderEntryMap.put(orderEntry.getLong("id"), orderEntry);
        }
        // An order without entries gives an empty "in" set.
        QFilter qFilter = new QFilter("orderentryid", "in", orderEntryMap.keySet());
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockname,
                MPDMMftGenStocksUtils.selectStockProperties(EntityNameUtils.getEntityName(1, 0, stockname)), qFilter.toArray());
        if (null != stocks) {
            for (DynamicObject stock: stocks) {
                Long stockOrderEntryId = stock.getDynamicObject("orderentryid").getLong("id");
                // With a null head list, isUpdateStock returns true for the three
                // manufacturing-order names before comparing anything, so stocks of those orders
                // are never reversed here. Only stocks whose compared fields differ from the order
                // entry get reversed.
                boolean isUpdateStock = isUpdateStock(stock, orderEntryMap.get(stockOrderEntryId), stockname, null);
                String optionKey = "";
                if (!isUpdateStock) {
                    // "C" is audited and "B" is submitted. Stocks in any other status are not
                    // touched.
                    if (stock.getString("billstatus").equals("C")) {
                        optionKey = "audit";
                    }
                    if (stock.getString("billstatus").equals("B")) {
                        optionKey = "submit";
                    }
                }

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
                    // Warnings and interactive prompts are skipped so the batch runs without user
                    // input. The plan-status check is switched off only for the reversal.
                    option.setVariableValue("ignorewarn", String.valueOf(true));
                    option.setVariableValue("ignoreinteraction", String.valueOf(true));
                    option.setVariableValue("strictvalidation", String.valueOf(true));
                    option.setVariableValue("stockchangecheckplanstatus","false");
                    OperationResult executeOperate = OperationServiceHelper.executeOperate(operateKey, stockname,
                            new Object[] {stock.getPkValue()}, option);
                    // The first failure throws. Stocks reversed earlier in the loop stay reversed.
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
        return resultMap;
    }

    /**
     * 订单母件物料/完工状态发生变更后，将组件清单提交和审核回原来的状态。
     */
    public static void reUnDoStock(DynamicObject srcBill, String stockname, Map<Long, String> map) {
        Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
        DynamicObjectCollection orderEntryCollection = srcBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject orderEntry: orderEntryCollection) {
            orderEntryMap.put(orderEntry.getLong("id"), orderEntry);
        }
        QFilter qFilter = new QFilter("orderentryid", "in", orderEntryMap.keySet());
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockname,
                MPDMMftGenStocksUtils.selectStockProperties(EntityNameUtils.getEntityName(1, 0, stockname)), qFilter.toArray());
        if (null != stocks) {
            for (DynamicObject stock: stocks) {
                Long stockOrderEntryId = stock.getDynamicObject("orderentryid").getLong("id");
                // Only stocks recorded by unDoStock are restored. Stocks created after that call
                // are skipped.
                if (map.containsKey(stockOrderEntryId)) {
                    String operateKey = map.get(stockOrderEntryId);
                    //提交组件清单
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ignorewarn", String.valueOf(true));
                    option.setVariableValue("ignoreinteraction", String.valueOf(true));
                    option.setVariableValue("strictvalidation", String.valueOf(true));
                    // Every recorded stock is submitted first. Stocks recorded as "audit" are then
                    // audited as well, so they go through both steps to return to their earlier
                    // status.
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
                        // This reuses the submit options, which do not switch off the plan-status
                        // check.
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
        // This is true only when an entry exists and its materialspread flag is off.
        boolean expandByPlan = null != orderEntry && !orderEntry.getBoolean("materialspread"); // 基于计划展开
        String srcEntity = ""; // 订单来源
        if (null != orderEntry && orderEntry.containsProperty("sourcebilltype")) {
            srcEntity = orderEntry.getString("sourcebilltype");
        } else if (null != orderEntry && orderEntry.containsProperty("srcbillentity")) {
            srcEntity = orderEntry.getString("srcbillentity");
        }
        // Entries that are not expanded by material and come from a plan order always count as
        // unchanged, whatever the BOM or route says.
        if (expandByPlan && "mrp_planorder".equals(srcEntity)) {
            return true;
        }

        // 1、基本需求：BOM、工艺路线、BOM展开时间
        boolean expendBomTimeEquals = true;
        boolean manuversionEquals = true;
        String orderName = EntityNameUtils.getEntityName(1, 0, stockname);
        String newbomId = getFieldId(orderEntry, orderName, "bomid");
        String newprocessrouteId = getFieldId(orderEntry, orderName, "processroute");
        String newConfigedCodeId = getFieldId(orderEntry, orderName, "configuredcode");
        String oldbomId = getFieldId(stock, "bomid");
        String oldprocessrouteId = getFieldId(stock, "processroute");
        String oldConfigedCodeId = getFieldId(stock, "configuredcode");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        boolean isConfigBomEquals = true;
        if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName)
                || "prop_mftorder".equals(orderName)) {
            // Manufacturing orders without a loaded stock head are treated as unchanged.
            if (stockHeadLst == null || stockHeadLst.size() <= 0) {
                return true;
            }
            DynamicObject stockHead = stockHeadLst.get(0);
            // Both expand times must be set, because getTime() is called on each before the
            // parameter check below.
            Long oldExpendBomTime = stockHead.getDate("orderentryid.expendbomtime").getTime();
            Long newExpendBomTime = orderEntry.getDate("expendbomtime").getTime();
            // 参数设置的BOM展开时间
            if (!MmcCommonHelper.IsBomExpandTime()) {
                String expendBomTimeFM = sdf.format(stockHead.getDate("orderentryid.expendbomtime"));
                expendBomTimeEquals = sdf.format(orderEntry.getDate("expendbomtime")).equals(expendBomTimeFM);
            } else { // 生产订单BOM展开时间
                expendBomTimeEquals = oldExpendBomTime.equals(newExpendBomTime);
            }
            String oldManuversion = stockHead.getString("orderentryid.manuversion");  // 获取单据头生产订单分录版本
            // A null version becomes "0" to match what getFieldId returns for an entry without a
            // version.
            String oldManuversionStr = (oldManuversion == null) ? "0" : oldManuversion;
            String newManuversionStr = getFieldId(orderEntry, orderName, "manuversion");  // 获取生产订单分录版本
            manuversionEquals = oldManuversionStr.equals(newManuversionStr);
            isConfigBomEquals = newConfigedCodeId.equals(oldConfigedCodeId);

        } else if ("pom_mrostock".equals(stockname)) {
            DynamicObject oldCard = (DynamicObject) stock.getDynamicObject("workcard");
            DynamicObject newCard = (DynamicObject) orderEntry.getDynamicObject("workcard");
            Long oldCardId = (oldCard == null) ? Long.valueOf("0") : (Long) oldCard.getPkValue();
            Long newCardId = (newCard == null) ? Long.valueOf("0") : (Long) newCard.getPkValue();
            return oldCardId.equals(newCardId);
        }

        // 2、物料类型为自由件，需要考虑方案号的变更需要变更组件清单
        String field = "stockmaterials";
        // Component lists keep the material rule in feedtype instead of stockmaterials.
        if ("om_componentlist".equals(stockname)) {
            field = "feedtype";
        }
        DynamicObject transactiontype = stock.getDynamicObject("transactiontypeid");
        // A transaction type without the field is treated as "A".
        String stockmaterials = transactiontype.get(field) == null ? "A" : transactiontype.getString(field);

        logger.info("更新组件清单" + expendBomTimeEquals + "/" + newbomId.equals(oldbomId) + "/"
                + newprocessrouteId.equals(oldprocessrouteId) + "/" + isConfigBomEquals);
        logger.info("更新组件清单" + newbomId + "/" + oldbomId + "/" + newprocessrouteId + "/"
                + oldprocessrouteId + "/" + newConfigedCodeId + "/" + oldConfigedCodeId + "/" + stockmaterials);
       
        // "A" compares every basic field. "D" compares only the expand time and the programme, and
        // equal null programmes count as the same. Any other value counts as unchanged.
        if ("A".equals(stockmaterials)) {
            return expendBomTimeEquals && newbomId.equals(oldbomId)
                    && newprocessrouteId.equals(oldprocessrouteId) && isConfigBomEquals && manuversionEquals;
        } else if ("D".equals(stockmaterials)) {
            // 需要考虑方案号
            Long newProgrammePk = DynamicObjDataUtil.getDynamicObjectPK(DynamicObjDataUtil.getDynamicObjectDynamicObjectData(orderEntry, "programme"));// 获取方案号
            Long oldProgrammePk = DynamicObjDataUtil.getDynamicObjectPK(DynamicObjDataUtil.getDynamicObjectDynamicObjectData(stock, "programme"));// 获取方案号
            logger.info("更新组件清单" + newProgrammePk + "/" + oldProgrammePk);
            return expendBomTimeEquals && Objects.equals(newProgrammePk, oldProgrammePk);
        }
                
        return true;
    }

    /**
     * 获取组件清单上基础资料字段pk
     */
    private static String getFieldId(DynamicObject stock, String key) {
        // Returns "0" when the stock has no value for the key.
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
        String orderEntryName = getOrderEntryName(orderName);
        Set<Object> existsOrderEntryIds = new HashSet<>();
        for (DynamicObject order: orderList) {
            DynamicObjectCollection entrys = order.getDynamicObjectCollection(orderEntryName);
            // Orders without an entry collection add no ids.
            if (entrys != null) {
                for (DynamicObject entry: entrys) {
                    existsOrderEntryIds.add(entry.getPkValue());
                }
            }
        }
        // The set held by baseData is filled in place. Stocks whose order entry is no longer
        // present on any order are marked for deletion.
        Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();
        Map<Long, DynamicObject> stockMap = baseData.getStockMap();
        for (Map.Entry<Long, DynamicObject> map: stockMap.entrySet()) {
            Long key = map.getKey();
            // The lookup uses equals on Object pk values, so a stock key matches only when the
            // entry pk is a Long of the same value.
            if (!existsOrderEntryIds.contains(key)) {
                deleteOrderEntryIds.add(key);
            }
        }
    }
}
