// Stand-in for the MRP app's (mmc/mrp) INetChangeSynService, another app of the platform that is not rebuilt: it takes
// the orders a split made into that app's net-change records, its own work; here it prints them as recorded.
package apps.mmc.mrp;

import host.Out;
import kd.bos.dataentity.entity.DynamicObject;

public class INetChangeSynService {

    public void synSplitManuFactureOrderRecords(DynamicObject[] newOrders) {
        Out.println("mmc/mrp: net change of " + newOrders.length + " split order(s) recorded");
    }
}
