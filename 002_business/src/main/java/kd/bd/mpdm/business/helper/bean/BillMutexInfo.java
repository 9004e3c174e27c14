/*
 * Holds one lock request from BatchMaintainHelper: what to lock, the entity and operation to lock
 * it under, and the bill number and row seq used in error text. buildMutexInfo fills every field
 * except errMsg. tryLockBill reads the entity, opKey and id, and sets errMsg only when acquiring
 * the lock fails.
 */
package kd.bd.mpdm.business.helper.bean;

/**
 * 单据或分录的互斥锁信息：锁定对象的id、所属单据、单据编号、行号、是否分录、实体、操作及加锁失败信息。
 */
public class BillMutexInfo {

    /**
     * Entry primary key for an entry request, bill primary key otherwise; the mutex is taken on
     * this value.
     */
    private String id;
    /**
     * The owning bill's primary key; it equals id for whole-bill requests.
     */
    private String parentId;
    private String billNo;
    private String seq;
    /**
     * true when id refers to an entry row and seq gives that row's number.
     */
    private boolean entryId;
    private String entityName;
    private String opKey;
    /**
     * Stays null until a failed lock attempt stores the reason.
     */
    private String errMsg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public boolean isEntryId() {
        return entryId;
    }

    public void setEntryId(boolean entryId) {
        this.entryId = entryId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
