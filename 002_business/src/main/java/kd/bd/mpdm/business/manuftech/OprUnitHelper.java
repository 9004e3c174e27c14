/*
 * Converts base-unit quantities into operation quantities for one operation line. getManftechMap
 * copies the needed header and line fields into a map with fixed keys, and getOprQty reads that
 * map back. The keys and value types must therefore match between the two methods. Unit and
 * material ids are stored as primary key values and cast to Long in getOprQty, and precision is
 * stored as an int.
 */
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.UnitConvertHelper;

/**
 * 工序加工单元换算：基本单位数量按工序的“头数量/工序数量”折算为工序数量。
 */
public class OprUnitHelper {

    /**
     * 工序计划与其工序行的换算信息：基本单位、物料、工序数量、头数量、头单位与加工单元精度。
     */
    public static Map<String, Object> getManftechMap(DynamicObject manftech, DynamicObject oprEntry) {
        Map<String, Object> map = new HashMap<>(16);
        DynamicObject baseUnit = manftech.getDynamicObject("baseunit");
        DynamicObject material = manftech.getDynamicObject("material");
        DynamicObject headUnit = oprEntry.getDynamicObject("headunit");
        DynamicObject oprUnit = oprEntry.getDynamicObject("oprunit");
        map.put("baseunit", baseUnit == null ? null : baseUnit.getPkValue());
        map.put("material", material == null ? null : material.getPkValue());
        map.put("oprentryentity.operationqty", oprEntry.getBigDecimal("operationqty"));
        map.put("oprentryentity.headqty", oprEntry.getBigDecimal("headqty"));
        map.put("oprentryentity.headunit", headUnit == null ? null : headUnit.getPkValue());
        // With no operation unit, precision defaults to 10 and the rounding code to "1";
        // UnitPrecisionUtils decides what that code means.
        map.put("oprentryentity.oprunit.precision", oprUnit == null ? 10 : oprUnit.getInt("precision"));
        map.put("oprentryentity.oprunit.precisionaccount", oprUnit == null ? "1" : oprUnit.getString("precisionaccount"));
        return map;
    }

    /**
     * 基本单位数量换算为工序数量：先换为头单位数量，再乘工序数量、除以头数量，按加工单元精度舍入。
     */
    public static BigDecimal getOprQty(Map<String, Object> manftechMap, BigDecimal baseQty) {
        BigDecimal headQty = (BigDecimal) manftechMap.get("oprentryentity.headqty");
        BigDecimal operationQty = (BigDecimal) manftechMap.get("oprentryentity.operationqty");
        // Missing quantities or a zero head quantity return zero instead of dividing by zero.
        if (baseQty == null || headQty == null || operationQty == null || headQty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // The StringBuilder passed here is created inline and never read afterwards.
        BigDecimal qty = UnitConvertHelper.calculateNewQty(baseQty, (Long) manftechMap.get("oprentryentity.headunit"),
                (Long) manftechMap.get("baseunit"), (Long) manftechMap.get("material"), new StringBuilder());
        // Multiplying before dividing leaves a single rounding step. Example: 90 head units,
        // operation qty 2, head qty 4 and precision 2 give 90×2/4 = 45.00.
        return qty.multiply(operationQty).divide(headQty, (int) manftechMap.get("oprentryentity.oprunit.precision"),
                UnitPrecisionUtils.getPrecisionDeal((String) manftechMap.get("oprentryentity.oprunit.precisionaccount")));
    }
}
