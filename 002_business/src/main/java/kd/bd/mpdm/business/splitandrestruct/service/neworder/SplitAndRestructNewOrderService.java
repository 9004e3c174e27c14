/*
 * Drives the new-order step of split and restructure: forward creates the response, finds the
 * matching split-and-restructure rows, lets the subclass's doPush generate new orders, fills bill
 * numbers and inward departments, submits them, and then records in bizData how new orders and
 * their entries map back to original order entries and split rows. The response is stored in a
 * field before doPush runs because the subclasses write push failures into it. Entries that
 * receive no new-order entry are removed from bizData's order entry ids and added to its backward
 * set.
 */
package kd.bd.mpdm.business.splitandrestruct.service.neworder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.BillnoHelper;
import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.common.mftorder.helper.BotpHelper;
import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 拆分重构用,处理新单后续
 */
public abstract class SplitAndRestructNewOrderService extends AbstractSplitAndRestructService {

    /**
     * Replaced at the start of each forward call and read through getResponse by doPush while that
     * call runs.
     */
    private SplitAndRestructServiceResponse response;


    public SplitAndRestructServiceResponse getResponse() {
        return response;
    }

    public void setResponse(SplitAndRestructServiceResponse response) {
        this.response = response;
    }

    /**
     * 下推生成新单并提交，记录新单与原订单分录的对应关系
     */
    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        // 取出生产订单分录ID集合
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        // Seeded with this batch's entry ids; it must be stored before doPush, which records push
        // failures through getResponse.
        SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse(orderEntryIds);
        this.setResponse(response);

        // 找到拆分重构表中关联上述生产订单的数据
        List<DynamicObject> splitAndRestructList = getSplitAndRestructList(orderEntryIds, request);
        SplitAndRestructConfig config = this.getSplitAndRestructContext().getSplitAndRestructConfig();
        // With no matching rows nothing is pushed, bizData is left as it is and the fresh response
        // is returned.
        if (!splitAndRestructList.isEmpty()) {
            List<DynamicObject> targetBillObjs = doPush(bizData, splitAndRestructList);
            // Numbers and departments are set before submit so the submit saves them.
            completeOrderInfo(targetBillObjs, config.getNewOrderEntityKey());
            // 对新单执行提交操作
            OperationResult operationResult = OperationServiceHelper.executeOperate("submit", config.getNewOrderEntityKey(), targetBillObjs.toArray(new DynamicObject[0]), SplitAndRestructHelper.getOperateOption());
            // A failed submit aborts the whole forward with the formatted message, so none of the
            // mapping below runs for any order of the batch.
            if (!operationResult.isSuccess()) {
                String submitErrMsg = OperateUtil.getErrMsg(operationResult);
                throw new KDBizException(submitErrMsg);
            }
            // 取出提交成功的结果
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // 生成的目标单ID -> 目标单
            Map<Long, DynamicObject> targetMap = targetBillObjs.stream().filter(x -> null != x.get("id") && 0 != x.getLong("id"))
                    .collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
            // targetMap holds only targets with a non-null, non-zero id; a success pk without such
            // a target is skipped, and each pk is expected to be a Long.
            for (Object pkValue : successPkIds) {
                Long pkId = (Long) pkValue;
                // 根据生成的目标单ID获取目标单
                DynamicObject targetObj = targetMap.get(pkId);
                if (null == targetObj) {
                    continue;
                }
                bizData.getNewOrderMap().put(pkId, targetObj);
                DynamicObjectCollection treeEntry = targetObj.getDynamicObjectCollection("treeentryentity");
                // Every entry of a submitted new order links through srcorderentryid to its
                // original order entry, and one original entry may own several new entries and new
                // orders.
                for (DynamicObject entry : treeEntry) {
                    // 目标单的源单分录 = 生产订单的分录ID
                    long srcOrderEntryId = entry.getLong("srcorderentryid");
                    // 找到生成的目标单的分录ID
                    long newOrderEntryId = entry.getLong("id");
                    // 新单分录ID -> 原生产订单分录ID
                    bizData.getOrderEntryReflexMap().put(newOrderEntryId, srcOrderEntryId);
                    // 生产订单原分录ID -> 生成的目标单分录
                    bizData.getNewOrderEntryMap().computeIfAbsent(srcOrderEntryId, x -> new ArrayList<>()).add(entry);
                    // 生成的目标单源单分录 -> 目标单
                    bizData.getEntryOrderListReflexMap().computeIfAbsent(srcOrderEntryId, x -> new ArrayList<>()).add(targetObj);
                    // 取出目标单源单ID集合
                    List<Long> sourceBillIds = BotpHelper.getAllSourceBillIds(targetObj);
                    if (!sourceBillIds.isEmpty()) {
                        // Only the first source bill id of the new order is taken as the
                        // split-and-restructure id, shared by all its entries.
                        Long segResId = sourceBillIds.get(0);
                        // 新单分录ID -> 拆分重构ID
                        bizData.getOrderEntryToSegSplit().put(newOrderEntryId, segResId);
                        // 拆分重构ID -> 新单
                        bizData.getSegSplitToNewOrder().put(segResId, targetObj);
                    }
                }
            }
            // 已生成新单的原生产订单分录ID
            Collection<Long> successOrderEntryIds = bizData.getOrderEntryReflexMap().values();
            // 未生成新单的原生产订单分录ID
            Set<Long> failedOrderEntryIds = bizData.getOrderEntryIds().stream()
                    .filter(x -> !successOrderEntryIds.contains(x))
                    .collect(Collectors.toSet());
            // 剔除未生成新单的分录
            bizData.getOrderEntryIds().removeAll(failedOrderEntryIds);
            // 未生成新单的分录转入回退集合
            bizData.getBackwardOrderEntryIds().addAll(failedOrderEntryIds);
            // 取错误信息
            if (!operationResult.isSuccess()) {
                String errMsg = OperateUtil.getErrMsg(operationResult);
                for (Long failedOrderEntryId : failedOrderEntryIds) {
                    response.getEntryResultMap().put(failedOrderEntryId, false);
                    response.getEntryMessageMap().computeIfAbsent(failedOrderEntryId, x -> new ArrayList<>()).add(errMsg);
                }
            }
        }
        // Example: entry ids {1,2,3} where new entries point back to 1 and 3 only: 2 has been
        // removed from the order entry ids and added to the backward ids before this return.
        return response;
    }

    /**
     * 生成新订单的单据编号，并补全分录入库部门
     *
     * @param targetBillObjs
     * @param orderEntity
     */
    private static void completeOrderInfo(List<DynamicObject> targetBillObjs, String orderEntity) {

        // 按组织统计新订单数量，为每个新订单生成单据编号
        Map<Long, Integer> orgCount = targetBillObjs.stream()
                .map(x -> Optional.ofNullable(x.getDynamicObject("org")).map(obj -> obj.getLong("id")).orElse(0L))
                .collect(Collectors.groupingBy(x -> x, Collectors.collectingAndThen(Collectors.counting(), Long::intValue)));

        // orgCount holds the number of new orders per org id, 0 standing for orders without an
        // org; for three orders of org 10 and one of org 20 it is {10:3, 20:1}, and genBillnos is
        // asked for that many numbers per org.
        Map<Long, String[]> orgBillNos = BillnoHelper.genBillnos(orderEntity, orgCount, "SCGD");

        Map<Long, Integer> orgIndex = new HashMap<>(16);
        if (!targetBillObjs.isEmpty()) {
            for (DynamicObject targetObj : targetBillObjs) {
                DynamicObject orgObj = targetObj.getDynamicObject("org");
                // An order without an org gets neither a bill number nor department defaults.
                if (null == orgObj) {
                    continue;
                }
                long orgId = orgObj.getLong("id");
                // Example: the first order of org 10 takes array position 0 and stores 1, the
                // second takes 1, so each order of an org gets a different number.
                Integer index = orgIndex.computeIfAbsent(orgId, x -> 0);
                String billNo = orgBillNos.get(orgId)[index];
                orgIndex.put(orgId, ++index);
                targetObj.set("billno", billNo);
                // 分录入库部门为空且表头组织为库存组织时，缺省取表头组织
                DynamicObjectCollection treeEntry = targetObj.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entry : treeEntry) {
                    DynamicObject inwarDept = entry.getDynamicObject("inwardept");
                    // Only an empty inward department is filled, and only when the header org has
                    // fisinventory set; the org object itself becomes the department.
                    if (null == inwarDept && orgObj.getBoolean("fisinventory")) {
                        entry.set("inwardept", orgObj);
                    }
                }
            }
        }
    }

    /**
     * 找到拆分重构表中关联上生产订单分录的数据
     *
     * @param orderEntryIds
     * @param request
     * @return
     */
    protected List<DynamicObject> getSplitAndRestructList(Set<Long> orderEntryIds, SplitAndRestructRequest request) {
        // Base matching: a row belongs to the batch when its pborderentryid points at one of the
        // given entries; rows without pborderentryid are dropped. Subclasses may override this.
        return request.getSplitAndRestructList().stream()
                // pborderentryid属于本批生产订单分录
                .filter(x -> null != x.getDynamicObject("pborderentryid")
                        && orderEntryIds.contains(x.getDynamicObject("pborderentryid").getLong("id")))
                .collect(Collectors.toList());
    }


    /**
     * Must return the generated new-order objects for forward to number and submit, and record any
     * push failure in getResponse and bizData.
     */
    public abstract List<DynamicObject> doPush(SplitAndRestructBizData bizData, List<DynamicObject> splitAndRestructList);
}
