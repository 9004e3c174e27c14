// Part of the stand-in platform's host: the one in-memory store behind the data helpers, keyed by entity number.
// It is filled from a script's "data" ({"<entity>": [ {row}, ... ]}; an array of objects is an entry, a reference holds
// the row's id or an object {"id": 1, ...}; missing ids are generated), keeps rows with their references linked to the
// referenced rows, and logs every row saved or deleted so that the host can print what a step changed.
// Host use: DataStore.reset() at the start of a run; DataStore.get().fill(script) with the script parsed by
// JSON.parseObject(text, Feature.OrderedField) (fields then print in the script's order); after each step print
// DataStore.get().drainChanges(); a {"print": entity} step calls DataStore.get().print(entity).
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;

public final class DataStore {
    private static DataStore current = new DataStore();
    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final List<String> changes = new ArrayList<>();

    private DataStore() {
    }

    public static synchronized DataStore get() {
        return current;
    }

    /** An empty store, fresh entity types and ids (a new run of the host). */
    public static synchronized void reset() {
        current = new DataStore();
        EntityMetadataCache.reset();
        ID.reset();
        kd.bos.servicehelper.botp.BFTrackerServiceHelper.reset();
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.reset();
    }

    /** Reads a script's "data" into the store. */
    public synchronized void fill(Map<String, Object> data) {
        if (data == null) {
            return;
        }
        seeIds(data.values());
        for (Map.Entry<String, Object> e : data.entrySet()) {
            boolean bill = false;
            for (Object row : (Collection<?>) e.getValue()) {
                bill |= ((Map<?, ?>) row).containsKey("billno");
            }
            DynamicObjectType type = EntityMetadataCache.define(e.getKey(), bill);
            for (Object row : (Collection<?>) e.getValue()) {
                DynamicObject obj = build(type, (Map<?, ?>) row, null, 0);
                table(e.getKey()).put(key(obj.getPkValue()), obj);
            }
        }
        for (Map<Object, DynamicObject> table : tables.values()) {
            for (DynamicObject row : table.values()) {
                link(row);
            }
        }
    }

    /** Moves the id counter past every id the data gives (rows, entry rows, referenced objects). */
    private static void seeIds(Collection<?> items) {
        for (Object item : items) {
            if (item instanceof Map) {
                Object id = ((Map<?, ?>) item).get("id");
                if (id instanceof Number) {
                    ID.seen(((Number) id).longValue());
                }
                seeIds(((Map<?, ?>) item).values());
            } else if (item instanceof Collection) {
                seeIds((Collection<?>) item);
            }
        }
    }

    private DynamicObject build(DynamicObjectType type, Map<?, ?> json, DynamicObject parent, int index) {
        DynamicObject obj = new DynamicObject(type);
        obj.setParent(parent);
        Map<String, Object> values = obj.getDataStorage().getValues();
        for (Map.Entry<?, ?> e : json.entrySet()) {
            String name = (String) e.getKey();
            Object value = e.getValue();
            DynamicProperty prop = type.getProperty(name);
            if (prop instanceof MulBasedataProp && value instanceof Collection) {
                List<Object> refs = new ArrayList<>();
                for (Object item : (Collection<?>) value) {
                    refs.add(item instanceof Map ? refId((BasedataProp) ((MulBasedataProp) prop).getItemType().getProperty("fbasedataid"), (Map<?, ?>) item) : normalize(item, true));
                }
                obj.set(prop, refs);
                for (DynamicObject ref : obj.getDynamicObjectCollection(prop.getName())) {
                    assignIds(ref);
                }
            } else if (value instanceof Collection && ((Collection<?>) value).stream().allMatch(i -> i instanceof Map)) {
                DynamicCollectionProperty entry = (DynamicCollectionProperty) type.learnProperty(name, new ArrayList<Object>());
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getName());
                for (Object item : (Collection<?>) value) {
                    rows.add(build(entry.getItemType(), (Map<?, ?>) item, obj, rows.size()));
                }
            } else if (value instanceof Map) {
                if (prop instanceof BasedataProp) {
                    values.put(prop.getName(), refId((BasedataProp) prop, (Map<?, ?>) value));
                } else {
                    DynamicObject embedded = build(new DynamicObjectType(name), (Map<?, ?>) value, null, 0);
                    values.put(type.learnProperty(name, embedded).getName(), embedded);
                }
            } else {
                boolean idLike = name.endsWith("id") || prop instanceof DynamicComplexProperty;
                Object v = normalize(value, idLike);
                if (v != null && prop != null && prop.getDefaultValue() != null) {
                    v = prop.toValue(v, obj); // a field the metadata types (a stored null stays)
                }
                values.put(prop == null ? type.learnProperty(name, v).getName() : type.typeProperty(name, v).getName(), v);
            }
        }
        Object pk = Values.plain(obj.getPkValue());
        boolean named = pk instanceof String && !((String) pk).isEmpty() && !((String) pk).matches("-?\\d+"); // e.g. bos_entityobject's ids
        if (!named && Values.toLong(pk) == 0L && type.getPrimaryKey() != null) {
            values.put("id", ID.genLongId());
        }
        if (parent != null && !values.containsKey("seq")) {
            values.put(type.learnProperty("seq", 1).getName(), index + 1);
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** A reference given as an object: the object joins the referenced entity's rows unless already there. */
    private Object refId(BasedataProp prop, Map<?, ?> json) {
        Object id = normalize(json.get("id"), true);
        if (id == null || !table(prop.getBaseEntityId()).containsKey(key(id))) {
            DynamicObject row = build(EntityMetadataCache.getDataEntityType(prop.getBaseEntityId()), json, null, 0);
            table(prop.getBaseEntityId()).put(key(row.getPkValue()), row);
            id = row.getPkValue();
        }
        return id;
    }

    private static Object normalize(Object value, boolean idLike) {
        if (value instanceof Number && !(value instanceof BigDecimal) && idLike) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            Object date = Values.parseDate((String) value);
            return date == null ? value : date;
        }
        return value;
    }

    /** Replaces the ids that references hold by the referenced rows (or bare objects holding the id). */
    private void link(DynamicObject row) {
        Map<String, Object> values = row.getDataStorage().getValues();
        for (IDataEntityProperty p : new ArrayList<>(row.getDynamicObjectType().getProperties())) {
            Object v = values.get(p.getName());
            if (p instanceof DynamicComplexProperty && v instanceof DynamicObject) {
                DynamicObject live = live((DynamicComplexProperty) p, (DynamicObject) v);
                if (live != null) {
                    values.put(p.getName(), live);
                }
            } else if (p instanceof DynamicComplexProperty && v != null) {
                values.put(p.getName(), ((DynamicComplexProperty) p).toValue(v, row));
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject child : (DynamicObjectCollection) v) {
                    link(child);
                }
            }
        }
    }

    private DynamicObject live(DynamicComplexProperty p, DynamicObject ref) {
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : ref.getDynamicObjectType().getName();
        Map<Object, DynamicObject> table = entity == null ? null : tables.get(entity);
        return table == null ? null : table.get(key(ref.getPkValue()));
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object key(Object id) {
        Object plain = Values.plain(id);
        if (plain instanceof Number || plain instanceof String && ((String) plain).matches("-?\\d+")) {
            return Values.toLong(plain);
        }
        return plain;
    }

    /** The stored row (shared, not a copy) that a reference points to, or null. */
    public synchronized DynamicObject row(String entity, Object id) {
        Map<Object, DynamicObject> table = tables.get(entity);
        return table == null ? null : table.get(key(id));
    }

    /** The stored rows of an entity (shared; callers copy what they hand out). */
    public synchronized List<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> table = tables.get(entity);
        return table == null ? new ArrayList<DynamicObject>() : new ArrayList<>(table.values());
    }

    /** A copy of a stored row, as a loaded object (entries copied, references shared). */
    public static DynamicObject copy(DynamicObject row) {
        return (DynamicObject) new CloneUtils(false, false).clone(row);
    }

    /** Saves an object: new ids for it and its rows where missing, then inserts it or merges its values into the stored row. */
    public synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDynamicObjectType().getName();
        DynamicObject stored = copy(obj);
        link(stored);
        stored.getDataEntityState().setFromDatabase(true);
        Map<Object, DynamicObject> table = table(entity);
        DynamicObject old = table.get(key(obj.getPkValue()));
        if (old == null) {
            table.put(key(obj.getPkValue()), stored);
            changes.add("saved " + describe(entity, stored));
            addRows(stored, "  ");
        } else {
            List<String> diff = new ArrayList<>();
            merge(old, stored, diff, "");
            if (!diff.isEmpty()) {
                changes.add("updated " + entity + " " + Values.print(obj.getPkValue()) + ":" + diff.remove(0));
                changes.addAll(diff);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    private static void assignIds(DynamicObject obj) {
        if (Values.toLong(obj.getPkValue()) == 0L && obj.getDynamicObjectType().getPrimaryKey() != null) {
            obj.set(obj.getDynamicObjectType().getPrimaryKey(), ID.genLongId());
        }
        for (Object v : obj.getDataStorage().getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** Writes the saved values over the stored row; diff gets " a=1 (was 0)" for the row, then lines for its entry rows. */
    private static void merge(DynamicObject old, DynamicObject saved, List<String> diff, String indent) {
        Map<String, Object> target = old.getDataStorage().getValues();
        StringBuilder fields = new StringBuilder();
        List<String> rowLines = new ArrayList<>();
        for (Map.Entry<String, Object> e : saved.getDataStorage().getValues().entrySet()) {
            Object before = target.get(e.getKey());
            Object after = e.getValue();
            if (after instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) after;
                Map<Object, DynamicObject> oldRows = new LinkedHashMap<>();
                if (before instanceof DynamicObjectCollection) {
                    for (DynamicObject r : (DynamicObjectCollection) before) {
                        oldRows.put(key(r.getPkValue()), r);
                    }
                }
                DynamicObjectCollection merged = ((DynamicCollectionProperty) old.getDynamicObjectType()
                        .learnProperty(e.getKey(), rows)).newCollection(old);
                for (DynamicObject r : rows) {
                    DynamicObject o = oldRows.remove(key(r.getPkValue()));
                    if (o == null) {
                        rowLines.add(indent + "  + " + describe(e.getKey(), r));
                        merged.add(r);
                    } else {
                        List<String> rowDiff = new ArrayList<>();
                        merge(o, r, rowDiff, indent + "  ");
                        if (!rowDiff.isEmpty()) {
                            rowLines.add(indent + "  " + e.getKey() + " " + Values.print(r.getPkValue()) + ":" + rowDiff.remove(0));
                            rowLines.addAll(rowDiff);
                        }
                        merged.add(o);
                    }
                }
                for (DynamicObject gone : oldRows.values()) {
                    rowLines.add(indent + "  - " + e.getKey() + " " + Values.print(gone.getPkValue()));
                }
                target.put(e.getKey(), merged);
            } else {
                if (!Values.print(show(before)).equals(Values.print(show(after)))) {
                    fields.append(' ').append(e.getKey()).append('=').append(Values.print(show(after)))
                            .append(" (was ").append(Values.print(show(before))).append(')');
                }
                target.put(e.getKey(), after);
            }
        }
        if (fields.length() > 0 || !rowLines.isEmpty()) {
            diff.add(fields.toString());
            diff.addAll(rowLines);
        }
    }

    public synchronized boolean delete(String entity, Object id) {
        Map<Object, DynamicObject> table = tables.get(entity);
        if (table == null || table.remove(key(id)) == null) {
            return false;
        }
        changes.add("deleted " + entity + " " + Values.print(id));
        return true;
    }

    /** The lines logged since the last call (rows saved, updated, deleted). */
    public synchronized List<String> drainChanges() {
        List<String> lines = new ArrayList<>(changes);
        changes.clear();
        return lines;
    }

    /** Prints every stored row of an entity, entry rows indented below their bill. */
    public synchronized void print(String entity) {
        List<DynamicObject> rows = rows(entity);
        if (rows.isEmpty()) {
            Out.println(entity + ": no rows");
        }
        for (DynamicObject row : rows) {
            print(entity, row);
        }
    }

    /** Prints one row, its entry rows indented below it. */
    public static void print(String entity, DynamicObject row) {
        Out.println(describe(entity, row));
        List<String> lines = new ArrayList<>();
        collectRows(row, "  ", lines);
        for (String line : lines) {
            Out.println(line);
        }
    }

    private void addRows(DynamicObject row, String indent) {
        collectRows(row, indent, changes);
    }

    private static void collectRows(DynamicObject row, String indent, List<String> lines) {
        for (Map.Entry<String, Object> e : row.getDataStorage().getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject child : (DynamicObjectCollection) e.getValue()) {
                    lines.add(indent + describe(e.getKey(), child));
                    collectRows(child, indent + "  ", lines);
                }
            }
        }
    }

    /** "entity id: field=value, ..." with empty values left out and references shown by number (else id). */
    public static String describe(String entity, DynamicObject row) {
        StringBuilder sb = new StringBuilder(entity).append(' ').append(Values.print(row.getPkValue())).append(':');
        String sep = " ";
        for (Map.Entry<String, Object> e : row.getDataStorage().getValues().entrySet()) {
            Object v = show(e.getValue());
            if (v == null || "id".equals(e.getKey()) || v instanceof Collection || "".equals(v)) {
                continue;
            }
            sb.append(sep).append(e.getKey()).append('=').append(Values.print(v));
            sep = ", ";
        }
        return sb.toString();
    }

    private static Object show(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            Object number = ref.getDataStorage().getValues().get("number");
            return number != null && !"".equals(number) ? number : ref.getPkValue();
        }
        return v;
    }

    /** The script's data format, for callers that hold JSON text. */
    public synchronized void fill(JSONObject script) {
        fill((Map<String, Object>) script.getJSONObject("data"));
    }
}
