// Stand-in for the shop-floor app's (mmc/sfc) MftOrderTechnicsService: releasing or unreleasing a process plan is
// that app's work, which this app only reports; it answers done (no error messages).
package apps.mmc.sfc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class MftOrderTechnicsService {

    public List<String> autoDoRelease(DynamicObject plan) {
        return new ArrayList<>(0);
    }

    public List<String> autoDoUnRelease(DynamicObject plan) {
        return new ArrayList<>(0);
    }
}
