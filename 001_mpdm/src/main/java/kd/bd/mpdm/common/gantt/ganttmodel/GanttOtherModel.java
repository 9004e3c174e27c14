/*
 * Groups the "other" settings of a style scheme: an id, two ruler rule strings, and three nested
 * objects for the date line, the level lines and the horizontal lines. Each nested object is
 * serialized with this one, so all three types must stay Serializable.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 样式方案中的其它设置：时间标尺规则与辅助线
 */
public class GanttOtherModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String otherId;
    private String otherFirstrule;
    private String otherSecondrule;
    /**
     * The three line settings are separate objects that start null; code reading them must check
     * for null before calling their getters.
     */
    private GanttOtherDateLineMoel dateline;
    private GanttOtherLLineModel lline;
    private GanttOtherHLineModel hline;

    public String getOtherId() {
        return otherId;
    }

    public void setOtherId(String otherId) {
        this.otherId = otherId;
    }

    public String getOtherFirstrule() {
        return otherFirstrule;
    }

    public void setOtherFirstrule(String otherFirstrule) {
        this.otherFirstrule = otherFirstrule;
    }

    public String getOtherSecondrule() {
        return otherSecondrule;
    }

    public void setOtherSecondrule(String otherSecondrule) {
        this.otherSecondrule = otherSecondrule;
    }

    public GanttOtherDateLineMoel getDateline() {
        return dateline;
    }

    public void setDateline(GanttOtherDateLineMoel dateline) {
        this.dateline = dateline;
    }

    public GanttOtherLLineModel getLline() {
        return lline;
    }

    public void setLline(GanttOtherLLineModel lline) {
        this.lline = lline;
    }

    public GanttOtherHLineModel getHline() {
        return hline;
    }

    public void setHline(GanttOtherHLineModel hline) {
        this.hline = hline;
    }
}
