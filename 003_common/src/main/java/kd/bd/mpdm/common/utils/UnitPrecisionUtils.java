/*
 * Maps a unit's precision handling code to a RoundingMode ordinal.
 */
package kd.bd.mpdm.common.utils;

import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;

/**
 * 计量单位精度处理
 */
public class UnitPrecisionUtils {

    /**
     * 根据计量单位的精度处理方式（precisionaccount：1 四舍五入，2 舍位，3 进位）取BigDecimal的取舍模式
     *
     * @param precisionAccount 精度处理方式
     * @return BigDecimal取舍模式（RoundingMode序号），未设置时按四舍五入
     */
    public static int getPrecisionDeal(String precisionAccount) {
        if (StringUtils.isBlank(precisionAccount)) {
            // Blank input falls back to half-up rounding.
            return RoundingMode.HALF_UP.ordinal();
        }
        // The code is trimmed and parsed as an integer, so " 2 " reads as 2 and non-numeric text
        // throws NumberFormatException.
        return PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount.trim()));
    }
}
