// Stand-in for the platform's kd.bos.form.events.FilterContainerSearchClickArgs: a search on a list's filter panel.
package kd.bos.form.events;

import java.util.Map;

public class FilterContainerSearchClickArgs extends java.util.EventObject {
    private Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, Object> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
