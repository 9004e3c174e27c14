// Stand-in for the platform's kd.bos.form.events.SetFilterEvent: a list about to query: the filters plugins add.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends java.util.EventObject {
    private String fieldName;
    private List<QFilter> qFilters;
    private List<QFilter> customQFilters;
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void addCustomQFilter(QFilter filter) {
        if (customQFilters == null) {
            customQFilters = new ArrayList<>();
        }
        customQFilters.add(filter);
    }

    /** The list's filters and the custom ones. */
    public List<QFilter> getMergeQFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (customQFilters != null) {
            all.addAll(customQFilters);
        }
        return all;
    }
}
