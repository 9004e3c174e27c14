/*
 * Wraps calls to the planning application's PlanScopeService and uses the answers to fill
 * warehouse fields on component stock entries. A caller fetches default supply info in one batch
 * and stores it with OrderBaseData.setSupplyInfos. It then calls the warehouse or out-warehouse
 * setter for each stock entry. Each setter looks up that batch by a key built from material
 * production info, organization, production version and BOM entry, and falls back to the
 * production info's own warehouse.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 计划范围：是否启用计划范围、物料计划信息的供应网络，以及按计划范围服务取得的默认供货信息给组件分录带出收发料仓库
 */
public class PlanScopeHelper {

    /**
     * Used both as the key inside a supply info entry and as the field name read from material
     * production info.
     */
    private static final String WAREHOUSE = "warehouse";

    private static final String OUTWAREHOUSE = "outwarehouse";

    /**
     * 是否启用计划范围（计划应用的服务应答，无应答时不启用）
     */
    public static boolean isUsePlanscope() {
        Object use = DispatchServiceHelper.invokeBizService("mmc", "mrp", "PlanScopeService", "isUsePlanscope", new Object[0]);
        // Only a Boolean TRUE answer counts; a String "true" or any other type yields false.
        return Boolean.TRUE.equals(use);
    }

    /**
     * 物料计划信息上的供应网络，以供应网络ID为键
     */
    public static Map<Object, DynamicObject> getSupplynetworkMap(Collection<DynamicObject> planInfos) {
        Map<Object, DynamicObject> supplynetworkMap = new HashMap<>(16);
        for (DynamicObject planInfo : planInfos) {
            // Null plan infos, and those without a supplynetwork property, are skipped.
            DynamicObject supplynetwork = planInfo == null || !planInfo.containsProperty("supplynetwork") ? null
                    : planInfo.getDynamicObject("supplynetwork");
            if (supplynetwork != null) {
                // Plan infos that share a network collapse into one entry, because the key is the
                // network's primary key.
                supplynetworkMap.put(supplynetwork.getPkValue(), supplynetwork);
            }
        }
        return supplynetworkMap;
    }

    /**
     * 批量取默认供货信息（考虑内协），键同参数的键，值为 warehouse、outwarehouse 等ID
     *
     * @param params 物料生产信息ID+生产组织ID+生产版本ID+BOM分录ID : [BOM分录, 物料生产信息, 生产组织, 生产版本, 发料组织]
     */
    public static Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(Map<String, LinkedList<Object>> params) {
        Object result = DispatchServiceHelper.invokeBizService("mmc", "mrp", "PlanScopeService",
                "getBatchDefSupplierInfoConsiderInterAssist", new Object[] {params});
        // Any non-Map result, null included, becomes an empty map, so every later lookup misses
        // and falls back to production info.
        return result instanceof Map ? (Map<String, Map<String, Long>>) result : new HashMap<>(0);
    }

    public static void setStockEntryWarehouseByPlanScopeSer(OrderBaseData baseData, DynamicObject stockEntry, DynamicObject orderEntry,
                                                            DynamicObject org, DynamicObject materialmftInfo, DynamicObject bomRow) {
        setWarehouse(baseData, stockEntry, orderEntry, org, materialmftInfo, bomRow, WAREHOUSE, "warehouseid");
    }

    public static void setStockEntryOutWarehouseByPlanScopeSer(OrderBaseData baseData, DynamicObject stockEntry, DynamicObject orderEntry,
                                                               DynamicObject org, DynamicObject materialmftInfo, DynamicObject bomRow) {
        setWarehouse(baseData, stockEntry, orderEntry, org, materialmftInfo, bomRow, OUTWAREHOUSE, "outwarehouseid");
    }

    /**
     * 默认供货信息中有该仓库时取之，否则取物料生产信息上的仓库
     */
    private static void setWarehouse(OrderBaseData baseData, DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org,
                                     DynamicObject materialmftInfo, DynamicObject bomRow, String supplyKey, String entryField) {
        Map<String, Map<String, Long>> supplyInfos = baseData.getSupplyInfos();
        Long warehouseId = null;
        if (supplyInfos != null) {
            Map<String, Long> supplyInfo = supplyInfos.get(getKey(orderEntry, org, materialmftInfo, bomRow));
            warehouseId = supplyInfo == null ? null : supplyInfo.get(supplyKey);
        }
        // A zero ID is treated the same as a missing one.
        if (warehouseId != null && warehouseId != 0L) {
            stockEntry.set(entryField, BusinessDataServiceHelper.loadSingleFromCache(warehouseId, "bd_warehouse"));
        } else if (materialmftInfo != null) {
            stockEntry.set(entryField, materialmftInfo.get(supplyKey));
        }
    }

    private static String getKey(DynamicObject orderEntry, DynamicObject org, DynamicObject materialmftInfo, DynamicObject bomRow) {
        DynamicObject manuversion = orderEntry == null || !orderEntry.containsProperty("manuversion") ? null
                : orderEntry.getDynamicObject("manuversion");
        // The parts are joined without separators: production info 11, organization 2, no version
        // and BOM row 5 give "11205". This must match the key used when the params map was built.
        // The organization must not be null, while the other three fall back to 0.
        return String.valueOf(materialmftInfo == null ? 0L : materialmftInfo.getLong("id")) + org.getPkValue()
                + (manuversion == null ? 0L : manuversion.getLong("id")) + (bomRow == null ? 0L : bomRow.getLong("id"));
    }
}
