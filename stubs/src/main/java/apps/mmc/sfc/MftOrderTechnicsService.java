// Stand-in for the shop-floor app's (mmc/sfc) MftOrderTechnicsService: releasing or unreleasing a process plan is
// that app's work, which this app only reports; it prints the plan and answers done (no error messages).
package apps.mmc.sfc;

import java.util.ArrayList;
import java.util.List;

import host.Out;
import kd.bos.dataentity.entity.DynamicObject;

public class MftOrderTechnicsService {

    public List<String> autoDoRelease(DynamicObject plan) {
        Out.println("mmc/sfc: process plan " + plan.getString("billno") + " released");
        return new ArrayList<>(0);
    }

    public List<String> autoDoUnRelease(DynamicObject plan) {
        Out.println("mmc/sfc: process plan " + plan.getString("billno") + " unreleased");
        return new ArrayList<>(0);
    }
}
