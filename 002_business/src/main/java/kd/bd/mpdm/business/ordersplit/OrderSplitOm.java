/*
 * Outsourcing-order variant. It inherits OrderSplitPom's field lists and row filling and overrides
 * only the split model lookup and the separable-quantity check.
 */
package kd.bd.mpdm.business.ordersplit;

import java.math.BigDecimal;
import java.util.Map;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 拆分委外工单：与生产工单相同的拆分界面字段，使用委外拆分模型和委外的可拆分数量校验。
 */
public class OrderSplitOm extends OrderSplitPom {

    @Override
    public SplitModel getSplitModel() {
        // The model comes from OrderSplitFactory, keyed by the outsourcing order entity.
        return OrderSplitFactory.getSplitModel("om_mftorder");
    }

    @Override
    public String checkOrderEntryQty(Map<Long, BigDecimal> transferMap, DynamicObject orderBill, DynamicObject orderEntry, DynamicObject techBill, String opName) {
        // Uses baseqty minus stockqty, not the production calculation. For example, 10 and 4
        // leaves 6 and returns an empty string.
        return OrderSplitValidateService.omCheckOrderEntryQtyNew(orderEntry, orderBill, transferMap, techBill);
    }
}
