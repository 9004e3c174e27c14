/*
 * Shared service for manufacturing order bills and their tree entries. It builds query filters for
 * routes and inbound organisations, and it closes or invalidates orders by entry id, or deletes
 * only the requested entries. It also applies scheduled plan start times: it recomputes plan
 * dates, writes change logs and returns linked stock bills to their earlier status, and it
 * subtracts split quantities while recomputing the entry limits. Finally it computes the base
 * quantity an entry can still be split by. Most public methods return maps keyed by entry id.
 * packageEntryOpResultInfo fills them from an OperationResult and also trims the id set and entry
 * lists it is given, so later calls made with the same collections see the trimmed contents.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.XMftOrderChangeLogUtils;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 处理生产订单中的公用操作
 */
public class OrderCommonService {

    /**
     * Logger for progress messages and for the id sets handled by the entry-deletion path.
     */
    private static Log LOGGER = LogFactory.getLog(OrderCommonService.class);

    /**
     * Header fields copied by name from an order bill onto a new pom_xmftorder change-log header
     * by packageXorderDyn, so each name must exist on both entities.
     */
    private static String[] xmftorderFromOrderFields = new String[] { "billno", "org", "entrustdept", "transactiontype",
            "remark" };

    /**
     * Entry fields copied by name from an order entry onto the change-log entry by
     * packageXorderEntryDyn; adding a name here requires the same property on both entry types.
     */
    private static String[] xmftorderEntryFromOrderEntryFields = new String[] {
            "producttype", "material", "producedept", "unit", "baseunit", "auxptyunit", "qty", "baseqty", "auxptyqty",
            "manuversion", "bomid", "planpreparetime", "planbegintime", "planendtime", "ecnversion", "expendbomtime",
            "processroute", "routereplace", "planstatus", "taskstatus", "bizstatus", "pickstatus", "batchno",
            "auxproperty", "yieldrate", "estscrapqty", "inwardept", "warehouse", "location", "iscontrolqty", "inwarmax",
            "inwarmin", "rcvinhighlimit", "rcvinlowlimit", "outputoperation", "qualifiedqty",
            "unqualifiedqty", "scrapqty", "repairqty", "reworkqty", "pickingpairs", "quainwaqty", "unquainwaqty",
            "scrinwaqty", "repinwaqty", "plansuretime", "transmittime", "startworktime", "endworktime", "closetime",
            "sourcebilltype", "sourcebillnumber", "rptqty", "stockqty", "materielmasterid", "isconreportqty",
            "repmaxqty", "repmaxrate", "repminqty", "repminrate", "isinspection", "reportqty", "workwasteqty",
            "acceptqty", "mtlcostqty", "workcenter", "manuseq", "tracknumber", "configuredcode", "materielinv", "isreqapply" };

    /**
     * 根据物料和组织，获取对应的工艺路线的过滤条件
     * 
     * @param mftmaterial
     *            物料生产信息
     * @param org
     *            组织
     * @return
     */
    public static QFilter getProcessRouteFilter(DynamicObject mftmaterial, DynamicObject org) {
        // 根据方案信息匹配工艺路线
        // 创建方案：组织，物料，状态三个条件
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue());
        // The three route kinds: A is matched to the exact material, B to one of the material's
        // control groups, and C is added with no further condition.
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");

        // The object passed in is reloaded from the cache by its primary key, so masterid and
        // mftcontrolentry are read from the stored record.
        mftmaterial = BusinessDataServiceHelper.loadSingleFromCache(mftmaterial.getPkValue(), "bd_materialmftinfo");
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());

        // Collects the ids of the material's control groups for the type B condition.
        DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
        List<Long> grouplist = new ArrayList<>();
        for (DynamicObject group : materialgroup) {
            grouplist.add((Long) group.getDynamicObject("materialcontrol").getPkValue());
        }

        // The final shape is org base-data filter AND status = C AND ((type A AND this material)
        // OR (type B AND group in list) OR type C).
        QFilter result = orgqFilter.and(new QFilter("status", "=", "C"));

        // The return values of the or and and calls below are not kept, so the combined condition
        // depends on those calls updating statusFilter and result themselves.
        QFilter statusFilter = typeA.and(materialFilter);

        // The type B branch is only added when the material has at least one control group, so no
        // "in" filter with an empty list is built.
        if (grouplist.size() > 0) {
            statusFilter.or(typeB.and(new QFilter("materialgroup", "in", grouplist)));
        }

        statusFilter.or(typeC);

        result.and(statusFilter);

        return result;
    }

    /**
     * 
     * @Description 获取对应组织下的可用的入库组织
     * @param mftOrg
     *            生产组织
     * @return
     */
    public static List<Long> getInwareOrgFilter(Long mftOrg) {

        List<Long> filterList = new ArrayList<>();
        // Accounting organisations look up their target organisations directly; the other branch
        // first resolves a related or company organisation and then uses the same relation codes.
        if (checkOrgIsAccount(mftOrg)) {
            // 核算组织直接取对应的组织
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            // 非核算组织先取其关联的组织，没有则取所属公司
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                // With no related organisation, the company that owns the organisation is used
                // instead.
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                // When the company lookup returns null or an empty map, the source id becomes 0
                // and is still passed to getAllToOrg.
                Object fromOrg = !(map != null && !map.isEmpty()) ? Long.valueOf(0L) : map.get("id");
                Long longFromOrg = (Long) fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                // 有关联的组织，按照关联组织取库存组织
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }
        // The list is never null; it is empty when none of the lookups return organisations.
        return filterList;
    }

    /**
     * 判断当前组织是否为核算组织
     * 
     * @param orgid
     * @return
     */
    private static boolean checkOrgIsAccount(Long orgid) {

        // Reads the fisaccounting flag from the cached bos_org record for this id.
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        return dyOrg.getBoolean("fisaccounting");

    }

    /**
     * 根据业务实体查询单据类型
     * 
     * @param entityId
     *            业务实体id
     * @return 对应单据类型
     */
    public static List<DynamicObject> queryBillType(String entityId) {

        // Delegates to the cached bill-type list of the given entity.
        return BillTypeQueryHelper.getBillTypesCacheList(entityId);
    }

    /**
     * 
     * @Description 产品类型为C时返回分录本身，否则返回pid对应的上级分录，找不到时返回分录本身
     * @param entry
     * @param entrys
     * @return
     */
    public static DynamicObject matchEntryInfo(DynamicObject entry, DynamicObjectCollection entrys) {

        if (entry == null) {
            return null;
        }
        // An entry of product type C is returned as is; for any other type the entry whose id
        // equals this entry's pid is looked for.
        String productType = entry.getString("producttype");
        if ("C".equals(productType)) {
            return entry;
        }
        DynamicObject result = entry;
        for (DynamicObject entryObj : entrys) {
            if (null == entryObj) {
                continue;
            }
            // Example: an entry with pid 3 returns the entry with id 3; when no entry has that id,
            // the loop ends and the entry itself is returned.
            if (entryObj.getLong("id") == entry.getLong("pid")) {
                result = entryObj;
                break;
            }
        }
        // Null is returned only when the entry passed in is null.
        return result;
    }

    /**
     * 
     * @Description 匹配xbill
     * @param xbillentryid
     * @param xBill
     * @param matchFlag
     *            用于匹配的分录字段
     * @return
     */
    public static DynamicObject matchXBillEntryByXentryId(long xbillentryid, DynamicObject xBill, String matchFlag) {

        // Null is returned when the bill is null or when no tree entry matches.
        DynamicObject result = null;
        if (null == xBill) {
            return result;
        }

        // Scans the bill's treeentryentity rows in order, and the first row whose matchFlag field
        // equals the id wins.
        DynamicObjectCollection xbillEntrys = xBill.getDynamicObjectCollection("treeentryentity");
        long matchId = 0L;
        for (DynamicObject xbillEntry : xbillEntrys) {
            // matchFlag names a long-valued entry field, so the comparison is by value, not by
            // object reference.
            matchId = xbillEntry.getLong(matchFlag);
            if (xbillentryid == matchId) {
                result = xbillEntry;
                break;
            }
        }
        return result;
    }

    /**
     * 查询入参中的工单数据
     * 
     * @param modEntrysLongIds
     * @param entityType
     * @return
     */
    public static DynamicObject[] queryManuBills(Set<Long> modEntrysLongIds, String entityType) {

        // Null, not an empty array, is returned when the id set is empty or the entity name is
        // blank, so callers must check for null.
        DynamicObject[] result = null;
        if (!modEntrysLongIds.isEmpty() && StringUtils.isNotBlank(entityType)) {

            // Only these properties are loaded; any other field read from the returned bills has
            // not been populated.
            String selectProperties = "isinitbill,org,treeentryentity,treeentryentity.id,treeentryentity.pid,treeentryentity.startworktime,treeentryentity.closetime,treeentryentity.taskstatus,treeentryentity.beginbookdate,"
                    + "treeentryentity.closebookdate,treeentryentity.inwardept,treeentryentity.producttype";

            QFilter filters = new QFilter("treeentryentity.id", "in", modEntrysLongIds);
            // Loads the bills that own at least one of the given entry ids.
            result = BusinessDataServiceHelper.load(entityType, selectProperties, filters.toArray());
        }

        return result;
    }

    /**
     * 根据分录id作废或关闭生产工单，部分分录作废时删除对应分录
     * 
     * @param orderEntryIdSet
     * @param orderEntity
     * @return
     */
    public Map<Long, Map<String, Object>> closeOrInvalidOrderByOrderEntryId(Set<Long> orderEntryIdSet,
            String orderEntity) {

        // Each result value holds "success" ("true"/"false") and "message" for one entry id; an
        // empty map comes back for empty input.
        Map<Long, Map<String, Object>> result = new HashMap<Long, Map<String, Object>>(16);
        if (CollectionUtils.isEmpty(orderEntryIdSet) || StringUtils.isBlank(orderEntity)) {
            return result;
        }

        // Loads every bill that contains at least one requested entry, with its status, number,
        // transaction type and entry ids.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", orderEntryIdSet);
        String selectProperties = "billstatus,billno,transactiontype,treeentryentity.id";
        DynamicObject[] mftOrderBills = BusinessDataServiceHelper.load(orderEntity, selectProperties,
                new QFilter[] { qFilter });
        // 待关闭的单据号与分录
        StringBuilder sb = new StringBuilder(200);

        // Ids of audited (status C) bills that contain requested entries; these are closed with
        // the shut operation.
        Set<Long> closeOrderIds = new HashSet<Long>(16);

        // Starts as every draft or submitted bill; bills where only some entries were requested
        // are removed from it later.
        Set<Long> invalidOrderIds = new HashSet<Long>(16);
        // 生产订单id对应明细id
        Map<Long, List<Long>> orderIdAndEntryIdMap = new HashMap<Long, List<Long>>(16);
        // For bills not in status C, the requested entry ids per bill; it is used to tell
        // whole-bill invalidation from partial entry deletion.
        Map<Long, List<Long>> orderIdAndEntryids = new HashMap<Long, List<Long>>(16);
        if (null != mftOrderBills && mftOrderBills.length > 0) {
            for (DynamicObject mftOrderBill : mftOrderBills) {
                Long mftOrderBillId = mftOrderBill.getLong("id");
                String billStatus = mftOrderBill.getString("billstatus");

                // A bill in status A or B is only a candidate here; the count comparison further
                // down decides whether the whole bill is invalidated.
                if (StringUtils.equals("A", billStatus) || StringUtils.equals("B", billStatus)) {
                    // 暂存或已提交的工单，可以作废整单
                    invalidOrderIds.add(mftOrderBill.getLong("id"));
                }

                String billno = mftOrderBill.getString("billno");
                DynamicObjectCollection mftOrderBillEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject mftOrderBillEntry : mftOrderBillEntrys) {
                    Long orderEntryId = mftOrderBillEntry.getLong("id");
                    if (orderEntryIdSet.contains(orderEntryId)) {// 匹配成功

                        // For status C bills, each requested entry is appended as
                        // "billno,entryId@@@", for example "MO1,11@@@MO1,12@@@", and the bill id
                        // is queued for closing.
                        if (StringUtils.equals("C", billStatus)) {
                            Object entryPK = mftOrderBillEntry.getPkValue();
                            sb.append(billno).append(',').append(entryPK).append("@@@");
                            closeOrderIds.add(mftOrderBill.getLong("id"));
                        } else {
                            // For bills in other statuses the requested entry ids are grouped by
                            // bill for the count comparison.
                            List<Long> entryIds = orderIdAndEntryids.get(mftOrderBillId);
                            if (entryIds == null) {
                                entryIds = new ArrayList<Long>(16);
                            }
                            entryIds.add(orderEntryId);
                            orderIdAndEntryids.put(mftOrderBillId, entryIds);
                        }
                    }
                    // Every entry of the bill, requested or not, is recorded here so operation
                    // results keyed by bill id can be mapped back to entry ids.
                    List<Long> tempEntryIds = orderIdAndEntryIdMap.get(mftOrderBillId);
                    if (null == tempEntryIds) {
                        tempEntryIds = new ArrayList<Long>(16);
                    }
                    tempEntryIds.add(orderEntryId);
                    orderIdAndEntryIdMap.put(mftOrderBillId, tempEntryIds);
                }
            }
        }
        // Name given to the DataSet query, built from the class name and method name.
        String key = this.getClass().getName() + ".closeOrInvalidOrderByOrderEntryId";
        Map<Long, Integer> orderIdAndAllEntrySize = new HashMap<>(16);
        // Counts all entries of each candidate bill, one row per entry, so the total can be
        // compared with the number of requested entries.
        try (DataSet ds = QueryServiceHelper.queryDataSet(key, orderEntity, "id,treeentryentity.id", new QFilter("id", "in", invalidOrderIds).toArray(), null)) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                Integer size = orderIdAndAllEntrySize.get(id);
                if (size == null) {
                    orderIdAndAllEntrySize.put(id, 1);
                    continue;
                }
                size = size + 1;
                orderIdAndAllEntrySize.put(id, size);
            }
        }
        Map<Long, List<Long>> orderId2EntryIdMap = new HashMap<>(16);
        // Example: a bill with 3 entries and 2 requested gives 2 != 3, so it leaves the
        // invalidation list and its 2 entries are deleted instead; with all 3 requested the whole
        // bill is invalidated.
        for (Entry<Long, List<Long>> entry : orderIdAndEntryids.entrySet()) {
            int size = entry.getValue().size();
            Long billId = entry.getKey();
            // The total comes from the count query, which only covers bills that were still in
            // invalidOrderIds at that point.
            int allSize = orderIdAndAllEntrySize.get(billId);
            if (allSize == size) {
                continue;
            } else {
                // Bills with only some entries requested are moved from whole-bill invalidation to
                // entry deletion.
                invalidOrderIds.remove(billId);
                orderId2EntryIdMap.put(billId, entry.getValue());
            }
        }

        // 作废生产订单
        if (CollectionUtils.isNotEmpty(invalidOrderIds)) {
            LOGGER.info("调用生产工单作废方法");
            OperateOption invalidOption = OperateOption.create();
            OperationResult invalidResult = null;
            try {
                // A thrown exception is rethrown as a KDBizException with the cause's message, or
                // a "see log" text when there is no cause; this ends the method before the close
                // and delete steps run.
                invalidResult = OperationServiceHelper.executeOperate("invalid", orderEntity, invalidOrderIds.toArray(), invalidOption);
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("调用生产工单作废方法失败：%1$s。",
                    "OrderCommonService_6", "bd-mpdm-business", new Object[0]),
                        null == e.getCause() ? ResManager.loadKDString("请查看日志信息",
                            "OrderCommonService_7",
                            "bd-mpdm-business", new Object[0]) : e.getCause().getMessage()));
            }

            // Maps the bill-level invalidation result onto the requested entries of those bills.
            packageEntryOpResultInfo(invalidResult, orderIdAndEntryIdMap, orderEntryIdSet, result);
        }

        // 关闭生产订单
        if (CollectionUtils.isNotEmpty(closeOrderIds)) {
            LOGGER.info("调用生产工单关闭方法");
            OperateOption closeOption = OperateOption.create();
            // The entry list built for status C bills travels to the shut operation as the option
            // variable named operateOption.
            closeOption.setVariableValue("operateOption", sb.toString());
            OperationResult closeResult = null;
            try {
                // Closes the audited bills that contain requested entries.
                closeResult = OperationServiceHelper.executeOperate("shut", orderEntity, closeOrderIds.toArray(),
                        closeOption);
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("调用生产工单关闭方法失败：%1$s。",
                    "OrderCommonService_8", "bd-mpdm-business", new Object[0]), null == e.getCause()
                            ? ResManager.loadKDString("请查看日志信息", "OrderCommonService_7",
                                    "bd-mpdm-business", new Object[0])
                            : e.getCause().getMessage()));
            }

            // The same entry id set is passed to each result mapping, and a call that reports a
            // failure removes the entries it handled from that set.
            packageEntryOpResultInfo(closeResult, orderIdAndEntryIdMap, orderEntryIdSet, result);
        }
        // 只作废部分分录时删除这些分录
        if (!orderId2EntryIdMap.isEmpty()) {
            LOGGER.info("调用分录删除方法");
            // Partial entry deletion runs last, after invalidation and closing.
            deleteEntry(orderId2EntryIdMap,orderIdAndEntryIdMap,orderEntryIdSet,result);
        }

        return result;
    }

    /**
     * Before requested entries are deleted from draft or submitted bills, it unsubmits the
     * submitted process plans and stock bills that reference them. Entries whose dependent bill
     * cannot be unsubmitted are kept; the rest are deleted by SQL and their bills are saved again.
     */
    private void deleteEntry(Map<Long, List<Long>> orderId2EntryIdMap, Map<Long, List<Long>> orderIdAndEntryIdMap,
        Set<Long> orderEntryIdSet, Map<Long, Map<String, Object>> result) {
        LOGGER.info("orderId2EntryIdMap:"+orderId2EntryIdMap);
        Set<Long> entryIds = new HashSet<>();
        // Maps each entry to delete to its bill id; entries are taken out of this map when a
        // dependent bill fails to unsubmit, and only those left are deleted.
        Map<Long, Long> entryId2Id = new HashMap<>(100);
        for (Entry<Long, List<Long>> entry : orderId2EntryIdMap.entrySet()) {
            for (Long entryid : entry.getValue()) {
                entryId2Id.put(entryid, entry.getKey());
            }
        }
        // Flat set of all entry ids queued for deletion, used in the dependent-bill queries.
        for(List<Long> entryids:orderId2EntryIdMap.values()) {
            entryIds.addAll(entryids);
        }
        // 已提交的工序计划、投料单反提交，反提交失败的分录不删除
        List<QFilter> filters = new ArrayList<>(2);
        // Only submitted (status B) sfc_manftech bills that reference the entries through
        // mftentryseq are looked for.
        filters.add(new QFilter("mftentryseq.id", "in", entryIds));
        filters.add(new QFilter("billstatus", "=", "B"));
        Map<Long,Long> sfcmanftechIdAndorderEntryId = new HashMap<Long,Long>(entryIds.size());
        Set<Long> sfcmanftechIds = new HashSet<>();
        // The array is sized to the two filters added just above.
        try(DataSet ds = QueryServiceHelper.queryDataSet("query.sfcmanftech", "sfc_manftech", "id,mftentryseq.id entryid", filters.toArray(new QFilter[2]), null)) {
            for (Row row : ds) {
                sfcmanftechIds.add(row.getLong("id"));
                sfcmanftechIdAndorderEntryId.put(row.getLong("id"), row.getLong("entryid"));
            }
        }
        // The unsubmit operation on the process plans found; its result decides which entries may
        // still be deleted.
        OperationResult opresult = OperationServiceHelper.executeOperate("unsubmit", "sfc_manftech", sfcmanftechIds.toArray(new Long[0]), OperateOption.create());
        // Success primary keys are turned into Long through their string form so they can be
        // removed from the Long id set.
        List<Long> successPkIds = opresult.getSuccessPkIds().stream().map(v->Long.parseLong(v.toString())).collect(Collectors.toList());
        // Ids left in the set are the plans that failed to unsubmit. Example: if plan 7 for entry
        // 101 fails, entry 101 is dropped from deletion.
        sfcmanftechIds.removeAll(successPkIds);
        for(Long id:sfcmanftechIds) {
            entryId2Id.remove(sfcmanftechIdAndorderEntryId.get(id));
        }
        
        Map<Long,Long> mftstockIdAndorderEntryId = new HashMap<Long,Long>(entryIds.size());
        Set<Long> mftstockIds = new HashSet<>();
        filters.clear();
        // Same check for submitted pom_mftstock bills, which are linked through orderentryid
        // instead of mftentryseq.
        filters.add(new QFilter("orderentryid.id","in",entryIds));
        filters.add(new QFilter("billstatus","=","B"));
        try(DataSet ds = QueryServiceHelper.queryDataSet("query.pommftstock", "pom_mftstock", "id,orderentryid.id entryid", filters.toArray(new QFilter[2]), null)){
            for (Row row : ds) {
                mftstockIds.add(row.getLong("id"));
                mftstockIdAndorderEntryId.put(row.getLong("id"), row.getLong("entryid"));
            }
        }
        // Stock bills that fail to unsubmit keep their entries out of the deletion, in the same
        // way as process plans.
        opresult = OperationServiceHelper.executeOperate("unsubmit", "pom_mftstock", mftstockIds.toArray(new Long[0]), OperateOption.create());
        successPkIds = opresult.getSuccessPkIds().stream().map(v->Long.parseLong(v.toString())).collect(Collectors.toList());
        mftstockIds.removeAll(successPkIds);
        for(Long id:mftstockIds) {
            entryId2Id.remove(mftstockIdAndorderEntryId.get(id));
        }
        // Nothing is deleted or saved when every entry was blocked by a dependent bill.
        if(!entryId2Id.isEmpty()) {
            Set<Long> finalEntryIds = new HashSet<Long>(entryId2Id.keySet());
            // The set is a copy, because the SQL step adds child entry ids to it.
            excuteSqlForDelentry(finalEntryIds);
            // 重新保存工单
            Set<Long> finalIds = entryId2Id.values().stream().map(v->Long.parseLong(v.toString())).collect(Collectors.toSet());
            // The bills are re-saved through pom_mftorder whatever orderEntity the caller passed;
            // the entry rows are already removed in the database at this point.
            opresult = OperationServiceHelper.executeOperate("save", "pom_mftorder", finalIds.toArray(new Long[0]), OperateOption.create());
            // Reports per-entry success or failure from the re-save.
            packageEntryOpResultInfo(opresult, orderIdAndEntryIdMap, orderEntryIdSet, result);
        }
        
    }

    /**
     * Deletes the given entries and their direct child entries from t_pom_mftorderentry and
     * t_pom_mftorderentry_e on the scm route, in a transaction of its own.
     */
    private void excuteSqlForDelentry(Set<Long> finalEntryIds) {
        LOGGER.info("finalEntryIds:"+finalEntryIds);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fentryid from t_pom_mftorderentry where ");
        // One query adds the entries whose fparententryid is in the set, so only direct children
        // of the starting entries are added.
        sqlBuilder.appendIn("fparententryid", new ArrayList(finalEntryIds));
        // Raw SQL on the scm database route; the set passed in is grown in place with the child
        // ids.
        try(DataSet ds = DB.queryDataSet("gett_pom_mftorderentry", DBRoute.of("scm"), sqlBuilder)){
            for (Row row : ds) {
                finalEntryIds.add(row.getLong("fentryid"));
            }
        }
        LOGGER.info("finalEntryIds:"+finalEntryIds);
        // Rows with the same fentryid values are deleted from the main entry table and the _e
        // table, so the two stay in step.
        String sql1 = "delete from t_pom_mftorderentry where ";
        String sql2 = "delete from t_pom_mftorderentry_e where ";
        SqlBuilder sqlBuilder1 = new SqlBuilder();
        sqlBuilder1.append(sql1);
        sqlBuilder1.appendIn("fentryid", new ArrayList(finalEntryIds));
        SqlBuilder sqlBuilder2 = new SqlBuilder();
        sqlBuilder2.append(sql2);
        sqlBuilder2.appendIn("fentryid", new ArrayList(finalEntryIds));
        // requiresNew commits these deletes on their own, so a later failing save of the bill does
        // not bring the rows back.
        try(TXHandle h = TX.requiresNew("excuteSqlForDelentry")){
            try {
                DB.execute(DBRoute.of("scm"),sqlBuilder1);
                DB.execute(DBRoute.of("scm"),sqlBuilder2);
            }catch (Throwable e) {
                // Marks the transaction for rollback so neither delete is kept, then rethrows to
                // the caller.
                h.markRollback();
                throw e;
            }
        }
        
    }

    /**
     * 取版本生效日期最晚的工艺路线，都没有版本时取无版本的工艺路线
     * @param processrouteMap
     * @return
     */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> processrouteMap) {

        // Holds the versioned route with the latest effect date found so far.
        DynamicObject processroute = null;
        // Holds the last route without a version seen in the loop; it is used only when no
        // versioned route exists.
        DynamicObject nullVersionProcessroute = null;
        if (processrouteMap != null) {
            Date date = null;
            for (Entry<Object, DynamicObject> entry : processrouteMap.entrySet()) {
                DynamicObject processrouteInMap = entry.getValue();
                if (null == processrouteInMap) {
                    continue;
                }
                DynamicObject version = processrouteInMap.getDynamicObject("routeversion");
                if (null != version) {
                    Date effectivedate = version.getDate("effectdate");
                    // A later effect date replaces the current pick, and an equal date keeps the
                    // route seen first in map iteration order. Example: versions effective D1 and
                    // a later D2 give the D2 route.
                    if (null == date || date.before(effectivedate)) {
                        date = effectivedate;
                        processroute = processrouteInMap;
                    }
                } else {
                    // When several routes have no version, the last one iterated wins.
                    nullVersionProcessroute = processrouteInMap;
                }
            }
        }
        // Returns null only when the map is null, empty or holds only null values.
        if (null == processroute && null != nullVersionProcessroute) {
            return nullVersionProcessroute;
        }

        return processroute;
    }

    /**
     * Applies scheduling changes (workcenter and planbegintime) per entry id, recomputes plan
     * dates, builds change logs, and saves the order bills. For entries whose plan start moved, it
     * then submits or audits their stock bills again according to the status they had before. The
     * result maps each entry id to success and message.
     */
    public Map<Long, Map<String, Object>> xOrderByOrderEntryIdNew(
            Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo, String orderEntity) {

        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        // The map's key set is a live view of the caller's map, so a copy is passed wherever the
        // set might be modified.
        if (null == orderEntryIdAndChangeInfo || StringUtils.isBlank(orderEntity)) {
            return result;
        }
        // 生产订单分录信息
        Set<Long> orderEntryIds = orderEntryIdAndChangeInfo.keySet();
        List<DynamicObject> xOrderLogs = new ArrayList<>(10);
        QFilter qFilter = new QFilter("treeentryentity.id", "in", orderEntryIds);
        // Property list for all treeentryentity fields of pom_mftorder plus the treeentryentity_lk
        // link fields; it is loaded against orderEntity.
        String selectPro = OrderSpliteService.getBillAllPropers("pom_mftorder", "treeentryentity") +
                ",treeentryentity_lk,treeentryentity_lk_stableid,treeentryentity_lk_sbillid,treeentryentity_lk_sid";
        // Loads every bill that holds one of the changed entries, with all of its entries.
        DynamicObject[] mftOrderBills = BusinessDataServiceHelper.load(orderEntity, selectPro, new QFilter[] { qFilter });
        // 存在差异的明细列表
        Set<Long> orderEntryIdByCompareExpendbomTimeSet = compareExpendbomTime(orderEntryIdAndChangeInfo, mftOrderBills);
        // 已反审核或反提交的投料单，明细id--投料单原状态
        Map<Object, String> filterStockPassed = filterStockFaild(orderEntryIdByCompareExpendbomTimeSet);

        if (null != mftOrderBills && mftOrderBills.length > 0) {
            // 生产订单id对应明细id
            Map<Long, List<Long>> orderIdAndEntryIdMap = new HashMap<Long, List<Long>>(16);
            // 生产订单所在的组织id--生产物料id对应物料计划
            Map<String, DynamicObject> orgAndMetarialPlanInfo = new HashMap<>(16);
            // Fills the map with keys of the form "orgid:<org>;materialID:<material>", which the
            // lookup in the loop below rebuilds.
            queryPlanInfo(mftOrderBills, orgAndMetarialPlanInfo);
            Date now = new Date();
            Map<Long, Date> productOrgAndBookDateMap = null;
            Map<Long, Date> maxInvOrgAndBookDateMap = null;
            // When book date equals business date, the current time is used as the book date;
            // otherwise per-organisation opening dates are loaded once for all bills.
            boolean bookDateEqualsBizDate = OrderBookDateService.bookDateEqualsBizDate();
            Set<Long> mftorderEntryIds = new HashSet<Long>(10);
            if (!bookDateEqualsBizDate) {
                // 获取所有需要比较日期的组织的期初日期
                Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(mftorderEntryIds, mftOrderBills);
                productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
                maxInvOrgAndBookDateMap = bookdates.get("maxInvOrgAndBookDateMap");
            }

            for (DynamicObject mftOrderBill : mftOrderBills) {

                // A bill without an org gives orgID 0, so its plan keys read "orgid:0;...".
                Long orgID = 0L;
                DynamicObject org1 = mftOrderBill.getDynamicObject("org");
                if (null != org1) {
                    orgID = org1.getLong("id");
                }

                DynamicObjectCollection orderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
                Long mftOrderBillId = mftOrderBill.getLong("id");
                for (DynamicObject orderEntry : orderEntrys) {

                    Long orderEntryId = orderEntry.getLong("id");
                    if (orderEntryIds.contains(orderEntryId)) {
                        Map<String, Object> chanInfoMap = orderEntryIdAndChangeInfo.get(orderEntryId);
                        if (null != chanInfoMap) {
                            Object workCenterObj = chanInfoMap.get("workcenter");
                            if (null != workCenterObj) {
                                // The workcenter is set on the entry and also passed to the helper
                                // with the zero-based row index seq - 1.
                                orderEntry.set("workcenter", (DynamicObject) workCenterObj);

                                MftOrderSetWorkCenterHelper mftOrderSetWorkCenterHelper = new MftOrderSetWorkCenterHelper();
                                mftOrderSetWorkCenterHelper.setWorkCenter(mftOrderBill, orderEntry.getInt("seq") - 1,(DynamicObject) workCenterObj);
                            }
                            // 根据物料取计划策略
                            DynamicObject planInfo = null;

                            DynamicObject mftMaterial = orderEntry.getDynamicObject("material");
                            if (null != mftMaterial) {
                                DynamicObject bdmaterial = mftMaterial.getDynamicObject("masterid");
                                // Key format must match the one built in queryPlanInfo, for
                                // example "orgid:100;materialID:200".
                                String key = "orgid:" + orgID + ";" + "materialID:" + bdmaterial.getLong("id");
                                planInfo = orgAndMetarialPlanInfo.get(key);
                            }

                            // Recomputes plan prepare, begin and end times, and expendbomtime,
                            // from the change map and the plan info.
                            setOrderEntryInfo(orderEntry, orderEntryIdAndChangeInfo, planInfo, filterStockPassed);

                            // 获取分录对应的账簿日期
                            Date bookDate = null;
                            // Task status comes from the parent entry, or from the entry itself
                            // for product type C; status A leaves the book date null.
                            DynamicObject matchEntry = matchEntryInfo(orderEntry, orderEntrys);
                            // The A fallback applies only when no matching entry comes back.
                            String taskstatus = (null == matchEntry) ? "A" : matchEntry.getString("taskstatus");
                            // 任务状态为A时不取账簿日期
                            if (!StringUtils.equals("A", taskstatus)) {
                                if (bookDateEqualsBizDate) {
                                    bookDate = now;
                                } else {
                                    Date xbillDate = now;
                                    // The current time is passed as the bill date to compare
                                    // against the organisations' opening dates.
                                    bookDate = OrderBookDateService.queryBookDateWithCompare(mftOrderBill, matchEntry,productOrgAndBookDateMap, maxInvOrgAndBookDateMap, xbillDate, null, false, null, false);
                                }
                            }
                            // 构建生产订单变更日志
                            DynamicObject xLog = packageXLogList(bookDate, mftOrderBill, orderEntry);
                            if (null != xLog) {
                                xOrderLogs.add(xLog);
                            }
                        }
                    }
                    // Every entry of the bill is recorded so save results by bill id can be mapped
                    // to entries.
                    List<Long> tempEntryIds = orderIdAndEntryIdMap.get(mftOrderBillId);
                    if (null == tempEntryIds) {
                        tempEntryIds = new ArrayList<Long>(16);
                    }
                    tempEntryIds.add(orderEntryId);
                    orderIdAndEntryIdMap.put(mftOrderBillId, tempEntryIds);
                }
            }

            // 保存生产订单数据
            OperateOption op = OperateOption.create();
            // Marks the save as called from this order change flow through the
            // isInvokeByXorderAudit option variable.
            op.setVariableValue("isInvokeByXorderAudit", "true");
            OperationResult saveOperate = null;
            try {
                // All loaded bills are saved in one call; an exception aborts before logs are
                // saved and before stock bills are submitted or audited again.
                saveOperate = SaveServiceHelper.saveOperate("pom_mftorder", mftOrderBills, op);
            } catch (Exception e) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("调用生产工单保存方法失败：%1$s。",
                                "OrderCommonService_9", "bd-mpdm-business", new Object[0]),
                        null == e.getCause() ? ResManager.loadKDString("请查看日志信息",
                                "OrderCommonService_7", "bd-mpdm-business",
                                new Object[0])
                                : e.getCause().getMessage()));
            }

            // A copy of the key set is passed because packageEntryOpResultInfo can remove ids from
            // it.
            packageEntryOpResultInfo(saveOperate, orderIdAndEntryIdMap, new HashSet<>(orderEntryIds), result);
            // 保存执行日志
            List<Object> successPkIds = saveOperate.getSuccessPkIds();
            List<DynamicObject> xOrderSuccessLogs = new ArrayList<>(10);
            // 提交\审核投料单
            Set<Long> submitOrderEntryIdSet = new HashSet<>(16);
            Set<Long> auditOrderEntryIdSet = new HashSet<>(16);
            // For each saved bill, each changed entry is marked as successful, overwriting the
            // mapping done above.
            for (DynamicObject mftOrderBill : mftOrderBills) {
                if (successPkIds.contains(mftOrderBill.getPkValue())) {
                    DynamicObjectCollection orderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject orderEntry : orderEntrys) {
                        Long orderEntryId = orderEntry.getLong("id");
                        if (orderEntryIds.contains(orderEntryId)) {
                            // Logs are matched to entries through the srcbillentryid written in
                            // packageXorderEntryDyn.
                            for (DynamicObject xOrderLog : xOrderLogs) {
                                Long srcbillentryid = xOrderLog.getLong("srcbillentryid");
                                if (orderEntryId.equals(srcbillentryid)) {
                                    xOrderSuccessLogs.add(xOrderLog);
                                }
                            }
                            Map<String, Object> temp = new HashMap<>(16);
                            temp.put("success", "true");
                            temp.put("message",ResManager.loadKDString("操作成功。", "OrderCommonService_0", "bd-mpdm-business", new Object[0]));
                            result.put(orderEntryId, temp);
                            // 审核投料单
                            if (null != filterStockPassed.get(orderEntry.getPkValue())) {
                                String stockBillStatus = filterStockPassed.get(orderEntry.getPkValue());
                                // Entries whose stock bill was originally C go into both sets,
                                // because the submit runs before the audit.
                                if ("C".equals(stockBillStatus)) {
                                    auditOrderEntryIdSet.add(orderEntryId);
                                    submitOrderEntryIdSet.add(orderEntryId);
                                } else if ("B".equals(stockBillStatus)) {
                                    submitOrderEntryIdSet.add(orderEntryId);
                                }
                            }

                        }
                    }
                }
            }

         

            if (CollectionUtils.isNotEmpty(xOrderSuccessLogs)) {
                // Change logs are saved only for entries of successfully saved bills.
                SaveServiceHelper.save(xOrderSuccessLogs.toArray(new DynamicObject[0]));
            }

            // 审核、提交投料单
            String stockEntity = "pom_mftstock";
            // Submit runs before audit, so originally audited stock bills move back through
            // submitted state first.
            if (CollectionUtils.isNotEmpty(submitOrderEntryIdSet)) {
                String selectProperties = "id,orderentryid";
                QFilter qFilter1 = new QFilter("orderentryid", "in", submitOrderEntryIdSet);
                DynamicObject[] stockDyns = BusinessDataServiceHelper.load(stockEntity, selectProperties, new QFilter[] { qFilter1 });
                Set<Long> stockIdSet = new HashSet<>(16);
                for (DynamicObject stockDyn : stockDyns) {
                    stockIdSet.add(stockDyn.getLong("id"));
                }
                if (CollectionUtils.isNotEmpty(stockIdSet)) {
                    // The submit result is not checked and does not change the returned map.
                    OperationServiceHelper.executeOperate("submit", stockEntity, stockIdSet.toArray(), OperateOption.create());
                }

            }

            if (CollectionUtils.isNotEmpty(auditOrderEntryIdSet)) {
                String selectProperties = "id,orderentryid";
                QFilter qFilter1 = new QFilter("orderentryid", "in", auditOrderEntryIdSet);
                DynamicObject[] stockDyns = BusinessDataServiceHelper.load(stockEntity, selectProperties, new QFilter[] { qFilter1 });
                Set<Long> stockIdSet = new HashSet<>(16);
                for (DynamicObject stockDyn : stockDyns) {
                    stockIdSet.add(stockDyn.getLong("id"));
                }
                if (CollectionUtils.isNotEmpty(stockIdSet)) {
                    // The audit result is not checked and does not change the returned map.
                    OperationServiceHelper.executeOperate("audit", stockEntity, stockIdSet.toArray(), OperateOption.create());
                }

            }

        }
        return result;

    }

    /**
     * 比较生产订单明细本次计划开工时间与单据上展BOM时间，返回不一致的明细id
     * 
     * @param orderEntryIdAndChangeInfo
     * @param mftOrderBills
     * @return
     */
    private Set<Long> compareExpendbomTime(Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo,
            DynamicObject[] mftOrderBills) {

        // Empty when the map or the bills are null.
        Set<Long> result = new HashSet<>(16);
        if (null == orderEntryIdAndChangeInfo || null == mftOrderBills) {
            return result;
        }

        for (DynamicObject mftOrderBill : mftOrderBills) {
            DynamicObjectCollection orderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");

            for (DynamicObject orderEntry : orderEntrys) {
                Long orderEntryId = orderEntry.getLong("id");
                Date expendbomtime = (Date) orderEntry.getDate("expendbomtime");

                Map<String, Object> orderModInfoMap = orderEntryIdAndChangeInfo.get(orderEntryId);
                if (null != orderModInfoMap) {
                    Object planBeginTime = orderModInfoMap.get("planbegintime");
                    // Date.compareTo compares to the millisecond, so a change in the time of day
                    // alone also marks the entry.
                    if (null != planBeginTime && (expendbomtime.compareTo((Date) planBeginTime)) != 0) {
                        result.add(orderEntryId);
                    }
                }

            }
        }

        return result;
    }

    /**
     * 对没有下游单据的投料单反审核、反提交，返回 key：生产订单明细id，value：投料单原单据状态
     * 
     * @return
     */
    private Map<Object, String> filterStockFaild(Set<Long> orderEntryIdSet) {

        // temMap holds the status of each entry's stock bill before any action; the returned map
        // only gets entries that were reverted or needed no action.
        Map<Object, String> result = new HashMap<>(16);
        Map<Object, String> temMap = new HashMap<>(16);
        Map<Long, Long> stockIdAndOrderEntryIdMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(orderEntryIdSet)) {
            // 投料单
            String stockEntity = "pom_mftstock";
            String selectProperties = "id,orderentryid,billstatus";
            QFilter qFilter = new QFilter("orderentryid", "in", orderEntryIdSet);
            DynamicObject[] stockDyns = BusinessDataServiceHelper.load(stockEntity, selectProperties, new QFilter[] { qFilter });
            if (null != stockDyns) {
                Set<Object> unauditStockIdSet = new HashSet<>(16);
                Set<Object> unsubmitStockIdSet = new HashSet<>(16);
                for (DynamicObject stockDyn : stockDyns) {
                    DynamicObject orderentryid = stockDyn.getDynamicObject("orderentryid");
                    // Only stock bills linked to one of the given entries are handled.
                    if (null != orderentryid && orderEntryIdSet.contains(orderentryid.getLong("id"))) {

                        Long orderEntryId = orderentryid.getLong("id");
                        String billstatus = stockDyn.getString("billstatus");
                        // When an entry has several stock bills, the status of the last one read
                        // is the one kept.
                        temMap.put(orderEntryId, billstatus);
                        Long stockId = stockDyn.getLong("id");
                        stockIdAndOrderEntryIdMap.put(stockId, orderEntryId);
                        // 校验下游单据
                        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("pom_mftstock", new Long[] { stockId });
                        // Stock bills with downstream bills are left alone and their entries are
                        // absent from the result, so expendbomtime is not moved for them.
                        if (targetBills.isEmpty()) {
                            if (StringUtils.equals("C", billstatus)) {
                                unauditStockIdSet.add(stockDyn.getPkValue());
                            } else if (StringUtils.equals("B", billstatus)) {
                                unsubmitStockIdSet.add(stockDyn.getPkValue());
                            } else {
                                // Bills with no downstream bills in a status other than C or B are
                                // recorded with their status and get no operation.
                                result.put(orderEntryId, billstatus);
                            }
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(unauditStockIdSet)) {
                    OperateOption operateOption = OperateOption.create();
                    // Passes stockchangecheckplanstatus = false as an option to the unaudit.
                    operateOption.setVariableValue("stockchangecheckplanstatus", "false");
                    // 投料单反审核
                    OperationResult executeOperate = OperationServiceHelper.executeOperate("unaudit", stockEntity, unauditStockIdSet.toArray(), operateOption);
                    List<Object> successPkIds = executeOperate.getSuccessPkIds();
                    for (Object successPkId : successPkIds) {
                        // The successful stock id is mapped back to its entry, and the entry's
                        // original status is stored.
                        Long orderEntryId = stockIdAndOrderEntryIdMap.get(successPkId);
                        result.put(orderEntryId, temMap.get(orderEntryId));
                    }
                }
                if (CollectionUtils.isNotEmpty(unsubmitStockIdSet)) {
                    // 投料单反提交
                    OperationResult unsubmitexecuteOperate = OperationServiceHelper.executeOperate("unsubmit", stockEntity, unsubmitStockIdSet.toArray(), OperateOption.create());
                    List<Object> unsubmitsuccessPkIds = unsubmitexecuteOperate.getSuccessPkIds();
                    for (Object successPkId : unsubmitsuccessPkIds) {
                        Long orderEntryId = stockIdAndOrderEntryIdMap.get(successPkId);
                        result.put(orderEntryId, temMap.get(orderEntryId));
                    }

                }

            }

        }

        return result;
    }

    /**
     * Groups material master ids by the bill's organisation, looks up plan info once per
     * organisation, and writes the results into the caller's map under
     * "orgid:<org>;materialID:<material>" keys.
     */
    private void queryPlanInfo(DynamicObject[] mftOrderBills, Map<String, DynamicObject> orgAndMetarialPlanInfo) {

        Map<Long, Set<Long>> orgAndMaterialMap = new HashMap<>(16);

        for (DynamicObject mftOrderBill : mftOrderBills) {
            DynamicObject org = mftOrderBill.getDynamicObject("org");
            if (null != org) {
                DynamicObjectCollection orderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");

                for (DynamicObject orderEntry : orderEntrys) {

                    DynamicObject mftMaterial = orderEntry.getDynamicObject("material");
                    if (null != mftMaterial) {
                        DynamicObject bdmaterial = mftMaterial.getDynamicObject("masterid");
                        if (null != bdmaterial) {
                            // Bills without an org, and entries without material or master id, are
                            // skipped.
                            Set<Long> temp = orgAndMaterialMap.get(org.getLong("id"));
                            if (null == temp) {
                                temp = new HashSet<>(16);
                            }
                            temp.add(bdmaterial.getLong("id"));
                            orgAndMaterialMap.put(org.getLong("id"), temp);
                        }
                    }

                }
            }
        }

        if (null != orgAndMaterialMap && orgAndMaterialMap.size() > 0) {

            for (Entry<Long, Set<Long>> setEntry : orgAndMaterialMap.entrySet()) {
                Long orgID = setEntry.getKey();
                Set<Long> materialIDSet = setEntry.getValue();
                // One lookup per organisation for all of its materials.
                Map<Object, DynamicObject> planInfoMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(materialIDSet,
                        orgID);
                if (null == planInfoMap) {
                    continue;
                }
                for (Entry<Object, DynamicObject> planMapEntry : planInfoMap.entrySet()) {
                    if (null != planMapEntry.getKey()) {
                        Long parseLong = Long.parseLong(planMapEntry.getKey().toString());
                        // The key is parsed to Long and back to text so it reads the same as the
                        // key built from bdmaterial.getLong("id").
                        String key = "orgid:" + orgID + ";" + "materialID:" + parseLong;
                        orgAndMetarialPlanInfo.put(key, planMapEntry.getValue());
                    }
                }
            }
        }

    }

    /**
     * Sets plan prepare and begin times to the new start and derives the plan end from the
     * material's lead times. Nothing changes when the change map has no planbegintime for the
     * entry.
     */
    private void setOrderEntryInfo(DynamicObject orderEntry, Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo,
            DynamicObject planInfo, Map<Object, String> filterStockFaild) {

        if (null == orderEntry || null == orderEntryIdAndChangeInfo) {
            return;
        }

        Long orderEntryId = orderEntry.getLong("id");
        Map<String, Object> changeInfoMap = orderEntryIdAndChangeInfo.get(orderEntryId);

        // The caller only reaches this for entries present in the change map, so changeInfoMap is
        // not null here.
        Object planBeginTime = changeInfoMap.get("planbegintime");
        if (null != planBeginTime) {
            Date begindate = (Date) planBeginTime;
            Date enddate = null;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(begindate);
            if (null != planInfo) {
                String leadtimetype = planInfo.getString("leadtimetype");// 提前期类型
                int fixedleadtime = planInfo.getInt("fixedleadtime");// 固定提前期
                int changeleadtime = planInfo.getInt("changeleadtime");// 变动提前期
                int preprocessingtime = planInfo.getInt("preprocessingtime");// 前处理时间
                int postprocessingtime = planInfo.getInt("postprocessingtime");// 后处理时间
                int changebatch = planInfo.getInt("changebatch");// 变动批量
                // Type A adds the fixed lead time in days, type B adds the variable lead time
                // scaled by quantity, and any other type adds no lead time.
                if ("A".equals(leadtimetype)) {
                    // 取固定提前期
                    calendar.add(Calendar.DATE, fixedleadtime);
                } else if ("B".equals(leadtimetype)) {
                    // 变动提前期
                    BigDecimal qty = orderEntry.getBigDecimal("qty");
                    BigDecimal decChangebatch = new BigDecimal(changebatch);// 变动批量
                    BigDecimal decChangeleadtime = new BigDecimal(changeleadtime);// 变动提前期
                    // A change batch of 0 skips the variable part and avoids dividing by zero.
                    if (changebatch != 0) {
                        // Days = qty * changeleadtime / changebatch rounded up. Example: qty 250,
                        // lead 1, batch 100 gives 2.5, which rounds up to 3 days.
                        BigDecimal calResult = qty.multiply(decChangeleadtime).divide(decChangebatch, 0, BigDecimal.ROUND_UP);
                        calendar.add(Calendar.DATE, calResult.intValue());
                    }
                }
                // 添加前后处理时间
                calendar.add(Calendar.DATE, preprocessingtime);
                // Example: fixed lead 3 with pre-processing 1 and post-processing 2 puts the plan
                // end 6 days after the plan start.
                calendar.add(Calendar.DATE, postprocessingtime);
                enddate = calendar.getTime();
            } else {
                // 没有计划信息时，计划完工时间等于计划开工时间
                enddate = calendar.getTime();
            }

            // Prepare time and begin time both take the new start date.
            orderEntry.set("planpreparetime", begindate);
            orderEntry.set("planbegintime", begindate);
            // expendbomtime is moved only for entries whose stock bill was reverted or needed no
            // action in filterStockFaild.
            if (null != filterStockFaild.get(orderEntry.getPkValue())) {
                orderEntry.set("expendbomtime", begindate);
            }
            orderEntry.set("planendtime", enddate);
        }

    }

    /**
     * 
     * @Description 构建生产订单执行日志
     * @param bookDate
     * @param orderDyn
     * @param newOrderEntryDyn
     */
    private DynamicObject packageXLogList(Date bookDate, DynamicObject orderDyn, DynamicObject newOrderEntryDyn) {

        // Null is returned when either object is null.
        DynamicObject xlog = null;
        if (null == orderDyn || null == newOrderEntryDyn) {
            return xlog;
        }

        Map<String, Integer> addSeqMap = new HashMap<String, Integer>(16);
        // Builds an unsaved pom_xmftorder holding one entry copied from the order entry; the
        // caller saves the resulting log.
        DynamicObject xOrderDy = BusinessDataServiceHelper.newDynamicObject("pom_xmftorder");
        DynamicObjectCollection xOrderDyEntryCol = xOrderDy.getDynamicObjectCollection("treeentryentity");
        DynamicObject xOrderDyEntry = xOrderDyEntryCol.addNew();
        packageXorderDyn(xOrderDy, orderDyn);
        packageXorderEntryDyn(xOrderDyEntry, newOrderEntryDyn, orderDyn);

        // Change type "B" and an empty sequence map are passed to the log builder.
        xlog = XMftOrderChangeLogUtils.makeUpXMftorderChangeLog("B", xOrderDy, xOrderDyEntry, addSeqMap, bookDate);

        return xlog;
    }

    /**
     * 
     * @Description 设置生产订单执行日志扩展单据对象xmftorder字段信息(单据级别字段)
     * @param xOrderDy
     * @param orderDy
     */
    private void packageXorderDyn(DynamicObject xOrderDy, DynamicObject orderDy) {
        // Nothing is set when either object is null.
        if (null == orderDy || null == xOrderDy) {
            return;
        }
        // 设置xorder生产订单中单据类字段
        for (String xmftorderFromOrderField : xmftorderFromOrderFields) {
            xOrderDy.set(xmftorderFromOrderField, orderDy.get(xmftorderFromOrderField));
        }
        // The log header takes the order bill's id.
        xOrderDy.set("id", orderDy.get("id"));
        // The bill date is the time the log is built, not the order's own date.
        xOrderDy.set("billdate", new Date());// 变动时间
        xOrderDy.set("reason",
                ResManager.loadKDString("排产计划联动调整计划开工时间", "OrderCommonService_5", "bd-mpdm-business", new Object[0]));
        // The creator is the current request user.
        xOrderDy.set("creator", RequestContext.get().getUserId());
    }

    /**
     * 
     * @Description 设置生产订单执行日志扩展单据对象xmftorder分录级别字段信息
     * @param xOrderEntryDy
     * @param orderEntryDy
     */
    private void packageXorderEntryDyn(DynamicObject xOrderEntryDy, DynamicObject orderEntryDy, DynamicObject orderDyn) {
        // Nothing is set when either object is null.
        if (null == orderEntryDy || null == xOrderEntryDy) {
            return;
        }

        // 设置xmftorder生产订单中分录字段
        for (String xmftorderEntryFromOrderEntryField : xmftorderEntryFromOrderEntryFields) {
            xOrderEntryDy.set(xmftorderEntryFromOrderEntryField, orderEntryDy.get(xmftorderEntryFromOrderEntryField));
        }
        // Change type B matches the type passed to the log builder.
        xOrderEntryDy.set("changetype", "B");// 变动类型
        xOrderEntryDy.set("srcbillno", orderDyn.getString("billno"));
        xOrderEntryDy.set("srcbillid", orderDyn.getString("id"));
        // The entry id is stored as text; it is read back with getLong to match logs to saved
        // entries.
        xOrderEntryDy.set("srcbillentryid", orderEntryDy.getString("id"));
        xOrderEntryDy.set("srcbillentryseq", orderEntryDy.getString("seq"));
    }

    /**
     * Turns an operation's result into per-entry success or failure messages in result. The lists
     * in orderIdAndEntryIdMap are trimmed to the requested entries, and orderEntryIdList loses the
     * ids already reported when the operation did not fully succeed.
     */
    private void packageEntryOpResultInfo(OperationResult invalidResult, Map<Long, List<Long>> orderIdAndEntryIdMap,
            Set<Long> orderEntryIdList, Map<Long, Map<String, Object>> result) {

        // Success keys are bill ids; each is parsed to Long to find its entries.
        List<Object> invalidSuccessPkIds = invalidResult.getSuccessPkIds();
        Set<Long> set = new HashSet<>(16);
        for (Object invalidSuccessPkIdObj : invalidSuccessPkIds) {
            if (null == invalidSuccessPkIdObj) {
                continue;
            }
            Long invalidSuccessPkId = Long.parseLong(invalidSuccessPkIdObj.toString());
            List<Long> entryIds = orderIdAndEntryIdMap.get(invalidSuccessPkId);
            // retainAll changes the list stored in the map, so later calls with the same map see
            // only the requested entries.
            entryIds.retainAll(orderEntryIdList);
            for (Long entryId : entryIds) {
                Map<String, Object> temp = new HashMap<String, Object>(16);
                temp.put("success", "true");
                temp.put("message", ResManager.loadKDString("操作成功。", "OrderCommonService_0", "bd-mpdm-business", new Object[0]));
                result.put(entryId, temp);
                set.add(entryId);
            }
        }

        // Error and validation messages are applied after successes, so a failure for the same
        // entry overwrites a success.
        List<IOperateInfo> allErrorOrValidateInfo = invalidResult.getAllErrorOrValidateInfo();
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            Object pkValue = iOperateInfo.getPkValue();
            if (null == pkValue) {
                continue;
            }
            Long invalidFailPkId = Long.parseLong(pkValue.toString());
            List<Long> entryIds = orderIdAndEntryIdMap.get(invalidFailPkId);
            // Failed bills are mapped to their requested entries in the same way as successful
            // ones.
            entryIds.retainAll(orderEntryIdList);
            for (Long entryId : entryIds) {
                Map<String, Object> temp = new HashMap<String, Object>(16);
                temp.put("success", "false");
                temp.put("message", iOperateInfo.getMessage());
                result.put(entryId, temp);
                set.add(entryId);
            }
        }

        // Example: requested {1,2,3}, entry 1 succeeds and entry 2 has an error; if the operation
        // did not fully succeed, entry 3 gets the operation's overall message.
        if (CollectionUtils.isNotEmpty(orderEntryIdList) && !invalidResult.isSuccess()) {
            orderEntryIdList.removeAll(set);
            for (Long aLong : orderEntryIdList) {
                Map<String, Object> temp = new HashMap<>(16);
                temp.put("success", "false");
                temp.put("message", invalidResult.getMessage());
                result.put(aLong, temp);
            }
        }

    }

    /**
	 * 更新订单分录中的数量、基本数量和辅助数量
	 *
	 * @param orderEntity
	 * @param orderChangeQtyMap
	 *            ---工单ID--->{工单明细ID--变更数量[]}
	 * @param argsMap
	 *            参数：partsucess true 允许部分成功； splitandrestruct true 已审核工单累加拆分数量
	 * @return
	 */
    public Map<Long, Map<Long, String>> updateOrderEntryQty(String orderEntity, Map<Long, Map<Long, List<BigDecimal>>> orderChangeQtyMap,
			Map<String, Object> argsMap) {
		// Logs the incoming change map only when info logging is on.
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("--------开始处理工单信息分录信息,orderChangeQtyMap={}----------", orderChangeQtyMap);
		}

		// Order id to entry id to message; an empty string means the entry passed every check, and
		// errors are joined with "; ".
		Map<Long, Map<Long, String>> response = new HashMap<>(16);
		// 部分成功标记--部分成功，部分没有处理
		Boolean partSuccess = Boolean.TRUE.equals(argsMap.get("partsucess"));
		// 是否全部通过校验，默认通过
		Boolean allPassCheck = Boolean.TRUE;

		// An empty input returns the empty response and nothing is loaded or saved.
		if (MapUtils.isEmpty(orderChangeQtyMap)) {
			return response;
		}
		// Whole bills are loaded by primary key, and the same array is the one saved at the end.
		Long[] orderidArr = orderChangeQtyMap.keySet().toArray(new Long[0]);
		DynamicObject[] orderArr = BusinessDataServiceHelper.load(orderidArr, EntityMetadataCache.getDataEntityType(orderEntity));
		Map<Long, DynamicObject> orderMap = Arrays.stream(orderArr).collect(Collectors.toMap(x -> x.getLong("id"), x -> x));

		for (Long orderId : orderidArr) {
			Map<Long, List<BigDecimal>> entryChangeQtyMap = orderChangeQtyMap.get(orderId);
			Set<Long> entryIdSet = entryChangeQtyMap.keySet();
			// Each order id gets its own message map, even when the bill is missing.
			Map<Long, String> entryResponseMsgMap = response.computeIfAbsent(orderId, x -> new HashMap<>());

			DynamicObject mftOrderBill = orderMap.get(orderId);
			// A missing bill marks every requested entry of that order with an error.
			if (null == mftOrderBill) {
				// 单据不存在，全部校验不通过
				allPassCheck = setEntryErrMsd(entryIdSet, entryResponseMsgMap,
						ResManager.loadKDString("没有查询到对应的生产工单。", "OrderCommonService_10", "bd-mpdm-business", new Object[0]));
				continue;
			}
			String billStatus = mftOrderBill.getString("billstatus");
			DynamicObject org = mftOrderBill.getDynamicObject("org");
			DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
			Map<Long, DynamicObject> mftOrderEntryMap = mftOrderEntrys.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
			// 校验入参中工单分录ID和订单数据分录ID的匹配性
			Set<Long> efftivceEntryIdSet = entryIdSet.stream().filter(x -> mftOrderEntryMap.containsKey(x)).collect(Collectors.toSet());
			// Requested entry ids that are not on the bill get an error and are not changed.
			Set<Long> unEffcEntryIdSet = entryIdSet.stream().filter(x -> !efftivceEntryIdSet.contains(x)).collect(Collectors.toSet());
			if (!unEffcEntryIdSet.isEmpty()) {
				// 有部分入参中的分录ID找不到对应的单据分录
				allPassCheck = setEntryErrMsd(unEffcEntryIdSet, entryResponseMsgMap,
						ResManager.loadKDString("没有查询到对应的生产工单分录。", "OrderCommonService_11", "bd-mpdm-business", new Object[0]));
			}
			for (Long orderEntryId : efftivceEntryIdSet) {
				// Starts each entry with an empty message so the response lists it even without
				// errors.
				entryResponseMsgMap.put(orderEntryId, "");
                DynamicObject mftOrderEntry = mftOrderEntryMap.get(orderEntryId);
                List<BigDecimal> changeQtyList = entryChangeQtyMap.get(orderEntryId);
                // The list must hold exactly three non-null values, in order: change quantity,
                // change base quantity and change auxiliary quantity.
                if (CollectionUtils.isEmpty(changeQtyList) || changeQtyList.size() != 3
                        || changeQtyList.stream().anyMatch(x -> null == x)) {
                    allPassCheck = setEntryErrMsd(orderEntryId, entryResponseMsgMap,
                            ResManager.loadKDString("需要同时传入分录的变更数量和变更基本数量。", "OrderCommonService_12", "bd-mpdm-business", new Object[0]));
                    continue;
                }
				BigDecimal qtyOld = mftOrderEntry.getBigDecimal("qty");
				BigDecimal baseqtyOld = mftOrderEntry.getBigDecimal("baseqty");
				BigDecimal changeQty = changeQtyList.get(0);
				BigDecimal changeBaseQty = changeQtyList.get(1);
				BigDecimal changeAuxptyQty = changeQtyList.get(2);
				// New quantity = old - change. Example: qty 100 with change 30 gives 70, and base
				// quantity is worked out the same way.
				BigDecimal qty = qtyOld.subtract(changeQty);
				BigDecimal baseQty = baseqtyOld.subtract(changeBaseQty);
				// 拆分调用且工单已审核时，累加拆分数量和拆分基本数量
				if (Boolean.TRUE.equals(argsMap.get("splitandrestruct")) && StringUtils.equals("C", billStatus)) {
					// Applies only when splitandrestruct is true and the bill is audited; the
					// split amounts add to the running totalsplitqty and totalsplitbaseqty.
					BigDecimal totalsplitqtyOld = mftOrderEntry.getBigDecimal("totalsplitqty");
					BigDecimal totalsplitbaseqtyOld = mftOrderEntry.getBigDecimal("totalsplitbaseqty");
					totalsplitqtyOld = totalsplitqtyOld.add(changeQty);
					totalsplitbaseqtyOld = totalsplitbaseqtyOld.add(changeBaseQty);
					mftOrderEntry.set("totalsplitqty", totalsplitqtyOld);
					mftOrderEntry.set("totalsplitbaseqty", totalsplitbaseqtyOld);
				}

				DynamicObject unit = mftOrderEntry.getDynamicObject("unit");
				DynamicObject baseUnit = mftOrderEntry.getDynamicObject("baseunit");
				DynamicObject material = mftOrderEntry.getDynamicObject("material");
				// With no material, only qty is updated; base quantity, limits, plan and auxiliary
				// quantities stay as they were.
				if (null != material) {
					// 计算预计损耗数量
					BigDecimal estscrapqty = OrderSpliteService.calEstscrapqty(mftOrderEntry, org);
					// The scrap estimate is computed before the new base quantity and quantity are
					// written to the entry below.
					BigDecimal highlimit = mftOrderEntry.getBigDecimal("rcvinhighlimit");
					// The rate is divided by 100 at scale 4, and the product is then rounded to the
					// base unit's precision. For example, baseQty 100 and rcvinhighlimit 10 at
					// precision 0 give 110.
					BigDecimal inwarmax = baseQty.multiply(BigDecimal.ONE.add(highlimit.divide(BigDecimal.valueOf(100), 4, 4))).setScale(baseUnit.getInt("precision"),
							UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));
					// 若工单明细上控制入库数量，则校验入库上限大等于下推入库基本数量
					boolean iscontrolqty = mftOrderEntry.getBoolean("iscontrolqty");
					if (iscontrolqty) {
						BigDecimal stockqty = mftOrderEntry.getBigDecimal("stockqty");
						if (inwarmax.compareTo(stockqty) < 0) {
							// This appends a message and clears allPassCheck, so this check
							// prevents the save unless partsucess is true.
							allPassCheck = setEntryErrMsd(orderEntryId, entryResponseMsgMap, ResManager
									.loadKDString("控制入库数量时，入库上限基本数量须大于等于下推入库基本数量。", "OrderCommonService_13", "bd-mpdm-business", new Object[0]));
						}
					}

					BigDecimal rcvinlowlimit = mftOrderEntry.getBigDecimal("rcvinlowlimit");
					// Lower inbound limit = baseQty * (1 - rcvinlowlimit/100) at base-unit
					// precision. Example: base 100 with 5 gives 95.
					BigDecimal inwarmin = baseQty
							.multiply(BigDecimal.ONE.subtract(rcvinlowlimit.divide(BigDecimal.valueOf(100), 4, 4))).setScale(baseUnit.getInt("precision"),
									UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));

					BigDecimal repmaxrate = mftOrderEntry.getBigDecimal("repmaxrate");
					// Report limits use the entry quantity and the entry unit's precision.
					// Example: qty 70 with repmaxrate 10 gives 77, and repminrate 10 gives 63.
					BigDecimal repmaxqty = qty.multiply(BigDecimal.ONE.add(repmaxrate.divide(BigDecimal.valueOf(100), 4, 4))).setScale(unit.getInt("precision"),
							UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));

					BigDecimal repminrate = mftOrderEntry.getBigDecimal("repminrate");
					BigDecimal repminqty = qty.multiply(BigDecimal.ONE.subtract(repminrate.divide(BigDecimal.valueOf(100), 4, 4))).setScale(unit.getInt("precision"),
							UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));

					boolean isconreportqty = mftOrderEntry.getBoolean("isconreportqty");
					if (isconreportqty) {
						BigDecimal rptqty = mftOrderEntry.getBigDecimal("rptqty");
						if (repmaxqty.compareTo(rptqty) < 0) {
							// This only appends a message, and allPassCheck is not changed.
							setEntryErrMsd(orderEntryId, entryResponseMsgMap, ResManager
									.loadKDString("控制汇报数量时，拆分后汇报上限数量须大于等于下推汇报数量。", "OrderCommonService_14", "bd-mpdm-business", new Object[0]));
						}
					}

					// Entries whose checks failed are still updated here; the save decision at the
					// end is what keeps them from being stored.
					mftOrderEntry.set("baseqty", baseQty);
					mftOrderEntry.set("estscrapqty", estscrapqty);
					mftOrderEntry.set("inwarmax", inwarmax);
					mftOrderEntry.set("inwarmin", inwarmin);
					mftOrderEntry.set("repmaxqty", repmaxqty);
					mftOrderEntry.set("repminqty", repminqty);

					// planqty and planbaseqty follow the new quantities only for draft (A) or
					// submitted (B) bills.
					if (StringUtils.equals("A", billStatus) || StringUtils.equals("B", billStatus)) {
						mftOrderEntry.set("planqty", qty);
						mftOrderEntry.set("planbaseqty", baseQty);
					}
					// The auxiliary quantity is reduced but not below zero. Example: 5 - 8 gives
					// 0.
					BigDecimal auxptyqty = mftOrderEntry.getBigDecimal("auxptyqty").subtract(changeAuxptyQty)
							.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO
									: mftOrderEntry.getBigDecimal("auxptyqty").subtract(changeAuxptyQty);
					mftOrderEntry.set("auxptyqty", auxptyqty);
				}

				// qty is set last, after the limits are worked out from the local values.
				mftOrderEntry.set("qty", qty);

				// inwarmin :基本单位下限
				// quainwaqty 合格基本单位
				// unquainwaqty 不合格基本单位数量
				// waitcheckqty 待检基本单位数量
				// scrinwaqty 报废基本单位数量
				BigDecimal quainwaQty = mftOrderEntry.getBigDecimal("quainwaqty");
				BigDecimal unQuainwaQty = mftOrderEntry.getBigDecimal("unquainwaqty");
				BigDecimal waitcheckQty = mftOrderEntry.getBigDecimal("waitcheckqty");
				BigDecimal scrinwaqtyQty = mftOrderEntry.getBigDecimal("scrinwaqty");
				BigDecimal inwarminQty = mftOrderEntry.getBigDecimal("inwarmin");
				inwarminQty.compareTo(quainwaQty.add(unQuainwaQty).add(waitcheckQty).add(scrinwaqtyQty));

			}

		}
		// allPassCheck is never reset between orders, so after one failing order nothing is
		// saved unless partsucess is true. The whole orderArr is saved once, after all orders
		// are checked.
		if (partSuccess || allPassCheck) {
			SaveServiceHelper.save(orderArr);
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("--------结束处理工单信息分录信息,response={}----------", response);
		}
		return response;
	}

    /**
     * 设置当前分录异常信息
     * 
     * @param orderEntryId
     * @param entryResponseMsgMap
     * @param errMsg
     * @return
     */
    private static Boolean setEntryErrMsd(Long orderEntryId, Map<Long, String> entryResponseMsgMap,
            String errMsg) {
        // Appends the message followed by "; " to any earlier one, for example "X; Y; ", and
        // always returns false so callers can assign it to allPassCheck.
        entryResponseMsgMap.put(orderEntryId,
                entryResponseMsgMap.getOrDefault(orderEntryId, "") + errMsg + "; ");
        return false;
    }

    /**
     * 设置所有分录异常信息
     * 
     * @param orderEntryIdSet
     * @param entryResponseMsgMap
     * @param errMsg
     * @return
     */
    private static Boolean setEntryErrMsd(Set<Long> orderEntryIdSet,
            Map<Long, String> entryResponseMsgMap,
            String errMsg) {
        // The same append for each id in the set; it also returns false.
        orderEntryIdSet.forEach(x -> entryResponseMsgMap.put(x,
                entryResponseMsgMap.getOrDefault(x, "") + errMsg + "; "));
        return false;
    }

	/**
	 * 根据单据分录id 获取当前可拆分数量
	 * @param orderEntity
	 * @param orderEntryIds
	 * @param separableQty
	 * @return
	 */
	public Map<Long, BigDecimal> calSeparableBaseQty(String orderEntity, Set<Long> orderEntryIds, Map<Long, BigDecimal> separableQty) {
		// Transfer quantities are only queried for pom_mftorder and stay empty for other entities.
		Map<Long, BigDecimal> transferMap= new HashMap<>(16);
		Map<Long, List<DynamicObject>> orderEntryInfos = new HashMap<>(16);

		//查询分录的 交接单量 基本单位
		if ("pom_mftorder".equals(orderEntity)){
			// Filled by queryTransferQtyMap for the given entry ids; the key type is the one used
			// by calPomSeparableBaseQty when it reads the map.
			transferMap= OrderSpliteService.queryTransferQtyMap(orderEntryIds);
		}


		//查询分录对应的工序计划
		Map<Long, DynamicObject> techMap = new HashMap<>(16);
		// One process plan per entry is kept; if several reference the same entry, the last one
		// read wins.
		DynamicObject[] techArr=OrderSpliteService.queryTechBillcol(orderEntryIds);
		for(DynamicObject tech:techArr){
			// The plan's mftentryseq gives the order entry it belongs to.
			long orderEntryId = tech.getDynamicObject("mftentryseq").getLong("id");
			techMap.put(orderEntryId,tech);
		}


		// Only these fields are loaded, and they are the ones read by the split calculation and
		// the unit conversion.
		String selectField = String.join(",", "transactiontype", "material","unit", "baseunit", "baseqty", "rptqty", "stockqty");
		DynamicObject[] orderArr = BusinessDataServiceHelper.load(orderEntity, selectField
				, new QFilter("treeentryentity.id", "in", orderEntryIds).toArray());
		Map<Long, DynamicObject> orderEntryMap= new HashMap<>(16);
		for (DynamicObject order : orderArr) {
			//汇总每个分录上的交易类型 生产订单分录 工序计划
			DynamicObject transactype= order.getDynamicObject("transactiontype");
			DynamicObjectCollection treeEntry = order.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject orderEntry : treeEntry) {
				long orderEntryId = orderEntry.getLong("id");
				orderEntryMap.put(orderEntryId,orderEntry);
				if (orderEntryIds.contains(orderEntryId)) {
					// Position matters: 0 is the transaction type, 1 the entry and 2 the process
					// plan, which may be null.
					List<DynamicObject> entryInfoLists = new LinkedList<>();
					entryInfoLists.add(transactype);
					entryInfoLists.add(orderEntry);
					entryInfoLists.add(techMap.get(orderEntryId));
					orderEntryInfos.put(orderEntryId, entryInfoLists);
				}
			}
		}

		// Base-quantity results keyed by entry id.
		Map<Long, BigDecimal> separableBaseQtyMap = calSeparableBaseQty(orderEntity, orderEntryInfos, transferMap);
		//基本数量转换为分录单位数量
		if (null != separableQty && !separableBaseQtyMap.isEmpty()) {
			// When the caller passes a map, each base result is converted into the entry's unit
			// through the material master and the base unit.
			separableBaseQtyMap.forEach((orderEntryId, separableBaseQty) -> {
				DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
				DynamicObject entryMaterial = orderEntry.getDynamicObject("material");
				// A null material passes a null master to the converter.
				BigDecimal splitQty = BillUnitAndQtytHelper.getDesQtyConv(null == entryMaterial ? null : entryMaterial.getDynamicObject("masterid"),
						orderEntry.getDynamicObject("baseunit"),separableBaseQty,orderEntry.getDynamicObject("unit"));
				separableQty.put(orderEntryId, splitQty);
			});
		}
		return separableBaseQtyMap;
	}

	/**
	 * 根据单据分录id 获取当前可拆分数量
	 * @param orderEntity
	 * @param orderEntryIds
	 * @return
	 */
	public Map<Long, BigDecimal> calSeparableBaseQty(String orderEntity, Set<Long> orderEntryIds) {
		// Passing null skips the unit conversion, so only base quantities are returned.
		return calSeparableBaseQty(orderEntity,orderEntryIds,null);
	}


	/**
	 * 根据交易类型 获取当前可拆分数量
	 * @param orderEntity
	 * @param orderEntryInfos
	 * @param transferMap
	 */
	public Map<Long, BigDecimal> calSeparableBaseQty(String orderEntity, Map<Long, List<DynamicObject>> orderEntryInfos, Map<Long, BigDecimal> transferMap) {
		Map<Long, BigDecimal> separableBaseQty = new HashMap<>(16);
		for (Entry<Long, List<DynamicObject>> entry : orderEntryInfos.entrySet()) {
			Long orderEntryId = entry.getKey();
			List<DynamicObject> orderEntryList = entry.getValue();
			// Entries without the three-part list are skipped and get no value.
			if (null == orderEntryList || orderEntryList.size() < 3) {
				continue;
			}
			DynamicObject transactype = orderEntryList.get(0);
			DynamicObject mftorderEntry = orderEntryList.get(1);
			DynamicObject techbill = orderEntryList.get(2);

			// Only pom_mftorder gets a value; for any other entity the returned map stays empty.
			if ("pom_mftorder".equals(orderEntity)) {
				separableBaseQty.put(orderEntryId, calPomSeparableBaseQty(transactype, mftorderEntry,techbill, transferMap));
			}
		}
		return separableBaseQty;
	}

	/**
	 * 根据交易类型 计算生产订单 当前可拆分数量
	 * @param transactiontype
	 * @param mftorderEntry
	 * @param techBill
	 * @param transferMap
	 * @return
	 */
	public static BigDecimal calPomSeparableBaseQty(DynamicObject transactiontype, DynamicObject mftorderEntry, DynamicObject techBill, Map<Long, BigDecimal> transferMap) {
		// Zero is returned when there is no transaction type.
		BigDecimal separablebaseqty = BigDecimal.ZERO;
		if (null != transactiontype) {
			//取分录的 产品 基本单位主单位,基本数量 , 汇报数量 ,入库数量
			DynamicObject material = mftorderEntry.getDynamicObject("material");
			DynamicObject masteridObj = null == material ? null : material.getDynamicObject("masterid");//产品主数据

			//基本单位主单位
			DynamicObject unit = mftorderEntry.getDynamicObject("unit");
			DynamicObject baseunit = mftorderEntry.getDynamicObject("baseunit");

			// 分录上 基本数量
			BigDecimal baseqty = mftorderEntry.getBigDecimal("baseqty");
			BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
			BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("stockqty");

			// The reported quantity is in the entry unit, so it is converted to base units before
			// it is compared with base quantities.
			BigDecimal rptbaseqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, unit, rptqty, baseunit);
			//是否工序汇报
			boolean isprocedure = transactiontype.getBoolean("isprocedure");
			// For process reporting, the split limit is baseqty minus the largest quantity already
			// taken by reports, stock-in, or any open operation's push reports, transfers plus
			// outsourced output, or entrusted orders.
			if (isprocedure) {
				//1.工序汇报生成
				BigDecimal baseqtyInOrderEntry = mftorderEntry.getBigDecimal("baseqty");
				// The starting floor is max(0, reported base, stocked base); operation quantities
				// can only raise it.
				BigDecimal maxBaseQty = BigDecimal.ZERO.max(rptbaseqty).max(inwarbaseqty);
				List<String> manftechStatusList = new ArrayList<>(10);
				manftechStatusList.add("F");
				manftechStatusList.add("G");

				if (null != techBill) {
					DynamicObjectCollection oprentrys = techBill.getDynamicObjectCollection("oprentryentity");
					for (DynamicObject oprentry : oprentrys) {
						// Operations with status F or G, marked invalid, or null are ignored.
						if (null == oprentry || manftechStatusList.contains(oprentry.getString("oprstatus")) || oprentry.getBoolean("oprinvalid")) {
							continue;
						}
						// 分录上 汇报基本数量---当前工序汇报基本数量--工委外汇报基本数量--交接单基本数量-工序汇报基本数量
						BigDecimal pushreportbaseqty = oprentry.getBigDecimal("pushreportbaseqty");
						// Operations whose pushed report quantity already equals the standard
						// quantity are ignored.
						if (oprentry.getBigDecimal("pushreportqty").compareTo(oprentry.getBigDecimal("oprstandardqty")) == 0) {
							continue;
						} else {
							if (null != pushreportbaseqty) {
								maxBaseQty = maxBaseQty.max(pushreportbaseqty);
							}
							// Transfer quantity comes from the map by operation entry id and
							// defaults to 0.
							BigDecimal transferBaseQty = BigDecimal.ZERO;
							if (null != transferMap) {
								transferBaseQty = null == transferMap.get(oprentry.getLong("id")) ? BigDecimal.ZERO : transferMap.get(oprentry.getLong("id"));
							}
							// Total outsourced base output is added to the transfer quantity
							// before the comparison.
							BigDecimal oprtotaloutbaseqty = oprentry.getBigDecimal("oprtotaloutbaseqty");
							if (null != transferBaseQty && null != oprtotaloutbaseqty) {
								transferBaseQty = transferBaseQty.add(oprtotaloutbaseqty);
							}
							if (null != transferBaseQty) {
								maxBaseQty = maxBaseQty.max(transferBaseQty);
							}
							BigDecimal entrustorderqty = oprentry.getBigDecimal("entrustorderqty");
							if (null != entrustorderqty) {
								maxBaseQty = maxBaseQty.max(entrustorderqty);
							}
						}
					}
				}

				// Example: baseqty 100, reported 20, stocked 30 and one open operation with
				// transfers 40 give 100 - 40 = 60; the value can be negative when the maximum
				// exceeds baseqty.
				separablebaseqty = baseqtyInOrderEntry.subtract(maxBaseQty);
			} else {
				// 2.生产汇报生成
				//1)当前汇报数量上限=分录上基本数量-已汇报基本数量
				//2）当前汇报数量上限=分录上基本数量-已入库基本数量
				separablebaseqty = (baseqty.subtract(rptbaseqty)).min(baseqty.subtract(inwarbaseqty));
			}

		}

		// In the production-report branch the result equals baseqty minus the larger of reported
		// and stocked base quantities. Example: 100, 20 and 30 give min(80, 70) = 70.
		return separablebaseqty;
	}


}
