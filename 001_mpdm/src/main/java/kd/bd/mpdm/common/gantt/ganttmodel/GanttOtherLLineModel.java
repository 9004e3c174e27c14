/*
 * Carries the level helper-line part of a style scheme as a show flag, a line type string and an
 * integer row interval, through plain accessors.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 样式方案中的层级辅助线设置
 */
public class GanttOtherLLineModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean otherShowlvlline;
    private String otherAssislinetype;
    /**
     * An int field, so it reads 0 until setOtherInternalrow is called.
     */
    private int otherInternalrow;

    public boolean getOtherShowlvlline() {
        return otherShowlvlline;
    }

    public void setOtherShowlvlline(boolean otherShowlvlline) {
        this.otherShowlvlline = otherShowlvlline;
    }

    public String getOtherAssislinetype() {
        return otherAssislinetype;
    }

    public void setOtherAssislinetype(String otherAssislinetype) {
        this.otherAssislinetype = otherAssislinetype;
    }

    public int getOtherInternalrow() {
        return otherInternalrow;
    }

    public void setOtherInternalrow(int otherInternalrow) {
        this.otherInternalrow = otherInternalrow;
    }
}
