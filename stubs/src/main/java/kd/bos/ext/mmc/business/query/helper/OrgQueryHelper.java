// Stand-in for the platform's kd.bos.ext.mmc.business.query.helper.OrgQueryHelper: cached bos_org rows of the store by id.
package kd.bos.ext.mmc.business.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgQueryHelper {
    private OrgQueryHelper() {
    }

    public static Map<Object, DynamicObject> getOrgBySet(Set<Long> orgIds) {
        return BusinessDataServiceHelper.loadFromCache(orgIds.toArray(), "bos_org");
    }
}
