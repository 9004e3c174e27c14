/*
 * Initialises inventory restructure, where each restructure request row is its own source entry,
 * so every bizData map is keyed by the row id. validRequest marks every row as passed and records
 * its id, its source-execute flag and a mapping from the row to itself. setBizData then fills the
 * entry map and three quantity maps from the row's fields. Both methods add to the same
 * orderEntryIds set, so calling both does not duplicate ids.
 */
package kd.bd.mpdm.business.splitandrestruct.service.init;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存重组初始化服务类
 */
public class InvRestructInitService extends SplitAndRestructInitService {

    /**
     *
     * @Description： 重组校验重组申请行有效性
     * @param [request, bizData]
     * @return kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse 每个重组申请行均标记为通过
     */
    @Override
    public SplitAndRestructServiceResponse validRequest(SplitAndRestructRequest request, SplitAndRestructBizData bizData) {
        SplitAndRestructServiceResponse response = new SplitAndRestructServiceResponse();

        List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
        //拆分行id - 拆分行结果
        Map<Long, DynamicObject> splitAndRestructMap = splitAndRestructList.stream().collect(
                Collectors.toMap(x -> x.getLong("id"), x -> x));

        splitAndRestructMap.forEach((splitAndRestructId, splitAndRestructObj)-> {
            // 源单行id
            response.getEntryResultMap().put(splitAndRestructId, true);
            bizData.getOrderEntryIds().add(splitAndRestructId);
            boolean sourceOrderExcute = splitAndRestructObj.getBoolean("sourceorderexecute");
            bizData.getEntrySourceExcute().put(splitAndRestructId,sourceOrderExcute);
            // Maps the row to itself because it is also the source entry.
            bizData.getSegSplitToSourceEntry().put(splitAndRestructId,splitAndRestructId);
        });
        return response;
    }

    /**
     *
     * @Description： 重组 編製 BIZDATA->setOrderEntryMap setOrderEntryIds
     * @param [request, bizData]
     * @return void
     */
    @Override
    public void setBizData(SplitAndRestructRequest request, SplitAndRestructBizData bizData) {
        List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        for (DynamicObject splitAndRestruct : splitAndRestructList) {
            long splitAndResId = splitAndRestruct.getLong("id");
            // A set, so ids already added by validRequest are not duplicated.
            orderEntryIds.add(splitAndResId);
            // 源单行Map
            bizData.getOrderEntryMap().put(splitAndResId, splitAndRestruct);
            // The three quantity maps take the restructure quantity, restructure base quantity and
            // aux quantity fields of the same row.
            bizData.getEntrySegResQtyMap().put(splitAndResId, splitAndRestruct.getBigDecimal("pbrestructurqty"));
            bizData.getEntrySegResBaseqtyMap().put(splitAndResId, splitAndRestruct.getBigDecimal("pbrestructurbaseqty"));
            bizData.getEntrySegresAuxQty().put(splitAndResId, splitAndRestruct.getBigDecimal("paauxptyqty"));
        }

    }

}
