// Stand-in for the PDM app's (mmc/pdm) MsProcessRouteQueryService, another app of the platform that is not rebuilt: its
// route cache is the store's pdm_route rows (routereplace, enable, processentry ...).
package apps.mmc.pdm;

import apps.AppRows;
import kd.bos.dataentity.entity.DynamicObject;

public class MsProcessRouteQueryService {

    public DynamicObject queryProcessRouteCacheById(Object id) {
        return AppRows.byId("pdm_route", id);
    }
}
