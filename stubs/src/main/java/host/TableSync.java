// Part of the stand-in platform's host: on the platform an entity and its table are one. Where an entity's metadata maps
// a table ("tables": {"<table>": {"entry": "<entry key, for an entry's table>", "parent": "<column holding the bill's id>",
// "columns": {"<column>": "<field>", "<key column>": "id"}}}), raw SQL that names the table sees the store's rows (written
// into the table before it runs), and what SQL that may write changes there goes back into the store after it runs:
// changed values, rows it deleted and rows it added (an entry's row under the bill its parent column names). Only the
// mapped columns that the table has take part; rows of the table that the store never held stay the table's own.
// kd.bos.db.DB calls before() and after(); a script's "sql" goes through them too.
package host;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.dataset.SqlEval;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

public final class TableSync {
    /** The row keys of each mapped table as last written from the store. */
    private static final Map<String, Set<Long>> KNOWN = new HashMap<>();

    private TableSync() {
    }

    /** Forgets what was written (a new database). */
    public static synchronized void reset() {
        KNOWN.clear();
    }

    /** One table's mapping. */
    private static final class Mapping {
        String table;
        String entity;
        String entry;
        String parent;
        String key;
        final Map<String, String> columns = new LinkedHashMap<>();
    }

    private static List<Mapping> named(Connection c, String sql) throws SQLException {
        List<Mapping> found = new ArrayList<>();
        for (String entity : EntityMetadataCache.entitiesWith("tables")) {
            JSONObject tables = EntityMetadataCache.metaOf(entity).getJSONObject("tables");
            for (String table : tables.keySet()) {
                if (!Pattern.compile("(?i)\\b" + Pattern.quote(table) + "\\b").matcher(sql).find()) {
                    continue;
                }
                JSONObject m = tables.getJSONObject(table);
                Set<String> present = columnsOf(c, table);
                Mapping mapping = new Mapping();
                mapping.table = table;
                mapping.entity = entity;
                mapping.entry = m.getString("entry");
                mapping.parent = present.contains(String.valueOf(m.getString("parent")).toLowerCase()) ? m.getString("parent") : null;
                JSONObject columns = m.getJSONObject("columns");
                for (String column : columns.keySet()) {
                    if (present.contains(column.toLowerCase())) {
                        mapping.columns.put(column, columns.getString(column));
                        if ("id".equals(columns.getString(column))) {
                            mapping.key = column;
                        }
                    }
                }
                if (mapping.key != null) {
                    found.add(mapping);
                }
            }
        }
        return found;
    }

    private static Set<String> columnsOf(Connection c, String table) throws SQLException {
        Set<String> names = new HashSet<>();
        try (ResultSet rs = c.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
        }
        return names;
    }

    /** The store's rows of a mapping by key: the bill's rows, or every bill's entry rows (with the bill in "parent"). */
    private static Map<Long, DynamicObject[]> storeRows(Mapping m) {
        Map<Long, DynamicObject[]> rows = new LinkedHashMap<>();
        for (DynamicObject bill : DataStore.get().rows(m.entity)) {
            if (m.entry == null) {
                rows.put(Values.toLong(bill.getPkValue()), new DynamicObject[] {bill, null});
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(m.entry)) {
                rows.put(Values.toLong(row.getPkValue()), new DynamicObject[] {row, bill});
            }
        }
        return rows;
    }

    /** Before raw SQL: the store's rows of each mapped table it names are written into the table. */
    public static synchronized void before(Connection c, String sql) {
        try {
            for (Mapping m : named(c, sql)) {
                Map<Long, DynamicObject[]> rows = storeRows(m);
                Set<Long> gone = new HashSet<>(KNOWN.getOrDefault(m.table, new HashSet<Long>()));
                gone.removeAll(rows.keySet());
                for (Long key : gone) {
                    try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + m.table + " WHERE " + m.key + " = ?")) {
                        ps.setLong(1, key);
                        ps.executeUpdate();
                    }
                }
                List<String> columns = new ArrayList<>(m.columns.keySet());
                if (m.parent != null) {
                    columns.add(m.parent);
                }
                String merge = "MERGE INTO " + m.table + " (" + String.join(", ", columns) + ") KEY (" + m.key + ") VALUES ("
                        + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
                try (PreparedStatement ps = c.prepareStatement(merge)) {
                    for (DynamicObject[] row : rows.values()) {
                        int i = 1;
                        for (String field : m.columns.values()) {
                            ps.setObject(i++, toSql(row[0].get(field)));
                        }
                        if (m.parent != null) {
                            ps.setObject(i, Values.toLong(row[1].getPkValue()));
                        }
                        ps.executeUpdate();
                    }
                }
                KNOWN.put(m.table, new HashSet<>(rows.keySet()));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot write the store's rows into the tables of: " + sql + ": " + e.getMessage(), e);
        }
    }

    private static Object toSql(Object value) {
        Object plain = Values.plain(value);
        if (plain instanceof java.util.Date && !(plain instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) plain).getTime());
        }
        return plain instanceof java.util.Collection ? null : plain;
    }

    /** After raw SQL that may write: each mapped table it names is read back into the store. */
    public static synchronized void after(Connection c, String sql) {
        try {
            for (Mapping m : named(c, sql)) {
                pull(c, m);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the tables of: " + sql + ": " + e.getMessage(), e);
        }
    }

    private static void pull(Connection c, Mapping m) throws SQLException {
        Map<Long, Map<String, Object>> table = new LinkedHashMap<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + m.table)) {
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (String column : m.columns.keySet()) {
                    values.put(column, fromSql(rs.getObject(column)));
                }
                if (m.parent != null) {
                    values.put(m.parent, rs.getObject(m.parent));
                }
                table.put(Values.toLong(values.get(m.key)), values);
            }
        }
        Map<Long, DynamicObject[]> rows = storeRows(m);
        Set<Long> known = KNOWN.getOrDefault(m.table, new HashSet<Long>());
        Map<Object, DynamicObject> changed = new LinkedHashMap<>(); // bill id -> the copy to save
        for (Map.Entry<Long, DynamicObject[]> row : rows.entrySet()) {
            Map<String, Object> values = table.get(row.getKey());
            DynamicObject bill = row.getValue()[m.entry == null ? 0 : 1];
            if (values == null && known.contains(row.getKey())) {
                if (m.entry == null) {
                    DataStore.get().delete(m.entity, bill.getPkValue());
                } else {
                    copyOf(changed, bill).getDynamicObjectCollection(m.entry)
                            .removeIf(r -> Values.toLong(r.getPkValue()) == row.getKey());
                }
            } else if (values != null && differs(m, row.getValue()[0], values)) {
                DynamicObject copy = copyOf(changed, bill);
                DynamicObject target = m.entry == null ? copy : find(copy.getDynamicObjectCollection(m.entry), row.getKey());
                fill(m, target, values);
            }
        }
        for (Map.Entry<Long, Map<String, Object>> added : table.entrySet()) {
            if (rows.containsKey(added.getKey()) || known.contains(added.getKey())) {
                continue;
            }
            if (m.entry == null) {
                DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(m.entity));
                fill(m, bill, added.getValue());
                changed.put(bill.getPkValue(), bill);
            } else if (m.parent != null && DataStore.get().row(m.entity, added.getValue().get(m.parent)) != null) {
                DynamicObjectCollection entries = copyOf(changed, DataStore.get().row(m.entity, added.getValue().get(m.parent)))
                        .getDynamicObjectCollection(m.entry);
                DynamicObject row = entries.addNew();
                row.set("seq", entries.size());
                fill(m, row, added.getValue());
            }
        }
        for (DynamicObject bill : changed.values()) {
            DataStore.get().save(bill);
        }
        KNOWN.put(m.table, new HashSet<>(storeRows(m).keySet()));
    }

    private static DynamicObject copyOf(Map<Object, DynamicObject> changed, DynamicObject bill) {
        return changed.computeIfAbsent(Values.toLong(bill.getPkValue()), k -> DataStore.copy(bill));
    }

    private static DynamicObject find(DynamicObjectCollection rows, long id) {
        for (DynamicObject row : rows) {
            if (Values.toLong(row.getPkValue()) == id) {
                return row;
            }
        }
        return null;
    }

    private static boolean differs(Mapping m, DynamicObject row, Map<String, Object> values) {
        for (Map.Entry<String, String> column : m.columns.entrySet()) {
            if (!Values.print(Values.plain(row.get(column.getValue()))).equals(Values.print(values.get(column.getKey())))) {
                return true;
            }
        }
        return false;
    }

    private static void fill(Mapping m, DynamicObject row, Map<String, Object> values) {
        for (Map.Entry<String, String> column : m.columns.entrySet()) {
            row.set(column.getValue(), values.get(column.getKey()));
        }
    }

    private static Object fromSql(Object value) throws SQLException {
        if (value instanceof Clob) {
            return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        }
        Object plain = SqlEval.fromSql(value);
        return plain instanceof java.sql.Timestamp ? new java.util.Date(((java.sql.Timestamp) plain).getTime()) : plain;
    }
}
