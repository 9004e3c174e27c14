// Stand-in for the platform's kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection: the rows of a multi-select reference (each holds fbasedataid).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType dt, Object parent) {
        super(dt, parent);
    }
}
