// Stand-in for the MRP app's (mmc/mrp) INetChangeSynService, another app of the platform that is not rebuilt: it takes
// the orders a split made into that app's net-change records; here it only reports them as taken.
package apps.mmc.mrp;

import kd.bos.dataentity.entity.DynamicObject;

public class INetChangeSynService {

    public void synSplitManuFactureOrderRecords(DynamicObject[] newOrders) {
        System.err.println("mmc/mrp net change: " + newOrders.length + " split order(s) recorded");
    }
}
