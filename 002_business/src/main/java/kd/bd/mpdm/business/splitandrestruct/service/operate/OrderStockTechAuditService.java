/*
 * Audits the work orders, component lists and process plans that were newly generated for the
 * order entries in one request, in that order. forward turns the request's source entry ids into
 * new order ids and new order entry ids through two mapping tables in the business data, then uses
 * the new entry ids to pick component list and process plan ids. Component lists and process plans
 * are re-queried so that only those still in status B are audited. Any failed audit throws
 * KDBizException, so later steps are skipped. backward undoes nothing and returns an empty
 * response.
 */
package kd.bd.mpdm.business.splitandrestruct.service.operate;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 工单、工单组件清单、工序计划审核
 */
public class OrderStockTechAuditService extends AbstractSplitAndRestructService {

    private static final Log logger = LogFactory.getLog(OrderStockTechAuditService.class);

    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
        SplitAndRestructArgs args) {
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        // The response is built from the requested source entry ids up front and is returned
        // unchanged whatever the audits do.
        SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse(orderEntryIds);
        Set<Long> newOrderIds = new HashSet<>(16);
        Set<Long> newOrderEntryIds = new HashSet<>(16);
        // This map goes from a source entry id to the bills generated from it, so only entries in
        // this request contribute ids; e.g. entry 7 mapped to bills 101 and 102 adds {101, 102}.
        bizData.getEntryOrderListReflexMap().forEach((orderEntryId, targetBillObjs) -> {
            if (orderEntryIds.contains(orderEntryId)) {
                newOrderIds.addAll(targetBillObjs.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
            }
        });
        // This map is keyed the other way, new entry id to source entry id, so the request check
        // is made on the value.
        bizData.getOrderEntryReflexMap().forEach((newOrderEntryId, srcOrderEntryId) -> {
            if (orderEntryIds.contains(srcOrderEntryId)) {
                newOrderEntryIds.add(newOrderEntryId);
            }
        });
        logger.info("newOrderIds{}", newOrderIds);
        logger.info("newOrderEntryIds{}", newOrderEntryIds);
        // When no new order belongs to the request, nothing is audited, including component lists
        // and process plans.
        if (!newOrderIds.isEmpty()) {
            SplitAndRestructConfig config = getSplitAndRestructContext().getSplitAndRestructConfig();
            // Orders are audited first; a failure throws here, so no component list or process
            // plan of this request is audited.
            OperationResult orderResult = OperationServiceHelper.executeOperate(
                "audit", config.getNewOrderEntityKey(), newOrderIds.toArray(),
                SplitAndRestructHelper.getOperateOption());
            logger.info("工单审核结果：" + orderResult);
            if (!orderResult.isSuccess()) {
                throw new KDBizException(OperateUtil.getErrMsg(orderResult));
            }
            Set<Long> stockIds = new HashSet<>(16);
            // Component lists are matched against the new entry ids, not the requested source ids.
            bizData.getEntryToStock().forEach((orderEntryId, stockObj) -> {
                if (newOrderEntryIds.contains(orderEntryId)) {
                    stockIds.add(stockObj.getLong("id"));
                }
            });
            logger.info("stockIds{}", stockIds);
            if (!stockIds.isEmpty()) {
                // The query keeps only lists still in status B, so lists in any other status are
                // skipped rather than audited again.
                QFilter[] stockFilterArr = new QFilter("id", "in", stockIds)
                    .and("billstatus", "=", "B").toArray();
                String newStockEntityKey = config.getNewStockEntityKey();
                DynamicObjectCollection stockIdInfos =
                    QueryServiceHelper.query(newStockEntityKey, "id", stockFilterArr);
                // When every matched list is in another status, the query returns nothing and no
                // audit call is made.
                if (!stockIdInfos.isEmpty()) {
                    Object[] stockIdArr = stockIdInfos.stream().map(x -> x.getLong("id")).toArray();
                    OperationResult stockResult =
                        OperationServiceHelper.executeOperate("audit", newStockEntityKey,
                            stockIdArr, SplitAndRestructHelper.getOperateOption());
                    logger.info("组件清单审核结果：" + stockResult);
                    if (!stockResult.isSuccess()) {
                        throw new KDBizException(OperateUtil.getErrMsg(stockResult));
                    }
                }
            }
            Set<Long> techIds = new HashSet<>(16);
            // Several new entries may share one process plan; the set keeps each plan id once.
            bizData.getOrderEntryReflexTechId().forEach((orderEntryId, techId) -> {
                if (newOrderEntryIds.contains(orderEntryId)) {
                    techIds.add(techId);
                }
            });
            logger.info("techIds{}", techIds);
            if (!techIds.isEmpty()) {
                QFilter[] techFilterArr = new QFilter("id", "in", techIds)
                    .and("billstatus", "=", "B").toArray();
                String newTechEntityKey = config.getNewTechEntityKey();
                DynamicObjectCollection techIdInfos =
                    QueryServiceHelper.query(newTechEntityKey, "id", techFilterArr);
                if (!techIdInfos.isEmpty()) {
                    Object[] techIdArr = techIdInfos.stream().map(x -> x.getLong("id")).toArray();
                    OperationResult techResult =
                        OperationServiceHelper.executeOperate("audit", newTechEntityKey,
                            techIdArr, SplitAndRestructHelper.getOperateOption());
                    logger.info("工序计划审核结果：" + techResult);
                    if (!techResult.isSuccess()) {
                        throw new KDBizException(OperateUtil.getErrMsg(techResult));
                    }
                }
            }
        }
        return response;
    }

    @Override
    public SplitAndRestructServiceResponse backward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
        SplitAndRestructArgs args) {
        // No reverse action is taken; an empty response is returned.
        return new SplitAndRestructServiceResponse();
    }

}
