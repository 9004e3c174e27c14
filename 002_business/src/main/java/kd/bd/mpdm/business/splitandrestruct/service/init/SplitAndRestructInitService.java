/*
 * Prepares split and restructure order entries and checks whether each can be processed. forward
 * first validates, which groups request rows by order entry, sums their quantities into bizData,
 * reads the separable base quantity and records each order's entry IDs in orderEntrys. Unless
 * validation is switched off, it then removes failing entries from the order entry ID set, moves
 * them to the backward set and marks them false with a message in the response. setBizData runs
 * afterwards and relies on orderEntrys, which only validation fills, so the order of these calls
 * matters.
 */
package kd.bd.mpdm.business.splitandrestruct.service.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.business.splitandrestruct.abstractservice.AbstractSplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Declares no abstract methods, so concrete subclasses can use the shared flow as it is.
 */
public abstract class SplitAndRestructInitService extends AbstractSplitAndRestructService {

    /**
     * 生产工单ID到分录ID集合
     */
    private Map<Long, List<Long>> orderEntrys = new HashMap<>(16);

    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
                                                   SplitAndRestructArgs args) {
        // Must run before setBizData, because validation is what fills orderEntrys, the map
        // setBizData loads from.
        SplitAndRestructServiceResponse response = this.validRequest(request, bizData);
        this.setBizData(request, bizData);
        return response;
    }

    public SplitAndRestructServiceResponse validRequest(SplitAndRestructRequest request, SplitAndRestructBizData bizData) {
        SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse();
        SplitAndRestructConfig config = getSplitAndRestructContext().getSplitAndRestructConfig();
        List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
        this.transferRequestToBizData(bizData, splitAndRestructList, response);
        // When validation is ignored, every grouped entry stays in the order entry ID set, except
        // entries with a conflicting source-execute flag.
        Boolean ignoreValid = this.getSplitAndRestructContext().getSplitAndRestructArgs().getIgnoreValid();
        if (!ignoreValid) {
            // The quantity check runs first, so the change bill queries below only cover entries
            // that passed it.
            this.validSplitAndRestructQty(bizData, config,response);
            // 检验生产工单变更单
            Set<Long> haveUnauditXmftOrderEntrySet = OrderSplitValidateService
                    .queryUnAuditXmftorderBill(new ArrayList<>(bizData.getOrderEntryIds()), config.getxOrderEntityKey());
            // Each entry with an unaudited order change bill is marked false, gets this message
            // and moves to the backward set.
            setEntryErrMsg(bizData, haveUnauditXmftOrderEntrySet, response,ResManager.loadKDString("存在未审核的生产工单变更单。","SplitAndRestructInitService_2","bd-mpdm-business", new Object[0]));
            // 检验组件清单变更单
            Set<Long> haveUnauditXStockEntrySet = OrderSplitValidateService
                    .queryUnAuditXmftstockBill(new ArrayList<>(bizData.getOrderEntryIds()), config.getxStockEntityKey());
            // This check repeats the one above for component list change bills, against the
            // entries that are still left.
            setEntryErrMsg(bizData, haveUnauditXStockEntrySet, response,ResManager.loadKDString("存在未审核的组件清单变更单。","SplitAndRestructInitService_3","bd-mpdm-business", new Object[0]));
        }
        return response;
    }

    public void setBizData(SplitAndRestructRequest request, SplitAndRestructBizData bizData) {
        if(!orderEntrys.isEmpty()){
            // Loads each order header once by its ID, using the entity type of the request's
            // source order key.
            DynamicObject[] orderArr = BusinessDataServiceHelper.load(orderEntrys.keySet().toArray(new Long[0]),
                    MetadataServiceHelper.getDataEntityType(request.getSrcOrderEntityKey()));
            for (DynamicObject order : orderArr) {
                long orderId = order.getLong("id");
                // This list can hold the same entry ID more than once, one for each request row.
                // The repeated puts are harmless because each one writes the same order.
                for (Long orderEntryId : orderEntrys.get(orderId)) {
                    // Replaces the entry object stored during grouping with the loaded order
                    // header.
                    bizData.getOrderEntryMap().put(orderEntryId, order);
                }
            }
        }
    }

    /**
     * 数据初始化处理
     * @param bizData 执行数据
     * @param splitAndRestructList  分录类型 可以是分割和重组类型
     * @param response 执行结果
     */
    private void transferRequestToBizData(SplitAndRestructBizData bizData,
                                          List<DynamicObject> splitAndRestructList,
                                          SplitAndRestructServiceResponse response) {
        // Rows with no pborderentryid are dropped here, so they never reach bizData or the
        // response.
        SplitAndRestructConfig config = getSplitAndRestructContext().getSplitAndRestructConfig();
        Map<Long, List<DynamicObject>> orderEntryIdGroup = splitAndRestructList.stream()
                .filter(x -> null != x.getDynamicObject("pborderentryid"))
                .collect(Collectors.groupingBy(x -> x.getDynamicObject("pborderentryid").getLong("id")));
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        orderEntryIdGroup.forEach((orderEntryId, entrySplitAndRestructList) -> {
            // Each entry starts as passing. A flag conflict in a later row flips it to false.
            response.getEntryResultMap().put(orderEntryId, true);
            for (DynamicObject splitAndRestruct : entrySplitAndRestructList) {
                DynamicObject orderEntryObj = splitAndRestruct.getDynamicObject("pborderentryid");
                String orderIdStr = splitAndRestruct.getString("pborderid");
                // Rows whose pborderid is not a numeric string are skipped, so they add neither
                // quantities nor mappings.
                if (null != orderEntryObj && StringUtils.isNumberString(orderIdStr)) {
                    Long orderId = Long.valueOf(orderIdStr);
                    // After a flag conflict has set the result to false, later rows for the same
                    // entry cannot add it back to the ID set.
                    if (Boolean.TRUE.equals(response.getEntryResultMap().get(orderEntryId))) {
                        orderEntryIds.add(orderEntryId);
                    }
                    bizData.getOrderEntryMap().put(orderEntryId, orderEntryObj);
                    bizData.getEntryToOrder().put(orderEntryId, orderId);
                    bizData.getSegSplitToSourceEntry().put(splitAndRestruct.getLong("id"), orderEntryId);
                    orderEntrys.computeIfAbsent(orderId, k -> new LinkedList<>()).add(orderEntryId);
                    // 校验同一分录的源单执行配置一致
                    boolean sourceOrderExcute = splitAndRestruct.getBoolean("sourceorderexecute");
                    // The first row fixes the entry's source-execute flag, and each later row must
                    // match it. For example, rows true then false make the second row fail, and
                    // the stored flag stays true.
                    if (!bizData.getEntrySourceExcute().containsKey(orderEntryId) || bizData
                            .getEntrySourceExcute().get(orderEntryId) == sourceOrderExcute) {
                        bizData.getEntrySourceExcute().put(orderEntryId, sourceOrderExcute);
                    } else {
                        bizData.getBackwardOrderEntryIds().add(orderEntryId);
                        orderEntryIds.remove(orderEntryId);
                        response.getEntryResultMap().put(orderEntryId, false);
                        response.getEntryMessageMap().computeIfAbsent(orderEntryId, x -> new LinkedList<>())
                                .add(String.format( ResManager.loadKDString("生产工单分录%s配置不统一，是否继续执行？","SplitAndRestructInitService_0","bd-mpdm-business", new Object[0]), orderEntryId));
                    }
                    // Quantities add up over all rows of one entry. For example, rows with 30 and
                    // 50 leave 80 for that entry.
                    BigDecimal pbrestructqty = bizData.getEntrySegResQtyMap().getOrDefault(orderEntryId, BigDecimal.ZERO)
                            .add(splitAndRestruct.getBigDecimal("pbrestructurqty"));
                    bizData.getEntrySegResQtyMap().put(orderEntryId, pbrestructqty);
                    BigDecimal pbrestructbaseqty = bizData.getEntrySegResBaseqtyMap().getOrDefault(orderEntryId, BigDecimal.ZERO)
                            .add(splitAndRestruct.getBigDecimal("pbrestructurbaseqty"));
                    bizData.getEntrySegResBaseqtyMap().put(orderEntryId, pbrestructbaseqty);
                    BigDecimal paauxptyqty = bizData.getEntrySegresAuxQty().getOrDefault(orderEntryId, BigDecimal.ZERO)
                            .add(splitAndRestruct.getBigDecimal("paauxptyqty"));
                    bizData.getEntrySegresAuxQty().put(orderEntryId, paauxptyqty);
                }
            }
        });
        // 初始化可分割改制基本数量
        OrderCommonService orderCommonService = new OrderCommonService();
        // The separable base quantity is computed only for entries still in the ID set. Entries
        // rejected for a flag conflict get no value.
        Map<Long, BigDecimal> separableBaseQty = orderCommonService.calSeparableBaseQty(config.getSrcOrderEntityKey(), orderEntryIds);
        bizData.setEntrySeparableBaseqtyMap(separableBaseQty);
    }

    /**
     * 计算并校验分割数量合法性
     *
     * @param bizData               业务数据
     */
    private void validSplitAndRestructQty(SplitAndRestructBizData bizData,SplitAndRestructConfig config,SplitAndRestructServiceResponse response) {
        Set<Long> ilegalEntryIdSet = new HashSet<>(16);
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        Map<Long, BigDecimal> entrySegResBaseqtyMap = bizData.getEntrySegResBaseqtyMap();
        Map<Long, BigDecimal> entrySeparableBaseqtyMap = bizData.getEntrySeparableBaseqtyMap();
        for (Long orderEntryId : orderEntryIds) {
            // An entry fails when its summed base quantity is more than the separable amount. For
            // example, 120 against 100 fails, while 100 against 100 passes.
            if (entrySegResBaseqtyMap.get(orderEntryId).compareTo(entrySeparableBaseqtyMap.get(orderEntryId)) > 0) {
                response.getEntryResultMap().put(orderEntryId,false);
                List<String> errMsgList = response.getEntryMessageMap().computeIfAbsent(orderEntryId,x -> new LinkedList<>());
                errMsgList.add(ResManager.loadKDString("可分割改制数量不足。","SplitAndRestructInitService_1","bd-mpdm-business", new Object[0]));
                ilegalEntryIdSet.add(orderEntryId);
            }
        }
        // Removal happens after the loop so the set is not changed while it is being iterated.
        orderEntryIds.removeAll(ilegalEntryIdSet);
        bizData.getBackwardOrderEntryIds().addAll(ilegalEntryIdSet);
    }

    /**
     * 校验不通过，则设置错误信息
     */
    private static void setEntryErrMsg(SplitAndRestructBizData bizData, Set<Long> haveUnauditXmftOrderEntrySet, SplitAndRestructServiceResponse response, String errMsg) {
        // Every entry ID in the given set fails, and the same message is added to its message
        // list.
        for (Long orderEntryId : haveUnauditXmftOrderEntrySet) {
            response.getEntryResultMap().put(orderEntryId, false);
            List<String> errMsgList = response.getEntryMessageMap().computeIfAbsent(orderEntryId, x -> new LinkedList<>());
            errMsgList.add(errMsg);
        }
        bizData.getOrderEntryIds().removeAll(haveUnauditXmftOrderEntrySet);
        bizData.getBackwardOrderEntryIds().addAll(haveUnauditXmftOrderEntrySet);
    }

    /**
     * 校验不通过，则设置错误信息
     *
     * @param resultMap key分录ID,value单据编号集合
     */
    private static void setEntryErrMsg(SplitAndRestructBizData bizData, Map<Long, List<String>> resultMap, SplitAndRestructServiceResponse response, String errMsg) {
        // Entries whose bill number list is null get no message and keep their result.
        resultMap.forEach((orderEntryId, billnoList) -> {
            if (billnoList != null) {
                response.getEntryResultMap().put(orderEntryId, false);
                List<String> errMsgList = response.getEntryMessageMap().computeIfAbsent(orderEntryId, x -> new LinkedList<>());
                for (String billno : billnoList) {
                    // errMsg is a format pattern, so each bill number adds its own message.
                    errMsgList.add(String.format(errMsg, billno));
                }
            }
        });
        // All keys are removed from processing and moved to the backward set, including those with
        // a null bill number list.
        Set<Long> orderEntryIdSet = resultMap.keySet();
        bizData.getOrderEntryIds().removeAll(orderEntryIdSet);
        bizData.getBackwardOrderEntryIds().addAll(orderEntryIdSet);
    }
}
