// Stand-in for the PDM app's (mmc/pdm) MsManuVersionQueryService, another app of the platform that is not rebuilt: its
// manufacturing-version cache is the store's pdm_manuversion rows (bom, processroute, workcenter, person).
package apps.mmc.pdm;

import java.util.Map;
import java.util.Set;

import apps.AppRows;
import kd.bos.dataentity.entity.DynamicObject;

public class MsManuVersionQueryService {

    private static final String MANUVERSION = "pdm_manuversion";

    public DynamicObject queryManuVersionCacheById(Object id) {
        return AppRows.byId(MANUVERSION, id);
    }

    public Map<Object, DynamicObject> queryManuVersionCacheBySet(Set<Object> ids) {
        return AppRows.byIds(MANUVERSION, ids);
    }
}
