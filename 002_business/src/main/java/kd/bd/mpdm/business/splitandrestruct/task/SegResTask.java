/*
 * Processes one thread's share of segment-restructure bills: it loads them, orders them by order
 * entry, splits them into batches, and for each batch submits status A bills, audits status B
 * bills and logs status C bills as already restructured, then reports progress. Failures become
 * rows in t_segres_log_detail under logId. Bills whose submit or audit failed have their
 * downstream bills deleted at the end, and the rollback message is appended to their rows.
 * Progress is counted in a distributed cache under taskId_logId behind a distributed lock, so
 * every instance built with the same task and log adds to one count. The latch passed in is
 * counted down on every exit path.
 */
package kd.bd.mpdm.business.splitandrestruct.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.botp.BotpLinkBillDealHelper;
import kd.bd.mpdm.common.utils.BigTaskProcessHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.TaskHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

public class SegResTask implements Runnable {

    private static final Log logger = LogFactory.getLog(SegResTask.class);

    /**
     * Static cache; counts for one key accumulate across all instances with the same taskId and
     * logId.
     */
    private static final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("SegResTaskScheduleExcutor");

    private List<Long> segList;
    private String taskId;
    private Long logId;
    private String cacheKey;

    /**
     * Bill count of the whole task, not of this thread, used as the denominator when reporting
     * progress.
     */
    private long total;
    private CountDownLatch latch;
    private StringBuilder errors;
    /** 单据分开执行个数 */
    private int optBatchCount = 100000;

    public SegResTask(CountDownLatch latch, StringBuilder errors, String taskId, Long logId, List<Long> segList,
        int total) {
        this.latch = latch;
        this.segList = segList;
        this.taskId = taskId;
        this.logId = logId;
        this.cacheKey = taskId + "_" + logId;
        this.total = total;
        this.errors = errors;
    }

    /**
     * 当一个对象被当做一个线程启动的时候运行的方法
     */
    @Override
    public void run() {
        // The log id reaches the submit and audit operations as the option variable SegResLogId.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("SegResLogId", logId + "");
        // 进度上报每批次个数
        int reportCount = Integer.getInteger("mmc.segres.report.batchcount", 50);
        try {
            DynamicObject[] segResBills = BusinessDataServiceHelper.load("pom_segresbill",
                "id,billstatus,segmentrestructurtype,billno,pbordernumber,pborderid,pborderentryid,pbmaterial",
                new QFilter[]{new QFilter("id", "in", segList)});
            // The map is shared by every step and updated in place, so bills submitted in a batch
            // are seen as B by that batch's audit step.
            Map<Long, DynamicObject> segResBillMap = Arrays.stream(segResBills)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            // Must run before batching, because it may lower optBatchCount to 1.
            List<Long> sortedSegList = sortByEntryId(segList, segResBills);
            // With the defaults, min(100000, 50) gives batches of 50, so 120 bills become 50, 50
            // and 20; if sortByEntryId set optBatchCount to 1, each bill becomes its own batch.
            List<List<Long>> batchTask = SegResTaskScheduleExcutor.splitListIntoBatches(sortedSegList,
                Math.min(optBatchCount, reportCount));
            List<Long> failIds = new ArrayList<>(batchTask.size());
            // Progress is reported after every batch, even one that threw; failed ids from all
            // batches are rolled back together after the loop.
            for (List<Long> subIds : batchTask) {
                // A stop request ends the loop between batches; completed batches stay, and the
                // failures gathered so far are still rolled back.
                if (TaskHelper.isStop(taskId)) {
                    break;
                }
                // Submit runs before audit so that bills just moved to B are audited in the same
                // batch.
                try {
                    // 提交
                    failIds.addAll(dealAStatus(subIds, segResBillMap, operateOption));
                    // 审核
                    failIds.addAll(dealBStatus(subIds, segResBillMap, operateOption));
                    // 已改制
                    dealCStatus(subIds, segResBillMap);
                } catch (Exception e) {
                    // Ids of a batch that threw are not added to failIds, so their downstream
                    // bills are not deleted by the rollback.
                    dealRestBill(subIds, segResBillMap, e);
                } finally {
                    // 进度上报
                    reportProgress(taskId, total, subIds.size());
                }
            }
            // 回滚改制的单据
            rollbackSegResBills(failIds);
        } catch (Exception e) {
            // Reached for failures outside the batch loop, such as loading, sorting or rollback;
            // the trace goes to the caller's shared error buffer.
            logger.error("SegResTask run error", e);
            // 异常记录下来
            errors.append(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            // 利用线程计数器辅助判断任务是否结束
            latch.countDown();
        }
    }

    /**
     * Deletes the bills linked downstream of the failed bills, except pom_segres_log_order, with
     * SegResLogId passed empty; a non-empty result text is appended to the failed bills' log rows.
     */
    private void rollbackSegResBills(List<Long> failIds) {
        List<String> excludeNumber = new ArrayList<>(8);
        excludeNumber.add("pom_segres_log_order");
        Map<String, String> opParam = new HashMap<>();
        opParam.put("SegResLogId", "");
        // 删除下游单据
        String rollbackResult =
            BotpLinkBillDealHelper.deleteAllDownLink(true, true, "pom_segresbill",
            failIds.toArray(new Long[0]), excludeNumber, opParam);
        // 回滚信息更新到日志明细
        if (StringUtils.isNotEmpty(rollbackResult)) {
            updateSegResLogMsg(failIds, rollbackResult);
        }
    }

    /**
     * Submits the A bills of the batch, marks the ones that succeeded as B in the shared map, and
     * returns the rest; e.g. A bills 1, 2, 3 with 1 and 3 submitted returns [2].
     */
    private List<Long> dealAStatus(List<Long> subIds, Map<Long, DynamicObject> segResBillMap,
        OperateOption operateOption) {
        List<Long> failIds = new ArrayList<>(subIds.size());
        List<Long> aStatusSubIds = subIds.stream().filter(
                k -> "A".equals(segResBillMap.get(k).getString("billstatus")))
            .collect(Collectors.toList());
        if (!aStatusSubIds.isEmpty()) {
            OperationResult submitResult =
                OperationServiceHelper.executeOperate("submit", "pom_segresbill",
                    aStatusSubIds.toArray(), operateOption);
            List<Object> successPkIds = submitResult.getSuccessPkIds();
            successPkIds.forEach(k -> segResBillMap.get((Long) k).set("billstatus", "B"));
            failIds = aStatusSubIds.stream().filter(k -> !successPkIds.contains(k)).collect(Collectors.toList());
            // Rows are written only when the whole operation reports failure.
            if (!submitResult.isSuccess()) {
                recordLog(logId, "B", failIds, segResBillMap, submitResult);
            }
        }
        return failIds;
    }

    /**
     * Audits the B bills of the batch; failures are computed and logged only when the audit fails
     * and its custom data dealLogStatus is not "END", otherwise the returned list is empty.
     */
    private List<Long> dealBStatus(List<Long> subIds, Map<Long, DynamicObject> segResBillMap,
        OperateOption operateOption) {
        List<Long> failIds = new ArrayList<>(subIds.size());
        List<Long> bStatusSubIds = subIds.stream().filter(
                k -> "B".equals(segResBillMap.get(k).getString("billstatus")))
            .collect(Collectors.toList());
        if (!bStatusSubIds.isEmpty()) {
            OperationResult auditResult =
                OperationServiceHelper.executeOperate("audit", "pom_segresbill",
                    bStatusSubIds.toArray(), operateOption);
            if (!auditResult.isSuccess() && !"END".equals(auditResult.getCustomData().get("dealLogStatus"))) {
                List<Object> successPkIds = auditResult.getSuccessPkIds();
                failIds = bStatusSubIds.stream().filter(k -> !successPkIds.contains(k)).collect(Collectors.toList());
                recordLog(logId, "B", failIds, segResBillMap, auditResult);
            }
        }
        return failIds;
    }

    /**
     * Bills already in status C are not operated on; each gets a fixed message row and none is
     * added to the failed ids.
     */
    private void dealCStatus(List<Long> subIds, Map<Long, DynamicObject> segResBillMap) {
        List<Long> cStatusSubIds =
            subIds.stream().filter(k -> "C".equals(segResBillMap.get(k).getString("billstatus")))
                .collect(Collectors.toList());
        if (!cStatusSubIds.isEmpty()) {
            OperationResult operationResult = new OperationResult();
            operationResult.setMessage(ResManager.loadKDString("已改制单据不可以再次改制。", "SegResTask_3",
                "bd-mpdm-business", new Object[0]));
            recordLog(logId, "B", cStatusSubIds, segResBillMap, operationResult);
        }
    }

    /**
     * Writes one detail row per failed id. Each row's description is that bill's own error
     * messages, or, when it has none, the overall message followed by every error message of the
     * result.
     */
    private void recordLog(Long logId, String status, List<Long> failIds, Map<Long, DynamicObject> segResBillMap,
        OperationResult operationResult) {
        Map<Long, StringBuilder> entryErrors = new HashMap<>();
        StringBuilder allErrDetail = new StringBuilder();
        allErrDetail.append(operationResult.getMessage() != null ? operationResult.getMessage() : "");
        for (IOperateInfo errInfo : operationResult.getAllErrorOrValidateInfo()) {
            String entryMsg = errInfo.getMessage() != null ? errInfo.getMessage() : "";
            // Errors without a primary key are grouped under key 0.
            Long pk = errInfo.getPkValue() != null ? (Long) errInfo.getPkValue() : 0L;

            DynamicObject segBill = segResBillMap.get(pk);
            // Strips the bill number and full-width colon; e.g. with bill number X1 the message
            // "X1：库存不足" becomes "库存不足".
            if (segBill != null && entryMsg.contains(segBill.get("billno") + "：")) {
                entryMsg = entryMsg.replace(segBill.get("billno") + "：", "");
            }
            entryErrors.computeIfAbsent(pk, k -> new StringBuilder()).append(entryMsg);
            allErrDetail.append(entryMsg);
        }
        List<DynamicObject> segResBills = new ArrayList<>(segResBillMap.size());
        for (Long failId : failIds) {
            segResBills.add(segResBillMap.get(failId));
        }
        String inserSql =
            "INSERT INTO t_segres_log_detail "
                + " (fid, fentryid,  frestructurtype, fsegresbillno,"
                + " forderbillno,"
                + " forderentryseq,fmaterial , fstatus,fdesc,fsegresid,forderid,ftraceid ) "
                + "VALUES(?, ?,  ?, ?, ?, ?,  ?,  ?, ?,?,?,?)";
        List<Object[]> insertMulparams = new ArrayList<>(16);
        for (DynamicObject segResBill : segResBills) {
            Long segResId = segResBill.getLong("id");
            DynamicObject orderEntryObj = segResBill.getDynamicObject("pborderentryid");
            String orderEntrySeq = orderEntryObj != null ? orderEntryObj.getString("entryseq") : "";
            DynamicObject material = segResBill.getDynamicObject("pbmaterial");
            long materialId = material != null ? material.getLong("id") : 0L;
            String entryDesc = entryErrors.get(segResId) != null ? entryErrors.get(segResId).toString() : allErrDetail
                .toString();
            // Cut to the first 2000 characters; a text of exactly 2000 is unchanged.
            entryDesc = entryDesc.length() >= 2000 ? entryDesc.substring(0, 2000) : entryDesc;
            long orderId = segResBill.getLong("pborderid");
            // Values follow the column order: fid is the log id, fentryid a newly generated id,
            // and fstatus the passed status.
            insertMulparams.add(new Object[]{logId, ID.genLongId(),
                segResBill.getString("segmentrestructurtype"), segResBill.getString("billno"),
                segResBill.getString("pbordernumber"), orderEntrySeq, materialId, status,
                entryDesc, segResId, orderId, RequestContext.get().getTraceId()});
        }
        // An empty failed-id list writes nothing.
        if (!insertMulparams.isEmpty()) {
            DB.executeBatch(new DBRoute("scm"), inserSql, insertMulparams);
        }
    }

    /**
     * 处理进度
     *
     * @param taskId 任务ID
     * @param total  总个数
     * @param dealCount 当前处理个数
     */
    private void reportProgress(String taskId, long total, int dealCount) {
        // Progress is counted under the lock, waiting for it while another task holds it.
        try (DLock dLock = DLock.create("lock" + cacheKey)) {
            dLock.lock();
            // incrBy returns the new running total of all instances sharing the key, not this
            // batch's count.
            long currentCount = cache.incrBy(cacheKey, dealCount);
            String title = String.format(ResManager.loadKDString("已处理 %1$s/%2$s 张单据。", "SegResTask_1",
                "bd-mpdm-business", new Object[0]), currentCount, total);
            // The ratio is cut to two decimals before scaling, e.g. 37 of 120 gives 0.30,
            // shown as 30. Reaching 100 marks the task complete.
            BigDecimal process = new BigDecimal(currentCount + "")
                .divide(new BigDecimal(total + ""), 2, RoundingMode.DOWN).multiply(new BigDecimal("100"));
            // Because the ratio is rounded down, only a count reaching the total completes the
            // task; e.g. 119 of 120 gives 0.99, reported as running at 99.
            if (process.intValue() >= 100) {
                BigTaskProcessHelper.hasComplete(taskId, ResManager.loadKDString("分割改制任务处理完毕", "SegResTask_2",
                    "bd-mpdm-business", new Object[0]));
            } else {
                BigTaskProcessHelper.hasRunning(taskId, process.intValue(), title);
            }
        }
    }

    /**
     * Logs the exception trace only for bills of the failed batch that have no detail row in this log yet, so
     * bills already logged keep their own message.
     */
    private void dealRestBill(List<Long> subs, Map<Long, DynamicObject> segResBillMap, Exception e) {
        List<Long> existSubs = new ArrayList<>();
        SqlBuilder querySql = new SqlBuilder();
        // Only rows of this log whose bill id is in the failed batch are read.
        querySql.append("select fsegresid from t_segres_log_detail where fid = ? and ", new Object[]{logId});
        querySql.appendIn("fsegresid", subs.toArray());
        try (DataSet dataSet = DB.queryDataSet("dealRestBill", new DBRoute("scm"), querySql)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                long segResId = next.getLong("fsegresid");
                existSubs.add(segResId);
            }
        }
        List<Long> noReportSubs = subs.stream().filter(k -> !existSubs.contains(k)).collect(Collectors.toList());
        OperationResult operationResult = new OperationResult();
        operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
        // Bills already logged are left out, so they keep the message written by the submit, audit
        // or status C step.
        recordLog(logId, "B", noReportSubs, segResBillMap, operationResult);
    }

    /**
     * Groups bills by order entry id, or an empty string when the entry is missing, and puts each
     * group's ids next to each other, so bills of one entry tend to fall in the same batch; groups
     * come in the grouping map's order, not sorted.
     */
    private List<Long> sortByEntryId(List<Long> segResIds, DynamicObject[] segResBills) {
        List<Long> sortedSegResIds = new ArrayList<>(segResIds.size());
        Map<String, List<DynamicObject>> orderEntryGroupObjs = Arrays.stream(segResBills)
            .collect(Collectors.groupingBy(k -> {
                DynamicObject orderEntryObj =
                    k.getDynamicObject("pborderentryid");
                String orderEntryId =
                    orderEntryObj != null ? orderEntryObj.getString("id") : "";
                return orderEntryId;
            }));
        int maxGroup = 0;
        for (List<DynamicObject> orderEntryGroupObj : orderEntryGroupObjs.values()) {
            maxGroup = Math.max(maxGroup, orderEntryGroupObj.size());
            sortedSegResIds.addAll(
                orderEntryGroupObj.stream().map(k -> k.getLong("id")).collect(Collectors.toList()));
        }
        // Changes optBatchCount as a side effect; e.g. with the default limit 5, four bills on
        // four different entries give batches of one bill each, while five such bills keep the
        // normal batch size.
        int singleLimit = Integer.getInteger("mmc.segres.report.single.limit", 5);
        // 如果所有的订单行只有一个，且总单据数不多，那就一个单据一个事务
        if (maxGroup == 1 && segResBills.length < singleLimit) {
            optBatchCount = 1;
        }
        return sortedSegResIds;
    }

    /**
     * Appends the rollback message to every existing detail row of the failed bills in this log, cut to 2000
     * characters. Bills without a row are not touched.
     */
    private void updateSegResLogMsg(List<Long> failIds, String rollbackErrorMsg) {
        Map<Long, String> segResIdMsgMap = new HashMap<>();
        SqlBuilder query = new SqlBuilder();
        // Rows are collected by their own entry id, so a bill with several rows in this log has
        // each of them updated.
        query.append("select fentryid,fdesc from t_segres_log_detail where fid = ? and ", new Object[]{logId});
        query.appendIn("fsegresid", failIds.toArray());
        try (DataSet dataSet = DB.queryDataSet("updateSegResLogMsg", new DBRoute("scm"), query)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String desc = next.getString("fdesc") + rollbackErrorMsg;
                segResIdMsgMap.put(next.getLong("fentryid"),
                    desc.length() > 2000 ? desc.substring(0, 2000) : desc);
            }
        }
        if (!segResIdMsgMap.isEmpty()) {
            // Each update targets one detail row by its entry id.
            String updateSql = "update t_segres_log_detail set fdesc=? where fentryid=?";
            List<Object[]> updateMulparams = new ArrayList<>(10);
            for (Map.Entry<Long, String> entry : segResIdMsgMap.entrySet()) {
                updateMulparams.add(new Object[]{entry.getValue(), entry.getKey()});
            }
            DB.executeBatch(new DBRoute("scm"), updateSql, updateMulparams);
        }
    }
}
