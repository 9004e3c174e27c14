/*
 * Plain holder for one changed column in a change log: the column name and a combined value
 * string, both null until set.
 */
package kd.bd.mpdm.common.mftorder.entity;

/**
 * 变更日志的一个变更列：列名与组合值
 */
public class ChangeObject {

    private String colName;

    private String combinValue;

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getCombinValue() {
        return combinValue;
    }

    public void setCombinValue(String combinValue) {
        this.combinValue = combinValue;
    }
}
