/*
 * Serves stock-preparation requests for manufacturing orders, mostly by delegating straight to
 * MPDMMftGenStocksUtils. The one method with its own logic loads the stock records by id and the
 * orders that own their referenced order entries. It then indexes those entries by id and updates
 * each stock from its entry. Finally it saves the updated stocks in one batch and returns a
 * per-stock map of error messages.
 */
package kd.bd.mpdm.mservice.stock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.mservice.api.stock.IMftStockService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MftStockServiceImpl implements IMftStockService {

    @Override
    public void genStocksNew(DynamicObject order, String operation, String entityType) {
        MPDMMftGenStocksUtils.genStocksNew(order, operation, entityType);
    }

    @Override
    public void aculUseQtyByOrderEntryId(List<Long> orderEntryIdList) {
        // Uses the two-argument variant with the production domain fixed to "A"; callers needing
        // another domain use the overload below.
        MPDMMftGenStocksUtils.aculUseQtyByOrderEntryId(orderEntryIdList, "A");
    }

    @Override
    public void aculUseQtyByOrderEntryId(List<Long> orderEntryIdList, String productiondomain) {
        MPDMMftGenStocksUtils.aculUseQtyByOrderEntryId(orderEntryIdList, productiondomain);
    }

    /**
     * 更新分录明细
     */
    @Override
    public Map<Long, String> updateStockEntryQty(String orderName, List<DynamicObject> stockDynList, Map<Long, DynamicObject> orderEntryDataMap) {
        return MPDMMftGenStocksUtils.updateStockEntryQty(orderName, stockDynList, orderEntryDataMap, true);
    }


    /**
     * 刷新备料单分录数量
     */
    @Override
    public Map<Long, String> updateStockEntryQty(String orderName, String stockName, List<Long> stockIdList) {
        // Keyed by stock id; a null value marks a stock updated without error, and a non-null
        // value holds that stock's exception message.
        Map<Long, String> resultMap = new HashMap<>(16);

        // 加载备料单
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockIdList.toArray(), EntityMetadataCache.getDataEntityType(stockName));
        // 根据备料单关联的订单分录id
        Set<Long> orderEntryIdSet = Arrays.stream(stocks).map(m -> m.getDynamicObject("orderentryid").getLong("id")).collect(Collectors.toSet());
        // 根据分录id, 加载分录数据
        DynamicObject[] orderDyns = BusinessDataServiceHelper.load(orderName, "treeentryentity,baseqty,qty"
                , new QFilter[]{new QFilter("treeentryentity.id", "in", orderEntryIdSet)});
        // 待更新的备料单数据
        ArrayList<DynamicObject> updateStockList = new ArrayList<>(16);
        // 分录id关联分录数据
        HashMap<Long, DynamicObject> orderEntryIdToDynMap = new HashMap<>(16);
        // 变更订单分录为map; 防止二层for; 一层遍历单据, 一层遍历分录
        for (DynamicObject orderDyn : orderDyns) {
            // Each entry of every loaded order is indexed by its own id, so the per-stock lookup
            // below is a single map get.
            orderDyn.getDynamicObjectCollection("treeentryentity")
                    .forEach(f -> {
                        DynamicObject obj = orderEntryIdToDynMap.put(f.getLong("id"), f);
                    });
        }

        for (DynamicObject stock : stocks) {
            long stockId = stock.getLong("id");
            // Null is stored first so every loaded stock appears in the result; a failure below
            // overwrites it with the message.
            resultMap.put(stockId, null);
            // The try wraps a single stock, so one failing stock is reported and left out of the
            // save while the others still proceed.
            try {
                // 根据备料单获取订单分录
                DynamicObject orderEntry = orderEntryIdToDynMap.get(stock.getDynamicObject("orderentryid").getLong("id"));
                // 更新备料单分录数量
                MPDMMftGenStocksUtils.updateStockEntryQty(orderName, orderEntry, stock);
                // 更新所有的备料单到集合中
                updateStockList.add(stock);
            } catch (Exception e) {
                // 单条更新失败时, 记录异常信息
                resultMap.put(stockId, e.getMessage());
            }
        }

        // 保存备料单
        SaveServiceHelper.update(updateStockList.toArray(new DynamicObject[0]));

        // Stocks whose update threw are absent from the saved batch but present here with their
        // message.
        return resultMap;
    }

    @Override
    public Map<Long, String> updateStockQtyByOrderId(String orderName, String stockName, List<Long> orderEntryIdList) {
        return MPDMMftGenStocksUtils.updateStockQtyByOrderId(orderName, stockName, orderEntryIdList, true);
    }

    @Override
    public Map<Long, DynamicObject> findStockDynByOrderId(String orderName, String stockName, Set<Long> orderEntryIdSet) {
        return MPDMMftGenStocksUtils.findStockDynByOrderId(orderName, stockName, orderEntryIdSet);
    }
}
