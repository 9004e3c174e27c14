/*
 * Builds bizData for production order restructure. After the base setup, it loads the source
 * orders of the selected entries. For each selected entry it finds the order rows whose pid equals
 * that entry's id, and the restructure rows that point at the entry through pborderentryid. Every
 * pairing of a restructure row with a related row is handed to getRelateEntrySegResQtyList, which
 * writes into bizData.
 */
package kd.bd.mpdm.business.splitandrestruct.service.init;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.SplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;

/**
 * 生产订单重组初始化服务类
 */
public class ProdRestructInitService extends SplitAndRestructInitService {

    /**
     *
     * @Description： 重组 編製 BIZDATA->setProdOverRelateOrderEntryIds setOrderEntryIds
     * @param [request, bizData]
     * @return void
     */
    @Override
    public void setBizData(SplitAndRestructRequest request, SplitAndRestructBizData bizData){

        // 设置基础信息
        super.setBizData(request, bizData);

        // Read after super.setBizData, which is expected to have filled the selected entry ids.
        Set<Long> prodEntryIds = bizData.getOrderEntryIds();
        List<DynamicObject> splitAndRestructList = request.getSplitAndRestructList();
        // Rows without pborderentryid are dropped here, so no related-row quantities are computed
        // for them.
        Map<Long, List<DynamicObject>> orderEntryToSegRes = splitAndRestructList.stream()
                .filter(x -> null != x.getDynamicObject("pborderentryid")).collect(Collectors.groupingBy(
                x -> x.getDynamicObject("pborderentryid").getLong("id")));

        // The entity key comes from the split and restructure config, not from the request.
        DynamicObject[] srcOrderArr = SplitAndRestructService.getOrderInfosForRelateQty(prodEntryIds,
                getSplitAndRestructContext().getSplitAndRestructConfig()
                        .getSrcOrderEntityKey());

        for (DynamicObject srcOrder : srcOrderArr) {
            DynamicObjectCollection treeEntry = srcOrder.getDynamicObjectCollection(
                    "treeentryentity");

            // 取当前订单的所有下单行
            Set<DynamicObject> prodEntrySet = treeEntry.stream()
                    .filter(x -> prodEntryIds.contains(x.getLong("id"))).collect(Collectors.toSet());

            // 取当前订单联副产行Map 联副产行pid-联副产行集合
            Map<Long, List<DynamicObject>> prodRelateEntryMap = treeEntry.stream()
                    .filter(x -> prodEntryIds.contains(x.getLong("pid"))).collect(
                            Collectors.groupingBy(x -> x.getLong("pid")));

            for (DynamicObject prodEntry : prodEntrySet){
                long orderEntryId = prodEntry.getLong("id");
                // 取当前下单行的联副产物
                List<DynamicObject> relateEntrys = prodRelateEntryMap.get(orderEntryId);

                // 取当前下单行的拆分重组申请行结果,一个下单行可能对应多个拆分重组申请行
                List<DynamicObject> segResList = orderEntryToSegRes.get(orderEntryId);
                // An entry with no related rows or no restructure rows is skipped.
                if (CollectionUtils.isNotEmpty(relateEntrys) && CollectionUtils.isNotEmpty(segResList)){
                    // Example: 2 restructure rows and 3 related rows for one entry give 6 calls,
                    // one per pair.
                    for (DynamicObject segRes : segResList){
                        for (DynamicObject relateEntry : relateEntrys){
                            // 一个分录存在多个拆分重组申请情况
                            SplitAndRestructService.getRelateEntrySegResQtyList(relateEntry, prodEntry, segRes, bizData);
                        }
                    }

                }
            }
        }
    }

}
