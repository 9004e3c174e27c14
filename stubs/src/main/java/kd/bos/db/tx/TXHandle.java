// Stand-in for the platform's kd.bos.db.tx.TXHandle: a transaction scope. Statements on the embedded database
// commit at once, so markRollback only records the request; what waits for the commit (a dispatched job) runs when
// the outermost open scope of the thread closes.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<List<Runnable>> PENDING = new ThreadLocal<>();
    private static final ThreadLocal<Integer> OPEN = ThreadLocal.withInitial(() -> 0);
    private boolean rollback;
    private boolean closed;

    public TXHandle() {
        OPEN.set(OPEN.get() + 1);
    }

    /** Runs the work once the thread's open scopes have closed (at once where none is open). */
    public static void afterCommit(Runnable work) {
        if (OPEN.get() == 0) {
            work.run();
            return;
        }
        if (PENDING.get() == null) {
            PENDING.set(new ArrayList<>());
        }
        PENDING.get().add(work);
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void commit() {
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        OPEN.set(OPEN.get() - 1);
        List<Runnable> pending = PENDING.get();
        if (OPEN.get() == 0 && pending != null) {
            PENDING.remove();
            pending.forEach(Runnable::run);
        }
    }
}
