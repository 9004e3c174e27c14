/*
 * Template that each order type implements to drive the split screen. It supplies the split model,
 * the fields selected when loading source orders, and the field lists for the order table and the
 * split table. It also fills one row of both tables from an order entry, together with its plan,
 * stock bill and transfer quantities, and checks one entry's separable quantity. Only getPkValue
 * has a body here.
 */
package kd.bd.mpdm.business.ordersplit;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 按工单类型拆分工单的模板：拆分模型、源工单取数字段、拆分界面两张表的字段与取值，以及可拆分数量校验。
 */
public abstract class AbstractOrderSplit {

    public abstract SplitModel getSplitModel();

    public abstract String getMftOrderSelects();

    public abstract List<String> getMftOrderTableSetterFields();

    public abstract List<String> getsplitTableSetterFields();

    public abstract void fillTableFromRow(TableValueSetter mftorderTablevs, TableValueSetter splitTablevs, DynamicObject mftorderBill,
                                          DynamicObject mftorderEntry, DynamicObject techBill, DynamicObject stockBill,
                                          Map<Long, BigDecimal> transferMap);

    /**
     * Returns an empty string when the entry may be split; the implementations shown return the
     * entry's seq otherwise.
     */
    public abstract String checkOrderEntryQty(Map<Long, BigDecimal> transferMap, DynamicObject orderBill, DynamicObject orderEntry,
                                              DynamicObject techBill, String opName);

    /**
     * 基础资料的主键，空引用为 0。
     */
    protected Object getPkValue(DynamicObject obj) {
        // The result is an Object: a Long 0 for a null reference, otherwise whatever type the
        // referenced object's key has.
        return obj == null ? 0L : obj.getPkValue();
    }
}
