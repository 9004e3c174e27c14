// Stand-in for the shop-floor app's (mmc/sfc) ChargeAgainstService: the red report of a charge-against is that app's
// work, which this app only reports; it answers done (no error text).
package apps.mmc.sfc;

import java.util.Date;

public class ChargeAgainstService {

    public String chargeAgainst(String entity, Object billId, String entrySeq, String reason, Date caDate,
            Date caBookDate) {
        return "";
    }
}
