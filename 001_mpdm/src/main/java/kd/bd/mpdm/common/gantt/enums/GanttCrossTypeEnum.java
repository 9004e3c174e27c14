/*
 * Holds the single bar type, plan, as the string code used for it.
 */
package kd.bd.mpdm.common.gantt.enums;

/**
 * 横道类型（计划）
 */
public enum GanttCrossTypeEnum {
    PLAN("plan");

    private final String value;

    GanttCrossTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
