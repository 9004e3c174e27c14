// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityBase: base of DynamicObject (state and primary key).
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements IDataEntityBase, Serializable {
    private static final long serialVersionUID = 1L;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    @Override
    public abstract Object getPkValue();
}
