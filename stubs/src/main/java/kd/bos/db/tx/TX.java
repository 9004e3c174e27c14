// Stand-in for the platform's kd.bos.db.tx.TX: opens transaction scopes (no-op TXHandle here).
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    /** Joins the thread's open transaction, or opens one where none is open. */
    public static TXHandle required(String name) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
