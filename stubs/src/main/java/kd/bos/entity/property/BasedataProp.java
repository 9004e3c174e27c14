// Stand-in for the platform's kd.bos.entity.property.BasedataProp: a reference to a row of another entity; an id set on it
// is resolved to that row of the store (or a bare object holding the id when the store has no such row).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private boolean mustInput;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return baseEntityId == null ? super.getComplexType() : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    protected DynamicObject resolve(Object id) {
        DynamicObject row = baseEntityId == null ? null : host.DataStore.get().row(baseEntityId, id);
        return row != null ? row : super.resolve(id);
    }
}
