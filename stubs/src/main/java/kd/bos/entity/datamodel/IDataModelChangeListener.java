// Stand-in for the platform's kd.bos.entity.datamodel.IDataModelChangeListener: hears value changes and added or deleted entry rows.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
    void propertyChanged(PropertyChangedArgs e);

    void afterAddRow(AfterAddRowEventArgs e);

    void afterDeleteRow(AfterDeleteRowEventArgs e);
}
