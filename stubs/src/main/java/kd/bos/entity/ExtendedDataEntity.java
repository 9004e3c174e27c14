// Stand-in for the platform's kd.bos.entity.ExtendedDataEntity: a bill or entry row handed to validators and
// conversion plug-ins, with its position and extra values (such as "ConvertSource") beside the row's own fields.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** The id of the bill the row belongs to. */
    public Object getBillPkId() {
        Object row = dataEntity;
        while (row instanceof DynamicObject && ((DynamicObject) row).getParent() instanceof DynamicObject) {
            row = ((DynamicObject) row).getParent();
        }
        return row == null ? null : ((DynamicObject) row).getPkValue();
    }

    /** An extra value set on this wrapper, else the row's own field. */
    public Object getValue(String key) {
        return values.containsKey(key) ? values.get(key) : dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
