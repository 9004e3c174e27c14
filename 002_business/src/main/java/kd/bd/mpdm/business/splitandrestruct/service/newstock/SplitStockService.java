/*
 * Moves the component lists of source work orders onto the new work orders created by a split.
 * After the superclass step, it deletes each source list's rows that come before the split
 * operation. It pushes the remaining unfinished rows through a bill-push rule and copies the
 * pushed rows into each new order's cleared list. The new lists are submitted together. A source
 * order entry with any new order whose submit failed, or whose rows lack material info, is moved
 * from bizData's valid ids to its backward ids, and the response gets a message for it.
 */
package kd.bd.mpdm.business.splitandrestruct.service.newstock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.business.splitandrestruct.util.BillPushUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.utils.DataCopyUtil;
import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * <p>组件清单拆分</p>
 */
public class SplitStockService extends SplitAndRestructStockService {

    private final static Log logger = LogFactory.getLog(SplitStockService.class);


    /**
     * Returns the superclass response unchanged when no order entry links to a split bill;
     * otherwise it changes bizData's maps and sets in place and adds failures to that response.
     */
    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request,
            SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        logger.info("组件清单处理服务begin。");
        SplitAndRestructServiceResponse response = super.forward(request, bizData, args);

        Map<Long, Long> orderEntryToSegSplit = bizData.getOrderEntryToSegSplit();
        if (null == orderEntryToSegSplit || orderEntryToSegSplit.isEmpty()) {
            logger.info("没有找到工单对应的分割改制单，直接结束。");
            return response;
        }

        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        logger.info("有效的源工单分录id：" + orderEntryIds);

        // A new order entry counts only while its source entry is still in orderEntryIds; entries
        // of sources already dropped are ignored.
        Set<Long> newOrderEntryIds = new HashSet<>(16);
        Map<Long, List<DynamicObject>> newOrderEntryMap = bizData.getNewOrderEntryMap();
        newOrderEntryMap.forEach((key, values) -> {
            if (orderEntryIds.contains(key)) {
                values.forEach(value -> newOrderEntryIds.add(value.getLong("id")));
            }
        });

        // 工单分录id和分割改制单id对应关系
        Map<Long, Long> validEntryToSegSplit = new HashMap<>(16);
        // Keeps only the split-bill links of those new entries, so only their split bills are
        // loaded from cache.
        orderEntryToSegSplit.forEach((key, value) -> {
            if (newOrderEntryIds.contains(key)) {
                validEntryToSegSplit.put(key, value);
            }
        });
        // 分割改制单id和单据dyn对应关系
        Map<Object, DynamicObject> segResMap = BusinessDataServiceHelper.loadFromCache(
                validEntryToSegSplit.values().toArray(),
                getSplitAndRestructContext().getSplitAndRestructConfig()
                        .getSplitAndRestructEntityKey());

        Map<Long, DynamicObject> orderToStockMap = bizData.getEntryToStock();
        // 拆分前工单的组件清单需要删除小于拆分工序号的分录
        // 获取被拆分的工单组件清单
        // 组件清单对应的工序分录当前状态为F、G或已作废时不下推

        Set<Long> manftechEntryIds = new HashSet<>(16);
        // Used as the query entity when no stock row references an operation entry; otherwise it
        // becomes the type name of the last referenced entry, and that one type is queried for all
        // collected ids.
        String manftechEntryKey = "pom_manftech_f7";
        // Only the component lists of valid source order entries are scanned for operation
        // entries.
        for (Map.Entry<Long, DynamicObject> entry : orderToStockMap.entrySet()) {
            Long orderEntryid = entry.getKey();
            DynamicObject stock = entry.getValue();
            if (orderEntryIds.contains(orderEntryid)) {
                DynamicObjectCollection stockEntries = stock.getDynamicObjectCollection("stockentry");
                for (DynamicObject stockEntry : stockEntries) {
                    DynamicObject manftechentry = stockEntry.getDynamicObject("manftechentryid");
                    if (manftechentry == null) {
                        continue;
                    }
                    manftechEntryKey = manftechentry.getDataEntityType().getName();
                    manftechEntryIds.add(manftechentry.getLong("id"));
                }
            }
        }
        // 工序分录id->当前工序状态&是否作废
        Map<Long, DynamicObject> manftechEntryMap = QueryServiceHelper.query(manftechEntryKey,
                "id,oprstatus,oprinvalid",
                new QFilter[]{new QFilter("id", "in", manftechEntryIds.toArray())}).stream()
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // 旧组件清单分录id和组件清单id对应map
        Map<Long, Long> oldStockIdMap = new HashMap<>(16);
        Map<Long, Long> orderEntryReflexMap = bizData.getOrderEntryReflexMap();

        // Rows are removed from the shared source list, not from a copy, so the trims made for
        // several new entries of one source order build on each other.
        newOrderEntryIds.forEach(f -> {
            Long segResId = validEntryToSegSplit.get(f);
            DynamicObject segRes = segResMap.get(segResId);
            DynamicObject segoprno = segRes.getDynamicObject("pasplitoprno");
            // 获取拆分前的单据
            Long oldOrderEntryId = orderEntryReflexMap.get(f);
            DynamicObject stock = orderToStockMap.get(oldOrderEntryId);
            DynamicObjectCollection stockEntries = stock.getDynamicObjectCollection("stockentry");
            // 删除小于拆分工序号的组件清单分录，保持组件清单和工序联动
            Set<DynamicObject> delRowSet = new HashSet<>(16);
            for (int i = 0; i < stockEntries.size(); i++) {
                DynamicObject stockEntry = stockEntries.get(i);
                String processseq = stockEntry.getString("processseq");
                String oprno = stockEntry.getString("oprno");
                if (segoprno != null) {
                    String segoprparent = segoprno.getString("oprparent");
                    String segoprno1 = segoprno.getString("oprno");
                    // Only rows on the same process sequence as the split operation are compared;
                    // rows of other sequences stay.
                    if (segoprparent.equals(processseq)) {
                        // Operation numbers compare as integers: with the split at "30", a row at
                        // "10" is deleted while rows at "30" or "40" stay; a non-numeric value
                        // makes parseInt throw NumberFormatException.
                        if (Integer.parseInt(segoprno1) <= Integer.parseInt(oprno)) {
                            continue;
                        }
                        delRowSet.add(stockEntry);
                    }
                }
            }
            // Rows are removed after the loop so the indexed walk is not disturbed while it runs.
            stockEntries.removeAll(delRowSet);

            // 判断工序状态决定是否下推
            if (orderEntryIds.contains(oldOrderEntryId)) {

                for (DynamicObject stockEntry : stockEntries) {
                    DynamicObject manftechentry = stockEntry.getDynamicObject("manftechentryid");
                    if (manftechentry == null) {
                        continue;
                    }
                    long manftechEntryId = manftechentry.getLong("id");
                    DynamicObject newManftechEntry = manftechEntryMap.get(manftechEntryId);
                    String oprstatus = newManftechEntry.getString("oprstatus");
                    boolean oprinvalid = newManftechEntry.getBoolean("oprinvalid");
                    // Rows whose operation is in status F or G, or is voided, are not pushed.
                    if ("F".equals(oprstatus) || "G".equals(oprstatus) || oprinvalid) {
                        continue;
                    }

                    BigDecimal demandqty = stockEntry.getBigDecimal("demandqty");
                    BigDecimal actissueqty = stockEntry.getBigDecimal("actissueqty");
                    // Fully issued rows are skipped: demand 10 with 10 issued is not pushed,
                    // demand 10 with 4 issued is.
                    if (demandqty.compareTo(actissueqty) <= 0) {
                        continue;
                    }
                    // Key is the stock row id, value the id of the stock bill that holds it.
                    oldStockIdMap.put(stockEntry.getLong("id"), stock.getLong("id"));
                }
            }
        });
        logger.info("需要下推的组件清单分录id：" + oldStockIdMap.keySet());
        // 下推工单组件清单
        List<DynamicObject> oldPushStockDynList = BillPushUtils.pushBillByEntryId(oldStockIdMap,
                getSplitAndRestructContext().getSplitAndRestructConfig().getStockPushRuleId(),
                getSplitAndRestructContext().getSplitAndRestructConfig().getSrcStockEntityKey(),
                getSplitAndRestructContext().getSplitAndRestructConfig().getNewStockEntityKey(),
                "stockentry", false);
        // 获取下推后单据源单id和单据dyn关系
        Map<Long, DynamicObject> oldStockPushMap = oldPushStockDynList.stream()
                .collect(Collectors.toMap(obj -> obj.getLong("sourcebillid"), obj -> obj));

        // 清空组件清单原分录
        for (Long orderEntryId : orderEntryIds) {
            // The new orders' lists are emptied here so that the rows copied further down are not
            // added to earlier content.
            List<DynamicObject> newOrderList = newOrderEntryMap.get(orderEntryId);
            for (DynamicObject newOrderEntry : newOrderList) {
                DynamicObject newStockDyn = orderToStockMap.get(newOrderEntry.getLong("id"));
                DynamicObjectCollection stockEntry = newStockDyn.getDynamicObjectCollection("stockentry");
                stockEntry.clear();
            }
        }
        // Runs after the lists are cleared and before errorMaterial inspects them, so the material
        // check sees whatever rows exist after this call.
        genRroOrderEntry(request, bizData, args);

        // Keys of this map are new stock bill ids, not order entry ids.
        Map<Long, String> errorMaterialMap = errorMaterial(newOrderEntryIds, orderToStockMap);
        List<DynamicObject> stockDynList = new ArrayList<>(16);
        for (Long orderEntryId : orderEntryIds) {
            List<DynamicObject> newOrderList = newOrderEntryMap.get(orderEntryId);
            DynamicObject oldStockDyn = orderToStockMap.get(orderEntryId);
            long oldStockId = oldStockDyn.getLong("id");
            for (DynamicObject newOrderEntry : newOrderList) {
                DynamicObject newStockDyn = orderToStockMap.get(newOrderEntry.getLong("id"));
                long stockId = newStockDyn.getLong("id");
                // oldStockPushMap is keyed by sourcebillid, so looking up the source stock id
                // finds its pushed bill; Collectors.toMap throws IllegalStateException if two
                // pushed bills share a source id.
                if (oldStockPushMap.containsKey(oldStockId)) {
                    DynamicObject pushStockDyn = oldStockPushMap.get(oldStockId);
                    DynamicObjectCollection pushStockEntry =
                            pushStockDyn.getDynamicObjectCollection("stockentry");
                    // A new stock with missing material info gets no copied rows and is left out
                    // of stockDynList, so it is not submitted.
                    if (errorMaterialMap.containsKey(stockId)) {
                        continue;
                    }
                    DynamicObjectCollection stockEntry =
                            newStockDyn.getDynamicObjectCollection("stockentry");

                    for (DynamicObject entry : pushStockEntry) {
                        // Each pushed row is copied into a fresh object of the same type and given
                        // a newly generated id, so the new stock does not reuse the pushed bill's
                        // row ids.
                        DynamicObject newEntry = new DynamicObject(entry.getDynamicObjectType());
                        DataCopyUtil.copy(entry, newEntry);
                        // 设置分录主键
                        newEntry.set("id", DB.genLongId(stockEntry.getDynamicObjectType().getAlias()));
                        stockEntry.add(newEntry);
                    }
                    stockDynList.add(newStockDyn);
                } else {
                    // When nothing was pushed for the source stock, the new stock is still
                    // submitted with the rows it holds.
                    stockDynList.add(newStockDyn);
                }
            }
        }
        // Runs on all collected stocks before they are submitted.
        MPDMMftGenStocksUtils.updateRepPid(stockDynList);

        //提交
        OperationResult stockResult = OperationServiceHelper.executeOperate("submit",
                getSplitAndRestructContext().getSplitAndRestructConfig().getNewStockEntityKey(),
                stockDynList.toArray(new DynamicObject[0]), SplitAndRestructHelper.getOperateOption());
        // 排除掉没有找到物料的单据
        Set<Long> successPkIds = stockResult.getSuccessPkIds().stream()
                .map(obj -> Long.valueOf(obj.toString())).collect(Collectors.toSet());
        // Stocks with missing material info are taken out of the successes, so their orders count
        // as failed below.
        successPkIds.removeAll(errorMaterialMap.keySet());

        // 失败的新工单id set
        Set<Long> failedOrderEntryIds = new HashSet<>(16);
        orderToStockMap.forEach((key, value) -> {
            // orderToStockMap holds both source and new order entries; excluding orderEntryIds
            // leaves only new entries, each failed one being a new entry whose stock id is not
            // among the successes.
            if (!successPkIds.contains(value.getLong("id")) && !orderEntryIds.contains(key)) {
                failedOrderEntryIds.add(key);
            }
        });
        logger.info("提交失败的新工单分录idSet：" + failedOrderEntryIds);

        // 成功的新工单id set
        List<Long> successOrderEntryIds = new ArrayList<>(16);
        orderToStockMap.forEach((key, value) -> {
            if (successPkIds.contains(value.getLong("id")) && !orderEntryIds.contains(key)) {
                successOrderEntryIds.add(key);
            }
        });
        logger.info("提交成功的新工单分录idSet：" + successOrderEntryIds);

        //失败的旧工单id set
        Set<Long> failedOldOrderEntryIds = new HashSet<>(16);
        // Maps each failed new entry back to its source entry key; a source with one failed new
        // entry out of three is still marked failed.
        newOrderEntryMap.forEach((key, values) -> values.forEach(value -> {
            if (failedOrderEntryIds.contains(value.getLong("id"))) {
                failedOldOrderEntryIds.add(key);
            }
        }));
        logger.info("提交失败的旧工单分录idSet：" + failedOldOrderEntryIds);

        // 从有效id中移除掉提交失败的旧单id
        bizData.getOrderEntryIds().removeAll(failedOldOrderEntryIds);
        // 需要反写的旧单分录
        bizData.getBackwardOrderEntryIds().addAll(failedOldOrderEntryIds);

        //更新新工单的组件清单数量
        MPDMMftGenStocksUtils.updateStockQtyByOrderId(
                getSplitAndRestructContext().getSplitAndRestructConfig().getNewOrderEntityKey(),
                getSplitAndRestructContext().getSplitAndRestructConfig().getNewStockEntityKey(),
                successOrderEntryIds, true);
        // Messages are written only when the submit reported a failure or a stock lacked material
        // info.
        if (!stockResult.isSuccess() || !errorMaterialMap.isEmpty()) {
            String entityName = EntityMetadataCache.getDataEntityType(
                    getSplitAndRestructContext().getSplitAndRestructConfig()
                            .getNewStockEntityKey()).getDisplayName().getLocaleValue();

            String errMsg = OperateUtil.getErrMsg(stockResult);
            if (!errorMaterialMap.isEmpty()) {
                // Appends the map's values, one set of material numbers per stock, such as "[[A01,
                // B02]]".
                errMsg = errMsg + String.format(ResManager.loadKDString(
                        "成本结转物料没有找到对应的物料生产信息，请检查：%s。",
                        "SplitStockService_0", "bd-mpdm-business", new Object[0]),
                        errorMaterialMap.values());
            }
            // Every failed source entry gets the same false result and the same combined message,
            // prefixed with the stock entity's display name.
            for (Long failedOrderEntryId : failedOldOrderEntryIds) {
                response.getEntryResultMap().put(failedOrderEntryId, false);
                response.getEntryMessageMap()
                        .computeIfAbsent(failedOrderEntryId, x -> new ArrayList<>())
                        .add(entityName + ":" + errMsg);
            }
        }
        logger.info("组件清单服务结束时有效的工单分录id：" + bizData.getOrderEntryIds());
        logger.info("组件清单处理服务end。");
        return response;
    }

    /**
     * Returns null; no backward step is done by this service.
     */
    @Override
    public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request,
            SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        return null;
    }

    /**
     * Collects, per new order's stock bill, the numbers of material masters whose rows have no
     * material set; the result maps stock bill id to those numbers joined as text.
     */
    private Map<Long, String> errorMaterial(Set<Long> newOrderEntryIds,
            Map<Long, DynamicObject> orderToStockMap) {
        Map<Long, String> stockEntryIdToNoMaterielMap = new HashMap<>(16);
        newOrderEntryIds.forEach(f -> {
            DynamicObject stockDyn = orderToStockMap.get(f);
            DynamicObjectCollection stockEntry = stockDyn.getDynamicObjectCollection("stockentry");

            // 标记物料档案缺失
            Set<String> materielCode = new HashSet<>(16);
            for (DynamicObject entry : stockEntry) {
                // A row counts only when materialid is empty while materielmasterid is set; rows
                // with both empty are ignored.
                if (entry.getDynamicObject("materialid") == null
                        && entry.getDynamicObject("materielmasterid") != null) {
                    materielCode.add(
                            entry.getDynamicObject("materielmasterid").getString("number"));
                }
            }
            if (!materielCode.isEmpty()) {
                // A stock with no such rows gets no entry, so an empty map means every checked
                // stock had its materials; the text comes from a HashSet, so its order is not
                // fixed.
                stockEntryIdToNoMaterielMap.put(stockDyn.getLong("id"),
                        materielCode.toString());
            }
        });
        return stockEntryIdToNoMaterielMap;
    }


}
