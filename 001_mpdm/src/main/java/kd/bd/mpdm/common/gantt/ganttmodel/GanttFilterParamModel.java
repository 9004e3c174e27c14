/*
 * Serializable description of one filter column: the field name, its default values, whether the
 * column is hidden, and an extra QFilter that may be absent.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 打开甘特图时传入的过滤字段参数（customParam "filterColumn"）：字段、默认值、是否隐藏列及附加条件
 */
public class GanttFilterParamModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    /**
     * Starts null rather than empty, so a reader must check before iterating.
     */
    private List<String> defaultValues;
    /**
     * Defaults to false, so the column is shown unless setHiddenColumn(true) is called.
     */
    private boolean hiddenColumn;
    /**
     * Stays null until set; serializing this model also serializes the QFilter.
     */
    private QFilter qFilter;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<String> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<String> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public boolean getHiddenColumn() {
        return hiddenColumn;
    }

    public void setHiddenColumn(boolean hiddenColumn) {
        this.hiddenColumn = hiddenColumn;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
