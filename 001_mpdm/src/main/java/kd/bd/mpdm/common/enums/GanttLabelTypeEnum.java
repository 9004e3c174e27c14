/*
 * Names the two formats a bar label can take, each exposed through its string code.
 */
package kd.bd.mpdm.common.enums;

/**
 * 甘特图横道标签的格式类型：日期或百分比
 */
public enum GanttLabelTypeEnum {
    DATE("date"), PERCENTAGE("percentage");

    private final String value;

    GanttLabelTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
