/*
 * Lists two task states of a work order entry: not started as A and finished as C.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 工单分录任务状态
 */
public enum ManuBillTaskStatusEnum {
    /** 未开工 */
    NOBEGINWORK("A"),
    /** 已完工 */
    ENDWORK("C");

    private final String value;

    ManuBillTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
