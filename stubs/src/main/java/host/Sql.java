// Part of the stand-in platform's host: runs a script's "sql" statements on the embedded database behind
// kd.bos.db.DB (the same one the parts' raw SQL reaches), tables that the metadata maps kept in step with the store.
package host;

import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.db.DB;

public final class Sql {
    private Sql() {
    }

    /** An empty database again (call at the start of each run, before its "sql"). */
    public static void reset() {
        DB.reset();
    }

    public static void execute(String sql) {
        synchronized (DB.class) {
            TableSync.before(DB.getConnection(), sql);
            try (Statement st = DB.getConnection().createStatement()) {
                st.execute(sql);
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
            }
            TableSync.after(DB.getConnection(), sql);
        }
    }
}
