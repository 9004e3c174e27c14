/*
 * Maps a time-unit name to its length in milliseconds as a BigDecimal, with a month fixed at 30
 * days: 30 × 86400000 = 2592000000.
 */
package kd.bd.mpdm.common.enums;

import java.math.BigDecimal;

/**
 * 时间转为时间戳的枚举
 */
public enum DateValueEnum {
    EMPTY("", new BigDecimal("0")), MONTH("month", new BigDecimal(2592000000L)), WEEK("week", new BigDecimal(604800000L)), DAY("day", new BigDecimal(86400000)), HOUR("hour", new BigDecimal(3600000));

    private String name;
    private BigDecimal value;

    DateValueEnum(String name, BigDecimal value){
        this.name = name;
        this.value = value;
    }

    /**
     * Scans values() in order; an unknown or null name matches nothing and returns EMPTY, whose
     * value is 0, rather than throwing.
     */
    public static DateValueEnum forName(String name) {
        for (DateValueEnum value : values()) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return EMPTY;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getValue() {

        return value;
    }

}
