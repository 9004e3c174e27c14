/*
 * Holds the not-yet-picked material status of a work order entry, with stored code A.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 工单分录领料状态
 */
public enum ManuBillPickStatusEnum {
    /** 未领料 */
    NOBEGINWORK("A");

    private final String value;

    ManuBillPickStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
