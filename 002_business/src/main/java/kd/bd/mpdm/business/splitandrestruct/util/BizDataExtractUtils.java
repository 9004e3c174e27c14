/*
 * Derives sets of manufacturing order entry ids for split-and-restructure processing.
 * getNewOrderEntryIds translates the original entry ids in bizData into their new counterpart ids
 * through the reflex map. getNeedDealOrderEntryIds runs one query each against order reports,
 * process report bills and four inventory bills, and collects every given order entry id that any
 * of them references.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizDataExtractUtils {

    /**
     * The reflex map is keyed by new entry id with the original id as value. For example
     * {9001→101, 9002→102} with original ids {101} yields {9001}.
     */
    public static Set<Long> getNewOrderEntryIds(SplitAndRestructBizData bizData){
        Set<Long> newOrderEntryIds=new HashSet<>();
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        Map<Long,Long> orderEntryReflexMap=bizData.getOrderEntryReflexMap();
        for(Map.Entry<Long,Long> entry:orderEntryReflexMap.entrySet()){
            if(orderEntryIds.contains(entry.getValue())){
                newOrderEntryIds.add(entry.getKey());
            }
        }
        return newOrderEntryIds;
    }
    public static Set<Long> getNeedDealOrderEntryIds(Set<Long> orderEntryIds) {
        Set<Long> needDealOrderEntryIds = new HashSet<>(orderEntryIds.size());

        // The order report's entry field is matched against the string form of the ids, and the
        // results are read back as longs.
        Set<String> orderEntryStrIds = orderEntryIds.stream().map(String::valueOf).collect(Collectors.toSet());
        addOrderEntryIdFromReport(needDealOrderEntryIds, orderEntryStrIds);

        addOrderEntryIdFromProcessreport(needDealOrderEntryIds, orderEntryIds);

        // All four bills are queried the same way on billentry.manuentryid, each under the algo
        // key "query_" plus the entity name.
        addOrderEntryIdFromImBill("im_mdc_mftproorder", needDealOrderEntryIds, orderEntryIds);
        addOrderEntryIdFromImBill("im_mdc_mftfeedorder", needDealOrderEntryIds, orderEntryIds);
        addOrderEntryIdFromImBill("im_mdc_mftreturnorder", needDealOrderEntryIds, orderEntryIds);
        addOrderEntryIdFromImBill("im_mdc_mftmanuinbill", needDealOrderEntryIds, orderEntryIds);

        return needDealOrderEntryIds;
    }

    private static void addOrderEntryIdFromImBill(String entityName, Set<Long> needDealOrderEntryIds, Set<Long> orderEntryIds) {
        String algoKey = "query_" + entityName;
        // try-with-resources closes the DataSet, and the shared HashSet drops ids found in more
        // than one bill.
        try(DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName,
                "billentry.manuentryid manuentryid",
                new QFilter("billentry.manuentryid", "in", orderEntryIds).toArray(), null)) {
            for (Row row : ds) {
                needDealOrderEntryIds.add(row.getLong("manuentryid"));
            }
        }
    }

    private static void addOrderEntryIdFromProcessreport(Set<Long> needDealOrderEntryIds, Set<Long> orderEntryIds) {
        try (DataSet ds = QueryServiceHelper.queryDataSet("query_sfc_processreportbill", "sfc_processreportbill",
                "sumentry.manufactureentryid manufactureentryid",
                new QFilter("sumentry.manufactureentryid", "in", orderEntryIds).toArray(), null)) {
            for (Row row : ds) {
                needDealOrderEntryIds.add(row.getLong("manufactureentryid"));
            }
        }
    }

    private static void addOrderEntryIdFromReport(Set<Long> needDealOrderEntryIds, Set<String> orderEntryStrIds) {
        try (DataSet ds = QueryServiceHelper.queryDataSet("query_pom_mftorderreport", "pom_mftorderreport",
                "sumentry.mftentryid mftentryid",
                new QFilter("sumentry.mftentryid", "in", orderEntryStrIds).toArray(),
                null)) {
            for (Row row : ds) {
                needDealOrderEntryIds.add(row.getLong("mftentryid"));
            }
        }
    }
}
