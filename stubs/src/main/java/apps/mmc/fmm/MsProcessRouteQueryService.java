// Stand-in for the factory-modelling app's (mmc/fmm) MsProcessRouteQueryService, another app of the platform that is
// not rebuilt: the routes of a material are the store's enabled pdm_route rows of that material's master (material, a
// bd_material) that the org may use, keyed by route id; the caller picks among them by routeversion.effectdate.
package apps.mmc.fmm;

import java.util.LinkedHashMap;
import java.util.Map;

import apps.AppRows;
import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class MsProcessRouteQueryService {

    public Map<Object, DynamicObject> queryProcessRouteMap(DynamicObject material, DynamicObject org,
            DynamicObject manuversion, DynamicObject auxproperty, DynamicObject requireType, DynamicObject wbs,
            DynamicObject project, DynamicObject track, String selectProperties) {
        long master = AppRows.masterOf(material);
        Map<Object, DynamicObject> routes = new LinkedHashMap<>();
        for (DynamicObject route : DataStore.get().rows("pdm_route")) {
            if (AppRows.masterOf(route.get("material")) == master && AppRows.enabled(route)
                    && AppRows.usableBy(route, Values.toLong(org))) {
                routes.put(Values.toLong(route.getPkValue()), DataStore.copy(route));
            }
        }
        return routes;
    }
}
