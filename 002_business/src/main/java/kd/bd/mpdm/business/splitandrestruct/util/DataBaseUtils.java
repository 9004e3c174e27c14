/*
 * Reserves size new long ids for the named table through DB.genLongIds.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import kd.bos.db.DB;

public class DataBaseUtils {
    public static long[] genIdsByTableName(String tableName, int size) {
        return DB.genLongIds(tableName, size);
    }
}
