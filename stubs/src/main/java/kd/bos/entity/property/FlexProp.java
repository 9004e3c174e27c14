// Stand-in for the platform's kd.bos.entity.property.FlexProp: a flexible (auxiliary) field and its type.
package kd.bos.entity.property;

import kd.bos.entity.FlexEntityType;

public class FlexProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private int flexTypeId;

    public FlexProp() {
    }

    public FlexProp(String name) {
        super(name, Object.class, null);
    }

    public FlexEntityType getComplexType() {
        return new FlexEntityType(getName());
    }

    public int getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(int flexTypeId) {
        this.flexTypeId = flexTypeId;
    }
}
