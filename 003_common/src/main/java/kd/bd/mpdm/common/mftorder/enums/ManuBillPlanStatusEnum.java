/*
 * Lists the planning stages of a work order entry (planned, confirmed and released) with stored
 * codes A to C.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 工单分录计划状态
 */
public enum ManuBillPlanStatusEnum {
    /** 计划 */
    PLAN("A"),
    /** 确认 */
    PLANSURE("B"),
    /** 下达 */
    TRANSMIT("C");

    private final String value;

    ManuBillPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
