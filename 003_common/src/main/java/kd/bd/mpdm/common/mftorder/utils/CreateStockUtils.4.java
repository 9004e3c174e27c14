package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds and refreshes manufacturing stock records from order data.
 */
public class CreateStockUtils {
    private static final Log logger = LogFactory.getLog(CreateStockUtils.class);

    private static final Map<String, Map<String, Object>> pmAppParameterMap = new HashMap(10);


    /**
     * 获取源单下推备料记录的单据
     *
     * @param orderIdList
     * @param baseData
     * @param stockname
     */
    public static void putStockMap(List<String> orderIdList, OrderBaseData baseData, String stockname) {
        Map<Long, DynamicObject> stockMap = new HashMap<>(16);
        QFilter qf = new QFilter("orderid", "in", orderIdList);
        String stockEntity = EntityNameUtils.getEntityName(1, 0, stockname);
        String selectProp = MPDMMftGenStocksUtils.selectStockProperties(stockEntity);
        String fixOrderEntryProp = ",orderentryid";
        // The loaded stock objects do not carry the order entry id, so the field is dropped from
        // the select list. The entry id is read from the head query below instead.
        if (selectProp.contains(fixOrderEntryProp)) {
            selectProp = selectProp.replace(fixOrderEntryProp, "");
        }

        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockname,
                selectProp,
                qf.toArray());

        DynamicObjectCollection mftStockHeadCol = QueryServiceHelper.query(stockname,
                MPDMMftGenStocksUtils.selectStockHeadProp(stockname),
                qf.toArray());

        // Head rows are grouped by stock id, and only the first row of each group is used.
        Map<Long, List<DynamicObject>> mftStockHeadMap = mftStockHeadCol.stream().collect(Collectors.groupingBy(v -> v.getLong("id")));

        logger.info("---mftStockHeadMap--" + mftStockHeadMap);

        for (DynamicObject stock : stocks) {
            Long stockId = (Long) stock.getLong("id");
            logger.info("---stockId---" + stockId);

            List<DynamicObject> stockHeadLst = mftStockHeadMap.get(stockId);
            if (stockHeadLst != null && stockHeadLst.size() > 0) {
                DynamicObject stockHead = stockHeadLst.get(0);
                Long orderentryid = stockHead.getLong("orderentryid");
                // A stock whose order entry id is 0 is not tied to an order entry, so it is left
                // out of stockMap. If two stocks share an entry id, the later one in the load
                // order replaces the earlier.
                if (orderentryid > 0) {
                    stockMap.put(orderentryid, stock);
                }
            }
        }

        baseData.setMftStockHeadMap(mftStockHeadMap);
        baseData.setStockMap(stockMap);
    }

    /**
     * For each order entry there are three outcomes. With no stock, a new one is built and queued
     * for saving. If the stock passes isUpdateStock, it is refreshed in place. Otherwise the entry
     * id is marked for deletion and a fresh stock replaces it in stockMap.
     */
    private static void readStocks(OrderBaseData baseData, String stockname) {
        ORM orm = ORM.create();
        List<Long> orderEntryIdList = baseData.getOrderEntryList();
        Map<Long, DynamicObject> stockMap = baseData.getStockMap();
        Map<Long, List<DynamicObject>> stockHeadMap = baseData.getMftStockHeadMap();
        Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
        Map<Long, DynamicObject> orderMap = baseData.getOrderMap();
        List<DynamicObject> saveStocks = baseData.getSaveStocks();
        List<DynamicObject> updateStocks = baseData.getUpdateStocks();
        Set<Long> deleteOrderEntryIds = baseData.getDeleteOrderEntryIds();

        for (Long orderEntryId : orderEntryIdList) {
            //stock存在
            DynamicObject stock = stockMap.get(orderEntryId);
            DynamicObject orderEntry = orderEntryMap.get(orderEntryId);

            List<DynamicObject> stockHeadLst = null;

            // stockHeadLst stays null when there is no head map or no existing stock.
            if (stockHeadMap != null && stock != null) {
                stockHeadLst = stockHeadMap.get(stock.getPkValue());
            }

            if (stock == null) {
                DynamicObject orderStock = getNewDynamicObject(stockname, orm);
                createHeadOfStockInfo(orderMap.get(orderEntryId), orderEntry, orderStock, baseData);
                stockMap.put(orderEntryId, orderStock);
                saveStocks.add(orderStock);
            } else {
                if (isUpdateStock(stock, orderEntry, stockname, stockHeadLst)) {
                    updateStock(orderMap.get(orderEntryId), orderEntry, stock, baseData);
                    updateStocks.add(stock);
                } else {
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

    /**
     * If the order, order entry or stock is missing, nothing is changed.
     */
    private static void updateStock(DynamicObject order, DynamicObject orderEntry, DynamicObject stock, OrderBaseData baseData) {
        if (order == null || orderEntry == null || stock == null) {
            return;
        }
        stock.set("modifytime", baseData.getNowDate());
        stock.set("modifier", baseData.getUser());
        stock.set("qty", orderEntry.get("qty"));
        stock.set("unitid", orderEntry.get("unit"));
        BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
        // The old base quantity is read before it is overwritten, so the change check further down
        // can compare old and new.
        BigDecimal oldQty = stock.getBigDecimal("baseqty");
        stock.set("baseqty", baseqty);
        stock.set("baseunitid", orderEntry.get("baseunit"));
        stock.set("orderno", order.get("billno"));
        stock.set("configuredcode", orderEntry.get("configuredcode"));
        stock.set("tracknumber", orderEntry.get("tracknumber"));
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

        if (baseData.getMftStockHeadMap() != null) {
            List<DynamicObject> stockHeadLst = baseData.getMftStockHeadMap().get(stock.getPkValue());
            stockHead = stockHeadLst.get(0);
        }
        if ("pm_om_purorderbill".equals(orderName)) {
            stock.set("replaceno", orderEntry.get("bomreplacenoname"));
            stock.set("auxproperty", orderEntry.get("auxpty"));
            stock.set("billauxqty", orderEntry.get("auxqty"));
            stock.set("billauxunit", orderEntry.get("auxunit"));
            stock.set("supplier", order.get("supplier"));
            // 取交易类型配置-行供料方式,根据行供料方式设置备料清单是否需改配信息
            feedtype = transactiontype.getString("feedtype");
            // For purchase orders, entry details are refreshed only when the row feed type is "E".
            if ("E".equals(feedtype)) {
                updateStockEntry(orderEntry, stock, orderName);
            }
        } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName) || "prop_mftorder".equals(orderName)) {
            stock.set("replaceno", orderEntry.get("replaceno"));
            if ("om_mftorder".equals(orderName)) {
                stock.set("planpreparetime", orderEntry.get("planpreparetime"));
            }
            stock.set("auxproperty", orderEntry.get("auxproperty"));
            stock.set("billauxqty", orderEntry.get("auxptyqty"));
            stock.set("billauxunit", orderEntry.get("auxptyunit"));
            stock.set("mftdeptorgid", orderEntry.get("producedept"));
            // 取交易类型配置-行领料方式,根据行领料方式设置备料清单是否要更细配信息
            mtfOrg = (DynamicObject) order.getDynamicObject("org");
            feedtype = transactiontype.getString("stockmaterials");
            // For manufacturing orders, entry details are refreshed only when the row material
            // mode is "B".
            if ("B".equals(feedtype)) {
                updateStockEntry(orderEntry, stock, orderName);
            }
            if ("prop_mftorder".equals(orderName)) {
                stock.set("productline", orderEntry.get("productline"));
            } else {
                // 判断岗位是否未变化，岗位变化时需重新设置分录来源信息
                Long oldWorkCenterId = 0L;
                if (stockHead != null) {
                    oldWorkCenterId = stockHead.getLong("orderentryid.workcenter");
                }
                DynamicObject newWorkCenter = orderEntry.getDynamicObject("workcenter");
                // Both sides are turned into primitive long, so the ids are compared by value, and
                // a missing work center counts as 0. True means the work center is unchanged, so
                // entry source data is not reset. For prop_mftorder the flag stays false.
                workCenter = (oldWorkCenterId == null ? 0L : oldWorkCenterId) == (newWorkCenter == null ? 0L : (Long) newWorkCenter.getPkValue());
            }
        } else if ("pom_mroorder".equals(orderName)) {
            stock.set("customer", orderEntry.get("customer"));
            stock.set("workcard", orderEntry.get("workcard"));
            stock.set("project", orderEntry.get("project"));

        }

        // compareTo ignores scale, so 5.0 and 5.00 count as no change.
        Boolean isQtyChange = true;
        if (oldQty.compareTo(baseqty) == 0) {
            isQtyChange = false;
        }

        updateStockEntrys(stock, orderEntry, orderName, workCenter, mtfOrg, baseData, isQtyChange);

    }

    private static void updateStockEntrys(DynamicObject stock, DynamicObject orderEntry, String orderName, Boolean workCenter,
                                          DynamicObject mtfOrg, OrderBaseData baseData, Boolean isQtyChange) {
        DynamicObject transactiontype = stock.getDynamicObject("transactiontypeid");
        DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
        String stockName = stock.getDynamicObjectType().getName();
        // Only purchase orders fill this set, and it feeds the lead time lookup.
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

        // BOM entries are looked up only for source type "A" rows, and programme entries only for
        // "F" rows.
        Map<Long, DynamicObject> entryMap = MsBomQueryHelper.getBomEntryFromCache(bomentryid);

        // 配方分录信息
        Map<Long, Map<String, Object>> programeMap = new HashMap<>(16);
        // The programme query is skipped when no row has source type "F".
        if (!progentryid.isEmpty()) {
            QFilter progentryidqf = new QFilter("groupentity.id", "in", progentryid);
            String querySql = "groupentity.id,groupentity.entryisbackflush"
                    + ",groupentity.entrywarehouse,groupentity.entrylocation,groupentity.entrysupplyorg";
            // try-with-resources closes the DataSet even if reading a row fails.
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

        Map<Long, BigDecimal> bomLeadTimeMap = getBomEntryLeadTimeMap(bomentryIDSet);
        for (DynamicObject stockEntry : stockEntrys) {
            // Source warehouse data is set again only for manufacturing orders whose stock has
            // bill status "A" and whose work center changed. Rows that are neither "A" nor "F"
            // take the plain warehouse update with type "B".
            if (!workCenter && ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName) || "prop_mftorder".equals(orderName)) && "A".equals(stock.getString("billstatus"))) {
                String sourcetype = stockEntry.getString("sourcetype");

                if ("A".equals(sourcetype)) {
                    setSourcebomEntry(stockEntry, orderEntry, baseData, mtfOrg, transactiontype, entryMap);
                } else if ("F".equals(sourcetype)) {
                    setSourceProgrameEntry(stockEntry, orderEntry, baseData, mtfOrg, transactiontype, programeMap);
                } else {
                    updateSetWareHouse(stockEntry, orderEntry, baseData, "B", mtfOrg, transactiontype);
                }
            }

            // Step quantities are recalculated only when the order base quantity changed.
            if (stockEntry.getBoolean("isstep") && isQtyChange) {
                MPDMMftGenStocksUtils.setQtyByType(stockEntry, stock, orderEntry);
            }

            // 刷新需求日期
            if ("pm_om_purorderbill".equals(orderName)) {
                stockEntry.set("demanddate", getLeadTimeByBomEntryId(stockEntry, orderEntry, bomLeadTimeMap));
            } else if ("pom_mftorder".equals(orderName) || "om_mftorder".equals(orderName) || ("prop_mftorder").equals(orderName)) {
                stockEntry.set("demanddate", MPDMMftGenStocksUtils.getDemandDate(mtfOrg, orderEntry.getDate("planbegintime"), stockEntry, orderEntry.getDate("planendtime")));
            }
            setStockEntryFieldByOrderEntry(stockEntry, orderEntry, stockName);

        }
        // Stock quantities follow the order only when the base quantity changed.
        if (isQtyChange) {
            changeStockQtyByOrder(stock, orderEntry, transactiontype, orderName);
        }
    }

    //根据采购订单lead time刷新到备料单demanddate
    private static Date getLeadTimeByBomEntryId(DynamicObject stockEntry, DynamicObject orderEntry, Map<Long, BigDecimal> bomLeadTimeMap) {
        Object bomentryid = stockEntry.get("bomentryid");

        // A BOM entry with no lead time is treated as lead time 0, so the demand date is the
        // delivery date.
        BigDecimal leadtime = BigDecimal.ZERO;
        if (bomLeadTimeMap != null && bomLeadTimeMap.containsKey(bomentryid)) {
            leadtime = bomLeadTimeMap.get(bomentryid);
        }

        //leadtime为0时直接取到货时间
        if (leadtime.intValue() == 0) {
            return orderEntry.getDate("deliverdate");
        }

        Calendar c = Calendar.getInstance();
        c.setTime(orderEntry.getDate("deliverdate"));
        c.add(Calendar.DATE, leadtime.intValue());
        return c.getTime();
    }


    /**
     * This sets the warehouse and location of a stock entry from the work center when the
     * warehouse source is "0". Entries with isbackflush "A" are left unchanged. With baseData, the
     * source comes from its map keyed by the org id as a string. Without baseData, it comes from
     * the app parameters of the org, with org id 0 when mtfOrg is null.
     */
    public static void setStockEntryWarehouse(DynamicObject mtfOrg,
                                              DynamicObject stockEntry, DynamicObject orderEntry, OrderBaseData baseData) {
        String stockName = ((DynamicObject) stockEntry.getParent()).getDataEntityType().getName();

        if ("A".equals(stockEntry.getString("isbackflush"))) {
            return;
        }
        DynamicObject workCenter;
        Long pk = 0L;
        if (mtfOrg != null) {
            pk = (Long) mtfOrg.getPkValue();
        }
        // This cache lives only for one call, so it only saves a second lookup when the header and
        // operation work centers share an id.
        Map<String, Object> cacheMap = new HashMap<>(16);
        Object warehousesource;
        if (baseData != null) {
            Map<String, Object> warehouseOrgMap = baseData.getWarehouseOrgMap();
            warehousesource = warehouseOrgMap.get(pk.toString());
        } else {
            Map<String, Object> pmAppParameterMap = MPDMMftGenStocksUtils.getPmAppParameterMap(pk, stockName);
            warehousesource = pmAppParameterMap.get("fwarehousesource");
        }

        if (warehousesource != null && "0".equals(warehousesource.toString())) {
            // 根据岗位获取仓库赋值
            workCenter = null;
            //部分订单没有岗位只有产品线，按字段是否存在取值
            if (orderEntry.containsProperty("workcenter")) {
                workCenter = orderEntry.getDynamicObject("workcenter");
            } else if (orderEntry.containsProperty("productline")) {
                workCenter = orderEntry.getDynamicObject("productline");
            }
            logger.info("orderEntry---工作中心--" + workCenter);
            // A missing work center gives id 0, which skips the lookup and leaves workCenter null.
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
                    workCenter = baseData.getWcBlackWHMap(wcID);
                }
            }

            // 根据工序赋值
            Object workCenterEntry = null;
            if (stockEntry.containsProperty("oprworkcenter")) {
                workCenterEntry = stockEntry.get("oprworkcenter");
            }

            // The operation work center may be held as an object or as a bare id; both give
            // entryWcID, which is 0 when absent.
            Long entryWcID = 0L;
            if (workCenterEntry != null) {
                if (workCenterEntry instanceof DynamicObject) {
                    entryWcID = (Long) ((DynamicObject) workCenterEntry).getPkValue();
                } else {
                    entryWcID = (Long) workCenterEntry;
                }
            }

            DynamicObject workCenterEntryDym = null;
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
                stockEntry.set("warehouseid", workCenter.get("warehouse"));
                stockEntry.set("location", workCenter.get("location"));
            } else if ((workCenterEntryDym != null && workCenterEntryDym.get("warehouse") != null) && "1".equals(workCenterEntryDym.getString("backflushflag"))) {
                stockEntry.set("warehouseid", workCenterEntryDym.get("warehouse"));
                stockEntry.set("location", workCenterEntryDym.get("location"));
            } else {
                stockEntry.set("warehouseid", null);
                stockEntry.set("location", null);
            }
        }
    }
}
