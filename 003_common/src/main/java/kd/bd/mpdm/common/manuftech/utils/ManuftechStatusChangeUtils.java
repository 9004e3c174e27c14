/*
 * Works out, for operation entries, the junk quantity already recorded by earlier operations of
 * the same document, and uses it to decide whether an operation's reported quantities reach its
 * completion threshold. The overload taking an entity name loads only oprno, id and
 * oprtotaljunkqty of the matching entries and passes the array to the overload that builds the
 * running totals. Both check methods take such a total as preTotalJunkQty and apply the same
 * inequality, reading quantities from either an operation entry or a flat map plus a summary row.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManuftechStatusChangeUtils {
    private static final Log logger = LogFactory.getLog(ManuftechStatusChangeUtils.class);

    /**
     * Returns an empty map without querying when the id set is null or empty. Otherwise it loads
     * the documents of type entryName that contain any of the ids.
     */
    public static Map<Long, BigDecimal> getJunkQtyBeforeEntry(Set<Long> oprEntryIds, String entryName) {
        if (oprEntryIds == null || oprEntryIds.size() == 0) {
            return new HashMap<>();
        }
        QFilter filter = new QFilter("oprentryentity.id", "in", oprEntryIds);
        String fields = "oprentryentity.oprno, oprentryentity.id, oprentryentity.oprtotaljunkqty";
        DynamicObject[] manftechs = BusinessDataServiceHelper.load(entryName, fields, new QFilter[]{filter});
        return ManuftechStatusChangeUtils.getJunkQtyBeforeEntry(oprEntryIds, manftechs);
    }

    // For each requested entry, the junk qty summed over all operations with a smaller oprno
    public static Map<Long, BigDecimal> getJunkQtyBeforeEntry(Set<Long> oprEntryIds, DynamicObject[] manftechs) {
        if (oprEntryIds == null || oprEntryIds.size() == 0) {
            return new HashMap<>();
        }
        if (manftechs == null || manftechs.length == 0) {
            return new HashMap<>();
        }
        Map<Long, BigDecimal> resultMap = new HashMap<>();
        for (DynamicObject manftech : manftechs) {
            DynamicObjectCollection oprentryentity = manftech.getDynamicObjectCollection("oprentryentity");
            if (oprentryentity == null || oprentryentity.size() == 0) {
                continue;
            }
            // Keys are oprno parsed as int, so ordering is numeric and a non-numeric oprno throws
            // NumberFormatException. When two entries share an oprno, both maps keep the first
            // one, so amounts and ids stay paired.
            TreeMap<Integer, BigDecimal> orderByOprnoMap = oprentryentity.stream().collect(Collectors.toMap(t -> Integer.parseInt(t.getString("oprno")), t -> t.getBigDecimal("oprtotaljunkqty"), (oldVal,newVal) -> oldVal, TreeMap::new));
            Map<Integer, Long> idOprnoMap = oprentryentity.stream().collect(Collectors.toMap(t -> Integer.parseInt(t.getString("oprno")), t -> t.getLong("id"), (oldVal, newVal) -> oldVal));
            // The running total restarts for each document, so only operations of the same
            // document are counted.
            BigDecimal totalJunkQty = BigDecimal.ZERO;
            for (Map.Entry<Integer, BigDecimal> orderOprno : orderByOprnoMap.entrySet()) {
                Long entryId = idOprnoMap.get(orderOprno.getKey());
                if (oprEntryIds.contains(entryId)) {
                    // The total is stored before this entry's own junk is added. With oprnos 10,
                    // 20 and 30 holding junk 2, 3 and 1, the results are 0 for 10, 2 for 20 and 5
                    // for 30.
                    resultMap.put(entryId, totalJunkQty);
                }
                totalJunkQty = totalJunkQty.add(orderOprno.getValue());
            }
        }
        return resultMap;
    }
    /**
     * The threshold is the smaller of floorqty and oprqty minus preTotalJunkQty, with null
     * counting as zero, and the entry counts as complete once qualified plus received plus junk
     * reaches it. Example: floorqty 95, oprqty 100 and prior junk 8 give min(95, 92) = 92, and 85
     * + 0 + 7 = 92 returns true.
     */
    public static boolean checkComplete(DynamicObject manftechEntry, BigDecimal preTotalJunkQty) {
        BigDecimal floorQty = manftechEntry.getBigDecimal("floorqty");
        BigDecimal needReportQty = manftechEntry.getBigDecimal("oprqty")
                .subtract(preTotalJunkQty == null ? BigDecimal.ZERO : preTotalJunkQty);
        BigDecimal qualifiedQty = manftechEntry.getBigDecimal("oprtotalqualifiedqty");
        BigDecimal receiveQty = manftechEntry.getBigDecimal("oprtotalreceiveqty");
        BigDecimal junkQty = manftechEntry.getBigDecimal("oprtotaljunkqty");
        logger.info("------更新工序计划状态：min(" + floorQty + "," + needReportQty + ") ≤ " +
                qualifiedQty + "+" + receiveQty + "+" + junkQty);
        return floorQty.min(needReportQty).compareTo(qualifiedQty.add(receiveQty).add(junkQty)) <= 0;
    }

    /**
     * Uses the same inequality as checkComplete. Here floor and operation quantity are cast from
     * map values under the keys prefixed "oprentryentity.", and the three counted quantities come
     * from sumentry, with checkreworkqty in the junk position.
     */
    public static boolean checkCompleteReportVal(Map<String, Object> manftechMap, DynamicObject sumentry, BigDecimal preTotalJunkQty) {
        BigDecimal floorQty = (BigDecimal) manftechMap.get("oprentryentity.floorqty");
        BigDecimal needReportQty = ((BigDecimal) manftechMap.get("oprentryentity.oprqty"))
                .subtract(preTotalJunkQty == null ? BigDecimal.ZERO : preTotalJunkQty);
        BigDecimal qualifiedQty = sumentry.getBigDecimal("qualifyqty");
        BigDecimal receiveQty = sumentry.getBigDecimal("receiveqty");
        BigDecimal junkQty = sumentry.getBigDecimal("checkreworkqty");
        logger.info("------更新工序计划状态：min(" + floorQty + "," + needReportQty + ") ≤ " +
                qualifiedQty + "+" + receiveQty + "+" + junkQty);
        return floorQty.min(needReportQty).compareTo(qualifiedQty.add(receiveQty).add(junkQty)) <= 0;
    }
}
