/*
 * Describes one vertical line on the chart: colour, line type, width, date-line type and a time,
 * all through plain accessors.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 甘特图上的竖向日期线
 */
public class GanttYLinesModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String color;
    private String type;
    /**
     * Boxed types, so width and time are null until set and unboxing them unchecked throws
     * NullPointerException.
     */
    private Integer width;
    private String datelinetype;
    private Long time;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public String getDatelinetype() {
        return datelinetype;
    }

    public void setDatelinetype(String datelinetype) {
        this.datelinetype = datelinetype;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
