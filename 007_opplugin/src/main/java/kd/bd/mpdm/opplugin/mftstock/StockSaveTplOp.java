/*
 * Runs inside the save transaction of bills that carry a stockentry collection. For bills not yet
 * loaded from the database, it sums each entry's demandqty per source entry id and adds those sums
 * to entrydroprequireqty on the matching entries of the mrp_planorder bills named by sourcebillid.
 * It then passes every bill of the operation to ReplaceByQtyClient.replaceQtyByDiff. The field
 * keys added in onPreparePropertys are loaded onto the bills before beginOperationTransaction
 * reads them.
 */
package kd.bd.mpdm.opplugin.mftstock;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.business.ReplaceByQtyClient;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StockSaveTplOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only keys listed here are loaded onto the bills the operation hands over. Keys this
        // class never reads itself, such as repbynum, materialid and materialunitid, are still
        // loaded because the same bills are later passed to ReplaceByQtyClient.
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("orderentryid");
        e.getFieldKeys().add("transactiontypeid");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("stockentry.srcbillid");
        e.getFieldKeys().add("stockentry.srcbillentryid");
        e.getFieldKeys().add("stockentry.demandqty");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("productid");
        e.getFieldKeys().add("productid.masterid");
        e.getFieldKeys().add("bomid");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("stockentry.repbynum");
        e.getFieldKeys().add("stockentry.materialid");
        e.getFieldKeys().add("stockentry.materialid.masterid");
        e.getFieldKeys().add("stockentry.materialunitid");
        e.getFieldKeys().add("stockentry.seq");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The plan order write-back runs first, then the replacement-by-quantity step, both inside
        // the same transaction.
        planOrderWriteBack(e);
        repByNumDeal(e);
    }

    /**
     * 计划工单需求量回写实现
     *
     * @param e
     */
    private void planOrderWriteBack(BeginOperationTransactionArgs e) {
        // 1.参数预设
        DynamicObject[] stocks = e.getDataEntities();
        // Collects the sourcebillid of each new bill, including a value of 0 when a bill has no
        // source. This is harmless because only entries with a nonzero srcbillentryid add to
        // entryQtyMap.
        Set<Long> srcBillIdSet = new HashSet<>(16);
        // Keyed by source entry id, because several stock entries can come from one plan order
        // entry. For example, entries with srcbillentryid 101 and demandqty 3 and 5 give 101 -> 8.
        Map<Long, BigDecimal> entryQtyMap = new HashMap<>();
        // 2.子单来源据数解析
        for (DynamicObject stock : stocks) {
            // 已存在于数据库的单据，不用处理回写
            if (!checkSaveBill(stock)) {
                srcBillIdSet.add(stock.getLong("sourcebillid"));
                // 解析来源分录投放数量（可能存在多个分录来自同一个分录）
                DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
                for (DynamicObject stockEntry : stockEntrys) {
                    Long srcEntryId = stockEntry.getLong("srcbillentryid");
                    // Entries whose srcbillentryid is 0 have no source entry, so they are left out
                    // of the sums.
                    if (!srcEntryId.equals(0L)) {
                        // 物料投放需求量
                        BigDecimal demandqty = stockEntry.getBigDecimal("demandqty");
                        BigDecimal qty = entryQtyMap.get(srcEntryId);
                        if (qty == null) {
                            entryQtyMap.put(srcEntryId, demandqty);
                        } else {
                            entryQtyMap.put(srcEntryId, demandqty.add(qty));
                        }
                    }
                }
            }
        }

        // 3.计划工单回写
        if (srcBillIdSet.isEmpty() || entryQtyMap.isEmpty()) {
            // There is nothing to write back when every bill already existed or no entry points to
            // a source entry.
            return;
        }
        // Only the entrydroprequireqty field of the entryentity rows is loaded, which is all the
        // loop below reads and writes.
        DynamicObject[] loads = BusinessDataServiceHelper.load("mrp_planorder", "entryentity.entrydroprequireqty",
                new QFilter[]{new QFilter("id", "in", srcBillIdSet)});
        if (loads != null && loads.length > 0) {
            for (DynamicObject load : loads) {
                DynamicObjectCollection entrys = load.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    // Each plan order entry's primary key is looked up in the Long-keyed map, and
                    // entries without a collected sum are left as they are.
                    BigDecimal qty = entryQtyMap.get(entry.getPkValue());
                    BigDecimal reqqty = entry.getBigDecimal("entrydroprequireqty");
                    if (qty != null) {
                        // Adds on top of the stored value, so with a stored 10 and a collected 8
                        // the entry becomes 18.
                        entry.set("entrydroprequireqty", reqqty.add(qty));
                    }
                }
            }
            // The plan orders are updated in the same transaction as the save, so they roll back
            // together with it.
            SaveServiceHelper.update(loads);
        }
    }

    /**
     * 判断保存输入的单据是否已存在于数据库【FromDatabase=true】
     *
     * @param bill 单据对象
     * @return true/false
     */
    private Boolean checkSaveBill(DynamicObject bill) {
        boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
        Object pkValue = bill.getPkValue();
        // Returns true only for a bill with a nonzero key that was read from the database. New
        // bills return false, so a repeated save of an existing bill does not add its quantities
        // again.
        if (pkValue != null && !pkValue.equals(0L) && isFromDataBase) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void repByNumDeal(BeginOperationTransactionArgs e) {
        ReplaceByQtyClient.replaceQtyByDiff(Arrays.asList(e.getDataEntities()));
    }

}
