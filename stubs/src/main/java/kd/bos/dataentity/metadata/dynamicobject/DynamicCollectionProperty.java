// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty: a property holding child rows (an entry).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /** A new empty collection of this property's rows, owned by the parent object. */
    public DynamicObjectCollection newCollection(DynamicObject parent) {
        return new DynamicObjectCollection(itemType, parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object toValue(Object value, DynamicObject owner) {
        DynamicObjectCollection rows = newCollection(owner);
        if (value instanceof Collection) {
            rows.addAll((Collection<DynamicObject>) value);
        }
        return rows;
    }
}
