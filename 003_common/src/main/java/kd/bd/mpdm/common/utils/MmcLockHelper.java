/*
 * Creates one distributed lock per key, tries to take them all as a group, and releases them
 * afterwards. tryDLocks is all or nothing: an empty result means no lock from the map is held.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;

/**
 * 分布式锁：按键创建、限时加锁、释放
 */
public class MmcLockHelper {

    /**
     * 为每个键创建一把锁
     *
     * @param isReentrant 是否可重入（锁本身按键共享，可重入与否由加锁方式决定）
     */
    public static Map<String, DLock> createDLocks(Set<String> keys, boolean isReentrant) {
        Map<String, DLock> locks = new HashMap<>(keys.size());
        for (String key : keys) {
            locks.put(key, DLock.create(key));
        }
        return locks;
    }

    /**
     * 在等待时间内对全部锁加锁；有一把加不上时释放已加的锁并返回空集合
     *
     * @param waitMillis 每把锁的等待毫秒数
     * @return 加锁成功的锁
     */
    public static Map<String, DLock> tryDLocks(Map<String, DLock> locks, long waitMillis) {
        Map<String, DLock> success = new HashMap<>(locks.size());
        for (Map.Entry<String, DLock> lock : locks.entrySet()) {
            // Each lock waits up to waitMillis, so the total wait can reach the number of locks
            // times waitMillis.
            if (!lock.getValue().tryLock(waitMillis)) {
                // The locks taken before the busy one in iteration order are released. For
                // example, with three keys and the second busy, only the first is unlocked.
                success.values().forEach(DLock::unlock);
                return new HashMap<>(0);
            }
            success.put(lock.getKey(), lock.getValue());
        }
        return success;
    }

    public static void unDLocks(List<DLock> locks) {
        for (DLock lock : locks) {
            // Every lock in the list is unlocked in turn.
            lock.unlock();
        }
    }
}
