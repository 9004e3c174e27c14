// Stand-in for the platform's kd.bos.form.operate.MutexHelper: bill mutex locks (entity, id, operation), held in memory.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    private static final Map<String, String> HELD = new ConcurrentHashMap<>();

    private static String lockKey(String entity, Object id, String opKey) {
        return entity + "|" + id + "|" + opKey;
    }

    public static boolean require(String entity, Object id, String opKey, StringBuilder errorMsg) {
        return require(entity, id, opKey, true, errorMsg);
    }

    /** Takes the lock; false (with the reason in errorMsg) when it is already held. */
    public static boolean require(String entity, Object id, String opKey, boolean isStrict, StringBuilder errorMsg) {
        String previous = HELD.putIfAbsent(lockKey(entity, id, opKey), opKey);
        if (previous != null) {
            if (errorMsg != null) {
                errorMsg.append(String.format("%s %s is locked by %s.", entity, id, previous));
            }
            return false;
        }
        return true;
    }

    public static boolean require(MutexLockInfo info, StringBuilder errorMsg) {
        return require(info.getEntityKey(), info.getDataObjId(), info.getOperationKey(), info.isStrict(), errorMsg);
    }

    public static void release(String entity, String opKey, String id) {
        HELD.remove(lockKey(entity, id, opKey));
    }

    /** The host's start of a run: no lock is held. */
    public static void clear() {
        HELD.clear();
    }
}
