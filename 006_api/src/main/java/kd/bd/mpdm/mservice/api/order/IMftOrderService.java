/*
 * Declares order services that work by order entry: use-quantity recalculation, JSON-based
 * splitting, close or invalidate, entry quantity updates, separable base quantity and entry
 * sequence lookup.
 */
package kd.bd.mpdm.mservice.api.order;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IMftOrderService {
    void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIds, String entityKey);

    JSONObject splitOrder(JSONObject params);

    Map<Long, Map<String, Object>> closeOrInvalidOrderByOrderEntryId(Set<Long> orderEntryIds, String operation);

    /**
     * Unlike closeOrInvalidOrderByOrderEntryId, takes a parameter map per entry id; both return a
     * map per entry id.
     */
    Map<Long, Map<String, Object>> xOrderByOrderEntryIdNew(Map<Long, Map<String, Object>> orderEntryParams, String operation);

    int getOrderEntrySeq(DynamicObjectCollection entries);

    /**
     * qtyMap nests two Long keys down to a list of quantities; the result keeps the two Long
     * levels with a String per inner id.
     */
    Map<Long, Map<Long, String>> updateOrderEntryQty(String entityKey, Map<Long, Map<Long, List<BigDecimal>>> qtyMap, Map<String, Object> params);

    Map<Long, BigDecimal> calPomSeparableBaseQty(String entityKey, Set<Long> orderEntryIds);
}
