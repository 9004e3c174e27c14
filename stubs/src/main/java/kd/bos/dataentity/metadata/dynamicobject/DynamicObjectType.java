// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: a runtime type (name, ordered properties,
// primary key "id"); properties may be registered at any time, and a lenient read of an unknown entry registers it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private IDataEntityType parent;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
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
        return alias == null ? "t_" + name : alias;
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
    public String getDBRouteKey() {
        return null;
    }

    /** The type that owns this one (an entry's bill), or null. */
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return propertyName == null ? null : byName.get(propertyName.toLowerCase());
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** Adds a property (or returns the one already registered under that name). */
    public synchronized <T extends DynamicProperty> DynamicProperty addProperty(T property) {
        DynamicProperty old = getProperty(property.getName());
        if (old != null) {
            return old;
        }
        property.setOrdinal(properties.size());
        property.setParent(this);
        properties.add(property);
        byName.put(property.getName().toLowerCase(), property);
        return property;
    }

    /** Replaces a property registered earlier under the same name (keeps its ordinal). */
    public synchronized void replaceProperty(DynamicProperty property) {
        DynamicProperty old = getProperty(property.getName());
        if (old == null) {
            addProperty(property);
            return;
        }
        property.setOrdinal(old.getOrdinal());
        property.setParent(this);
        properties.set(old.getOrdinal(), property);
        byName.put(property.getName().toLowerCase(), property);
    }

    public DynamicProperty registerProperty(String propertyName, Class<?> propertyType, Object defaultValue, boolean readOnly) {
        DynamicSimpleProperty property = new DynamicSimpleProperty(propertyName, propertyType, defaultValue);
        property.setReadOnly(readOnly);
        return addProperty(property);
    }

    public DynamicProperty registerSimpleProperty(DynamicSimpleProperty property) {
        return addProperty(property);
    }

    public DynamicProperty registerComplexProperty(DynamicComplexProperty property) {
        return addProperty(property);
    }

    public DynamicProperty registerCollectionProperty(DynamicCollectionProperty property) {
        return addProperty(property);
    }

    /** Registers a property for a value met in data or set by code: an entry for a collection, else a plain property. */
    public DynamicProperty learnProperty(String propertyName, Object sample) {
        DynamicProperty old = getProperty(propertyName);
        if (old != null) {
            return old;
        }
        if (sample instanceof Collection) {
            DynamicObjectType itemType = newItemType(propertyName);
            return addProperty(newCollectionProperty(propertyName, itemType));
        }
        return addProperty(newSimpleProperty(propertyName, sample));
    }

    /** A plain property first met without a value takes the type of a value met later (another row's); the property. */
    public synchronized DynamicProperty typeProperty(String propertyName, Object sample) {
        DynamicProperty old = getProperty(propertyName);
        if (old != null && sample != null && !(sample instanceof Collection) && old.getPropertyType() == Object.class
                && old.getClass() == newSimpleProperty(propertyName, null).getClass()) {
            replaceProperty(newSimpleProperty(propertyName, sample));
        }
        return getProperty(propertyName);
    }

    /** The type of the rows of a new entry of this type. */
    protected DynamicObjectType newItemType(String entryName) {
        DynamicObjectType itemType = new DynamicObjectType(entryName);
        itemType.setParent(this);
        itemType.registerProperty("id", Long.class, 0L, false);
        return itemType;
    }

    protected DynamicProperty newCollectionProperty(String propertyName, DynamicObjectType itemType) {
        return new DynamicCollectionProperty(propertyName, itemType);
    }

    protected DynamicProperty newSimpleProperty(String propertyName, Object sample) {
        return new DynamicSimpleProperty(propertyName, sample == null ? Object.class : sample.getClass(), null);
    }

    @Override
    public String toString() {
        return name;
    }
}
