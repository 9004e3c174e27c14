/*
 * Queries the IDs of enabled warehouses created by an organisation, optionally limited to status
 * C, and returns them as an array for filtering warehouse selection.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织的仓库（bd_warehouse，可用的），用于仓库F7过滤
 */
public class WarehouseHelper {

    /**
     * 组织创建的全部可用仓库
     */
    public static Long[] getAllWarehouseIDs(Long orgId) {
        return query(new QFilter("createorg", "=", orgId).and(new QFilter("enable", "=", "1")));
    }

    /**
     * 组织已完成初始化（已审核）的可用仓库
     */
    public static Long[] getAllFinishInitWarehouseIDs(Long orgId) {
        // Adds the status C condition on top of the two conditions used by getAllWarehouseIDs.
        return query(new QFilter("createorg", "=", orgId).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("status", "=", "C")));
    }

    private static Long[] query(QFilter filter) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id", new QFilter[] {filter})) {
            ids.add(row.getLong("id"));
        }
        // No match returns an empty array, never null.
        return ids.toArray(new Long[0]);
    }
}
