/*
 * Tags each Gantt row as normal data or as text filler, exposing the code as a string.
 */
package kd.bd.mpdm.common.gantt.enums;

/**
 * 甘特图行类型：数据行或补位文本行
 */
public enum GanttRowTypeEnum {
    NORMAL("normal"), TEXT("text");

    private final String value;

    GanttRowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
