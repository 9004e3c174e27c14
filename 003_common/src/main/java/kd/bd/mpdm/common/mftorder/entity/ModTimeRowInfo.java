/*
 * Mutable value object for one row of a time-modification screen. It carries the bill's ID and
 * number, the entry's ID and sequence, and the entity name. Numeric fields default to zero and
 * strings to null until set.
 */
package kd.bd.mpdm.common.mftorder.entity;

/**
 * 修改工单时间界面的一行：工单、分录及其行号
 */
public class ModTimeRowInfo {

    private long billId;

    private String billNo;

    private long entryId;

    private int seq;

    private String entityName;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
