/*
 * Carries the date-line part of a style scheme as a show flag, a line type and a colour value,
 * each read and written through plain accessors.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 样式方案中的日期线设置
 */
public class GanttOtherDateLineMoel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Java boolean field, so it is false until setOtherShowdatal is called.
     */
    private boolean otherShowdatal;
    private String otherLinetype;
    private String otherColorvalue;

    public boolean getOtherShowdatal() {
        return otherShowdatal;
    }

    public void setOtherShowdatal(boolean otherShowdatal) {
        this.otherShowdatal = otherShowdatal;
    }

    public String getOtherLinetype() {
        return otherLinetype;
    }

    public void setOtherLinetype(String otherLinetype) {
        this.otherLinetype = otherLinetype;
    }

    public String getOtherColorvalue() {
        return otherColorvalue;
    }

    public void setOtherColorvalue(String otherColorvalue) {
        this.otherColorvalue = otherColorvalue;
    }
}
