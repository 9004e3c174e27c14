/*
 * Gives the three bar object kinds the frontend draws, each as the string code it expects.
 */
package kd.bd.mpdm.common.gantt.enums;

/**
 * 前端横道对象类型
 */
public enum GanttCrossEnum {
    TASK("task"), LANDMARKS("landmarks"), GROUP("group");

    private final String value;

    GanttCrossEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
