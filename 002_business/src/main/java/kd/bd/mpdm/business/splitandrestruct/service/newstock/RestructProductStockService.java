/*
 * Runs the parent's forward first. It then removes entries from each new order line's stock bill
 * when they match BOM-sourced entries of the original line's bill that are all closed out, and
 * saves only the bills it changed. The new lines are those the new-order-entry map lists under the
 * original line ids in bizData. Each one is traced back to its original line through the order
 * entry reflex map. Both lines' stock bills are read from the same entry-to-stock map in bizData.
 */
package kd.bd.mpdm.business.splitandrestruct.service.newstock;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * class_name: RestructProductStockService <br>
 * description: <定制生产部分的物料汇总信息>
 *     删除新汇总中与原汇总已完工、已失效或已发完的BOM分录对应的分录
 */
public class RestructProductStockService extends RestructStockService {

    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData, SplitAndRestructArgs args) {
        // The parent's response is returned unchanged; this override only adds the entry cleanup
        // and the save.
        SplitAndRestructServiceResponse response = super.forward(request, bizData, args);

        Set<Long> orderEntryIds = bizData.getOrderEntryIds();

        // Gathers the ids of new order lines created from an original line in this request; map
        // keys outside the request are ignored.
        HashSet<Long> newOrderEntryIdSet = new HashSet<>(16);
        Map<Long, List<DynamicObject>> newOrderEntryMap = bizData.getNewOrderEntryMap();
        newOrderEntryMap.forEach((orderEntryId, newOrderEntry) -> {
            if (orderEntryIds.contains(orderEntryId)) {
                newOrderEntry.forEach(f -> newOrderEntryIdSet.add(f.getLong("id")));
            }
        });

        Map<Long, DynamicObject> entryToStockMap = bizData.getEntryToStock();

        //新生产令与原生产令行映射关系
        Map<Long, Long> orderEntryReflexMap = bizData.getOrderEntryReflexMap();
        // 需要保存的汇总
        Set<DynamicObject> saveStockSet = new HashSet<>(16);
        // The new line and its original line are both looked up in entryToStockMap, so that map
        // must hold old and new line ids alike.
        for (Long entryId : newOrderEntryIdSet) {
            DynamicObject stock = entryToStockMap.get(entryId);

            HashSet<DynamicObject> delStockEntrySet = new HashSet<>(16);
            DynamicObjectCollection stockEntries = stock.getDynamicObjectCollection("stockentry");
            Long oldEntryId = orderEntryReflexMap.get(entryId);
            //原生产令对应的汇总
            DynamicObject oldStock = entryToStockMap.get(oldEntryId);
            // Only original entries with source type A take part in the match, so entries from
            // other sources never cause a deletion.
            DynamicObjectCollection oldStockEntries = oldStock.getDynamicObjectCollection("stockentry");
            // 只需要BOM生成的需要删除的汇总分录
            Set<DynamicObject> bomOldStockEntries = oldStockEntries.stream().filter(f -> "A".equals(f.getString("sourcetype"))).collect(Collectors.toSet());

            for (DynamicObject stockEntry : stockEntries) {
                DynamicObject material = stockEntry.getDynamicObject("materialid");
                // An entry without a material cannot be matched and is kept.
                if (material == null) {
                    continue;
                }
                long materialId = material.getLong("id");
                String processseq = stockEntry.getString("processseq");
                String oprno = stockEntry.getString("oprno");
                DynamicObject workprocedure = stockEntry.getDynamicObject("workprocedureid");
                String operationdesc = stockEntry.getString("operationdesc");

                // An original entry matches when material id, process sequence and operation
                // number are equal and the work procedure agrees. With a work procedure on the new
                // entry, ids must be equal, so an original entry without one fails. Without one,
                // the operation descriptions must be equal.
                Set<DynamicObject> compStockEntrySet = bomOldStockEntries.stream().filter(f -> {
                    boolean workprocedureMatch =false;
                    if(workprocedure != null){
                        long workprocedureid = workprocedure.getLong("id");
                        DynamicObject oldworkprocedure = f.getDynamicObject("workprocedureid");
                        if(oldworkprocedure != null) {
                            workprocedureMatch = workprocedureid == oldworkprocedure.getLong("id");
                        }
                    }else{
                        workprocedureMatch = operationdesc.equals(f.getString("operationdesc"));
                    }
                    return materialId == f.getDynamicObject("materialid").getLong("id")
                            && processseq.equals(f.getString("processseq"))
                            && oprno.equals(f.getString("oprno"))
                            && workprocedureMatch;
                }).collect(Collectors.toSet());
                // No matching original entry means the new entry is kept.
                if (compStockEntrySet.isEmpty()) {
                    continue;
                }
                // The entry is deleted only if every matching original entry qualifies; a single
                // open match keeps it.
                boolean isDel = true;
                for (DynamicObject compStockEntry : compStockEntrySet) {

                    DynamicObject manftechentry = compStockEntry.getDynamicObject("manftechentryid");
                    // A match with no manufacturing tech entry keeps the new entry.
                    if(manftechentry == null) {
                        isDel = false;
                        break;
                    }
                    String oprstatus = manftechentry.getString("oprstatus");
                    boolean oprinvalid = manftechentry.getBoolean("oprinvalid");

                    BigDecimal demandqty = compStockEntry.getBigDecimal("demandqty");
                    BigDecimal actissueqty = compStockEntry.getBigDecimal("actissueqty");
                    // A match keeps the entry when its status is neither F nor G, it is not
                    // invalid, and demand still exceeds issued. For example, demand 10 with 6
                    // issued keeps it, while 10 issued lets the match count toward deletion.
                    if (!"F".equals(oprstatus)
                            && !"G".equals(oprstatus)
                            && !oprinvalid && demandqty.compareTo(actissueqty) > 0) {
                        isDel = false;
                        break;
                    }
                }
                if (isDel) {
                    delStockEntrySet.add(stockEntry);
                }
            }
            // Removal waits until the loop over stockEntries ends, so the collection is not
            // changed while it is being iterated; only bills that lost an entry are queued for
            // saving.
            if (!delStockEntrySet.isEmpty()) {
                stockEntries.removeAll(delStockEntrySet);
                saveStockSet.add(stock);
            }
        }
        // One save call covers every changed bill; with none changed the array passed is empty.
        SaveServiceHelper.save(saveStockSet.toArray(new DynamicObject[]{}));
        return response;
    }
}
