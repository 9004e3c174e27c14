// Stand-in for the platform's kd.bos.entity.property.MulBasedataProp: a multi-select reference; its rows hold fbasedataid.
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, rowType(name, baseEntityId));
        this.baseEntityId = baseEntityId;
    }

    private static DynamicObjectType rowType(String name, String baseEntityId) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.registerProperty("id", Long.class, 0L, false);
        type.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        return type;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public DynamicObjectCollection newCollection(DynamicObject parent) {
        return new MulBasedataDynamicObjectCollection(getItemType(), parent);
    }

    /** Rows, referenced objects or ids all become rows holding fbasedataid. */
    @Override
    public Object toValue(Object value, DynamicObject owner) {
        DynamicObjectCollection rows = newCollection(owner);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                Object ref = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        ? ((DynamicObject) item).get("fbasedataid") : item;
                rows.addNew().set("fbasedataid", ref);
            }
        }
        return rows;
    }
}
