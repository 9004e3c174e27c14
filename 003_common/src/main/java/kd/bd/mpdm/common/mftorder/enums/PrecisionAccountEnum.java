/*
 * Maps a precision rounding type code (1, 2 or 3) to a java.math.RoundingMode, stored as the
 * mode's ordinal in RoundingMode.values(), so a caller turns it back with
 * RoundingMode.values()[mode].
 */
package kd.bd.mpdm.common.mftorder.enums;

import java.math.RoundingMode;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

public enum PrecisionAccountEnum {
    /**
     * Go by the modes, not the constant names: Ceil truncates toward zero (DOWN, ordinal 1) and
     * Floor rounds away from zero (UP, ordinal 0). This matches their labels and the 2 and 3 codes
     * in the precisionaccount comment of the change log constants.
     */
    Round(new MultiLangEnumBridge("四舍五入", "PrecisionAccountEnum_0", "scmc-im-common"), 1, RoundingMode.HALF_UP.ordinal()),
    Ceil(new MultiLangEnumBridge("舍位", "PrecisionAccountEnum_1", "scmc-im-common"), 2, RoundingMode.DOWN.ordinal()),
    Floor(new MultiLangEnumBridge("进位", "PrecisionAccountEnum_2", "scmc-im-common"), 3, RoundingMode.UP.ordinal());

    private MultiLangEnumBridge bridge;
    /**
     * 精度类型
     */
    private int precisionAccountType;

    /**
     * BigDecimal取舍模式 参考RoundingMode.values()
     */
    private int bigDecimalRountMode;

    private PrecisionAccountEnum(MultiLangEnumBridge bridge, int precisionAccountType, int bigDecimalRountMode) {
        this.bridge = bridge;
        this.precisionAccountType = precisionAccountType;
        this.bigDecimalRountMode = bigDecimalRountMode;
    }

    public String getRoundingMode() {
        return this.bridge.loadKDString();
    }

    public int getPrecisionAccountType() {
        return this.precisionAccountType;
    }

    public int getBigDecimalRountMode() {
        return this.bigDecimalRountMode;
    }

    /**
     * 根据精度类型获取BigDecimal的取舍模式
     *
     * @param precisionAccountType 精度类型
     * @return BigDecimal取舍模式
     */
    @SdkDeprecated
    public static int getEnumByVal(int precisionAccountType) {
        // Linear search over the three constants: 2 finds Ceil and returns RoundingMode.DOWN's
        // ordinal, 1. A code that matches none, such as 0, falls through to the exception and is
        // never mapped to a default.
        for (PrecisionAccountEnum p : PrecisionAccountEnum.values()) {
            if (p.getPrecisionAccountType() == precisionAccountType) {
                return p.getBigDecimalRountMode();
            }
        }
        throw new KDBizException("error Enum value : " + precisionAccountType);
    }
}
