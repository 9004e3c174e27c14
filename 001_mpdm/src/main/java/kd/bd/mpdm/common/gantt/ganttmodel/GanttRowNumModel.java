/*
 * Describes where one row sits in the chart: its row count, start row index, real row, the task
 * index range for a front-end refresh and a name. Setters allow any int; nothing here checks that
 * taskStartIndex is not above taskEndIndex.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 一行在甘特图中的行数、起始行号、所在行与前端刷新的任务索引范围
 */
public class GanttRowNumModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowCount;
    private int rowIndex;
    private int realRow;
    private int taskStartIndex;
    private int taskEndIndex;
    private String name;

    /**
     * Leaves every int at 0 and name null, for callers that fill the model through setters.
     */
    public GanttRowNumModel() {
    }

    /**
     * Arguments go in field order; for example (2, 5, 5, 0, 3, "r") gives a row spanning two rows
     * from index 5 with tasks 0 to 3.
     */
    public GanttRowNumModel(int rowCount, int rowIndex, int realRow, int taskStartIndex, int taskEndIndex, String name) {
        this.rowCount = rowCount;
        this.rowIndex = rowIndex;
        this.realRow = realRow;
        this.taskStartIndex = taskStartIndex;
        this.taskEndIndex = taskEndIndex;
        this.name = name;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRealRow() {
        return realRow;
    }

    public void setRealRow(int realRow) {
        this.realRow = realRow;
    }

    public int getTaskStartIndex() {
        return taskStartIndex;
    }

    public void setTaskStartIndex(int taskStartIndex) {
        this.taskStartIndex = taskStartIndex;
    }

    public int getTaskEndIndex() {
        return taskEndIndex;
    }

    public void setTaskEndIndex(int taskEndIndex) {
        this.taskEndIndex = taskEndIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
