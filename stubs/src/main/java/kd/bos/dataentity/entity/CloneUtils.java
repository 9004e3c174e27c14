// Stand-in for the platform's kd.bos.dataentity.entity.CloneUtils: a deep copy of an object and its entries; references stay shared.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.Map;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        if (dataEntity instanceof DynamicObjectCollection) {
            return copyRows((DynamicObjectCollection) dataEntity, null);
        }
        return dataEntity instanceof DynamicObject ? copy((DynamicObject) dataEntity) : dataEntity;
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    /**
     * Every stored value is copied whatever onlyDbProperty says, while the platform copies only
     * database properties when it is true.
     */
    private DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        Map<String, Object> values = target.getDataStorage().getValues();
        for (Map.Entry<String, Object> e : source.getDataStorage().getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                v = copyRows((DynamicObjectCollection) v, target);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            values.put(e.getKey(), v);
        }
        if (clearPrimaryKeyValue && source.getDynamicObjectType().getPrimaryKey() != null) {
            values.remove(source.getDynamicObjectType().getPrimaryKey().getName());
        }
        target.getDataEntityState().setFromDatabase(!clearPrimaryKeyValue && source.getDataEntityState().getFromDatabase());
        return target;
    }

    private DynamicObjectCollection copyRows(DynamicObjectCollection rows, DynamicObject parent) {
        DynamicObjectCollection copy;
        if (rows instanceof MulBasedataDynamicObjectCollection) {
            copy = new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), parent);
        } else if (rows instanceof LocaleDynamicObjectCollection) {
            copy = new LocaleDynamicObjectCollection(rows.getDynamicObjectType(), parent);
        } else {
            copy = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
        }
        for (DynamicObject row : rows) {
            copy.add(copy(row));
        }
        return copy;
    }
}
