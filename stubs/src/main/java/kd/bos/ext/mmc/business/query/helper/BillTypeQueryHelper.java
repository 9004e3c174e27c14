// Stand-in for the platform's kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper: the bill types (store rows of
// bos_billtype) of a bill form.
package kd.bos.ext.mmc.business.query.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillTypeQueryHelper {
    private BillTypeQueryHelper() {
    }

    public static List<DynamicObject> getBillTypesCacheList(String billFormId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bos_billtype", "id,number,name,billformid,isdefault",
                new QFilter[] { new QFilter("billformid", "=", billFormId) });
        return rows == null ? new ArrayList<DynamicObject>() : new ArrayList<>(Arrays.asList(rows));
    }

    /** The form's default bill type: the one marked default, else the first; null when it has none. */
    public static DynamicObject getBillTypesCache(String billFormId) {
        List<DynamicObject> types = getBillTypesCacheList(billFormId);
        for (DynamicObject type : types) {
            if (type.getBoolean("isdefault")) {
                return type;
            }
        }
        return types.isEmpty() ? null : types.get(0);
    }
}
