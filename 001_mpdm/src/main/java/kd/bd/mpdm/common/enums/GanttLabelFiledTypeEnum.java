/*
 * Maps the stored label-position codes of a Gantt bar to enum constants and to localized display
 * names.
 */
package kd.bd.mpdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 甘特图横道标签的位置及其显示名称，值与 GanttContentLocationEnum 的值一致
 */
public enum GanttLabelFiledTypeEnum {
    UP("up", "上方"), DOWN("down", "下方"), LEFT("left", "左侧"), RIGHT("right", "右侧"), CENTRE("centre", "内部"), TIP("tip", "提示");

    private final String value;
    private final String name;

    GanttLabelFiledTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Returns null for an unknown value.
     */
    public static GanttLabelFiledTypeEnum get(String value) {
        for (GanttLabelFiledTypeEnum type : values()) {
            // Comparing from the constant's side means a null argument simply finds no match.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public String getName() {
        // The resource key comes from the constant's position, so RIGHT (ordinal 3) reads
        // "GanttLabelFiledTypeEnum_3"; reordering or inserting constants shifts every key.
        return ResManager.loadKDString(name, "GanttLabelFiledTypeEnum_" + ordinal(), "bd-mpdm-gantt", new Object[0]);
    }
}
