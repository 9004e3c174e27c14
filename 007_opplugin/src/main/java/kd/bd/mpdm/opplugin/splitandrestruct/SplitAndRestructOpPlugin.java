/*
 * Runs the split-and-restructure operation on a batch of restructure bills before the operation's
 * transaction. It first fills each bill's preceding-operation field from manufacturing route data
 * (sfc_manftech) and saves the bills. It then groups the bills by product type and passes each
 * group to SplitAndRestructHelper, which returns responses keyed by restructure type. The
 * responses become log records: batch SQL rows in t_segres_log_detail when the operation option
 * carries SegResLogId, otherwise one saved log bill per product type. A failed group or entry
 * cancels the operation with its message; onPreparePropertys must list the fields these steps
 * read.
 */
package kd.bd.mpdm.opplugin.splitandrestruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Operation plugin whose work all happens in beforeExecuteOperationTransaction, using the fields
 * requested in onPreparePropertys.
 */
public class SplitAndRestructOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Each key added here makes the platform load that field on the data entities, because the
        // product type, restructure type, order entry sequence, material, order number and id, and
        // the split operation fields are all read later in this class.
        e.getFieldKeys().add("producttype");
        e.getFieldKeys().add("segmentrestructurtype");
        e.getFieldKeys().add("pborderentryid.entryseq");
        e.getFieldKeys().add("pbmaterial");
        e.getFieldKeys().add("pbordernumber");
        e.getFieldKeys().add("pborderid");
        e.getFieldKeys().add("remainingqtysr");
        e.getFieldKeys().add("pasplitoprno");
        e.getFieldKeys().add("papresplitoprno");
    }

    /**
     * 执行操作实现
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // With null or empty input nothing is split, saved or logged, and no dealLogStatus is
        // written.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        //设置拆分前一道工序
        setPapreSplitOprnoValue(dataEntities);
        // The type name of the first bill is passed to every helper call, so all bills in one call
        // are treated as one entity type.
        String splitAndRestructEntity = dataEntities[0].getDynamicObjectType().getName();
        // <产品类型,<重排类型,响应>>
        Map<String, Map<String, SplitAndRestructResponse>> responseGroup = new HashMap<>(16);
        // 按产品类型分组
        Map<String, List<DynamicObject>> productTypeGroup =
                Arrays.stream(dataEntities).collect(Collectors.groupingBy(x -> x.getString("producttype")));

        // A new helper is used for each product type. Its map from restructure type to response is
        // stored under the product type, so the result handlers can find a bill's response by its
        // two grouping keys.
        productTypeGroup.forEach((productType, productTypeDatas) -> {
            // 1、批量拆分重排
            SplitAndRestructHelper helper = new SplitAndRestructHelper();
            responseGroup.put(productType,
                    helper.batchSplitAndRestruct(productType, productTypeDatas, splitAndRestructEntity));
        });
        // 2. 处理结果
        if (getOption().containsVariable("SegResLogId")) {
            // dealLogStatus becomes END only after dealResultBigTask returns, so an exception
            // while writing the rows leaves BEGIN in the operation result's custom data.
            getOperationResult().getCustomData().put("dealLogStatus", "BEGIN");
            dealResultBigTask(getOption().getVariableValue("SegResLogId"), productTypeGroup, responseGroup, e);
            getOperationResult().getCustomData().put("dealLogStatus", "END");
        } else {
            // Without a log id, results are recorded as log bills instead of SQL rows.
            dealResult(productTypeGroup, responseGroup, e);
        }

    }
    /**
     * 设置拆分前一道工序
     **/
    private void setPapreSplitOprnoValue(DynamicObject[] dataEntities){

        // Maps each split operation entry id to its operation number text; bills that share a
        // split entry collapse to one key.
        Map<Long,String> pasplitoprnoIdAndOprno = new HashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            pasplitoprnoIdAndOprno.put(dataEntity.getLong("pasplitoprno.id"),dataEntity.getString("pasplitoprno.oprno"));
        }
        //<拆分工序分录id，前一道工序分录id>
        Map<Long,Long> manftechEntryIdAndPaEntryId = getManftechEntryIdAndPaEntryId(pasplitoprnoIdAndOprno);
        for (DynamicObject dataEntity : dataEntities) {
            // The lookup gives null when no preceding entry was found, and the field is then set
            // to null for that bill.
            dataEntity.set("papresplitoprno_id",manftechEntryIdAndPaEntryId.get(dataEntity.getLong("pasplitoprno.id")));
        }
        // The bills are saved with the new value before any splitting runs.
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * Returns a map from split entry id to the id of the operation entry with the next lower
     * operation number on the same route. The first query finds each split entry's parent route.
     * The second loads every candidate entry of those routes. The loop then picks, for each split
     * entry, the largest number below its own.
     */
    private Map<Long,Long> getManftechEntryIdAndPaEntryId(Map<Long,String> pasplitoprnoIdAndOprno){
        Map<Long,Long> manftechEntryIdAndPaEntryId = new HashMap<>(pasplitoprnoIdAndOprno.size());
        Map<Long,Long> manftechEntryIdAndId = new HashMap<>();
        Map<Long,Integer> manftechEntryIdAndOprno = new HashMap<>();
        Set<Long> oprentryentityIds = new HashSet<>(pasplitoprnoIdAndOprno.keySet());
        try(DataSet ds  = QueryServiceHelper.queryDataSet("query-sfc_manftech","sfc_manftech",
                "oprentryentity.id,id", new QFilter("oprentryentity.id", "in", oprentryentityIds).toArray(),null)){
            for (Row row : ds) {
                Long oprentryentityId = row.getLong("oprentryentity.id");
                Long id = row.getLong("id");
                if (oprentryentityIds.contains(oprentryentityId)) {
                    // Keyed by split entry id, so several split entries of the same manftech are
                    // all kept.
                    manftechEntryIdAndId.put(oprentryentityId,id);
                    // Integer.parseInt throws NumberFormatException for a non-numeric operation
                    // number; numbers are compared as integers, so 9 comes before 10.
                    manftechEntryIdAndOprno.put(oprentryentityId, Integer.parseInt(pasplitoprnoIdAndOprno.get(oprentryentityId)));
                }
            }
        }
        Map<Long, Set<Integer>> manftechIdAndOprnos = new HashMap<>();
        Map<String,Long> idAndOprno2EntryId = new HashMap<>();
        List<QFilter> qfilters = new ArrayList<>(3);
        qfilters.add(new QFilter("id", "in", new HashSet<>(manftechEntryIdAndId.values())));
        // Only entries with oprinvalid 0 and a status other than F or G become candidates, so the
        // split entry itself may be missing from the results.
        qfilters.add(new QFilter("oprentryentity.oprinvalid", "=", "0"));
        qfilters.add(new QFilter("oprentryentity.oprstatus", "not in", new String[]{"F", "G"}));
        try(DataSet ds  = QueryServiceHelper.queryDataSet("query-sfc_manftech","sfc_manftech",
                "oprentryentity.id,id,oprentryentity.seq,oprentryentity.oprno",
                qfilters.toArray(new QFilter[3]),"id,oprentryentity.seq,oprentryentity.oprno")){
            for (Row row : ds) {
                Long id = row.getLong("id");
                Long entryId = row.getLong("oprentryentity.id");
                String oprno = row.getString("oprentryentity.oprno");
                // Keyed by route id and operation number text, for example "1001-20", so the loop
                // below can map a chosen number back to its entry id.
                idAndOprno2EntryId.put(id+"-"+oprno,entryId);
                manftechIdAndOprnos.computeIfAbsent(id,k->new HashSet<>()).add(Integer.parseInt(oprno));
            }

        }
        for (Map.Entry<Long, Long> entry : manftechEntryIdAndId.entrySet()) {
            Long id = entry.getValue();
            Set<Integer> oprnos = manftechIdAndOprnos.get(id);
            Integer targetOprno = manftechEntryIdAndOprno.get(entry.getKey());
            // 找到小于目标工序号的最大工序号
            Integer target = findLargestSmallerElement(oprnos, targetOprno);
            if (target == null) {
                // When there is no lower number, the split entry's own number is used. The
                // preceding entry is then the split entry itself if it is a candidate; otherwise
                // the lookup below gives null.
                target = targetOprno;
            }
            manftechEntryIdAndPaEntryId.put(entry.getKey(),idAndOprno2EntryId.get(id+"-"+target));
        }
        return  manftechEntryIdAndPaEntryId;
    }

    /**
     * Uses TreeSet.lower to return the greatest element strictly below target. Returns null for a
     * null or empty set, or when no element is smaller than target.
     */
    private <T extends Comparable<T>> T findLargestSmallerElement(Set<T> set, T target) {
        if (set == null || set.isEmpty()) {
            return null;
        }

        TreeSet<T> sortedSet = new TreeSet<>(set);
        return sortedSet.lower(target);
    }


    /**
     * 处理大单据分离结果
     */
    private void dealResultBigTask(String logId, Map<String, List<DynamicObject>> productTypeGroup,
                                   Map<String, Map<String, SplitAndRestructResponse>> responseGroup,
                                   BeforeOperationArgs e){

        // Each bill gives one row of 15 parameters in column order. fid is the parsed log id,
        // fentryid is a newly generated id, and ftraceid is the current request's trace id;
        // Long.parseLong throws if the log id is not numeric.
        String inserSql = "INSERT INTO t_segres_log_detail  (fid, fentryid,  frestructurtype, fsegresbillno, forderbillno, forderentryseq,fmaterial , fstatus,fdesc,fsegresid,forderid,fneworderbillno,fneworderid,fnewordertype,ftraceid)"
                + " VALUES(?, ?,  ?, ?, ?, ?,  ?,  ?, ?,?,?,?,?,?,? )";
        List<Object[]> insertMulparams = new ArrayList<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : productTypeGroup.entrySet()) {
            String productType = entry.getKey();
            List<DynamicObject> productTypeDatas = entry.getValue();
            Map<String, SplitAndRestructResponse> restructTypeResponse = responseGroup.get(productType);
            Map<String, List<DynamicObject>> sAndRGroup = productTypeDatas.stream()
                    .collect(Collectors.groupingBy(x -> x.getString("segmentrestructurtype")));
            for (Map.Entry<String, List<DynamicObject>> sAndRGroupEntry : sAndRGroup.entrySet()) {
                String segmentRestructurType = sAndRGroupEntry.getKey();
                String status =  "A";
                String message = "";
                // The response is used without a null check, so the helper must return one for
                // every restructure type in the group.
                SplitAndRestructResponse response = restructTypeResponse.get(segmentRestructurType);
                Map<Long, Boolean> entryResponse = response.getEntryResultMap();
                Map<Long, List<String>> entryResponseMsg = response.getEntryMessageMap();
                Boolean allRs = response.getResult();
                // status is shared by the whole restructure-type group and turns "B" when the
                // group as a whole fails.
                if (!allRs) {
                    status = "B";
                    message = response.getMessage() != null ? response.getMessage() : "";
                    // Every failure calls setCancelMessage, so the message finally kept is that of
                    // the last failure recorded.
                    e.setCancel(true);
                    e.setCancelMessage(message);
                }
                List<DynamicObject> restructObjs = sAndRGroupEntry.getValue();
                for (DynamicObject restructObj : restructObjs) {
                    Long segResId = restructObj.getLong("id");
                    DynamicObject material = restructObj.getDynamicObject("pbmaterial");
                    long materialId = material != null ? material.getLong("id") : 0L;
                    DynamicObject orderEntryObj = restructObj.getDynamicObject("pborderentryid");
                    long orderEntryId = orderEntryObj != null ? orderEntryObj.getLong("id") : 0L;
                    String orderEntrySeq = (orderEntryObj != null ? orderEntryObj.getString("entryseq") : "");
                    long orderId = restructObj.getLong("pborderid");
                    // Type "A" results are keyed by the restructure bill id and other types by the
                    // order entry id, which is 0 when the bill has no order entry.
                    long responseKey = segmentRestructurType.equals("A") ? segResId : orderEntryId;
                    String errorMsg = message;
                    String entryStatus = status;
                    // An entry missing from the result map keeps the group status. Only an
                    // explicit false marks it "B" and appends its own messages to the group
                    // message.
                    if (entryResponse.containsKey(responseKey) && !entryResponse.get(responseKey)) {
                        entryStatus = "B";
                        errorMsg = contact(message, entryResponseMsg.get(responseKey));
                        e.setCancel(true);
                        if (StringUtils.isNotEmpty(errorMsg)) {
                            e.setCancelMessage(errorMsg);
                        }
                    }

                    String newOrderBillNO = "";
                    long newOrderId = 0L;
                    String newOrderType = "";
                    // New order data is recorded only for successful entries and is looked up by
                    // bill id. Entries without a new order keep empty text and 0.
                    if ("A".equals(entryStatus)) {
                        DynamicObject newOrder = (DynamicObject) response.getSegResNewOrderMap().get(segResId);
                        if (newOrder != null) {
                            newOrderBillNO = newOrder.getString("billno");
                            newOrderId = newOrder.getLong("id");
                            newOrderType = newOrder.getDataEntityType().getName();
                        }
                    }
                    // The description is cut to its first 2000 characters.
                    insertMulparams.add(new Object[]{Long.parseLong(logId), ID.genLongId(),
                            segmentRestructurType, restructObj.getString("billno"),
                            restructObj.getString("pbordernumber"), orderEntrySeq,
                            materialId,  entryStatus, errorMsg.length() > 2000 ? errorMsg.substring(0, 2000) : errorMsg,
                            segResId, orderId, newOrderBillNO, newOrderId,    newOrderType,
                            RequestContext.get().getTraceId()});
                }
            }
        }


        if (!insertMulparams.isEmpty()) {
            // All rows are inserted in one batch on the "scm" route after every group is
            // processed, including rows for failures that cancelled the operation.
            DB.executeBatch(new DBRoute("scm"), inserSql, insertMulparams);
        }
    }



    /**
     * 处理分离结果
     **/
    private void dealResult(Map<String, List<DynamicObject>> productTypeGroup,
                            Map<String, Map<String, SplitAndRestructResponse>> responseGroup,
                            BeforeOperationArgs e) {

        // One log bill is built per product type and saved at the end.
        List<DynamicObject> logBills = new ArrayList<>(productTypeGroup.size());
        for (Map.Entry<String, List<DynamicObject>> entry : productTypeGroup.entrySet()) {
            String productType = entry.getKey();
            List<DynamicObject> productTypeDatas = entry.getValue();
            Map<String, SplitAndRestructResponse> restructTypeResponse = responseGroup.get(productType);
            DynamicObject logBill =
                    new DynamicObject(MetadataServiceHelper.getDataEntityType(getLogEntityName(productType)));
            logBill.set("billno", ID.genStringId());
            // 单据状态设为C
            logBill.set("billstatus", "C");
            logBill.set("creator", RequestContext.get().getCurrUserId());
            logBills.add(logBill);
            DynamicObjectCollection logEntrys = logBill.getDynamicObjectCollection("entryentity");
            // <重排类型,list<重排单对象>>
            Map<String, List<DynamicObject>> sAndRGroup = productTypeDatas.stream()
                    .collect(Collectors.groupingBy(x -> x.getString("segmentrestructurtype")));
            for (Map.Entry<String, List<DynamicObject>> sAndRGroupEntry : sAndRGroup.entrySet()) {
                String segmentRestructurType = sAndRGroupEntry.getKey();
                String status = "A";
                String message = "";
                SplitAndRestructResponse response = restructTypeResponse.get(segmentRestructurType);
                Map<Long, Boolean> entryResponse = response.getEntryResultMap();
                Map<Long, List<String>> entryResponseMsg = response.getEntryMessageMap();
                Boolean allRs = response.getResult();
                if (!allRs) {
                    status = "B";
                    message = response.getMessage() != null ? response.getMessage() : "";
                    e.setCancel(true);
                    e.setCancelMessage(message);
                }

                List<DynamicObject> restructObjs = sAndRGroupEntry.getValue();
                for (DynamicObject restructObj : restructObjs) {
                    // Each restructure bill becomes one entry line of its product type's log bill.
                    DynamicObject logEntry = logEntrys.addNew();
                    logEntry.set("segmentrestructurtype", segmentRestructurType);
                    logEntry.set("segresbillno", restructObj.getString("billno"));
                    DynamicObject material = restructObj.getDynamicObject("pbmaterial");
                    logEntry.set("material", material);
                    long materialId = material != null ? material.getLong("id") : 0L;

                    logEntry.set("orderbillno", restructObj.getString("pbordernumber"));
                    DynamicObject orderEntryObj = restructObj.getDynamicObject("pborderentryid");
                    // The sequence is null when there is no order entry, whereas the SQL path
                    // writes empty text.
                    logEntry.set("orderentryseq", orderEntryObj != null ? orderEntryObj.getString("entryseq") : null);
                    long orderEntryId = orderEntryObj != null ? orderEntryObj.getLong("id") : 0L;

                    // In this path type "A" results are keyed by the restructure bill id, as in the
                    // large-task path.
                    long responseKey = segmentRestructurType.equals("A") ? restructObj.getLong("id") : orderEntryId;
                    String errorMsg = message;
                    String entryStatus = status;
                    if (entryResponse.containsKey(responseKey) && !entryResponse.get(responseKey)) {
                        entryStatus = "B";
                        errorMsg = contact(message, entryResponseMsg.get(responseKey));
                        e.setCancel(true);
                        if (StringUtils.isNotEmpty(errorMsg)) {
                            e.setCancelMessage(errorMsg);
                        }
                    }
                    logEntry.set("status", entryStatus);
                    // Same 2000-character cut as in the SQL path.
                    logEntry.set("desc", errorMsg.length() > 2000 ? errorMsg.substring(0, 2000) : errorMsg);
                }
            }

        }
        // 批量保存
        if (!logBills.isEmpty()) {
            // All log bills are saved in one call, whether or not a failure set the cancel flag,
            // so failures are logged too.
            SaveServiceHelper.save(logBills.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 获取日志实体名字
     **/
    private String getLogEntityName(String productType) {
        // The product type is not used; every log bill is created as pom_segres_log_order.
        return "pom_segres_log_order";
    }

    /**
     * 连接消息
     **/
    private String contact(String mainMsg, List<String> entryMsg) {
        // Joins the group message and the entry messages with newlines. For example, "Failed" with
        // ["a", "b"] gives "Failed\na\nb". An empty main message with null entries gives "", and
        // "Failed" with null entries gives "Failed\n".
        StringBuilder rs = new StringBuilder(mainMsg);
        if (rs.length() > 0) {
            rs.append("\n");
        }
        if (entryMsg != null) {
            StringJoiner joiner = new StringJoiner("\n");
            entryMsg.forEach(joiner::add);
            rs.append(joiner);
        }
        return rs.toString();
    }

}
