/*
 * Runs save, then submit, then audit on a batch of bills of one entity, passing on only the
 * primary keys that succeeded at each stage. When a stage succeeds for fewer bills than it was
 * given, addErrorInfo maps each failed bill back to its source order entry through
 * targetBillIdAndSrcOrderEntryId. It drops that entry from the order entry id set of bizData,
 * marks it false in the response result map and appends the error message to its list. An
 * exception thrown by any stage is wrapped in a KDBizException prefixed with the entity name, and
 * the later stages are then skipped.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * @description 调用单据的操作
 */
public class OpErrorUtils {

    private static final Log logger = LogFactory.getLog(OpErrorUtils.class);

    /**
     * Each stage only receives the keys that passed the stage before it, so a bill that fails
     * saving is never submitted or audited. For example, with 5 bills, if 4 save and 3 submit,
     * then 3 are audited, and addErrorInfo runs once for save and once for submit.
     */
    public static void invokeBillOp(List<DynamicObject> needDealDyns,
                                    SplitAndRestructServiceResponse splitAndRestructServiceResponse,
                                    Map<Long, Long> targetBillIdAndSrcOrderEntryId,
                                    String entityName,
                                    SplitAndRestructBizData bizData) {
        int needDealBillSize = needDealDyns.size();
        logger.info("需要执行保存操作的" + entityName + "的数量是：" + needDealBillSize);
        OperationResult result = null;
        List<Object> successPkIds = new ArrayList<>();
        try {
            // needDealDyns is passed as an array; a save that throws ends the whole method before
            // any error info is recorded.
            result = SaveServiceHelper.saveOperate(entityName, needDealDyns.toArray(new DynamicObject[0]), SplitAndRestructHelper.getOperateOption());
        } catch (Exception e) {
            String errMsg = entityName + ":" + ExceptionUtils.getExceptionStackTraceMessage(e);
            throw new KDBizException(errMsg);
        }

        // successPkIds is replaced by the keys the save reported as succeeded; these are the only
        // keys carried into submit.
        successPkIds = result.getSuccessPkIds();
        if (needDealBillSize != successPkIds.size()) {
            addErrorInfo(result,
                splitAndRestructServiceResponse,
                targetBillIdAndSrcOrderEntryId,
                entityName,
                bizData);
        }
        // The count is reset to the saved count so the submit check compares against the bills
        // actually submitted, not the original batch size.
        needDealBillSize = successPkIds.size();
        logger.info("保存成功的" + entityName + "的数量是：" + needDealBillSize);
        // If nothing was saved, submit is skipped and successPkIds stays empty, so the audit block
        // below is skipped as well.
        if (needDealBillSize > 0) {
            try {
                result =
                    OperationServiceHelper.executeOperate("submit", entityName, successPkIds.toArray(new Object[0]), SplitAndRestructHelper.getOperateOption());
            } catch (Exception e) {
                String errMsg = entityName + ":" + ExceptionUtils.getExceptionStackTraceMessage(e);
                throw new KDBizException(errMsg);
            }
            successPkIds = result.getSuccessPkIds();
            if (needDealBillSize != successPkIds.size()) {
                addErrorInfo(result,
                    splitAndRestructServiceResponse,
                    targetBillIdAndSrcOrderEntryId,
                    entityName,
                    bizData);
            }
        }

        // Same reset for audit: the expected count becomes the number of bills submitted
        // successfully.
        needDealBillSize = successPkIds.size();
        logger.info("提交成功的" + entityName + "的数量是：" + needDealBillSize);
        if (needDealBillSize > 0) {
            try {
                result = OperationServiceHelper.executeOperate("audit", entityName, successPkIds.toArray(), SplitAndRestructHelper.getOperateOption());
            } catch (Exception e) {
                String errMsg = entityName + ":" + ExceptionUtils.getExceptionStackTraceMessage(e);
                throw new KDBizException(errMsg);
            }
            successPkIds = result.getSuccessPkIds();
            logger.info("审核成功的" + entityName + "的数量是：" + successPkIds.size());
            if (needDealBillSize != successPkIds.size()) {
                addErrorInfo(result,
                    splitAndRestructServiceResponse,
                    targetBillIdAndSrcOrderEntryId,
                    entityName,
                    bizData);
            }
        }
    }

    /**
     * Records every error or validation entry of one operation result against the source order
     * entry of the bill it names.
     */
    public static void addErrorInfo(OperationResult result,
                                    SplitAndRestructServiceResponse splitAndRestructServiceResponse,
                                    Map<Long, Long> targetBillIdAndSrcOrderEntryId,
                                    String entityName,
                                    SplitAndRestructBizData bizData) {
        StringBuilder errMsg = new StringBuilder();
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        errMsg.append(entityName).append(":");
        errMsg.append(result.getMessage());
        // Entries are removed from the set returned by bizData.getOrderEntryIds(), so they are no
        // longer counted among the order entries in that set.
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        for (IOperateInfo error : errors) {
            // The error's primary key is turned into a Long through its string form, because the
            // map is keyed by Long bill ids.
            Long srcOrderEntryId = targetBillIdAndSrcOrderEntryId.get(Long.parseLong(error.getPkValue().toString()));
            orderEntryIds.remove(srcOrderEntryId);
            splitAndRestructServiceResponse.getEntryResultMap().put(srcOrderEntryId, false);
            // computeIfAbsent creates the list on first use, so several errors for the same order
            // entry, even from different stages, pile up in one list.
            List<String> msgs = splitAndRestructServiceResponse.getEntryMessageMap().computeIfAbsent(srcOrderEntryId, k -> new ArrayList<>());
            msgs.add(error.getMessage());
            errMsg.append(error.getMessage());
        }
    }
}
