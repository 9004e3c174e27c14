/*
 * Carries the horizontal helper-line part of a style scheme as a show flag, a line type string and
 * an integer column interval, through plain accessors.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 样式方案中的水平辅助线设置
 */
public class GanttOtherHLineModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean otherShowhline;
    private String otherAssishlinetype;
    /**
     * An int field, so it reads 0 until setOtherInternalcol is called.
     */
    private int otherInternalcol;

    public boolean getOtherShowhline() {
        return otherShowhline;
    }

    public void setOtherShowhline(boolean otherShowhline) {
        this.otherShowhline = otherShowhline;
    }

    public String getOtherAssishlinetype() {
        return otherAssishlinetype;
    }

    public void setOtherAssishlinetype(String otherAssishlinetype) {
        this.otherAssishlinetype = otherAssishlinetype;
    }

    public int getOtherInternalcol() {
        return otherInternalcol;
    }

    public void setOtherInternalcol(int otherInternalcol) {
        this.otherInternalcol = otherInternalcol;
    }
}
