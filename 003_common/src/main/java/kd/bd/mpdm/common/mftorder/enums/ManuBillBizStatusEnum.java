/*
 * Holds the normal business status of a work order entry, with stored code A.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 工单分录业务状态
 */
public enum ManuBillBizStatusEnum {
    /** 正常 */
    NORMAL("A");

    private final String value;

    ManuBillBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
