// Stand-in for the platform's kd.bos.data.BusinessDataReader: fills the referenced objects of loaded data. The store's
// objects hold their references already, so there is nothing left to fill.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    private BusinessDataReader() {
    }

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
