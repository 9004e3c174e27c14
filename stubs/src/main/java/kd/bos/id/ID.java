// Stand-in for the platform's kd.bos.id.ID: ids from one counter of this process (restarted with the store, so runs print the same ids).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {
    private static final long FIRST = 100000L;
    private static final AtomicLong NEXT = new AtomicLong(FIRST);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(genLongId());
    }

    /** Starts the counter again (a new run of the host). */
    public static void reset() {
        NEXT.set(FIRST);
    }

    /** Moves the counter past an id that data already uses. */
    public static void seen(long id) {
        NEXT.accumulateAndGet(id, Math::max);
    }
}
