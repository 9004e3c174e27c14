/*
 * Wraps the platform BOTP push (ConvertServiceHelper.push) to create target bills from whole
 * source bills or from source entries. The two public pushBill overloads do not throw on push
 * failure. They map each failed source bill back to its manufacturing order entries and mark those
 * entries false in the response with their messages, removing them from bizData's order entry set,
 * and append whatever targets were produced to the caller's list. pushBillByEntryId and
 * pushBillById only build the selected rows and delegate to the private pushBill, which can
 * auto-save and throws KDBizException when the push is not successful.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class BillPushUtils {

    private static final Log logger = LogFactory.getLog(BillPushUtils.class);



    /**
     * Handles the case where each source bill traces back to a single order entry. entryId2Id maps
     * an entry id to its bill id, and newBillIdAndOrderEntryId maps a source bill id to that order
     * entry. The method writes results into targetDyns, the response maps and the set returned by
     * bizData.getOrderEntryIds().
     */
    public static  void pushBill(String sourceEntityNumber,String targetEntityNumber,String ruleId,String entryEntityKey,
                                 Map<Long, Long> entryId2Id,List<DynamicObject> targetDyns,
                                 SplitAndRestructServiceResponse splitAndRestructServiceResponse,
                                 Map<Long,Long> newBillIdAndOrderEntryId,SplitAndRestructBizData bizData){

        logger.info("开始下推生成"+targetEntityNumber);
        logger.info("需要下推的"+targetEntityNumber+"的数量："+entryId2Id.size());

        PushArgs pushArgs = new PushArgs();
        //来源单据
        pushArgs.setSourceEntityNumber(sourceEntityNumber);
        //目标单据，下推生成的单据
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId);
        // Per-bill conversion reports are needed because the failure loop below reads
        // getBillReports.
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        //单据下推是否基于分录生成下推
        if(StringUtils.isEmpty(entryEntityKey)){
            for (Long id:entryId2Id.keySet()){
                ListSelectedRow srcBill = new ListSelectedRow(id);
                needPushRows.add(srcBill);
            }
        }else {
            //下推源单加入分录
            for (Map.Entry<Long, Long> entry : entryId2Id.entrySet()) {
                ListSelectedRow srcBill = new ListSelectedRow(entry.getValue());
                srcBill.setEntryEntityKey(entryEntityKey);
                srcBill.setEntryPrimaryKeyValue(entry.getKey());
                needPushRows.add(srcBill);
            }
        }
        if(needPushRows.isEmpty()){
        }
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult =  ConvertServiceHelper.push(pushArgs);
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();

        //下推失败处理
        for (SourceBillReport billReport:pushResult.getBillReports()){
            String billReportMsg = billReport.toString();
            List<String> failMessages = billReport.getFailMessages();
            // A report counts as exceptional when its text lacks the localized "no exception"
            // string, so this check depends on that resource text.
            boolean hasException = !billReportMsg.contains(getNotHaveExceptionStr());

            if(hasException || !failMessages.isEmpty()){
                // Report bill ids are parsed from their string form so they match the Long keys of
                // the map.
                Long srcOrderEntryId = newBillIdAndOrderEntryId.get(Long.parseLong(billReport.getBillId().toString()));
                orderEntryIds.remove(srcOrderEntryId);
                splitAndRestructServiceResponse.getEntryResultMap().put(srcOrderEntryId,false);
                StringBuilder errMsg = new StringBuilder();
                // The message list is created on the first failure for an entry and reused
                // afterwards, so several failing reports for the same entry add up.
                List<String> msgs =splitAndRestructServiceResponse.getEntryMessageMap().computeIfAbsent(srcOrderEntryId,k->new ArrayList<>());
                if(hasException){
                    msgs.add(billReportMsg);
                    errMsg.append(billReportMsg);
                }
                if(!failMessages.isEmpty()){
                    msgs.addAll(failMessages);
                }
                for (String failMessage:failMessages){
                    errMsg.append(failMessage);
                }
            }
        }

        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        // Targets are loaded with reference data resolved through the target entity's metadata.
        // The logged count is the size of the whole list, including anything the caller put in it
        // before.
        targetDyns.addAll(pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType));
        logger.info("下推成功的"+targetEntityNumber+"的数量："+targetDyns.size());
    }
    /**
     * Handles the case where one source bill traces back to a set of order entries, and every
     * entry in the set is marked failed. Unlike the other overload, it loads the targets before it
     * handles failures.
     */
    public static  void pushBill(String sourceEntityNumber,String targetEntityNumber,String ruleId,String entryEntityKey,
                                 Map<Long, Long> entryId2Id,List<DynamicObject> targetDyns,
                                 Map<Long,Set<Long>> newBillIdAndOrderEntryId,
                                 SplitAndRestructServiceResponse splitAndRestructServiceResponse,
                                 SplitAndRestructBizData bizData){

        logger.info("开始下推生成完工入库单");
        logger.info("需要下推的完工入库单的数量："+entryId2Id.size());

        PushArgs pushArgs = new PushArgs();
        //来源单据
        pushArgs.setSourceEntityNumber(sourceEntityNumber);
        //目标单据，下推生成的单据
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId);
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        //单据下推是否基于分录生成下推
        if(StringUtils.isEmpty(entryEntityKey)){
            for (Long id:entryId2Id.keySet()){
                ListSelectedRow srcBill = new ListSelectedRow(id);
                needPushRows.add(srcBill);
            }
        }else {
            //下推源单加入分录
            for (Map.Entry<Long, Long> entry : entryId2Id.entrySet()) {
                ListSelectedRow srcBill = new ListSelectedRow(entry.getValue());
                srcBill.setEntryEntityKey(entryEntityKey);
                srcBill.setEntryPrimaryKeyValue(entry.getKey());
                needPushRows.add(srcBill);
            }
        }
        if(needPushRows.isEmpty()){
        }
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult =  ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        targetDyns.addAll(pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType));
        logger.info("开始成功的完工入库单的数量："+targetDyns.size());



        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        //下推失败处理
        for (SourceBillReport billReport:pushResult.getBillReports()){
            String billReportMsg = billReport.toString();
            List<String> failMessages = billReport.getFailMessages();
            boolean hasException = !billReportMsg.contains(getNotHaveExceptionStr());
            if(hasException || !failMessages.isEmpty()){
                // Every failed bill id must be a key of newBillIdAndOrderEntryId, because a
                // missing key gives null and the loop below throws NullPointerException.
                Set<Long> srcOrderEntryIds = newBillIdAndOrderEntryId.get(Long.parseLong(billReport.getBillId().toString()));
                StringBuilder errMsg = new StringBuilder();
                // Each order entry of the failed bill gets the same report text and fail messages.
                for(Long srcOrderEntryId:srcOrderEntryIds){
                    orderEntryIds.remove(srcOrderEntryId);
                    splitAndRestructServiceResponse.getEntryResultMap().put(srcOrderEntryId,false);
                    List<String> msgs =splitAndRestructServiceResponse.getEntryMessageMap().computeIfAbsent(srcOrderEntryId,k->new ArrayList<>());
                    if(hasException){
                        msgs.add(billReportMsg);
                    }
                    if(!failMessages.isEmpty()){
                        msgs.addAll(failMessages);
                    }
                    for (String failMessage:failMessages){
                        errMsg.append(failMessage);
                    }
                }

            }
        }
    }

    /**
     * Loads the localized text that a successful conversion report contains, from resource key
     * BillPushUtils_1 in bd-mpdm-business.
     */
    private static String getNotHaveExceptionStr() {
        return ResManager.loadKDString("无异常", "BillPushUtils_1", "bd-mpdm-business", new Object[0]);
    }


    /**
     * Each key of needPushIdMap is an entry primary key and its value is the owning bill id, so
     * the rows select individual entries under entryEntityKey.
     */
    public static List<DynamicObject> pushBillByEntryId(Map<Long, Long> needPushIdMap,String botpRuleId,String sourceEntityNumber,String targetEntityNumber,String entryEntityKey,boolean isSave){

        List<ListSelectedRow> needPushRows = new ArrayList<>(needPushIdMap.size());
        //下推源单加入分录
        for (Map.Entry<Long, Long> entry : needPushIdMap.entrySet()) {
            ListSelectedRow srcBill = new ListSelectedRow(entry.getValue());
            srcBill.setEntryEntityKey(entryEntityKey);
            srcBill.setEntryPrimaryKeyValue(entry.getKey());
            needPushRows.add(srcBill);
        }
        return pushBill(needPushRows,
                botpRuleId,
                sourceEntityNumber,
                targetEntityNumber,
                isSave);
    }

    /**
     * Each element is a source bill primary key, so whole bills are pushed.
     */
    public static List<DynamicObject> pushBillById(List<Object> needPushIds,String botpRuleId,String sourceEntityNumber,String targetEntityNumber,boolean isSave){
        List<ListSelectedRow> needPushRows = new ArrayList<>(needPushIds.size());
        for (Object needPushId : needPushIds) {
            ListSelectedRow srcBill = new ListSelectedRow(needPushId);
            needPushRows.add(srcBill);
        }
        return pushBill(needPushRows,
                botpRuleId,
                sourceEntityNumber,
                targetEntityNumber,
                isSave);
    }


    /**
     * Empty input returns an empty list without calling the push service. isSave decides whether
     * the platform saves the generated targets.
     */
    private static List<DynamicObject> pushBill(List<ListSelectedRow> needPushRows,String botpRuleId,String sourceEntityNumber,String targetEntityNumber,boolean isSave){
        if(needPushRows.isEmpty()){
            return new ArrayList<>(1);
        }

        PushArgs pushArgs = new PushArgs();
        //来源单据
        pushArgs.setSourceEntityNumber(sourceEntityNumber);
        //目标单据，下推生成的单据
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        // 不校验源单下推目标单的下推权限
        pushArgs.setHasRight(true);
        pushArgs.setAutoSave(isSave);
        pushArgs.setRuleId(botpRuleId);
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult =  ConvertServiceHelper.push(pushArgs);
        // Any failure aborts the whole call, so no partial targets are returned. The thrown
        // message joins the overall message and each failed report's message with no separator.
        if (!pushResult.isSuccess()) {
            logger.error("下推失败");
            StringBuilder errMessage = new StringBuilder();
            errMessage.append(pushResult.getMessage());
            for(SourceBillReport  billReport :pushResult.getBillReports()){
                if(!billReport.isSuccess()){
                    errMessage.append(billReport.getFailMessage());
                }
            }
            logger.error(errMessage.toString());
            throw new KDBizException(errMessage.toString());
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,targetMainType);
        return targetBillObjs;
    }
}
