/*
 * Declares what a split view supplies to the order-split flow. It exposes its SplitModel and names
 * the fields for the order-entry update setter and the split-table insert setter. fillTableFromRow
 * fills one row into each setter from an order bill, a split bill and their entries. It also
 * returns the select string for order entries and a quantity-check message. The same
 * splitQtyConvertMap, keyed by Long, goes to both the fill and the check call.
 */
package kd.bd.mpdm.business.mftorder.splitmodel;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;

public interface IOrderSplitView {

    /**
     * 获取模型信息
     */
    SplitModel getSplitModel();

    /**
     * 获取  生产工单分录表 update字段集合
     */
    List<String> getMftOrderTableSetterFields();

    /**
     * 获取  子生产工单表 insert字段集合
     */
    List<String> getsplitTableSetterFields();

    /**
     * 生产工单分录表数据填充
     * 子生产工单表数据填充
     */
    void fillTableFromRow(TableValueSetter mftOrderSetter,
                          TableValueSetter splitSetter,
                          DynamicObject orderbillObj,
                          DynamicObject splitbillObj,
                          DynamicObject mftOrderEntry,
                          DynamicObject splitEntry,
                          Map<Long, BigDecimal> splitQtyConvertMap);

    /**
     * 获取查询生产工单分录得字段集合字符串
     */
    String getMftOrderSelects();

    /**
     * 获取不合格信息
     */
    String checkOrderEntryQty(
            Map<Long, BigDecimal> splitQtyConvertMap,
            DynamicObject orderBill,
            DynamicObject orderEntry,
            DynamicObject splitEntryObj,
            String modeType);



}
