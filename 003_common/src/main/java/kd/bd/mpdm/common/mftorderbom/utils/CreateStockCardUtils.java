/*
 * Expands repair work-card component lists by passing them, with the order base data, to
 * CreateStockByBomUtils.expandBomStocks.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维修工单（工卡）组件清单展开：工卡的用料取自工单分录的BOM，按BOM展开
 */
public class CreateStockCardUtils {

    public static void expandGKStocks(List<DynamicObject> saveGKStocks, OrderBaseData baseData, String stockname) {
        CreateStockByBomUtils.expandBomStocks(saveGKStocks, baseData);
    }
}
