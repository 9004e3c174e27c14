/*
 * Builds, for each source bill ID, its downstream bills grouped by target entity, asking the
 * conversion tracker about one bill at a time.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 单据转换关系查询
 */
public class BotpUtils {

    /**
     * 批量查下游单据：源单ID - (目标实体 - 目标单ID集合)
     */
    public static Map<Long, Map<String, HashSet<Long>>> findTargetBillsBatch(String entityKey, Long[] billIds) {
        Map<Long, Map<String, HashSet<Long>>> result = new HashMap<>(billIds.length);
        for (Long billId : billIds) {
            if (billId != null) {
                // Null IDs are skipped and get no key; a duplicate ID is queried again and its new
                // result replaces the earlier one.
                result.put(billId, BFTrackerServiceHelper.findTargetBills(entityKey, new Long[] {billId}));
            }
        }
        return result;
    }
}
