/*
 * Plain holder for one link row between a source bill row and a target bill row, plus a sequence
 * number; it has no logic beyond getters and setters.
 */
package kd.bd.mpdm.common.botp;

public class BotpLinkRow {
    private long sbillId;
    private long sid;
    private long tbillId;
    private long tid;
    private int seq;

    public long getSbillId() {
        return sbillId;
    }

    public void setSbillId(long sbillId) {
        this.sbillId = sbillId;
    }

    public long getSid() {
        return sid;
    }

    public void setSid(long sid) {
        this.sid = sid;
    }

    public long getTbillId() {
        return tbillId;
    }

    public void setTbillId(long tbillId) {
        this.tbillId = tbillId;
    }

    public long getTid() {
        return tid;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Leaves every id and seq at 0.
     */
    public BotpLinkRow() {}

    /**
     * Arguments run target first, then source, the reverse of the field order above.
     */
    public BotpLinkRow(long tbillId, long tid, long sbillId, long sid, int seq) {
        this.tbillId = tbillId;
        this.tid = tid;
        this.sbillId = sbillId;
        this.sid = sid;
        this.seq = seq;
    }
}
