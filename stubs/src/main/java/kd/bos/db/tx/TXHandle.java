// Stand-in for the platform's kd.bos.db.tx.TXHandle: a transaction scope. Statements on the embedded database
// commit at once, so markRollback only records the request.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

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
    }
}
