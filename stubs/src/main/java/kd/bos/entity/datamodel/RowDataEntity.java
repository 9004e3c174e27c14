// Stand-in for the platform's kd.bos.entity.datamodel.RowDataEntity: one entry row of a model event: its index, parent row and data.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {
    private int rowIndex;
    private DynamicObject dataEntity;
    private int parentRowIndex;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public RowDataEntity(int rowIndex, DynamicObject dataEntity, int parentRowIndex) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.parentRowIndex = parentRowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }
}
