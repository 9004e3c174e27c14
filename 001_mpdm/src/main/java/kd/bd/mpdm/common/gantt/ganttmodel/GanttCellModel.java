/*
 * Serializable model of one cell in a Gantt row: field flag, cell tag, column position,
 * editability and the value as text.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;

/**
 * 甘特图行的一个单元格
 */
public class GanttCellModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldFlag;
    private String cellTag;
    /**
     * Defaults to 0 when never set, so an unset index cannot be told apart from index zero.
     */
    private int colIndex;
    /**
     * Defaults to false, so a cell stays disabled unless setEnable(true) is called.
     */
    private boolean enable;
    /**
     * Held as a String whatever the field's type.
     */
    private String val;

    public String getFieldFlag() {
        return fieldFlag;
    }

    public void setFieldFlag(String fieldFlag) {
        this.fieldFlag = fieldFlag;
    }

    public String getCellTag() {
        return cellTag;
    }

    public void setCellTag(String cellTag) {
        this.cellTag = cellTag;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }
}
