/*
 * Declares locking of bill and entry ids for an operation under a lock key and group key, and
 * release by that key.
 */
package kd.bd.mpdm.mservice.api.common;

import java.util.Map;
import java.util.Set;

public interface IBillEntryLockService {

    /**
     * Returns a String for each Long id; unlock takes the same lockKey passed here.
     */
    Map<Long, String> lock(String entityKey, Set<Long> billIds, Set<Long> entryIds, String operationKey, String lockKey,String groupKey);


    void unlock(String lockKey);
}
