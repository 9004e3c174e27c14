/*
 * Audits order merge bills and builds merged production orders from them. In the transaction, each
 * merge bill is pushed through a conversion rule to an unsaved pom_mftorder, and that order's id
 * and billno are written back to the merge bill. The source orders listed in srcentry are then
 * closed: their entries get a close status and dates, and their dependent stock and tech bills are
 * set to status D. After the transaction, for the audit or genmantech operation, merge bills whose
 * transaction type has isprocedure set get one parameter map per main-product entry, which is sent
 * to an sfc micro service while fisgentechok tracks the outcome. The mergeOrderMap field carries
 * the generated orders from the first phase to the second.
 */
package kd.bd.mpdm.opplugin.ordermerge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.business.ReplaceByQtyClient;
import kd.bd.mpdm.common.dto.MpdmAllocatedLogDataDtos;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.opplugin.botp.OrderToMergeConvertPlugin;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 工单合并审核服务
 */
public class OrderMergeTplAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OrderMergeTplAuditOp.class);

    /**
     * Filled by beginOperationTransaction and read by afterExecuteOperationTransaction. It is
     * replaced for each merge bill in the loop, so afterwards it holds at most the last bill's
     * generated order, and any other bill is reloaded through getOrder.
     */
    Map<Object, DynamicObject> mergeOrderMap = new HashMap<>(1);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make sure the merge bill's source entries, its merge entries and the flags
        // written back here are loaded before the events run.
        List<String> filds = e.getFieldKeys();
        filds.add("id");
        filds.add("mergeorderid");
        filds.add("billno");
        filds.add("isgentechok");
        filds.add("transactiontype");
        filds.add("srcentry");
        filds.add("srcentry.orderid");
        filds.add("mergeetentry.mergeordeno");
        filds.add("mergeetentry.ipidmerge");
        filds.add("mergeetentry.producttypemerge");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.info("orderMerge audit beginOperationTransaction begin");
        long begintime = System.currentTimeMillis();
        String operationKey = e.getOperationKey();
        // Only the audit operation generates and closes orders; any other operation key leaves
        // this phase with no effect.
        if (!StringUtils.equals("audit", operationKey)) {
            return;
        }
        // 工单合并单集合
        DynamicObject[] orderMerges = e.getDataEntities();
        for (DynamicObject orderMerge : orderMerges) {
            long auditBegintime = System.currentTimeMillis();
            DynamicObjectCollection srcEntrys = orderMerge.getDynamicObjectCollection("srcentry");
            // Source order ids are kept as strings and parsed with Long.parseLong in
            // closeSrcOrder. Duplicate ids collapse, so each order is closed once.
            Set<String> orderids = new HashSet<>(16);
            for (DynamicObject srcEntry : srcEntrys) {
                String orderid = srcEntry.getString("orderid");
                orderids.add(orderid);
            }
            logger.info("orderMerge audit begin generate order");
            // 生成合并工单
            mergeOrderMap = genOrder(orderMerge);
            long genOrdertime = System.currentTimeMillis();
            // toSeconds truncates, so a step shorter than one second is logged as 0 s.
            logger.info("orderMerge audit end generate order,cost time :" + TimeUnit.MILLISECONDS.toSeconds(genOrdertime - auditBegintime) + " s");
            logger.info("orderMerge audit end colse src order");
            // 关闭源工单
            closeSrcOrder(orderids);
            long end = System.currentTimeMillis();
            logger.info("orderMerge audit end colse src order,cost time :" + TimeUnit.MILLISECONDS.toSeconds(end - genOrdertime) + "s");
        }
        long endtime = System.currentTimeMillis();
        logger.info("orderMerge audit beginOperationTransaction end cost：" + TimeUnit.MILLISECONDS.toSeconds(endtime - begintime) + "s");

    }

    /**
     * 根据审核传入的合并单据，生成合并工单的合并工艺计划
     *
     * @param e 操作参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        logger.info("工单合并生成工序计划开始进入 afterExecuteOperationTransaction ");
        String operationKey = e.getOperationKey();

        // Both audit and genmantech reach the process plan step, so it can be run again on its own
        // through genmantech.
        if (!StringUtils.equals("audit", operationKey) && !StringUtils.equals("genmantech", operationKey)) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        boolean isprocedure = false;
        // 批量生成工序计划数据集合
        for (DynamicObject mergeOrder : dataEntities) {
            DynamicObject targetOrder = mergeOrderMap.get(mergeOrder.getPkValue());
            // 走流程队列 getOrder
            if (targetOrder == null) {
                // When the map has no order for this bill, the merged order is reloaded by its
                // stored mergeorderid.
                targetOrder = getOrder(mergeOrder);
            }
            if (targetOrder == null) {
                continue;
            }
            // 合并工单子单分录集合
            DynamicObjectCollection orderEntrys = targetOrder.getDynamicObjectCollection("treeentryentity");
            // A missing mergeorderid is treated as "0", which means no merged order exists and the
            // bill is skipped.
            String mergedOrderid = mergeOrder.get("mergeorderid") == null ? "0" : mergeOrder.getString("mergeorderid");
            if (StringUtils.equals("0", mergedOrderid)) {
                continue;
            }
            DynamicObject transactionType = mergeOrder.getDynamicObject("transactiontype");
            isprocedure = false;
            if (transactionType != null) {
                // A null isprocedure counts as false, so the bill is skipped below.
                isprocedure = transactionType.get("isprocedure") == null ? false : transactionType.getBoolean("isprocedure");
            }
            if (!isprocedure) {
                continue;
            }
            DynamicObjectCollection mergeetentrys = mergeOrder.getDynamicObjectCollection("mergeetentry");
            String targetEntryid = "0";
            // 每一个entry生成一组参数，放入参数集合
            List<Map<String, Object>> entryList = new ArrayList<>(mergeetentrys.size());
            //主产品
            for (DynamicObject mergeetentry : mergeetentrys) {
                String productType = mergeetentry.getString("producttypemerge");
                // Only merge entries with producttypemerge "C" produce a parameter map; all others
                // are skipped.
                if (!StringUtils.equals("C", productType)) {
                    continue;
                }
                String mergeEntryid = mergeetentry.get("id") == null ? "0" : mergeetentry.getString("id");
                Object ipidmgId = mergeetentry.get("ipidmerge");
                targetEntryid = "0";
                // The loop scans all order entries, so the last one whose srcorderentryid equals
                // the merge entry id wins. targetEntryid stays "0" when none matches.
                for (DynamicObject orderEntry : orderEntrys) {
                    String srcorderentryid = orderEntry.get("srcorderentryid") == null ? "0" : orderEntry.getString("srcorderentryid");
                    if (StringUtils.equals(mergeEntryid, srcorderentryid)) {
                        targetEntryid = orderEntry.getPkValue().toString();
                    }
                }
                // 通过ip获取原始工单
                Map<Object, String> idNoMapping = new HashMap<>(16);
                // Besides returning entry id -> order id, the call fills idNoMapping with order id
                // -> order number as a side effect.
                Map<Long, String> srcOrderIds = getSrcOrderIds(mergeOrder.getPkValue(), ipidmgId, idNoMapping);
                Map<String, Object> entryParams = new HashMap<>(5);
                entryParams.put("mergedOrderid", mergedOrderid);
                entryParams.put("targetEntryid", targetEntryid);
                entryParams.put("srcOrderIds", srcOrderIds);
                entryParams.put("idNoMapping", idNoMapping);
                entryParams.put("mergeOrder", mergeOrder);
                entryList.add(entryParams);
            }
            // Makes one service call per merge bill with all its main-product maps. An empty list
            // returns early inside genManuftech.
            genManuftech(entryList);
        }
        logger.info("工单合并生成工序计划结束 afterExecuteOperationTransaction ");
    }

    /**
     * 合并工单为空  加载工单内容
     *
     * @param mergeOrder
     * @return
     */
    private DynamicObject getOrder(DynamicObject mergeOrder) {
        Object orderid = mergeOrder.get("mergeorderid"); // 合并工单号
        // Loads only the id and the tree entry fields that afterExecuteOperationTransaction reads.
        DynamicObject targetOrder = BusinessDataServiceHelper.loadSingle(orderid, "pom_mftorder", "id,treeentryentity,treeentryentity.id,treeentryentity.srcorderentryid");
        return targetOrder;
    }

    /**
     * 调用sfc微服务
     *
     * @param params
     */
    private void genManuftech(List<Map<String, Object>> params) {
        logger.info("工单合并生成工序计划开始调用sfc微服务。");
        if (params == null || params.size() < 1) {
            return;
        }
        // Every map in one call is built for the same merge bill, so the first map is enough to
        // get it.
        Map<String, Object> entryParams = params.get(0);
        DynamicObject mergeOrder = (DynamicObject) entryParams.get("mergeOrder");
        try {
            // The whole list is passed as the single argument of genManuftech.
            DispatchServiceHelper.invokeBizService("mmc", "sfc", "MergeOrderGenTechnicsService", "genManuftech", new Object[]{params});
        } catch (Exception e) {
            logger.error("工单合并单[" + mergeOrder.get("billno") + "]生成合并工序计划异常：" + e.getMessage());
            SqlBuilder sql = new SqlBuilder();
            // On failure the flag is set back to 0 only where it is 1, then KDBizException
            // rethrows the service message.
            sql.append("update t_pom_ordermerge set fisgentechok = '0' where fid = ? and fisgentechok = '1'", new Object[]{mergeOrder.getPkValue()});
            DB.update(DBRoute.of("scm"), sql);
            mergeOrder.set("isgentechok", false);
            throw new KDBizException(e.getMessage());
        }
        SqlBuilder sql = new SqlBuilder();
        // On success the flag goes from 0 to 1 directly in t_pom_ordermerge, and the in-memory
        // merge bill is updated to match.
        sql.append("update t_pom_ordermerge set fisgentechok = '1' where fid = ? and fisgentechok = '0'", new Object[]{mergeOrder.getPkValue()});
        DB.update(DBRoute.of("scm"), sql);
        mergeOrder.set("isgentechok", true);
        logger.info("工单合并单[" + mergeOrder.get("billno") + "]生成工序计划结束调用sfc微服务。");
    }

    /**
     * 关闭源工单
     *
     * @param orderids
     */
    private void closeSrcOrder(Set<String> orderids) {
        // Each id is parsed as a long, so an id string that is not numeric throws
        // NumberFormatException.
        Map<Long, DynamicObject> orderMap = OrderOpUtils.getMftOrderDataMap(orderids.stream()
                .map(k -> Long.parseLong(k))
                .collect(Collectors.toSet()), "pom_mftorder");
        Date now = new Date();
        // 账务日期 启用优化服务
        boolean bookDateEqualsBizDate = OrderBookDateService.bookDateEqualsBizDate();
        // 关闭底层工单子单
        Set<Long> entryIds = new HashSet<>(16);
        Set<Object> transIDSet = new HashSet<>(16);
        for (DynamicObject order : orderMap.values()) {
            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                entryIds.add(Long.parseLong(orderEntry.getPkValue().toString()));
            }
            DynamicObject transactiontype = order.getDynamicObject("transactiontype");
            transIDSet.add(transactiontype.getLong("id"));
        }
        Map<Object, DynamicObject> transactionTypeMap = TransactionTypeQueryHelper.getDataCacheBySet(transIDSet);
        // The two date maps are built once for all entries and then reused in
        // queryBookDateWithCompare for each entry.
        Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(entryIds, orderMap.values().toArray(new DynamicObject[orderMap.size()]));
        Map<Long, Date> productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
        Map<Long, Date> maxInvOrgAndBookDateMap = bookdates.get("maxInvOrgAndBookDateMap");

        for (DynamicObject manubill : orderMap.values()) {
            // Every loaded source order gets billstatus D, and each of its tree entries gets
            // bizstatus C.
            manubill.set("billstatus", "D");
            DynamicObject transactiontype = transactionTypeMap.get(manubill.getDynamicObject("transactiontype").getPkValue());
            DynamicObjectCollection entryCol = manubill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entryCol) {
                String entityentryid = entry.getPkValue().toString();
                entry.set("bizstatus", "C");
                entry.set("closetime", now);
                Date closeBookDate = null;
                if (bookDateEqualsBizDate) {
                    closeBookDate = now;
                } else {
                    closeBookDate = OrderBookDateService.queryBookDateWithCompare(manubill, entry,
                            productOrgAndBookDateMap, maxInvOrgAndBookDateMap, now, "closebookdate", false, 
                            null, true);
                }
                // A computed date is cut to a short date, and a null result is stored as null.
                entry.set("closebookdate", closeBookDate != null ? DateUtils.getShortDate(closeBookDate) : null);
                // Called once per entry with that entry's id and the close book date chosen above.
                OrderMergeHelper.updateStatusByMainProduct(entryCol, entityentryid, 5, true, bookDateEqualsBizDate, closeBookDate);
                // 关闭清理时清除领料单在制数量
                if (null != transactiontype && transactiontype.getBoolean("closeclear")) {
                    // When the order's transaction type has closeclear, the work-in-process
                    // quantity of that entry's stock bills is cleared.
                    OrderMergeHelper.clearStockWipqty(Long.parseLong(entityentryid), "pom_mftorder");
                }

            }
        }
        // Both entity names are resolved from pom_mftorder. Stock bills are matched on
        // orderentryid and tech bills on mftentryseq against the closed entry ids.
        String stockName = EntityNameUtils.getEntityName(0, 1, "pom_mftorder");
        String manftechName = EntityNameUtils.getEntityName(0, 2, "pom_mftorder");
        invalidStockBill(stockName, "orderentryid", entryIds);
        invalidTechBill(manftechName, "mftentryseq", entryIds);
        // The source orders are written after their dependent stock and tech bills have been
        // saved.
        SaveServiceHelper.update(orderMap.values().toArray(new DynamicObject[orderMap.size()]));
    }

    /**
     * 生成合并工单
     *
     * @param orderMerge
     * @return
     */
    private Map<Object, DynamicObject> genOrder(DynamicObject orderMerge) {
        Object pkValue = orderMerge.getPkValue();
        // The merge bill's key is parsed as a long to form the selected row for the push.
        Long mergeorderid = Long.parseLong(pkValue.toString());
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        ListSelectedRow selectedRow = new ListSelectedRow(mergeorderid);
        selectedRows.add(selectedRow);
        PushArgs pushArgs = new PushArgs();
        // With auto save off the push only builds the target order in memory, which is why the
        // loaded target is saved through the merge bill's flow instead.
        pushArgs.setAutoSave(false);
        ConvertOperationResult pushResult = OrderMergeHelper.pushTo(null, selectedRows, "1487756624004214784", "pom_ordermerge", "pom_mftorder", pushArgs);
        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            String billMessage = "";
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    // Only the fail message of the last failing bill report is kept and appended
                    // to the overall message.
                    billMessage = billReport.getFailMessage();
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("工单合并生成工单失败：%1$s", "OrderMergeTplAuditOp_2", "bd-mpdm-opplugin",
                    new Object[0]), errMessage + billMessage));
        }
        // 目标数据
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pom_mftorder");
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                targetMainType);
        DynamicObjectCollection mergeEntryCollection = orderMerge.getDynamicObjectCollection("mergeetentry");
        Map<Object, DynamicObject> mergeOrderMap = new HashMap<>(mergeEntryCollection.size());
        if (targetBillObjs != null && targetBillObjs.size() > 0) {
            // Only the first generated order is used, and its billno is stamped on every merge
            // entry.
            DynamicObject mergeOrder = targetBillObjs.get(0);
            orderMerge.set("mergeorderid", mergeOrder.getPkValue());
            for (DynamicObject mergeEntry : mergeEntryCollection) {
                mergeEntry.set("mergeordeno", targetBillObjs.get(0).get("billno"));
            }
            // 生成的合并工单。
            mergeOrderMap.put(pkValue, mergeOrder);
        }
        // Runs even when the push produced no target, in which case the map comes back empty and
        // mergeorderid is unchanged.
        SaveServiceHelper.update(orderMerge);
        return mergeOrderMap;
    }

    /**
     * 通过ip获取原始工单，把工单id和工单编号放入map中
     *
     * @param mgorderid
     * @param idIpid
     * @param idNoMapping 工单id - 工单编号 映射
     * @return key:原始工单分录id,value:原始工单id
     */
    private Map<Long, String> getSrcOrderIds(Object mgorderid, Object idIpid, Map<Object, String> idNoMapping) {
        Map<Long, String> orderIds = new HashMap<>(16);
        // A null merge bill id or ip id yields an empty map, and idNoMapping is left untouched.
        if (mgorderid == null || idIpid == null) {
            return orderIds;
        }
        DataSet dataSet = null;
        try {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select forderid,forderno,forderentryid from t_pom_mgsrcentry where fid = ? and fipid = ? ", new Object[]{mgorderid, idIpid});
            dataSet = DB.queryDataSet(OrderToMergeConvertPlugin.class.getName(), DBRoute.of("scm"), sql);
            for (Row row : dataSet) {
                // One row per source entry: the key is the entry id and the value is the order id
                // as a string.
                orderIds.put(row.getLong("forderentryid"), row.get("forderid").toString());
                idNoMapping.put(row.getString("forderid"), row.getString("forderno"));
            }

        } finally {
            // The DataSet is closed in finally so it is released even if reading a row throws.
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return orderIds;
    }

    /**
     * * description-工单作废联动领料单状态实现，回冲物料替代需求量
     *
     * @param stockName     单据名称
     * @param fieldName     生产订单分录的字段
     * @param orderEntryIdSet 原始工单分录id
     */
    private void invalidStockBill(String stockName, String fieldName, Set<Long> orderEntryIdSet) {
        // 1.单据数据加载
        QFilter stockqfilter = new QFilter(fieldName, "in", orderEntryIdSet);
        DynamicObject[] load = BusinessDataServiceHelper.load(stockName, "id,billstatus,billno,org,productid,bomid,stockentry.id," +
                        "stockentry.seq,stockentry.materialid,stockentry.materialunitid,stockentry.repbynum,stockentry.demandqty",
                new QFilter[]{stockqfilter});

        //替代料分摊 回冲替代料需求量与替代基数
        revertReplaceQty(stockName, load);
        for (DynamicObject stock : load) {
            stock.set("billstatus", "D");
        }
        // The stock bills are saved with their new D status in the same transaction.
        SaveServiceHelper.save(load);
    }

    /**
     * 联动工艺计划
     *
     * @param techName 工艺计划标识
     * @param fieldName 工艺计划对应工序计划分录字段标识
     * @param orderEntryIdSet 原始工单分录id
     */
    private void invalidTechBill(String techName, String fieldName, Set<Long> orderEntryIdSet) {
        // 1.单据数据加载
        QFilter stockqfilter = new QFilter(fieldName, "in", orderEntryIdSet);
        DynamicObject[] load = BusinessDataServiceHelper.load(techName, "id,billstatus,billno", new QFilter[]{stockqfilter});
        for (DynamicObject stock : load) {
            stock.set("billstatus", "D");
        }
        SaveServiceHelper.save(load);
    }

    /**
     * 领料单回冲替代料需求
     */
    private void revertReplaceQty(String billName, DynamicObject[] stocks) {
        // Only these three stock bill types go through the replacement revert; any other name is
        // left unchanged.
        if ("pom_mftstock".equals(billName) || "om_mftstock".equals(billName) || "prop_mftstock".equals(billName)) {
            List<DynamicObject> auditStocks = Arrays.stream(stocks).filter(stock -> "C".equalsIgnoreCase(stock.getString("billstatus"))).collect(Collectors.toList());
            // Each entry's demandqty is negated before it is passed on, so an entry with 5 reverts
            // 5 units through the allocation.
            MpdmAllocatedLogDataDtos[] dataDtosList = ReplaceByQtyClient.auditReplaceByQtyBusiness(billName, auditStocks.toArray(new DynamicObject[0]), stockEntry -> true, stockEntry -> BigDecimal.ZERO.subtract(stockEntry.getBigDecimal("demandqty")));
            // Checks the allocation results returned for the audited stock bills.
            ReplaceByQtyClient.checkReplaceByQtyResult(dataDtosList);
        }
    }

}
