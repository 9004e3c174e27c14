// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty: a reference to one object of another type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** A referenced object stays; an empty id gives null; another id gives the referenced object. */
    @Override
    public Object toValue(Object value, DynamicObject owner) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if ("".equals(value) || "0".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L)) {
            return null;
        }
        return resolve(value instanceof Number ? (Object) ((Number) value).longValue() : value);
    }

    /** The object that an id refers to: here a bare object of the referenced type holding the id. */
    protected DynamicObject resolve(Object id) {
        DynamicObject ref = new DynamicObject(getComplexType() == null ? new DynamicObjectType(getName()) : getComplexType());
        ref.set("id", id);
        return ref;
    }
}
