// Stand-in for the platform's kd.bos.dataentity.entity.LocaleDynamicObjectCollection: the language rows of a multi-language text.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection() {
    }

    public LocaleDynamicObjectCollection(DynamicObjectType dt, Object parent) {
        super(dt, parent);
    }
}
