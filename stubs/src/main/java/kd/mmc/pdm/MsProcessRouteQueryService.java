// Stand-in for the mmc/pdm app's MsProcessRouteQueryService micro-service: the route cache by id, here the store's pdm_route row.
package kd.mmc.pdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MsProcessRouteQueryService {

    public DynamicObject queryProcessRouteCacheById(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "pdm_route");
    }
}
