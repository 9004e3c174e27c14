// Part of the stand-ins for other apps' services (apps.*): reads of the host's store that several of them share, the
// rows they hand out being copies, as a remote service's answers are.
package apps;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public final class AppRows {

    private AppRows() {
    }

    /** A copy of the entity's row of that id, or null. */
    public static DynamicObject byId(String entity, Object id) {
        DynamicObject row = id == null ? null : DataStore.get().row(entity, Values.plain(id));
        return row == null ? null : DataStore.copy(row);
    }

    /** Copies of the entity's rows of those ids, keyed by id; ids without a row are left out. */
    public static Map<Object, DynamicObject> byIds(String entity, Collection<?> ids) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject row = byId(entity, id);
            if (row != null) {
                rows.put(Values.toLong(id), row);
            }
        }
        return rows;
    }

    /** The material master id of a material or its manufacturing info (its masterid, else its own id). */
    public static long masterOf(Object material) {
        if (material instanceof DynamicObject && ((DynamicObject) material).containsProperty("masterid")) {
            long master = Values.toLong(((DynamicObject) material).get("masterid"));
            if (master != 0L) {
                return master;
            }
        }
        return Values.toLong(material);
    }

    /** Base data that the org may use: created by it, or by no org (shared). */
    public static boolean usableBy(DynamicObject row, long orgId) {
        long createOrg = Values.toLong(row.get("createorg"));
        return createOrg == 0L || createOrg == orgId;
    }

    /** Enabled base data ("enable" 1 or true). */
    public static boolean enabled(DynamicObject row) {
        return Values.toBoolean(row.get("enable"));
    }

    /** A row in effect at the date: effective from its date field "from", invalid from its "to"; no row is in effect. */
    public static boolean inEffect(DynamicObject row, String fromField, String toField, Date date) {
        if (row == null || date == null) {
            return true;
        }
        Date from = Values.toDate(row.get(fromField));
        Date to = Values.toDate(row.get(toField));
        return (from == null || !from.after(date)) && (to == null || to.after(date));
    }
}
