/*
 * Links each new order entry to a process plan it already has. It queries the ids of process plans
 * of the configured new-tech entity whose mftentryseq is one of the new order entries. It then
 * passes them with the request's split-and-restructure list to
 * OrderRestructureUtils.addOrderTechEntrys and submits the bills it returns. Failed submissions
 * are reported in the response against the source order entry. Each successfully submitted bill is
 * recorded in bizData's order-entry-to-tech map.
 */
package kd.bd.mpdm.business.splitandrestruct.service.newmanftech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.business.splitandrestruct.util.BizDataExtractUtils;
import kd.bd.mpdm.business.splitandrestruct.util.OpErrorUtils;
import kd.bd.mpdm.business.splitandrestruct.util.OrderRestructureUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The outsourcing-order and production-order subclasses in this package add nothing, so both run
 * this forward unchanged.
 */
public class RestructNewManftechService extends AbstractSplitAndRestructService {
    private static final String ID = "id";
    private static final Log logger = LogFactory.getLog(RestructNewManftechService.class);

    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        logger.info("在产改制：开始执行工序计划逻辑单元");
        SplitAndRestructServiceResponse splitAndRestructServiceResponse = new SplitAndRestructServiceResponse();
        // The config comes from the shared context, so newTechEntityKey decides which entity is
        // both queried and submitted here.
        SplitAndRestructConfig config = this.getSplitAndRestructContext().getSplitAndRestructConfig();
        String newTechEntityKey = config.getNewTechEntityKey();
        Set<Long> newOrderEntryIds = BizDataExtractUtils.getNewOrderEntryIds(bizData);
        Map<Long, Long> orderEntryReflexMap = bizData.getOrderEntryReflexMap();
        Set<Long> techIds = new HashSet<>();
        // Try-with-resources closes the DataSet once the ids are read; only the id column is
        // fetched, filtered on mftentryseq in the new order entry ids.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("query-techIds", newTechEntityKey, "id",
                new QFilter("mftentryseq", "in", newOrderEntryIds).toArray(), null)) {
            for (Row row : dataSet) {
                techIds.add(row.getLong("id"));
            }
        }
        logger.info("需要处理的工序计划数量是：" + techIds.size());
        List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
        // Only the bills returned here go on to submission; plans queried above but not returned
        // are neither submitted nor linked.
        DynamicObject[] techBills = OrderRestructureUtils.addOrderTechEntrys(splitAndRestructList, newOrderEntryIds, techIds);
        logger.info("追加分录成功的工序计划数量是：" + techBills.length);
        if (techBills != null && techBills.length > 0) {
            List<Long> techBillIds = new ArrayList<>(techBills.length);
            for (DynamicObject techBill : techBills) {
                techBillIds.add(techBill.getLong("id"));
            }
            OperationResult result = OperationServiceHelper.executeOperate("submit", newTechEntityKey,
                    techBillIds.toArray(new Long[] {}), SplitAndRestructHelper.getOperateOption());
            List<Object> successPkIds = result.getSuccessPkIds();
            logger.info("提交成功的工序计划数量是：" + techBills.length);
            // A count mismatch means at least one submit failed. For example, with 3 bills and 2
            // success ids, OpErrorUtils gets every bill id mapped to its source order entry
            // through orderEntryReflexMap, which maps new entry ids to old ones.
            if (techBills.length != successPkIds.size()) {
                Map<Long, Long> targetBillIdAndSrcOrderEntryId = new HashMap<>(techBills.length);
                for (DynamicObject techBill : techBills) {
                    targetBillIdAndSrcOrderEntryId.put(techBill.getLong("id"), orderEntryReflexMap.get(techBill.getLong("mftentryseq.id")));
                }
                OpErrorUtils.addErrorInfo(result, splitAndRestructServiceResponse, targetBillIdAndSrcOrderEntryId, newTechEntityKey, bizData);
            }
            // Success pks come back as Object and are cast to Long so they can be matched against
            // getLong("id").
            Set<Long> newTechIds = successPkIds.stream().map(t -> (Long) t).collect(Collectors.toSet());
            Map<Long, Long> orderEntryReflexTechId = bizData.getOrderEntryReflexTechId();
            for (DynamicObject techBill : techBills) {
                Long techId = techBill.getLong("id");
                if (newTechIds.contains(techId)) {
                    // Keyed by the bill's new order entry id, so if two bills share an entry, the
                    // later one in the array overwrites the earlier.
                    orderEntryReflexTechId.put(techBill.getLong("mftentryseq.id"), techId);
                }
            }
            // The map is written back so later units can find the process plan for each new order
            // entry.
            bizData.setOrderEntryReflexTechId(orderEntryReflexTechId);
        }
        return splitAndRestructServiceResponse;
    }
}
