// Stand-in for the platform's kd.bos.entity.botp.runtime.BFRowId: one row of the link table's view of a bill:
// (table, row id) of a header or entry row, and (main table, bill id) of its bill.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {
    private final Long tableId;
    private final Long entryId;
    private final Long mainTableId;
    private final Long billId;

    public BFRowId(Long tableId, Long entryId, Long mainTableId, Long billId) {
        this.tableId = tableId;
        this.entryId = entryId;
        this.mainTableId = mainTableId;
        this.billId = billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId) o;
        return Objects.equals(tableId, other.tableId) && Objects.equals(entryId, other.entryId)
                && Objects.equals(mainTableId, other.mainTableId) && Objects.equals(billId, other.billId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, entryId, mainTableId, billId);
    }

    @Override
    public String toString() {
        return tableId + ":" + entryId + "@" + mainTableId + ":" + billId;
    }
}
