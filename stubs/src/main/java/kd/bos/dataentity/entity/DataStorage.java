// Stand-in for the platform's kd.bos.dataentity.entity.DataStorage: the values behind a DynamicObject, as stored, by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataStorage implements Serializable {
    private static final long serialVersionUID = 1L;
    final Map<String, Object> values = new LinkedHashMap<>();

    /** The stored value of the property, without defaults; null when never set. */
    public Object getLocalValue(IDataEntityProperty property) {
        return property == null ? null : values.get(property.getName());
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
