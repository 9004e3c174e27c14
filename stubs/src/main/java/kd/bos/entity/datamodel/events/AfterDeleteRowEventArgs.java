// Stand-in for the platform's kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs: rows deleted from an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterDeleteRowEventArgs extends java.util.EventObject {
    private IDataEntityProperty entryProp;
    private int[] rowIndexs;

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        super(entryProp == null ? new Object() : entryProp);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }
}
