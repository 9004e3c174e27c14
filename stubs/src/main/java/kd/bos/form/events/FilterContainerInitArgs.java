// Stand-in for the platform's kd.bos.form.events.FilterContainerInitArgs: a list's filter panel about to show: its columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;

public class FilterContainerInitArgs extends java.util.EventObject {
    private List<FilterColumn> commonFilterColumns;
    private List<FilterColumn> schemeFilterColumns;

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public FilterContainerInitArgs(Object source) {
        super(source);
        this.commonFilterColumns = new ArrayList<>();
        this.schemeFilterColumns = new ArrayList<>();
    }

    public FilterContainerInitArgs getFilterContainerInitEvent() {
        return this;
    }

    /** Adds a column to the panel: a scheme column to the filter scheme's columns, any other to the common ones. */
    public void addFilterColumn(FilterColumn column) {
        (column instanceof SchemeFilterColumn ? schemeFilterColumns : commonFilterColumns).add(column);
    }
}
