// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes the matching rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : host.Query.find(entityName, filters)) {
            if (host.DataStore.get().delete(entityName, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            host.DataStore.get().delete(type.getName(), pk);
        }
    }
}
