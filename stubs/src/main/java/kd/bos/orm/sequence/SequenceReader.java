// Stand-in for the platform's kd.bos.orm.sequence.SequenceReader: hands out primary keys to objects (and entry rows) that have none.
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class SequenceReader {
    private final DBRoute route;

    public SequenceReader(DBRoute route) {
        this.route = route;
    }

    public DBRoute getRoute() {
        return route;
    }

    public void autoSetPrimaryKey(Object[] dataEntities, IDataEntityType type) {
        for (Object obj : dataEntities) {
            if (obj instanceof DynamicObject) {
                setKeys((DynamicObject) obj);
            }
        }
    }

    private static void setKeys(DynamicObject obj) {
        if (host.Values.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : obj.getDataStorage().getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    setKeys(row);
                }
            }
        }
    }
}
