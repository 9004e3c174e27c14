/*
 * Serializable holiday-settings type that declares no fields besides serialVersionUID.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 样式方案中的假日设置
 */
public class GanttHolidayModel implements Serializable {

    private static final long serialVersionUID = 1L;
}
