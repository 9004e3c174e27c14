// Stand-in for the platform's kd.bos.entity.EntityType: an entity (bill header or entry) with typed fields and entries;
// fields met in data or set by code are added as they come (see DynamicObjectType.learnProperty).
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
        registerProperty("id", Long.class, 0L, false);
    }

    public String getExtendName() {
        return getName();
    }

    /** The plain fields of this entity (not its entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || !(((DynamicCollectionProperty) p).getItemType() instanceof EntryType)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** A field by name, "entry.field", or a field of one of the entries. */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        DynamicProperty own = getProperty(name);
        if (own != null) {
            return own;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && getProperty(name.substring(0, dot)) instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) getProperty(name.substring(0, dot))).getItemType();
            return item instanceof EntityType ? ((EntityType) item).findProperty(name.substring(dot + 1)) : item.getProperty(name.substring(dot + 1));
        }
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                IDataEntityProperty found = ((EntityType) ((EntryProp) p).getItemType()).findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    protected DynamicObjectType newItemType(String entryName) {
        // "<row key>_lk" holds a row's links to its source rows.
        EntryType entry = entryName.endsWith("_lk") ? new LinkEntryType(entryName) : new EntryType(entryName);
        entry.setParent(this);
        return entry;
    }

    @Override
    protected DynamicProperty newCollectionProperty(String propertyName, DynamicObjectType itemType) {
        return new EntryProp(propertyName, itemType);
    }

    @Override
    protected DynamicProperty newSimpleProperty(String propertyName, Object sample) {
        if (sample instanceof Boolean) {
            return new BooleanProp(propertyName);
        } else if (sample instanceof BigDecimal) {
            return new DecimalProp(propertyName);
        } else if (sample instanceof Date) {
            return new DateTimeProp(propertyName);
        } else if (sample instanceof DynamicObject) {
            return new DynamicComplexProperty(propertyName, ((DynamicObject) sample).getDynamicObjectType());
        }
        return new FieldProp(propertyName, sample == null ? Object.class : sample.getClass(), null);
    }
}
