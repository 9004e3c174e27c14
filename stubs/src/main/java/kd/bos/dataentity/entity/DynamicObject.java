// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: a lenient property bag over a DynamicObjectType.
// Reads try the exact key first (query rows hold dotted column names), then the property, then walk a dotted path through
// references (material.number, material.id), then <field>_id; unknown properties read as null / 0 / false.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType dt;
    private final DataStorage storage = new DataStorage();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType dt) {
        this.dt = dt == null ? new DynamicObjectType() : dt;
    }

    public DynamicObject(DynamicObjectType dt, Object pkValue) {
        this(dt);
        if (pkValue != null) {
            set("id", pkValue);
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dt;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dt;
    }

    public DataStorage getDataStorage() {
        return storage;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    public boolean containsProperty(String name) {
        return dt.getProperty(name) != null || storage.values.containsKey(name);
    }

    @Override
    public Object getPkValue() {
        DynamicProperty pk = dt.getPrimaryKey();
        return pk == null ? storage.values.get("id") : get(pk);
    }

    public Object get(String name) {
        Map<String, Object> values = storage.values;
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty property = dt.getProperty(name);
        if (property != null) {
            return get(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head != null && !(head instanceof Collection) && "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id") && name.length() > 3) {
            String base = name.substring(0, name.length() - 3);
            if (containsProperty(base)) {
                Object ref = get(base);
                if (ref == null && dt.getProperty(base) instanceof kd.bos.entity.property.BasedataProp) {
                    return 0L;
                }
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
        }
        // A name that no stored key, property, dotted path or _id form matches reads as null in
        // this stub, while the platform's DynamicObject throws for a property its type does not
        // define.
        return null;
    }

    public Object get(IDataEntityProperty property) {
        Object value = storage.values.get(property.getName());
        if (value == null) {
            if (property instanceof DynamicCollectionProperty) {
                value = ((DynamicCollectionProperty) property).newCollection(this);
                storage.values.put(property.getName(), value);
            } else if (property instanceof DynamicProperty) {
                value = ((DynamicProperty) property).getDefaultValue();
            }
        }
        return value;
    }

    public Object get(int ordinal) {
        return ordinal >= 0 && ordinal < dt.getProperties().size() ? get(dt.getProperties().get(ordinal)) : null;
    }

    public void set(String name, Object value) {
        DynamicProperty property = dt.getProperty(name);
        if (property == null && name.endsWith("_id") && name.length() > 3) {
            DynamicProperty base = dt.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof DynamicComplexProperty) {
                property = base;
            }
        }
        if (property == null && value instanceof DynamicObjectCollection) {
            property = dt.learnProperty(name, value);
        }
        if (property == null) {
            storage.values.put(name, value);
        } else {
            set(property, value);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        Object stored = property instanceof DynamicProperty ? ((DynamicProperty) property).toValue(value, this) : value;
        storage.values.put(property.getName(), stored);
    }

    public void set(int ordinal, Object value) {
        set(dt.getProperties().get(ordinal), value);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public String getString(int ordinal) {
        return Values.toStr(get(ordinal));
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(Values.toStr(value));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toBigDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The rows of an entry; reading an entry the type does not know yet registers it (lenient). */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (value == null && !name.contains(".")) {
            // An entry name the type does not define is registered here as a new entry and read as
            // empty rows, where the platform's DynamicObject would fail on an unknown property.
            return (DynamicObjectCollection) get(dt.learnProperty(name, new DynamicObjectCollection()));
        }
        return null;
    }

    /** "entity{field=value, ...}", a referenced object shown by its primary key (references may form cycles). */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(dt.getName())).append('{');
        String sep = "";
        for (Map.Entry<String, Object> e : storage.values.entrySet()) {
            Object v = e.getValue();
            sb.append(sep).append(e.getKey()).append('=').append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            sep = ", ";
        }
        return sb.append('}').toString();
    }
}
