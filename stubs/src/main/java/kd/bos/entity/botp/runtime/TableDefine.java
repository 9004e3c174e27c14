// Stand-in for the platform's kd.bos.entity.botp.runtime.TableDefine: the table of an entity's header or entry, with a
// table id that this process hands out in order of first use (the link table refers to rows by table id).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class TableDefine extends kd.bos.entity.TableDefine {
    private static final List<TableDefine> TABLES = new ArrayList<>();

    private TableDefine(long tableId, String entityNumber, String entityKey) {
        super(tableId, entityNumber, entityKey);
    }

    /** The table of an entity's header (entityKey null or the entity number) or of one of its entries. */
    public static synchronized TableDefine of(String entityNumber, String entityKey) {
        String key = entityKey == null || entityKey.isEmpty() ? entityNumber : entityKey;
        for (TableDefine table : TABLES) {
            if (table.getEntityNumber().equals(entityNumber) && table.getEntityKey().equals(key)) {
                return table;
            }
        }
        TableDefine table = new TableDefine(TABLES.size() + 1L, entityNumber, key);
        TABLES.add(table);
        return table;
    }

    public static synchronized TableDefine of(Long tableId) {
        for (TableDefine table : TABLES) {
            if (tableId != null && table.getTableId() == tableId) {
                return table;
            }
        }
        return null;
    }
}
