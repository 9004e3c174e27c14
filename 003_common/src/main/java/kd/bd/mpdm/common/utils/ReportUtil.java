/*
 * Finds one existing report bill number for each of the given operation entry IDs by querying the
 * report entity's summary entries.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序汇报查询
 */
public class ReportUtil {

    /**
     * 工序分录已有的汇报单：工序分录ID - 汇报单号
     *
     * @param oprEntryIds 工序计划工序分录ID
     * @param reportEntity 汇报单实体
     */
    public static Map<Long, String> getProcessReportByOprEntryId(Set<String> oprEntryIds, String reportEntity) {
        Map<Long, String> reportMap = new HashMap<>(16);
        // Empty or null input returns an empty map without running the query.
        if (oprEntryIds == null || oprEntryIds.isEmpty()) {
            return reportMap;
        }
        Set<Long> ids = new java.util.HashSet<>(oprEntryIds.size());
        for (String id : oprEntryIds) {
            // The IDs arrive as text and are parsed, so non-numeric text throws
            // NumberFormatException.
            ids.add(Long.valueOf(id));
        }
        for (DynamicObject row : QueryServiceHelper.query(reportEntity, "billno,sumentry.oprentryid oprentryid",
                new QFilter[] {new QFilter("sumentry.oprentryid", "in", ids)})) {
            // putIfAbsent keeps the first bill returned for an entry; when several reports cover
            // the entry, the query order decides which one is kept.
            reportMap.putIfAbsent(row.getLong("oprentryid"), row.getString("billno"));
        }
        return reportMap;
    }
}
