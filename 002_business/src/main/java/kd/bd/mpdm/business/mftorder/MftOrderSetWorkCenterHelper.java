/*
 * Sets the work centre on one row of an order's tree entries and copies it to every row whose pid
 * equals that row's id.
 */
package kd.bd.mpdm.business.mftorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 工单分录改工作中心：写入该行，并同步到其联副产品行（pid 为该行）。
 */
public class MftOrderSetWorkCenterHelper {

    public void setWorkCenter(DynamicObject order, int rowIndex, DynamicObject workCenter) {
        DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
        if (rowIndex < 0 || rowIndex >= entrys.size()) {
            return;
        }
        DynamicObject mainEntry = entrys.get(rowIndex);
        mainEntry.set("workcenter", workCenter);
        long mainEntryId = mainEntry.getLong("id");
        for (DynamicObject entry : entrys) {
            // The non-zero check matters: an unsaved row with id 0 would otherwise match, and
            // overwrite, every row whose pid is 0.
            if (mainEntryId != 0L && entry.getLong("pid") == mainEntryId) {
                entry.set("workcenter", workCenter);
            }
        }
    }
}
