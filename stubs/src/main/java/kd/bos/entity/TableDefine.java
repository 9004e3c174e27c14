// Stand-in for the platform's kd.bos.entity.TableDefine: the table of an entity's header or entry (its id, entity
// number and key); kd.bos.entity.botp.runtime.TableDefine hands these out.
package kd.bos.entity;

public class TableDefine {
    private final long tableId;
    private final String entityNumber;
    private final String entityKey;

    protected TableDefine(long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    public long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityKey() {
        return entityKey;
    }
}
