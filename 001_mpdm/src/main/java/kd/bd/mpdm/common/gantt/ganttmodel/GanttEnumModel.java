/*
 * Serializable right-click menu entry that pairs a number with a display name;
 * GanttBuildCycleModel keeps lists of these per key.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 右键菜单项
 */
public class GanttEnumModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cbNumber;
    private String cbName;

    public String getCbNumber() {
        return cbNumber;
    }

    public void setCbNumber(String cbNumber) {
        this.cbNumber = cbNumber;
    }

    public String getCbName() {
        return cbName;
    }

    public void setCbName(String cbName) {
        this.cbName = cbName;
    }
}
