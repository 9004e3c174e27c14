// Stand-in for the shop-floor app's (mmc/sfc) MergeOrderGenTechnicsService: generating the merged order's process
// plans is that app's work, which this app only reports; it answers done.
package apps.mmc.sfc;

import java.util.List;
import java.util.Map;

public class MergeOrderGenTechnicsService {

    public void genManuftech(List<Map<String, Object>> params) {
        // done: the plans are the shop-floor app's own
    }
}
