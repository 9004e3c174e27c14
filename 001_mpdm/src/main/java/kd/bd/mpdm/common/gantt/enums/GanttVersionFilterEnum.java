/*
 * Defines the only version filter mode, current, stored as the code "1".
 */
package kd.bd.mpdm.common.gantt.enums;

/**
 * 版本类型的过滤方式
 */
public enum GanttVersionFilterEnum {
    CURRENT("1");

    private final String value;

    GanttVersionFilterEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
