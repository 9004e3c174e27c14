// Stand-in for the supply-chain base-data app's (bd/sbd) RequireTypeService, another app of the platform that is not
// rebuilt: a material's require type in an org is the requiretype of the store's mpdm_materialplan row of that material
// master that the org may use. The answer is keyed by the org id and master id written one after the other; materials
// without one get no key.
package apps.bd.sbd;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import apps.AppRows;
import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class RequireTypeService {

    public Map<String, Long> getRequireType(Map<Long, Set<Long>> orgMaterials, String billType) {
        Map<String, Long> types = new HashMap<>();
        for (DynamicObject plan : DataStore.get().rows("mpdm_materialplan")) {
            long type = Values.toLong(plan.get("requiretype"));
            long master = AppRows.masterOf(plan.get("masterid"));
            for (Map.Entry<Long, Set<Long>> org : orgMaterials.entrySet()) {
                if (type != 0L && org.getValue().contains(master) && AppRows.usableBy(plan, org.getKey())) {
                    types.put(org.getKey() + "" + master, type);
                }
            }
        }
        return types;
    }
}
