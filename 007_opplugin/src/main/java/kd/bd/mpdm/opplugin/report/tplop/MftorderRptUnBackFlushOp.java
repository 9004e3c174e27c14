/*
 * Undoes the backflush for the summary entries that a user picks on a production or process report
 * bill, after that bill's own operation has run. It reads the picked entry ids from the operation
 * option, keeps only those that belong to the loaded bills, and finds the requisition bills whose
 * entries point back to them. Each requisition is unaudited and then deleted in batches, and each
 * failure is keyed back to its report entry. Entries with no failure have their backflush status
 * reset and are sent to the inventory close service, while failures are gathered into one message
 * that is thrown at the end.
 */
package kd.bd.mpdm.opplugin.report.tplop;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Runs as an operation plugin, so the platform calls onPreparePropertys before the bills are
 * loaded and afterExecuteOperationTransaction after the operation itself.
 */
public class MftorderRptUnBackFlushOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(MftorderRptUnBackFlushOp.class);
    // 支持反倒冲的来源实体
    public static Map<String, String> entityMap = new HashMap<>();
    // 初始化配置实体
    static {
        // Only the keys are read, through containsKey, so each value simply repeats its key.
        entityMap.put("sfc_processreportbill", "sfc_processreportbill");
        entityMap.put("pom_mftorderreport", "pom_mftorderreport");
        entityMap.put("prop_mftorderreport", "prop_mftorderreport");
        entityMap.put("prop_processreportbill", "prop_processreportbill");      
    }

    /**
     * Asks the platform to load the entry fields read later: seq and billno for error text,
     * mftentryid for production report sources and manufactureentryid for process report sources.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sumentry");
        fieldKeys.add("sumentry.mftentryid");
        fieldKeys.add("sumentry.completbsqty");
        fieldKeys.add("sumentry.seq");
        fieldKeys.add("sumentry.manufactureentryid");
        fieldKeys.add("sumentry.backflushstatus");
        fieldKeys.add("billno");
        fieldKeys.add("bookdate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 仅处理配置的来源实体
        String entityName = billEntityType.getName();
        if (!entityMap.containsKey(entityName)) {
            return;
        }
        // Holds a JSON array of entry ids. When the variable is blank or missing, the method
        // returns and does nothing.
        String unBackFlushEntryPks = this.getOption().getVariableValue("unBackFlushEntryPks");
        if (StringUtils.isNotBlank(unBackFlushEntryPks)) {
            logger.info(String.format("MftorderRptUnBackFlushOp：beginOperationTransaction->start:[unBackFlushEntryPks:%s]", unBackFlushEntryPks));
            List<Long> mftOrderRptEntryPkValues = JSONArray.parseArray(unBackFlushEntryPks, Long.class);// 反倒冲选中的生产入库单子表的id
            // Keeping the picked ids in a set makes each membership test cheap while every summary
            // entry of every bill is scanned.
            Set<Long> opEntryValues = new HashSet<>(mftOrderRptEntryPkValues);
            Set<Long> unbackSet = new HashSet<>(opEntryValues.size());
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject data : dataEntities) {
                DynamicObjectCollection entryColl = data.getDynamicObjectCollection("sumentry");// 获取生产入库单分录
                for (DynamicObject row : entryColl) {// 遍历所有分录并获取子表标识
                    // Only picked ids that are real entries of the bills in this operation reach
                    // unbackSet, so ids from other bills are dropped.
                    Long pkValue = (Long)row.getPkValue();
                    if (opEntryValues.contains(pkValue)) {
                        unbackSet.add(pkValue);
                    }
                }
            }

            // When none of the picked ids matches an entry, the method ends quietly without any
            // query or error.
            if (!unbackSet.isEmpty()) {
                // Requisitions made by backflush store the report entry id in
                // billentry.srcbillentryid, and that link is how they are found here.
                QFilter qfilter = new QFilter("billentry.srcbillentryid", "in", unbackSet);
                // 查询倒冲生成的领料单数据，里面携带生产入库单分录标识
                DynamicObject[] mftProOrders = BusinessDataServiceHelper.load("im_mdc_mftproorder", 
                    "id,billno,billentry.srcbillid,billentry.srcbillentryid",
                    new QFilter[] {qfilter});
                if (null != mftProOrders && mftProOrders.length > 0) {
                    logger.info("反倒冲开始，领料单数量---" + mftProOrders.length);
                    delBackFlush(entityName, mftProOrders, e.getDataEntities());
                } else {
                    // Raised when picked entries exist but no requisition refers to any of them,
                    // so none of them was backflushed.
                    throw new KDBizException(ResManager.loadKDString("当前所选数据行都未倒冲，不支持反倒冲。", "MftorderRptUnBackFlushOp_0",
                        "bd-mpdm-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Joins the result's top message with every error or validation message and cuts the text to
     * 1000 characters, so a large batch cannot produce an unbounded string.
     */
    private String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage() != null ? optResult.getMessage() : "");
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        String errorstr = errDetail.toString();
        if (errorstr.length() > 1000) {
            errorstr = errorstr.substring(0, 1000);
        }
        return errorstr;
    }

    /**
     * 删除倒冲生成的领料单
     *
     * @param entityName 单据来源实体
     * @param mftProOrders 倒冲生成的领料单
     * @param mftOrderReportBills 生产入库单
     */
    private void delBackFlush(String entityName, DynamicObject[] mftProOrders, DynamicObject[] mftOrderReportBills) {
        Map<Object, Object> bfParam = new HashMap<>(16);
        // 不同来源单据，都需要把分录id转化为生产订单的分录
        String sourcebillentry = "B";//1.生产入库单（B） 2.工序汇报单（C）
        Map<Long, String> proOrderNoMap = new HashMap<>(16);
        Map<Long, Long> proidAndRptentryIdMap = new HashMap<>(16);
        Map<Long, String> rptentryIdAndOrderIdMap = new HashMap<>(16);
        Map<Long, Long> orderIdMap = new HashMap<>(16);
        List<Object> unbackFlushList = new ArrayList<>(mftProOrders.length);
        // mftProOrders为倒冲生成的领料单，  mftOrderReportBills  生产入库单， 先按领料单遍历，每个领料单只取第一行分录
        for (DynamicObject mftProOrder : mftProOrders) {// 领料单
            // These locals are reset for each requisition so that values from one requisition
            // never carry over to the next.
            long mftOrderEntryId = 0L;
            int seq = 0;
            String billNo = "";
            long mftOrderRptEntryIdInProOrder = 0L;
            Long proId = mftProOrder.getLong("id");
            String probillno = mftProOrder.getString("billno");
            // Every loaded requisition is queued for unaudit and delete, including one with no
            // entries, because the add happens before the empty check.
            unbackFlushList.add(proId);// 领料单主键
            proOrderNoMap.put(proId, probillno);// 领料单
            DynamicObjectCollection mftProOrderEntrys = mftProOrder.getDynamicObjectCollection("billentry");
            if (null == mftProOrderEntrys || mftProOrderEntrys.size() <= 0) {
                continue;
            }
            // Only the first requisition entry is used to link the requisition to a report entry,
            // so one requisition maps to at most one report entry.
            DynamicObject mftProOrderEntry = mftProOrderEntrys.get(0);
            mftOrderRptEntryIdInProOrder = mftProOrderEntry.getLong("srcbillentryid");
            for (DynamicObject mftOrderReportBill : mftOrderReportBills) {// 生产入库单
                DynamicObjectCollection mftOrderReportEntrys = mftOrderReportBill
                    .getDynamicObjectCollection("sumentry");
                for (DynamicObject mftOrderReportEntry : mftOrderReportEntrys) {
                    // Reads the primary key through toString so it can be compared as a long with
                    // the requisition's srcbillentryid.
                    long mftOrderRptEntryIdTemp = Long.parseLong(mftOrderReportEntry.getPkValue().toString());
                    if (mftOrderRptEntryIdTemp != mftOrderRptEntryIdInProOrder) {
                        continue;
                    }
                    // 取来源单据是生产入库单，否则是生产汇报单，处理分录字段找值是不一样的
                    if (StringUtils.equals(entityName, "pom_mftorderreport")
                        || StringUtils.equals(entityName, "prop_mftorderreport")) {
                        // 来源是生产入库单，取生产订单关联分录id
                        mftOrderEntryId = mftOrderReportEntry.getLong("mftentryid");
                    } else {
                        // 来源是生产汇报单取生产入库单关联字段找生产订单分录
                        sourcebillentry = "C"; 
                        // For process reports the production order entry is a reference field, so
                        // its id is read from the referenced object.
                        mftOrderEntryId = mftOrderReportEntry.getDynamicObject("manufactureentryid").getLong("id");
                    }
                    seq = mftOrderReportEntry.getInt("seq");// 获取顺序号
                    billNo = mftOrderReportBill.getString("billno");// 获取单据编号
                    // For example, bill X with seq 3 gives the key X@@3, and dealErrorInfo later
                    // splits it back into the bill number and the row number.
                    String key = billNo + "@@" + seq;
                    rptentryIdAndOrderIdMap.put(mftOrderRptEntryIdInProOrder, key);// 生产入库单分录对应单据编号和行号
                    proidAndRptentryIdMap.put(proId, mftOrderRptEntryIdInProOrder);// 领料单对应生产入库单分录
                    orderIdMap.put(mftOrderRptEntryIdInProOrder, mftOrderEntryId);// 生产入库单分录对应生产订单分录id
                    // Leaves only the entry loop of the current bill. The remaining bills are
                    // still scanned for the same report entry id.
                    break;// 跳出当前单据所有分录,再遍历下一个单据
                }
            }
        }
        // The result maps are keyed by report entry id, or by requisition id when no report entry
        // was linked.
        Map<String, Map<Long, String>> unBackFlush = unBackFlush(unbackFlushList, proOrderNoMap, proidAndRptentryIdMap);
        logger.info("反倒冲结果---" + unBackFlush);
        Map<Long, String> unauditMap = unBackFlush.get("unaudit");// 领料单反审核报错
        Map<Long, String> deleteMap = unBackFlush.get("delete");// 领料单删除报错
        Set<Long> errorIdSet = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        // Unaudit and delete failures go into the same message and the same set of failed entry
        // ids, in that order.
        dealErrorInfo(sb, unauditMap, errorIdSet, rptentryIdAndOrderIdMap);
        dealErrorInfo(sb, deleteMap, errorIdSet, rptentryIdAndOrderIdMap);
        // 反审核和删除失败的单据，不清除倒冲状态
        List<Object> orderReportBillEntryIds = new ArrayList<>(16);
        // A report entry is released only when its requisition was both unaudited and deleted, and
        // a requisition was found for it in the first pass.
        for (DynamicObject mftOrderReportBill : mftOrderReportBills) {
            DynamicObjectCollection mftOrderReportEntrys = mftOrderReportBill
                .getDynamicObjectCollection("sumentry");
            for (DynamicObject mftOrderReportEntry : mftOrderReportEntrys) {
                Long mftOrderRptEntryIdTemp = Long.parseLong(mftOrderReportEntry.getPkValue().toString());
                if (errorIdSet.contains(mftOrderRptEntryIdTemp)) {
                    continue;
                }
                if (orderIdMap.containsKey(mftOrderRptEntryIdTemp)) {
                    orderReportBillEntryIds.add(mftOrderRptEntryIdTemp);
                    bfParam.put(mftOrderRptEntryIdTemp, orderIdMap.get(mftOrderRptEntryIdTemp));
                }
            }
        }

        if (!orderReportBillEntryIds.isEmpty()) {
            // Resets the backflush status for the released entries in the inventory service,
            // passing the source entity name so the service knows which bill type the ids belong
            // to.
            DispatchServiceHelper.invokeBizService("scmc", "im",
                "MdcBackFlushUpdateBFStatusService", "updateBFStatusByEntryId", new Object[] {
                    orderReportBillEntryIds, billEntityType.getName()});
            // The list page is refreshed only when the caller passed a pageid and at least one
            // entry was released.
            if (this.getOption().containsVariable("pageid")) {//重新刷新一下列表页面数据
                String pageid = this.getOption().getVariableValue("pageid");
                refreshListView(pageid);
            }
        }

        // bfParam maps each released report entry id to its production order entry id for the
        // close service.
        if (bfParam.size() > 0) {
            try {
                logger.info(String.format(
                    "MftorderRptUnBackFlushOp：unBackFlush->invokeBizService->start:[bfParam:%s]", bfParam.toString()));
                String stockentity = "pom_mftstock";
                // prop_mftorderreport uses prop_mftstock, and every other source uses
                // pom_mftstock.
                if ("prop_mftorderreport".equals(billEntityType.getName())) {
                    stockentity = "prop_mftstock";
                }                
                DispatchServiceHelper.invokeBizService("scmc", "im", "MdcCheckMftorderService", "batchBackFlushClose",
                    new Object[] {bfParam, sourcebillentry, stockentity});
                logger.info("MftorderRptUnBackFlushOp：unBackFlush->invokeBizService->end:");
            } catch (Exception ex) {
                // Any failure of the close service is wrapped in a business exception that carries
                // the original message, or the exception text when there is no message.
                throw new KDBizException(
                    new ErrorCode("MftorderRptUnBackFlushOp",
                        String.format(
                            ResManager.loadKDString(
                                "库存生成倒冲关闭方法接口[scmc.im.MdcCheckMftorderService->batchBackFlushClose]调用失败，原因：%1$s",
                                "MftorderRptUnBackFlushOp_6", "bd-mpdm-opplugin", new Object[0]),
                            ex.getMessage() != null ? ex.getMessage() : ex.toString())),
                    new Object[] {ex});
            }
        }
        // Thrown only after released entries have gone through the status update and the close
        // call, so the message lists only the entries that failed.
        if (!errorIdSet.isEmpty()) {
            throw new KDBizException(sb.toString());
        }
    }

    /**
     * Adds one line per failed entry and records the key in errorIdSet. A null or empty map adds
     * nothing.
     */
    private void dealErrorInfo(StringBuilder sb, Map<Long, String> unauditMap, Set<Long> errorIdSet,
        Map<Long, String> rptentryIdAndOrderIdMap) {
        if (unauditMap != null && !unauditMap.isEmpty()) {
            for (Map.Entry<Long, String> unauditTemp : unauditMap.entrySet()) {
                Long rptentryId = unauditTemp.getKey();
                // When the key is a report entry id from the first pass, the stored bill number
                // and row give a readable message. A key that is a requisition id finds nothing
                // here, so its error text is added as it is.
                String rptError = rptentryIdAndOrderIdMap.get(rptentryId);
                if (rptError != null) {
                    String[] split = rptError.split("@@");
                    String errorstr = String.format(
                        ResManager.loadKDString("%1$s:第%2$s行分录反倒冲失败：%3$s", "MftorderRptUnBackFlushOp_5",
                            "bd-mpdm-opplugin", new Object[0]),
                        split[0], split[1], unauditTemp.getValue());
                    sb.append(errorstr);
                    sb.append("\n");
                } else {
                    sb.append(unauditTemp.getValue());
                    sb.append("\n");
                }
                errorIdSet.add(rptentryId);
            }
        }
    }

    /**
     * 反倒冲
     */
    private Map<String, Map<Long, String>> unBackFlush(List<Object> proidSet, Map<Long, String> proOrderNoMap,
        Map<Long, Long> proidAndRptentryIdMap) {
        // Both keys start as null and stay null unless some batch records a failure, which
        // dealErrorInfo allows for.
        Map<String, Map<Long, String>> resultMap = new HashMap<>(2);
        resultMap.put("delete", null);
        resultMap.put("unaudit", null);
        // The batch size comes from a system property. A blank value keeps 200, and a non-numeric
        // value makes parseInt throw NumberFormatException.
        String unbackflushnum = System.getProperty("kd.mmc.fhgk.backflush.unbackflushnum");// 默认200，用于控制每批处理数量
        int unbackflushbatch = 200;
        if (!StringUtils.isEmpty(unbackflushnum)) {
            unbackflushbatch = Integer.parseInt(unbackflushnum);
        }
        List<List<Object>> subList = subList(proidSet, unbackflushbatch);// 按批次数量分组
        for (List<Object> batchList : subList) {
            // Each batch is copied because unauditProorderData calls removeAll on its list, and a
            // subList view would pass that removal through to proidSet.
            unauditProorderData(new ArrayList<>(batchList), proOrderNoMap, proidAndRptentryIdMap, resultMap);
        }
        logger.info("MftorderRptUnBackFlushOp：unBackFlush ----resultMap---" + resultMap);
        return resultMap;
    }

    /**
     * Does nothing when the page is no longer open in the current session.
     */
    private void refreshListView(String pageid) {
        if (SessionManager.getCurrent().existView(pageid)) {
            // 在线程池执行代码，强制不走线程池，让页面可立即刷新
            SessionManager.getCurrent().setRequestThread(false);
            // 获取单据所在界面并调用界面的刷新操作
            IFormView formView = SessionManager.getCurrent().getView(pageid);
            formView.invokeOperation("refresh");// 刷新关联单据列表
            // 异步更新界面数据
            List<Object> acts = formView.getActionResult();
            // Sends the refresh actions over the web socket to the current user only when the
            // refresh produced any actions.
            if (!acts.isEmpty()) {
                Map<String, Object> arg = new HashMap<>();
                arg.put("pageId", pageid);
                arg.put("actions", acts);
                formView.sendWebSocketAction("sendDynamicFormAction", arg,
                    Collections.singletonList(String.valueOf(RequestContext.get().getCurrUserId())));
            }
        }
    }

    private void unauditProorderData(List<Object> proidSet, Map<Long, String> proOrderNoMap,
        Map<Long, Long> proidAndRptentryIdMap, Map<String, Map<Long, String>> resultMap) {
        // Unaudit runs with warnings and interactions ignored and strict validation off, so it can
        // run with no user answering prompts.
        OperateOption auditOption = OperateOption.create();
        auditOption.setVariableValue("ignorewarn", String.valueOf(true));
        auditOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        auditOption.setVariableValue("strictvalidation", String.valueOf(false));
        // 1、反审核领料单
        logger.info("MftorderRptUnBackFlushOp：unBackFlush->unAudit->start:mftProOrderPKList.size():"
                + proidSet.size() + "----" + proidSet);
        OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", "im_mdc_mftproorder",
                proidSet.toArray(), auditOption);

        List<Object> successPkIds = unAuditResult.getSuccessPkIds();
        // Fewer successes than inputs means some failed. After removeAll, proidSet holds only the
        // failed requisition ids.
        if (successPkIds.size() < proidSet.size()) {// 反审核有报错
            proidSet.removeAll(successPkIds);
            Map<Long, String> unauditMap = new HashMap<>(16);
            for (Object deleteid : proidSet) {
                Long errorid = Long.valueOf(deleteid.toString());
                Long reportentryid = proidAndRptentryIdMap.get(errorid);
                if (reportentryid == null) {
                    reportentryid = errorid;
                }
                // The result gives no per-bill split here, so each failed requisition gets the
                // same combined error text from getErrDetail.
                String errorStr = String.format(
                        ResManager.loadKDString("反审核倒冲领料单失败，%1$s", "MftorderRptUnBackFlushOp_9",
                                "bd-mpdm-opplugin", new Object[0]),
                        getErrDetail(unAuditResult));
                // Each error is keyed by report entry id when one is known, otherwise by requisition
                // id, so dealErrorInfo can find the bill number and row where possible.
                unauditMap.put(reportentryid, errorStr);
            }
            logger.info("MftorderRptUnBackFlushOp：unBackFlush->unaudit--error" + proidSet.size());
            // Merges into any map left by an earlier batch so that failures from all batches are
            // kept.
            Map<Long, String> map = resultMap.get("unaudit");
            if (map == null) {
                map = new HashMap<>(16);
            }
            map.putAll(unauditMap);
            resultMap.put("unaudit", map);
        }
        // 2、删除领料单
        if (successPkIds.size() > 0) {
            logger.info("MftorderRptUnBackFlushOp：unBackFlush->delete->start:mftProOrderPKList.size()"
                    + successPkIds.size());
            // Delete uses a default option, with none of the unaudit flags set.
            OperationResult delResult = OperationServiceHelper.executeOperate("delete", "im_mdc_mftproorder",
                    successPkIds.toArray(), OperateOption.create());
            List<Object> deleteSuccessList = delResult.getSuccessPkIds();
            // As with unaudit, removeAll leaves successPkIds holding only the requisitions that
            // failed to delete.
            if (deleteSuccessList.size() < successPkIds.size()) {
                successPkIds.removeAll(deleteSuccessList);
                logger.info("MftorderRptUnBackFlushOp：unBackFlush->delete--error" + successPkIds.size());
                Map<Long, String> deleteMap = new HashMap<>(16);
                for (Object deleteid : successPkIds) {
                    Long errorid = Long.valueOf(deleteid.toString());
                    // The delete message names the requisition by its bill number, which was
                    // stored in proOrderNoMap during the first pass.
                    String errorStr = String.format(ResManager.loadKDString("删除倒冲领料单%1$s失败。",
                        "MftorderRptUnBackFlushOp_8", "bd-mpdm-opplugin", new Object[0]),
                        proOrderNoMap.get(errorid));
                    Long reportentryid = proidAndRptentryIdMap.get(errorid);
                    if (reportentryid == null) {
                        reportentryid = errorid;
                    }
                    deleteMap.put(reportentryid, errorStr);
                }
                Map<Long, String> map = resultMap.get("delete");
                if (map == null) {
                    map = new HashMap<>(16);
                }
                map.putAll(deleteMap);
                resultMap.put("delete", map);
            }
        }
    }

    // 对目标数组按指定的个数进行分组
    public static <T> List<List<T>> subList(List<T> target, int num) {
        // Splits the list into slices of num items. For example, 450 items with num 200 give
        // [0,200), [200,400) and [400,450).
        List<List<T>> listArr = new ArrayList <>(10);
        // A list of num items or fewer is returned as the single group itself, with no copy made.
        if (target.size() > num) {
            // 获取需要截取的组数
            int number = target.size() / num;
            for (int i = 1; i <= number; i++) {
                List<T> subList = target.subList(num * (i - 1), num * i);
                listArr.add(subList);
            }
            // 获取截取剩余的元素
            List<T> subList = target.subList(num * number, target.size());
            listArr.add(subList);
        } else {
            listArr.add(target);
        }
        return listArr;
    }
}
