package kd.bd.mpdm.business.splitandrestruct.service.neworder;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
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
        // The source entity type is read from the first row, so the list must not be empty;
        // forward only calls this when rows are present.
        SplitAndRestructConfig config = this.getSplitAndRestructContext().getSplitAndRestructConfig();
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
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        for (DynamicObject splitAndRestruct : splitAndRestructList) {
            ListSelectedRow srcBill = new ListSelectedRow(splitAndRestruct.getPkValue());
            needPushRows.add(srcBill);
        }
        // 需要下推的源单
        pushArgs.setSelectedRows(needPushRows);
        // Push failures are only logged here. Nothing is moved to the backward set, and whatever
        // targets were generated are still returned.
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        List<SourceBillReport> billReports = pushResult.getBillReports();
        for (SourceBillReport billReport : billReports) {
            errMessage.append(billReport.getFailMessage());
        }
        // Appending a null message to a StringBuilder yields the text "null", so that text and the
        // empty string both count as no error.
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            logger.info("下推失败:" + errMessage);
        }
        // 返回目标单的数据包
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
        // forward assigns bill numbers to these targets and submits them.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        return targetBillObjs;
    }
}
