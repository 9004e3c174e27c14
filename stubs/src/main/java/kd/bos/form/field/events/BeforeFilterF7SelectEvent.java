// Stand-in for the platform's kd.bos.form.field.events.BeforeFilterF7SelectEvent: a list filter field about to open its selection list.
package kd.bos.form.field.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends java.util.EventObject {
    private String fieldName;
    private List<QFilter> customQFilters;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }
}
