/*
 * Pushes the chosen split-and-restructure rows into new orders with the configured conversion rule
 * and hands the loaded target bills back to forward in the base class, which numbers and submits
 * them. Errors are gathered from the overall push message and from every source bill report before
 * any entry is marked.
 */
package kd.bd.mpdm.business.splitandrestruct.service.neworder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 重构生成新单服务类
 */
public class RestructNewOrderService extends SplitAndRestructNewOrderService {
    @Override
    public List<DynamicObject> doPush(SplitAndRestructBizData bizData, List<DynamicObject> splitAndRestructList) {
        // The context must be set before this call; config gives the target entity key and the
        // push rule id.
        SplitAndRestructConfig config = this.getSplitAndRestructContext().getSplitAndRestructConfig();
        // The source entity is read from the first row, so the list must be non-empty and all its
        // rows of one entity type; forward only calls this with a non-empty list.
        PushArgs pushArgs = new PushArgs();
        // 源单
        pushArgs.setSourceEntityNumber(splitAndRestructList.get(0).getDataEntityType().getName());
        // 目标单
        String orderEntity = config.getNewOrderEntityKey();
        pushArgs.setTargetEntityNumber(orderEntity);
        // 单据转换规则
        pushArgs.setRuleId(config.getOrderPushRuleId());
        // 是否生成报告, true用于判断下推是否成功
        pushArgs.setBuildConvReport(true);
        // 是否校验目标单新增权限
        pushArgs.setHasRight(false);
        // Each row is selected as a whole bill by its primary key.
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        for (DynamicObject splitAndRestruct : splitAndRestructList) {
            ListSelectedRow srcBill = new ListSelectedRow(splitAndRestruct.getPkValue());
            needPushRows.add(srcBill);
        }
        // 需要下推的源单
        pushArgs.setSelectedRows(needPushRows);
        // Push failures are logged and recorded against the entries whose rows failed, every
        // entry of the batch when the push failed as a whole. forward moves the entries without a
        // new order to the backward set, and whatever targets were generated are still returned.
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // StringBuilder turns a null message into the text "null", so with a null overall message
        // and no reports the text is exactly "null", which the check below counts as no error.
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        List<SourceBillReport> billReports = pushResult.getBillReports();
        for (SourceBillReport billReport : billReports) {
            errMessage.append(billReport.getFailMessage());
        }
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            logger.info("下推失败:" + errMessage);
            // Report bill ids become strings so they can be compared with row primary keys; an
            // empty set means no bill report failed, and then every entry with matching rows is
            // marked.
            Set<String> failedBillIds = billReports.stream().filter(x -> !x.isSuccess()).map(x -> String.valueOf(x.getBillId())).collect(Collectors.toSet());
            SplitAndRestructRequest request = this.getSplitAndRestructContext().getSplitAndRestructRequest();
            // 下推失败，把错误信息存储到response. Each entry finds its rows through this service's
            // own matching, so inventory restructure keys them by row id.
            for (Long orderEntryId : bizData.getOrderEntryIds()) {
                // Example: entries 101 and 102 with rows of pk 5 and 6 and failed ids {"5"}: only
                // 101 is set to false and gets the message, and an entry that matches no row is
                // never marked.
                if (getSplitAndRestructList(Collections.singleton(orderEntryId), request).stream()
                        .anyMatch(x -> failedBillIds.isEmpty() || failedBillIds.contains(String.valueOf(x.getPkValue())))) {
                    this.getResponse().getEntryResultMap().put(orderEntryId, false);
                    this.getResponse().getEntryMessageMap().computeIfAbsent(orderEntryId, x -> new ArrayList<>()).add(errMessage.toString());
                }
            }
        }
        // 返回目标单的数据包
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
        // Loads whatever targets the push produced, also after a partial failure.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        return targetBillObjs;
    }
}
