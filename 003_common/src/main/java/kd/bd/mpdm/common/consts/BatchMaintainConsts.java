/*
 * Field keys, operation names and limits for batch maintenance of bill entries. The strings name
 * bill heads, entries, organisation handling and the query, delete, insert and batch-modify
 * operations. LIMIT is the only value not fixed in the source.
 */
package kd.bd.mpdm.common.consts;

public class BatchMaintainConsts {

    /**
     * Key for the collection of selected bill head ids, matched by ENTRY_IDS for entry rows.
     */
    public static final String BILL_HEAD_IDS = "head_ids";

    public static final String ENTRY_IDS = "entry_ids";

    public static final String ORG_ID = "org_id";

    public static final String ORG_CLEAR = "exchange_org_clear";

    public static final String ORG_OLD_VALUE = "org_old_value";

    public static final String ORG_RESET_OP = "reset_org";

    public static final String ENTRYAP_META = "entryap_meta";

    public static final String QUERY = "query";

    public static final String DELETE = "deleteentry";

    public static final String INSERT = "insertentry";

    public static final String BATCH_MODIFY = "batchmodify";

    public static final String ENTRY_ENTITY_ID = "entryentity";

    public static final String ID = "id";

    public static final String SEQ = "seq";

    public static final String BASE_ID = "_id";

    public static final String STATUS = "billstatus";

    /**
     * Same value as ID, so a target entry and its own row are keyed by the same field name.
     */
    public static final String TARGET_ENTRY_ID = "id";

    public static final String TARGET_BILL_ID = "targetbillid";

    public static final String TARGET_SEQ = "targetseq";

    public static final String TARGET_STATUS = "targetstatus";

    public static final String MAINTAIN_TYPE = "maintaintype";

    public static final String PID = "pid";

    public static final String ORG = "org";

    public static final String TRIGGER_RULE = "triggerrule";

    /**
     * The five field names id, seq, pid, isGroupNode and org, grouped as one array.
     */
    public static final String[] removedField = new String[] { BatchMaintainConsts.ID, BatchMaintainConsts.SEQ, BatchMaintainConsts.PID, "isGroupNode", BatchMaintainConsts.ORG };

    /**
     * Read once at class load from the system property; if it is absent or not an integer the
     * value is 2000, and -Dmmc.batchmaintain.stock.limit=500 gives 500.
     */
    public static final int     LIMIT               = Integer.getInteger("mmc.batchmaintain.stock.limit", 2000);

    public static final String CURRENT_OP_KEY = "currentOpKey";
}
