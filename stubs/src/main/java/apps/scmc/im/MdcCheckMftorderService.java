// Stand-in for the inventory app's (scmc/im) MdcCheckMftorderService: closing the backflush of the stock lists is that
// app's work, which this app only asks for; it answers done.
package apps.scmc.im;

import java.util.Map;

public class MdcCheckMftorderService {

    public void batchBackFlushClose(Map<Object, Object> param, String sourceBillEntry, String stockEntity) {
        // done: the backflush close is the inventory app's own
    }
}
