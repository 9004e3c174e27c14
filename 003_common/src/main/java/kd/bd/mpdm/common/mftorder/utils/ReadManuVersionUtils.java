/*
 * Copies the production version and process route from order entries onto process plan records.
 * Each record is matched to its entry through mftentryseq, which may hold the entry object or its
 * raw ID. Records with no matching entry, or whose entry is not among the requested IDs, are left
 * unchanged.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按工单分录重读生产版本：工序计划带出工单分录当前的生产版本与工艺路线（不执行公式）
 */
public class ReadManuVersionUtils {

    /**
     * @param entityName 工序计划实体
     * @param orderEntryMap 工单分录ID - 工单分录
     * @param technics 工序计划
     * @param orderEntryIds 需要重读的工单分录ID
     */
    public static void updateTechnicsNoRunFormal(String entityName, Map<Long, DynamicObject> orderEntryMap,
                                                 List<DynamicObject> technics, List<Long> orderEntryIds) {
        for (DynamicObject technic : technics) {
            Object entry = technic.get("mftentryseq");
            // A reference field yields the entry's primary key; otherwise the stored value is used
            // as the ID.
            Object entryId = entry instanceof DynamicObject ? ((DynamicObject) entry).getPkValue() : entry;
            if (entryId == null) {
                continue;
            }
            // Going through toString lets Long, Integer or String IDs match the Long map keys;
            // non-numeric text throws NumberFormatException.
            Long orderEntryId = Long.valueOf(entryId.toString());
            DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
            // A null ID list means no restriction, so every record whose entry is loaded gets
            // updated.
            if (orderEntry == null || (orderEntryIds != null && !orderEntryIds.contains(orderEntryId))) {
                continue;
            }
            technic.set("manuversion", orderEntry.get("manuversion"));
            technic.set("processroute", orderEntry.get("processroute"));
        }
    }
}
