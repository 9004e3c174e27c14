/*
 * Collects the ids of component lists that saved successfully, then runs the ordertostock
 * operation once over those ids together with the keys of the updated component lists.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 组件清单保存后的处理：收集保存成功的组件清单ID，并对新建与更新的组件清单执行工单生成组件清单（ordertostock）操作
 */
public class StockOpUtils {

    private static final String OP_ORDERTOSTOCK = "ordertostock";

    /**
     * 收集保存成功的组件清单ID
     */
    public static void addStockIdToSet(Set<Long> stockIdSet, OperationResult saveOperate) {
        for (Object pk : saveOperate.getSuccessPkIds()) {
            // Ids are parsed from their string form, so a non-numeric key throws
            // NumberFormatException; the set drops repeats.
            stockIdSet.add(Long.valueOf(pk.toString()));
        }
    }

    /**
     * 对新建（stockIdSet）与更新的组件清单执行 ordertostock 操作
     */
    public static void callOrderToStock(String stockname, List<DynamicObject> updateStocks, Set<Long> stockIdSet) {
        // Saved ids come first and updated ones follow, in insertion order; when there are no ids
        // at all, no operation is executed.
        Set<Object> ids = new LinkedHashSet<>(stockIdSet);
        for (DynamicObject stock : updateStocks) {
            ids.add(stock.getPkValue());
        }
        if (ids.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationServiceHelper.executeOperate(OP_ORDERTOSTOCK, stockname, ids.toArray(), option);
    }
}
