// Stand-in for the platform's kd.bos.entity.report.FilterInfo: the filter values of a report query, by field key.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, value);
    }

    public Map<String, Object> getItems() {
        return items;
    }

    public Object getValue(String propName) {
        return items.get(propName);
    }

    public String getString(String propName) {
        Object value = items.get(propName);
        return value == null ? null : Values.toStr(value);
    }

    public boolean getBoolean(String propName) {
        return Values.toBoolean(items.get(propName));
    }

    public long getLong(String propName) {
        return Values.toLong(items.get(propName));
    }

    public BigDecimal getBigDecimal(String propName) {
        return Values.toBigDecimal(items.get(propName));
    }

    public Date getDate(String propName) {
        return Values.toDate(items.get(propName));
    }

    public DynamicObject getDynamicObject(String propName) {
        Object value = items.get(propName);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object value = items.get(propName);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
