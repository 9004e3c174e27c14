// Stand-in for the platform's kd.bos.entity.botp.runtime.BFRow: a linked row (its id, and the row it came from).
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
