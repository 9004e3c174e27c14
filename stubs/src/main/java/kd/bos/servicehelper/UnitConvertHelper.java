// Stand-in for the platform's kd.bos.servicehelper.UnitConvertHelper: converts a quantity between two measure units with
// the conversion that BaseDataServiceHelper.getMUConv finds in the store's bd_measureunitconv rows (the material's, else
// one for all materials). Without a rule the quantity stays as it is and the message says so.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {
    private UnitConvertHelper() {
    }

    public static BigDecimal calculateNewQty(BigDecimal qty, Long srcUnitId, Long destUnitId, Long materialId,
            StringBuilder errorMessage) {
        if (qty == null || srcUnitId == null || destUnitId == null || srcUnitId.equals(destUnitId)) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, destUnitId);
        BigDecimal numerator = conv == null ? null : conv.getBigDecimal("numerator");
        BigDecimal denominator = conv == null ? null : conv.getBigDecimal("denominator");
        if (numerator != null && denominator != null && denominator.signum() != 0) {
            return qty.multiply(numerator).divide(denominator, MathContext.DECIMAL64);
        }
        errorMessage.append("no conversion from unit ").append(srcUnitId).append(" to unit ").append(destUnitId);
        return qty;
    }
}
