/*
 * Handles component lists when an order entry is split. generateStockByOrder clones the source
 * entry's component list once per new entry and scales quantities by each entry's share of the
 * combined base quantity. It shrinks the original to the source's own share and saves both in one
 * call. splitLog writes one log row per new entry. getReplaceList checks, in a form model, that
 * each replacement group's use ratios add up to 100.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.OrderSplitTechnicsHelper;
import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单拆分时的组件清单处理：按拆分数量比例为新工单生成组件清单并扣减原清单，记录拆分日志；
 * 以及组件清单替代关系的比较。
 */
public class StockCulUtils {

    private static final Log logger = LogFactory.getLog(StockCulUtils.class);

    /** 随工单数量按比例拆分的组件清单数量字段 */
    private static final String[] STOCK_QTY_FIELDS = {"demandqty", "demandbaseqty", "unissueqty"};

    public static String selectStockProperties(String stockEntity) {
        return OrderSplitTechnicsHelper.getAllProperties(stockEntity, "stockentry");
    }

    public static DynamicObject[] queryStocks(Set<Long> orderEntryIds) {
        return queryStocks("pom_mftstock", orderEntryIds);
    }

    public static DynamicObject[] queryOmStocks(Set<Long> orderEntryIds) {
        return queryStocks("om_mftstock", orderEntryIds);
    }

    /**
     * The wildcard lets the same loader take both Long and Object id sets.
     */
    private static DynamicObject[] queryStocks(String stockEntity, Set<?> orderEntryIds) {
        return BusinessDataServiceHelper.load(stockEntity, selectStockProperties(stockEntity),
                new QFilter[]{new QFilter("orderentryid", "in", orderEntryIds)});
    }

    /**
     * 计划下达（mps）来源的拆分：组件清单同样按新工单分录的拆分比例生成。
     */
    public static void generateStockByOrderMps(Set<Object> orderEntryIds, Map<Object, List<DynamicObject>> newOrderEntryMap,
                                               Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap,
                                               List<DynamicObject> manftechInfos, SplitModel splitModel) {
        generateStockByOrder(orderEntryIds, newOrderEntryMap, newOrderMap, oldOrderMap, manftechInfos, splitModel);
    }

    /**
     * 为每个新工单分录复制来源分录的组件清单，数量按“新分录基本数量 / 拆分前基本数量”折算，
     * 原清单保留剩余比例。已生成工序计划的来源分录，新清单不带工序。
     */
    public static void generateStockByOrder(Set<Object> orderEntryIds, Map<Object, List<DynamicObject>> newOrderEntryMap,
                                            Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap,
                                            List<DynamicObject> manftechInfos, SplitModel splitModel) {
        String stockEntity = splitModel.getMftStockEntity();
        DynamicObject[] stocks = queryStocks(stockEntity, orderEntryIds);
        // With no component list for any source entry, nothing is saved.
        if (stocks.length == 0) {
            return;
        }
        // Keys are the order entries named by process-plan rows through mftentryseq; their cloned
        // lists drop the process reference below.
        Set<Object> entryWithTech = new HashSet<>(16);
        if (manftechInfos != null) {
            for (DynamicObject manftech : manftechInfos) {
                DynamicObject seq = manftech.getDynamicObject("mftentryseq");
                if (seq != null) {
                    entryWithTech.add(seq.getPkValue());
                }
            }
        }
        List<DynamicObject> saveStocks = new ArrayList<>(16);
        for (DynamicObject stock : stocks) {
            Object srcEntryId = stock.get("orderentryid");
            List<DynamicObject> newEntrys = newOrderEntryMap.get(srcEntryId);
            // The source entry comes from the split model's entry map, which must already hold the
            // source's quantity after the split.
            DynamicObject srcEntry = splitModel.getOrderEntryMap().get(srcEntryId);
            if (newEntrys == null || newEntrys.isEmpty() || srcEntry == null) {
                continue;
            }
            // The total is the source entry's own baseqty plus every new entry's baseqty.
            BigDecimal leftQty = srcEntry.getBigDecimal("baseqty");
            BigDecimal total = leftQty;
            for (DynamicObject newEntry : newEntrys) {
                total = total.add(newEntry.getBigDecimal("baseqty"));
            }
            // A zero total would make the divisions below throw, so that list is left unsplit.
            if (total.signum() == 0) {
                continue;
            }
            for (DynamicObject newEntry : newEntrys) {
                DynamicObject newOrder = newOrderMap.get(newEntry.getPkValue());
                DynamicObject newStock = (DynamicObject) OrmUtils.clone(stock, false, true);
                // The head and every row get fresh ids, so the clone is saved as new records
                // rather than over the source.
                newStock.set("id", ID.genLongId());
                newStock.set("billstatus", "A");
                newStock.set("orderentryid", newEntry.getPkValue());
                if (newOrder != null) {
                    newStock.set("orderid", newOrder.getPkValue());
                    newStock.set("orderbillno", newOrder.getString("billno"));
                }
                // Example: the source is left with 60 and new entries take 30 and 10, so the total
                // is 100. The ratios are 0.3 and 0.1 and the source keeps 0.6; a demand of 50
                // becomes 15, 5 and 30.
                BigDecimal ratio = newEntry.getBigDecimal("baseqty").divide(total, 10, RoundingMode.HALF_UP);
                for (DynamicObject stockEntry : newStock.getDynamicObjectCollection("stockentry")) {
                    stockEntry.set("id", ID.genLongId());
                    scaleQty(stockEntry, ratio);
                    if (entryWithTech.contains(srcEntryId)) {
                        stockEntry.set("workprocedureid", null);
                    }
                }
                saveStocks.add(newStock);
            }
            // Each ratio is rounded to 10 places on its own, so the scaled parts can differ from
            // the original quantity in the last digits.
            BigDecimal leftRatio = leftQty.divide(total, 10, RoundingMode.HALF_UP);
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                scaleQty(stockEntry, leftRatio);
            }
            // The reduced original is saved in the same call as its clones.
            saveStocks.add(stock);
        }
        logger.info("StockCulUtils.generateStockByOrder: " + saveStocks.size());
        if (!saveStocks.isEmpty()) {
            SaveServiceHelper.save(saveStocks.toArray(new DynamicObject[0]));
        }
    }

    private static void scaleQty(DynamicObject stockEntry, BigDecimal ratio) {
        for (String field : STOCK_QTY_FIELDS) {
            BigDecimal qty = stockEntry.getBigDecimal(field);
            if (qty != null) {
                // The scale is at least 4 before trailing zeros are stripped. For example, 10 ×
                // 0.3333333333 becomes 3.3333, and 50 × 0.3 becomes 15.0000, stored as 15.
                stockEntry.set(field, qty.multiply(ratio).setScale(Math.max(qty.scale(), 4), RoundingMode.HALF_UP).stripTrailingZeros());
            }
        }
    }

    /**
     * 写拆分日志：每个新工单分录一行，记录来源工单分录、新工单分录、拆分数量与拆分原因。
     */
    public static void splitLog(Set<Object> orderEntryIds, Map<Object, List<DynamicObject>> newOrderEntryMap,
                                Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> oldOrderMap,
                                Map<Object, Map<String, Object>> splitMap, SplitModel splitModel) {
        List<DynamicObject> logs = new ArrayList<>(16);
        // One timestamp and the current user are shared by every log row from this call.
        Date now = new Date();
        // Source entries without new entries write no log.
        for (Object srcEntryId : orderEntryIds) {
            List<DynamicObject> newEntrys = newOrderEntryMap.get(srcEntryId);
            if (newEntrys == null) {
                continue;
            }
            // oldOrderMap is read by source entry id, while newOrderMap and splitMap are read by
            // new entry id; a missing order leaves its fields empty.
            DynamicObject oldOrder = oldOrderMap.get(srcEntryId);
            for (DynamicObject newEntry : newEntrys) {
                DynamicObject newOrder = newOrderMap.get(newEntry.getPkValue());
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject(splitModel.getSplitLogName());
                log.set("orderentryid", srcEntryId);
                if (oldOrder != null) {
                    log.set("orderid", oldOrder.getPkValue());
                    log.set("orderbillno", oldOrder.getString("billno"));
                    log.set("org", oldOrder.get("org"));
                }
                log.set("splitorderentryid", newEntry.getPkValue());
                if (newOrder != null) {
                    log.set("splitorderid", newOrder.getPkValue());
                    log.set("splitorderbillno", newOrder.getString("billno"));
                }
                log.set("splitqty", newEntry.getBigDecimal("qty"));
                log.set("splitbaseqty", newEntry.getBigDecimal("baseqty"));
                Map<String, Object> splitInfo = splitMap.get(newEntry.getPkValue());
                log.set("splitreason", splitInfo == null ? null : splitInfo.get("splitreason"));
                log.set("splittime", now);
                log.set("splituser", RequestContext.get().getCurrUserId());
                logs.add(log);
            }
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 组件清单中替代关系使用比例之和不等于 100% 的主替代行（行号从 1 起）。
     */
    public static List<Integer> getReplaceList(IDataModel model) {
        List<Integer> replaceList = new ArrayList<>();
        DynamicObjectCollection entryEntity = model.getEntryEntity("stockentry");
        // Each replacement group is listed once, in first-seen row order.
        Set<String> groups = new LinkedHashSet<>();
        for (DynamicObject entry : entryEntity) {
            if (hasReplacePlan(entry.getDynamicObject("replaceplan"), entry.getString("newreplacegroupid"))) {
                groups.add(getReplacePlanCompareStr(entry.getDynamicObject("replaceplan"), entry.getString("newreplacegroupid")));
            }
        }
        for (String group : groups) {
            int parentIndex = -1;
            BigDecimal useratio = BigDecimal.ZERO;
            // Priorities already counted, per pid, within the current group.
            Map<String, Set<Integer>> priorities = new HashMap<>();
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
                String groupId = entry.getString("newreplacegroupid");
                if (!hasReplacePlan(replacePlan, groupId) || !group.equals(getReplacePlanCompareStr(replacePlan, groupId))) {
                    continue;
                }
                // A top-level main-replace row (pid "0") adds its ratio and becomes the reported
                // row; if there are several, the last one is reported. A child row adds its ratio
                // only the first time its pid and priority pair is seen. Example: main 60, then
                // two children with the same pid at priority 1 with 40 each, gives 100, so nothing
                // is reported.
                if ("0".equals(entry.getString("pid")) && entry.getBoolean("ismainreplace")) {
                    parentIndex = i;
                    useratio = useratio.add(entry.getBigDecimal("useratio"));
                } else if (!"0".equals(entry.getString("pid"))
                        && priorities.computeIfAbsent(entry.getString("pid"), k -> new HashSet<>()).add(entry.getInt("priority"))) {
                    useratio = useratio.add(entry.getBigDecimal("useratio"));
                }
            }
            // compareTo ignores scale, so 100.00 counts as 100. A group with no main row is never
            // reported.
            if (parentIndex != -1 && useratio.compareTo(new BigDecimal(100)) != 0) {
                replaceList.add(parentIndex + 1);
            }
        }
        return replaceList;
    }

    /**
     * 行是否处于替代关系中：有替代方案且有替代组。
     */
    public static boolean hasReplacePlan(DynamicObject replacePlan, String replaceGroupId) {
        // A blank or whitespace-only group id means the row is outside any replacement relation.
        return replacePlan != null && replaceGroupId != null && !replaceGroupId.trim().isEmpty();
    }

    /**
     * 同一替代关系的比较串：替代方案id + 替代组。
     */
    public static String getReplacePlanCompareStr(DynamicObject replacePlan, String replaceGroupId) {
        // Example: plan key 55 with group "g1" gives "55_g1"; replacePlan must not be null, so
        // check hasReplacePlan first.
        return replacePlan.getPkValue() + "_" + replaceGroupId;
    }
}
