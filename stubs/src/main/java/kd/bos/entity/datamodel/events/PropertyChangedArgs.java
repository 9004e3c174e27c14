// Stand-in for the platform's kd.bos.entity.datamodel.events.PropertyChangedArgs: a field value changed in the model: the property and its changes.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends java.util.EventObject {
    private IDataEntityProperty property;
    private ChangeData[] changeSet;

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        super(property == null ? new Object() : property);
        this.property = property;
        this.changeSet = changeSet;
    }
}
