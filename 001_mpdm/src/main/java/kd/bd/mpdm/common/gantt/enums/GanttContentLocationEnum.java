/*
 * Lists the six positions a bar's text may take. Its codes match those of GanttLabelFiledTypeEnum
 * one for one.
 */
package kd.bd.mpdm.common.gantt.enums;

/**
 * 横道文字位置
 */
public enum GanttContentLocationEnum {
    UP("up"), DOWN("down"), LEFT("left"), RIGHT("right"), CENTRE("centre"), TIP("tip");

    private final String value;

    GanttContentLocationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
