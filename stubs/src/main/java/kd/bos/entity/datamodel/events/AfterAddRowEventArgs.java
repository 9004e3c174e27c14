// Stand-in for the platform's kd.bos.entity.datamodel.events.AfterAddRowEventArgs: rows added to an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs extends java.util.EventObject {
    private IDataEntityProperty entryProp;
    private RowDataEntity[] rowDataEntities;

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp == null ? new Object() : entryProp);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }
}
