/*
 * Serializable column of the Gantt's left table, with key, display name and width. The no-arg
 * constructor leaves the strings null and the width 0 for later setters.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 甘特图左侧表格的列
 */
public class GanttColModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String colKey;
    private String colName;
    private int colWidth;

    public GanttColModel() {
    }

    /**
     * Stores the three values as given, with no check on a null key or a negative width.
     */
    public GanttColModel(String colKey, String colName, int colWidth) {
        this.colKey = colKey;
        this.colName = colName;
        this.colWidth = colWidth;
    }

    public String getColKey() {
        return colKey;
    }

    public void setColKey(String colKey) {
        this.colKey = colKey;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public int getColWidth() {
        return colWidth;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }
}
