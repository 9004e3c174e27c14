// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a named, typed property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private Class<?> propertyType;
    private Object defaultValue;
    private boolean readOnly;
    private int ordinal;
    private IDataEntityType parent;
    private LocaleString displayName;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.alias = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isDbIgnore() {
        return false;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    /**
     * Converts a value set on this property to the stored form (whole numbers to a Long property, numbers to a decimal one);
     * a field the metadata types (one with a default) takes its type: text, decimal, boolean, and null its default.
     */
    public Object toValue(Object value, DynamicObject owner) {
        if (defaultValue != null && propertyType != null && !propertyType.isInstance(value)) {
            Object plain = Values.plain(value);
            if (plain == null) {
                return defaultValue instanceof Number || defaultValue instanceof Boolean ? defaultValue : null;
            } else if (propertyType == String.class) {
                return plain instanceof BigDecimal ? ((BigDecimal) plain).toPlainString() : plain.toString();
            } else if (propertyType == Boolean.class) {
                return Values.toBoolean(plain);
            } else if (propertyType == BigDecimal.class && Values.toBigDecimal(plain) != null) {
                return Values.toBigDecimal(plain);
            }
        }
        if (value instanceof Number && propertyType != null && !propertyType.isInstance(value)) {
            Number n = (Number) value;
            if (propertyType == Long.class && (n instanceof Integer || n instanceof Short || n instanceof Byte)) {
                return n.longValue();
            } else if (propertyType == BigDecimal.class) {
                return new BigDecimal(n.toString());
            }
        }
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
