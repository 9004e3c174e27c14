/*
 * Declares only serialVersionUID, so it carries no link data of its own.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 任务之间的连线
 */
public class GanttLinkTaskModel implements Serializable {

    private static final long serialVersionUID = 1L;
}
