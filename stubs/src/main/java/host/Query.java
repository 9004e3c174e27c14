// Part of the stand-in platform's host: queries on the in-memory store (host.DataStore). Walks property paths across a row,
// its entry rows and its references; filters rows by QFilters; builds the flat rows of a select string (comma list, paths,
// aliases by blank or "as"; one entry level flattened into one row per entry row), ordered by an order string ("f desc, g").
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** One selected column: its path and the name the row holds it under. */
    public static final class Column {
        public final String path;
        public final String alias;

        public Column(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    /** A matching header row with the entry row it was flattened on (or null). */
    public static final class Hit {
        public final DynamicObject row;
        public final String entry;
        public final DynamicObject entryRow;

        Hit(DynamicObject row, String entry, DynamicObject entryRow) {
            this.row = row;
            this.entry = entry;
            this.entryRow = entryRow;
        }

        Map<String, DynamicObject> pinned() {
            return entryRow == null ? Collections.<String, DynamicObject>emptyMap() : Collections.singletonMap(entry, entryRow);
        }

        public Object value(String path) {
            List<Object> found = values(row, path, pinned());
            return found.isEmpty() ? null : Values.plain(found.get(0));
        }
    }

    /** All values a path reaches from the object: fans out over entry rows (only the pinned row of a pinned entry). */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> pinned) {
        List<Object> out = new ArrayList<>();
        walk(obj, path, pinned == null ? Collections.<String, DynamicObject>emptyMap() : pinned, out);
        return out;
    }

    private static void walk(DynamicObject obj, String path, Map<String, DynamicObject> pinned, List<Object> out) {
        if (obj.getDataStorage().getValues().containsKey(path)) {
            out.add(obj.getDataStorage().getValues().get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        Object v = "id".equalsIgnoreCase(head) ? obj.getPkValue() : obj.get(head);
        if (v instanceof DynamicObjectCollection) {
            if (rest == null) {
                out.add(v);
                return;
            }
            DynamicObject pin = pinned.get(head);
            List<DynamicObject> rows = pin != null && pin.getParent() == obj ? Collections.singletonList(pin) : (DynamicObjectCollection) v;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                walk(row, rest, pinned, out);
            }
        } else if (rest == null) {
            out.add(v);
        } else if (v instanceof DynamicObject) {
            walk((DynamicObject) v, rest, pinned, out);
        } else if (v == null && "id".equalsIgnoreCase(rest)
                && obj.getDynamicObjectType().getProperty(head) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
            out.add(0L); // an empty reference's id reads as 0, as its stored key does
        } else {
            out.add(v != null && "id".equalsIgnoreCase(rest) ? v : null);
        }
    }

    public static boolean matches(QFilter[] filters, DynamicObject row, Map<String, DynamicObject> pinned) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row, pinned)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The stored rows of the entity that meet all filters (shared rows; copy before handing out). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : DataStore.get().rows(entity)) {
            if (matches(filters, row, null)) {
                found.add(row);
            }
        }
        return found;
    }

    public static List<Column> columns(String select) {
        List<Column> columns = new ArrayList<>();
        if (select == null) {
            return columns;
        }
        for (String item : select.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words.length == 2 ? words[1] : words[0];
            columns.add(new Column(words[0], alias));
        }
        return columns;
    }

    /** The matching rows, one per row of the first entry that the select names, ordered and cut to top (top < 0: all). */
    public static List<Hit> hits(String entity, List<Column> columns, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String entry = null;
        for (Column c : columns) {
            int dot = c.path.indexOf('.');
            if (dot > 0 && type.getProperty(c.path.substring(0, dot)) instanceof DynamicCollectionProperty) {
                entry = type.getProperty(c.path.substring(0, dot)).getName();
                break;
            }
        }
        List<Hit> hits = new ArrayList<>();
        for (DynamicObject row : DataStore.get().rows(entity)) {
            List<DynamicObject> entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                entryRows = Collections.singletonList(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Hit hit = new Hit(row, entry, entryRow);
                if (matches(filters, row, hit.pinned())) {
                    hits.add(hit);
                }
            }
        }
        sort(hits, columns, orderBy);
        return top >= 0 && hits.size() > top ? new ArrayList<>(hits.subList(0, top)) : hits;
    }

    private static void sort(List<Hit> hits, List<Column> columns, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Hit> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            for (Column c : columns) {
                if (c.alias.equalsIgnoreCase(path)) {
                    path = c.path;
                }
            }
            final String key = path;
            Comparator<Hit> one = (a, b) -> Values.compare(a.value(key), b.value(key));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            hits.sort(order);
        }
    }

    /** Flat rows keyed by alias (else the literal path); references give their id. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return query(entity, columns(select), filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String entity, List<Column> columns, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        Map<String, DynamicProperty> props = new HashMap<>();
        for (Column c : columns) {
            props.put(c.alias, rowType.registerProperty(c.alias, Object.class, null, false));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Hit hit : hits(entity, columns, filters, orderBy, top)) {
            DynamicObject row = new DynamicObject(rowType);
            for (Column c : columns) {
                Object v = hit.value(c.path);
                row.getDataStorage().getValues().put(props.get(c.alias).getName(), v instanceof DynamicObjectCollection ? null : v);
            }
            rows.add(row);
        }
        return rows;
    }
}
