// Stand-in for the inventory app's (scmc/im) MdcBackFlushUpdateBFStatusService: the report rows' backflush status is
// kept by that app; this app only asks for the update, and it answers done.
package apps.scmc.im;

import java.util.Collection;

public class MdcBackFlushUpdateBFStatusService {

    public void updateBFStatusByEntryId(Collection<Object> entryIds, String entity) {
        // done: the status is the inventory app's own
    }
}
