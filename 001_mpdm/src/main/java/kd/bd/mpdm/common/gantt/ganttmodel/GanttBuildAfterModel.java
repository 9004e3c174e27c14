/*
 * Serializable result holder with one field, the entry tag, read after a Gantt build.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 甘特图构建后的结果信息（分录标识）
 */
public class GanttBuildAfterModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entryTag;

    public String getEntryTag() {
        return entryTag;
    }

    public void setEntryTag(String entryTag) {
        this.entryTag = entryTag;
    }
}
