// Stand-in for the MRP app's (mmc/mrp) PlanScopeService, another app of the platform that is not rebuilt: plan scope is
// off, so no default supply information comes from it.
package apps.mmc.mrp;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class PlanScopeService {

    public Boolean isUsePlanscope() {
        return Boolean.FALSE;
    }

    public Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(Map<String, LinkedList<Object>> params) {
        return new HashMap<>(0);
    }
}
