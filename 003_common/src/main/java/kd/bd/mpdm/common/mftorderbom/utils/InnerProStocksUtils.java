/*
 * Fills internal-processing component lists. For each list it finds the order entry, resolves the
 * operation number of that entry's operation through sfc_manftech, loads the component list of the
 * source order entry and copies the rows that belong to that operation. Quantities are then
 * recalculated against the order entry and the issue figures are reset. After all lists are
 * processed, updateRepPid runs over the whole batch. A list whose order entry, source list or
 * operation number cannot be found gets no rows copied.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 内协加工组件清单：内协工单的组件取自来源工单组件清单中该工序（工序号）的组件，用量按内协工单数量重算
 */
public class InnerProStocksUtils {

    private static final String STOCKENTRY = "stockentry";

    public static void expandGKStocks(List<DynamicObject> saveInnerProStocks, OrderBaseData baseData, String stockname) {
        ORM orm = ORM.create();
        for (DynamicObject stock : saveInnerProStocks) {
            DynamicObject orderEntry = baseData.getOrderEntry(stock.getLong("orderentryid"));
            if (orderEntry == null) {
                continue;
            }
            String oprNo = getOprNo(orderEntry.getLong("oprentryid"));
            DynamicObject srcStock = BusinessDataServiceHelper.loadSingle(stockname, MPDMMftGenStocksUtils.selectStockProperties(stockname),
                    new QFilter[] {new QFilter("orderentryid", "=", orderEntry.getLong("srcorderentryid"))});
            if (srcStock == null || oprNo == null) {
                continue;
            }
            DynamicObjectCollection entries = stock.getDynamicObjectCollection(STOCKENTRY);
            for (DynamicObject srcEntry : srcStock.getDynamicObjectCollection(STOCKENTRY)) {
                if (!oprNo.equals(srcEntry.getString("oprno"))) {
                    continue;
                }
                DynamicObject entry = CreateStockUtils.getNewDynamicObject(stockname + "." + STOCKENTRY, orm);
                // Only these fields are copied; ids and issue quantities are not, and each copied
                // row is marked with sourcetype "A".
                for (String field : new String[] {"materialid", "materielmasterid", "materialunitid", "qtytype", "qtynumerator",
                        "qtydenominator", "useratio", "scraprate", "fixscrap", "wastagerateformula", "bomentryid", "issuemode",
                        "isbackflush", "warehouseid", "outwarehouseid", "supplyorgid", "oprno", "overissuecontrl", "issinhighlimit",
                        "issinlowlimit", "childauxpropertyid", "entryisreplace", "pid"}) {
                    entry.set(field, srcEntry.get(field));
                }
                entry.set("sourcetype", "A");
                entries.add(entry);
            }
            // Recalculation runs after all rows are appended; the loop below then zeroes
            // actissueqty and derives cansendqty and unissueqty for every row of the list,
            // including rows it held before the copy.
            MPDMMftGenStocksUtils.updateStockEntryQty(null, orderEntry, stock);
            for (DynamicObject entry : entries) {
                entry.set("actissueqty", BigDecimal.ZERO);
                entry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(entry));
                entry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(entry));
            }
        }
        MPDMMftGenStocksUtils.updateRepPid(saveInnerProStocks);
    }

    /**
     * 工序计划工序分录的工序号
     */
    private static String getOprNo(long oprEntryId) {
        DynamicObject manftech = BusinessDataServiceHelper.loadSingle("sfc_manftech", "oprentryentity.id,oprentryentity.oprno",
                new QFilter[] {new QFilter("oprentryentity.id", "=", oprEntryId)});
        if (manftech == null) {
            return null;
        }
        for (DynamicObject opr : manftech.getDynamicObjectCollection("oprentryentity")) {
            // Matching is on the numeric value of the entry key, because the loaded header can
            // hold other operation entries besides the requested one; the method returns null when
            // none matches.
            if (opr.getPkValue() != null && Long.valueOf(oprEntryId).equals(Long.valueOf(opr.getPkValue().toString()))) {
                return opr.getString("oprno");
            }
        }
        return null;
    }
}
