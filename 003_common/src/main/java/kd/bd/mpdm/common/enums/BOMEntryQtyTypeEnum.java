/*
 * Defines the stepped-quantity usage type, whose stored code C is read through getValue or the
 * public field.
 */
package kd.bd.mpdm.common.enums;

/**
 * BOM子项的用量类型
 */
public enum BOMEntryQtyTypeEnum {
    /** 阶梯用量 */
    STEP("C");

    public final String value;

    BOMEntryQtyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
