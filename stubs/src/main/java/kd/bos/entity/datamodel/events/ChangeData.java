// Stand-in for the platform's kd.bos.entity.datamodel.events.ChangeData: one changed value: row, data entity, old and new value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private int rowIndex;
    private DynamicObject dataEntity;
    private Object oldValue;
    private Object newValue;
    private int parentRowIndex;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue, int parentRowIndex) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.parentRowIndex = parentRowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }
}
