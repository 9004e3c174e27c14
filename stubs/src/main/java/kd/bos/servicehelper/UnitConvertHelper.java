// Stand-in for the platform's kd.bos.servicehelper.UnitConvertHelper: converts a quantity between two measure units with
// the store's conversion rows (bd_measureunitconv: numerator units of measureunitid equal denominator units of desmuid, as
// BaseDataServiceHelper reads them, for a material or for all materials). Without a rule the quantity stays as it is and
// the message says so.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UnitConvertHelper {
    private UnitConvertHelper() {
    }

    public static BigDecimal calculateNewQty(BigDecimal qty, Long srcUnitId, Long destUnitId, Long materialId,
            StringBuilder errorMessage) {
        if (qty == null || srcUnitId == null || destUnitId == null || srcUnitId.equals(destUnitId)) {
            return qty;
        }
        BigDecimal rate = rate(srcUnitId, destUnitId, materialId);
        if (rate != null) {
            return qty.multiply(rate);
        }
        BigDecimal back = rate(destUnitId, srcUnitId, materialId);
        if (back != null && back.signum() != 0) {
            return qty.divide(back, MathContext.DECIMAL64);
        }
        errorMessage.append("no conversion from unit ").append(srcUnitId).append(" to unit ").append(destUnitId);
        return qty;
    }

    private static BigDecimal rate(Long fromUnit, Long toUnit, Long materialId) {
        DynamicObject best = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_measureunitconv",
                "material,measureunitid,desmuid,numerator,denominator",
                new QFilter[] { new QFilter("measureunitid", "=", fromUnit).and(new QFilter("desmuid", "=", toUnit)) })) {
            Object material = row.get("material");
            if (material instanceof DynamicObject) {
                material = ((DynamicObject) material).getPkValue();
            }
            if (material != null && materialId != null && String.valueOf(materialId).equals(String.valueOf(material))) {
                best = row;
                break;
            }
            if (material == null || "0".equals(String.valueOf(material))) {
                best = row;
            }
        }
        if (best == null) {
            return null;
        }
        BigDecimal numerator = best.getBigDecimal("numerator");
        BigDecimal denominator = best.getBigDecimal("denominator");
        if (numerator == null || denominator == null) {
            return null;
        }
        return numerator.signum() == 0 ? null : denominator.divide(numerator, MathContext.DECIMAL64);
    }
}
