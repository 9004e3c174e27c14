/*
 * Holds the main-product type of a work order entry, with stored code C.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 工单分录产品类型
 */
public enum ManuBillProductTypeEnum {
    /** 主产品 */
    MAIN("C");

    private final String value;

    ManuBillProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
