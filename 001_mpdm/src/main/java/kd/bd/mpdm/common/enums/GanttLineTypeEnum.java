/*
 * Translates a date-line style code from the UI into the frontend line name and width. Both public
 * lookups share one search that falls back to SOLID.
 */
package kd.bd.mpdm.common.enums;

/**
 * 日期线线型：界面取值、前端线型名称与线宽
 */
public enum GanttLineTypeEnum {
    /**
     * BOLD reuses the "solid" name and differs from SOLID only by width, so getNameByValue("3")
     * gives "solid" and getWidthByValue("3") gives 2.
     */
    SOLID("1", "solid", 1), DASHED("2", "dashed", 1), BOLD("3", "solid", 2);

    private final String value;
    private final String name;
    private final int width;

    GanttLineTypeEnum(String value, String name, int width) {
        this.value = value;
        this.name = name;
        this.width = width;
    }

    /**
     * An unknown value falls back to the solid line.
     */
    private static GanttLineTypeEnum getByValue(String value) {
        for (GanttLineTypeEnum type : values()) {
            // A null code matches nothing and so also resolves to SOLID.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return SOLID;
    }

    public static String getNameByValue(String value) {
        return getByValue(value).name;
    }

    public static Integer getWidthByValue(String value) {
        return getByValue(value).width;
    }
}
