/*
 * Converts a quantity of a material from one unit to another. It returns zero for any missing or
 * zero input, and the unchanged quantity when both units share a primary key. Otherwise it applies
 * the material's numerator/denominator conversion rate and rounds to the target unit's precision.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;

import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/*
 * 物料单位数量换算工具类
 */
public class BillUnitAndQtytHelper {

	/*
	 * @param material 物料
	 * 
	 * @param srcUnit 原单位
	 * 
	 * @param srcQty 原数量
	 * 
	 * @param desUnit 目标单位
	 */
	@SdkDeprecated
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		BigDecimal convertedQty = BigDecimal.ZERO;
		// Zero, not null, is the result for every invalid input, so callers can use it in
		// arithmetic without a null check.
		if (material == null || srcUnit == null || desUnit == null || srcQty == null
				|| srcQty.compareTo(BigDecimal.ZERO) == 0) {
			return convertedQty;
		}
		// This early return skips rounding, so the source quantity comes back at its own scale,
		// not the target unit's precision.
		if (srcUnit.getPkValue().equals(desUnit.getPkValue())) // 同单位
		{
			return srcQty;
		}
		DynamicObject mUtConvDO = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(),
				(Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());// 调用系统自带的获取转换率的方式 强转
																			// 必须是long类型
		if (mUtConvDO != null && mUtConvDO.getInt("numerator") != 0) {
			int precision = desUnit.getInt("precision");// 精度
			String precisionAccount = desUnit.getString("precisionaccount");// 精度计算方式
			// If the target unit has no precision calculation setting, no conversion happens and
			// zero is returned. A non-numeric setting makes Integer.parseInt throw.
			if (StringUtils.isNotEmpty(precisionAccount)) {
				convertedQty = srcQty.multiply(new BigDecimal(mUtConvDO.getInt("numerator")))
						.divide(new BigDecimal(mUtConvDO.getInt("denominator")), precision,
								PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
			}
		}
		return convertedQty;
	}
}
