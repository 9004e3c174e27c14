/*
 * Resolves the ganttType string that a frontend request carries to one of two areas: the plan area
 * or the to-do area.
 */
package kd.bd.mpdm.common.gantt.enums;

/**
 * 甘特图区域：值为前端的甘特类型（ganttType），名称用于补位行的标识
 */
public enum GanttAreaTypeEnum {
    PLANAREA("pageData", "planArea"), TODOAREA("todo", "todoArea");

    private final String value;
    private final String name;

    GanttAreaTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for an unknown gantt type.
     */
    public static GanttAreaTypeEnum getByValue(String value) {
        for (GanttAreaTypeEnum type : values()) {
            // Matching from the constant's side lets a null ganttType fall through to the null
            // result instead of throwing.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
