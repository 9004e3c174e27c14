/*
 * Maps data-source crossobj strings to constants. Besides task, landmarks and group, it adds
 * keypath, secondkeypath and empty.
 */
package kd.bd.mpdm.common.gantt.enums;

/**
 * 数据源横道对象（crossobj 字段的取值）
 */
public enum GanttCrossObjectEnum {
    TASK("task"), LANDMARKS("landmarks"), KEYPATH("keypath"), GROUP("group"), EMPTY("empty"), SECONDKEYPATH("secondkeypath");

    private final String value;

    GanttCrossObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown value.
     */
    public static GanttCrossObjectEnum getByValue(String value) {
        for (GanttCrossObjectEnum type : values()) {
            // A null value never matches, so it yields null just like an unknown one.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
