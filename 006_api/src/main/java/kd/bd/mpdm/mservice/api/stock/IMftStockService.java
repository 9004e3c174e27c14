/*
 * Declares stock services tied to orders: generating stocks for an order, recalculating use
 * quantity by order entry, updating stock entry quantities, and finding stock objects per order
 * id.
 */
package kd.bd.mpdm.mservice.api.stock;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IMftStockService {
    void genStocksNew(DynamicObject order, String orderEntityKey, String stockEntityKey);

    void aculUseQtyByOrderEntryId(List<Long> orderEntryIds);

    /**
     * This overload also takes an entity key; the one above takes only the entry ids.
     */
    void aculUseQtyByOrderEntryId(List<Long> orderEntryIds, String entityKey);

    /**
     * Works on stock objects already loaded, with order entries looked up by Long id.
     */
    Map<Long, String> updateStockEntryQty(String entityKey, List<DynamicObject> stocks, Map<Long, DynamicObject> orderEntries);

    Map<Long, String> updateStockEntryQty(String orderEntityKey, String stockEntityKey, List<Long> ids);

    /**
     * Like each updateStockEntryQty overload, returns a String per Long id.
     */
    Map<Long, String> updateStockQtyByOrderId(String orderEntityKey, String stockEntityKey, List<Long> orderIds);

    Map<Long, DynamicObject> findStockDynByOrderId(String orderEntityKey, String stockEntityKey, Set<Long> orderIds);
}
