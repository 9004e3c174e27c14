// Stand-in for the platform's kd.bos.entity.datamodel.AbstractFormDataModel: the data model of a form over one DynamicObject.
// Header fields live on the object, entry fields on the rows of its entries (an entry of an entry follows the parent's current row).
// setValue fires propertyChanged (ChangeData row/old/new) on the listeners unless beginInit suppresses it; changes are logged for the host.
// A quantity or unit that the metadata's "baseqty" links to a base quantity sets that too (keepBaseQty).
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import host.Values;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<String> changes = Collections.synchronizedList(new ArrayList<String>());
    private int initDepth;
    private boolean dataChanged;
    private String lastEntry;

    protected AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The changes since the last call ("field[row] = value", rows added or deleted), for the host to print. */
    public List<String> drainChanges() {
        synchronized (changes) {
            List<String> drained = new ArrayList<>(changes);
            changes.clear();
            return drained;
        }
    }

    /** Logs a change that came from outside setValue (an operation, a reload) for the host to print. */
    public void noteChange(String line) {
        changes.add(line);
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored in this stub, so the same object comes back either way. On the
        // platform, only true promises that the entry rows are loaded into it.
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (dataEntity != null && dataEntity.getDataEntityType() instanceof MainEntityType) {
            return (MainEntityType) dataEntity.getDataEntityType();
        }
        return entityId == null ? null : EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        if (dataEntity == null) {
            return null;
        }
        String entry = entryOf(key);
        DynamicObjectType type = entry == null ? dataEntity.getDynamicObjectType() : entryType(entry);
        return type == null ? null : type.getProperty(key);
    }

    // ---- where a field lives

    /** The entry holding the field, or null for a header field. */
    protected String entryOf(String key) {
        return entryOf(key, false);
    }

    /**
     * The entry holding the field, or null for a header field. A field that neither the type nor the data knows is a header
     * field, unless a row is given: then it is in the entry last worked in, else in the only entry.
     */
    protected String entryOf(String key, boolean rowGiven) {
        if (dataEntity == null || key == null) {
            return null;
        }
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        DynamicProperty own = property(type, key);
        if (own != null && !(own instanceof DynamicCollectionProperty)) {
            return null;
        }
        String found = entryOf(type, key);
        if (found != null) {
            return found;
        }
        for (String entry : entries(type)) {
            for (DynamicObject row : dataEntity.getDynamicObjectCollection(entry)) {
                if (row.containsProperty(key)) {
                    return entry;
                }
            }
        }
        if (!rowGiven || dataEntity.containsProperty(key)) {
            return null;
        }
        List<String> all = entries(type);
        return lastEntry != null ? lastEntry : all.size() == 1 ? all.get(0) : null;
    }

    private String entryOf(DynamicObjectType type, String key) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                if (itemType != null) {
                    DynamicProperty inner = property(itemType, key);
                    if (inner != null && !(inner instanceof DynamicCollectionProperty)) {
                        return property.getName();
                    }
                    String deeper = entryOf(itemType, key);
                    if (deeper != null) {
                        return deeper;
                    }
                }
            }
        }
        return null;
    }

    /** The type's property of a key; "<reference>_id" is its reference's. */
    private static DynamicProperty property(DynamicObjectType type, String key) {
        DynamicProperty property = type.getProperty(key);
        if (property == null && key.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(key.substring(0, key.length() - 3));
            return ref instanceof DynamicComplexProperty ? ref : null;
        }
        return property;
    }

    private static List<String> entries(DynamicObjectType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                names.add(property.getName());
            }
        }
        return names;
    }

    /** The entry whose rows hold the given entry, or null when it hangs off the header. */
    private String parentEntryOf(String entryKey) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        if (type.getProperty(entryKey) instanceof DynamicCollectionProperty) {
            return null;
        }
        for (String entry : entries(type)) {
            DynamicObjectType itemType = entryType(entry);
            if (itemType != null && itemType.getProperty(entryKey) instanceof DynamicCollectionProperty) {
                return entry;
            }
        }
        return null;
    }

    private DynamicObjectType entryType(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? null : rows.getDynamicObjectType();
    }

    // ---- values

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity == null ? null : dataEntity.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        int dot = key == null ? -1 : key.indexOf('.');
        if (dot > 0 && dataEntity != null
                && dataEntity.getDynamicObjectType().getProperty(key.substring(0, dot)) instanceof DynamicCollectionProperty) {
            // "<entry>.<field>": that field of the entry's row
            DynamicObject rowEntity = getEntryRowEntity(key.substring(0, dot), row);
            return rowEntity == null ? null : rowEntity.get(key.substring(dot + 1));
        }
        String entry = entryOf(key, true);
        if (entry == null) {
            return dataEntity == null ? null : dataEntity.get(key);
        }
        DynamicObject rowEntity = getEntryRowEntity(entry, row);
        return rowEntity == null ? null : rowEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (dataEntity == null) {
            return;
        }
        String entry = entryOf(key, row >= 0);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, row);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        changes.add(key + (entry == null ? "" : "[" + row + "]") + " = " + show(now));
        keepBaseQty(entry, key, target, row);
        if (initDepth > 0) {
            return;
        }
        IDataEntityProperty property = target.getDynamicObjectType().getProperty(key);
        int rowIndex = entry == null ? 0 : row;
        int parentRow = 0;
        String parent = entry == null ? null : parentEntryOf(entry);
        if (parent != null) {
            parentRow = getEntryCurrentRowIndex(parent);
        }
        ChangeData change = new ChangeData(rowIndex, target, old, now, parentRow);
        if (property == null) {
            // A field the metadata doesn't list still belongs to the row's type, as every field of a form does.
            DynamicProperty learned = new DynamicProperty(key, Object.class, null);
            learned.setParent(target.getDynamicObjectType());
            property = learned;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {change});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    /**
     * The platform keeps a base quantity in step when its quantity or unit is set: metadata "baseqty" {"<entry>.<base qty>":
     * ["<qty>", "<unit>", "<base unit>", "<material>"]} (the entity's, else its template's), the quantity converted by the
     * material's (its master's) unit conversion and rounded to the base unit's precision; the same unit keeps the quantity.
     */
    private void keepBaseQty(String entry, String key, DynamicObject row, int rowIndex) {
        MainEntityType type = getDataEntityType();
        com.alibaba.fastjson.JSONObject links =
                EntityMetadataCache.ownOrBase(type == null ? null : type.getName(), "baseqty");
        for (String path : links == null ? Collections.<String>emptySet() : links.keySet()) {
            List<String> f = links.getJSONArray(path).toJavaList(String.class);
            int dot = path.lastIndexOf('.');
            DynamicObject unit = row.getDynamicObject(f.get(1));
            DynamicObject baseUnit = row.getDynamicObject(f.get(2));
            if (!Objects.equals(entry, dot < 0 ? null : path.substring(0, dot)) || !f.subList(0, 2).contains(key)
                    || unit == null || baseUnit == null) {
                continue;
            }
            BigDecimal qty = row.getBigDecimal(f.get(0));
            if (!Objects.equals(unit.getPkValue(), baseUnit.getPkValue())) {
                DynamicObject material = row.getDynamicObject(f.get(3));
                DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
                DynamicObject conv = material == null ? null : kd.bos.servicehelper.basedata.BaseDataServiceHelper.getMUConv(
                        ((Number) (master != null ? master : material).getPkValue()).longValue(),
                        ((Number) unit.getPkValue()).longValue(), ((Number) baseUnit.getPkValue()).longValue());
                if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
                    continue;
                }
                qty = qty.multiply(conv.getBigDecimal("numerator"))
                        .divide(conv.getBigDecimal("denominator"), java.math.MathContext.DECIMAL64);
            }
            Object precision = baseUnit.get("precision");
            setValue(path.substring(dot + 1), precision == null ? qty
                    : qty.setScale(((Number) precision).intValue(), java.math.RoundingMode.HALF_UP), rowIndex);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** How a value is printed: a referenced object by its number (else id), a collection by its size. */
    public static String show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Object number = ref.get("number");
            return number == null || "".equals(number) ? String.valueOf(ref.getPkValue()) : String.valueOf(number);
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).size() + " rows";
        }
        return host.Values.print(value);
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        // This stub hands the id straight to setValue, as do the row overload below. It does not
        // load the referenced row by that id, as the platform does for a reference field.
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setValue(key, idByNumber(key, number));
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        setValue(key, idByNumber(key, number), row);
    }

    /** The id of the referenced entity's row with the number (null when the field's target or the row is unknown). */
    private Object idByNumber(String key, String number) {
        IDataEntityProperty property = getProperty(key);
        if (number == null || !(property instanceof DynamicComplexProperty)
                || ((DynamicComplexProperty) property).getComplexType() == null) {
            return null;
        }
        String target = ((DynamicComplexProperty) property).getComplexType().getName();
        DynamicObject row = QueryServiceHelper.queryOne(target, "id", new QFilter[] {new QFilter("number", "=", number)});
        return row == null ? null : row.get("id");
    }

    // ---- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (dataEntity == null) {
            return null;
        }
        String parent = parentEntryOf(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
        lastEntry = entryKey;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[Math.max(rowCount, 0)];
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        afterAdd(entryKey, indexes, added);
        return indexes;
    }

    /** Creates a row for each row of values and sets its fields (no change events). */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[values.getCount()];
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            for (String field : values.getFields()) {
                row.set(field, values.getValue(field, i));
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        afterAdd(entryKey, indexes, added);
        for (int i = 0; i < indexes.length; i++) {
            // the grid shows each row's values
            StringBuilder line = new StringBuilder(entryKey + "[" + indexes[i] + "]:");
            for (String field : values.getFields()) {
                Object value = values.getValue(field, i);
                if (value != null && !"".equals(value)) {
                    Object shown = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                    line.append(' ').append(field).append('=').append(shown);
                }
            }
            changes.add(line.toString());
        }
        return indexes;
    }

    /**
     * Inserts a row at the index; on a tree entry (rows with a pid) the new row goes after the row there and its children,
     * as its child.
     */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(row, rows.size()));
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        if (rows.getDynamicObjectType().getProperty("pid") != null && row >= 0 && row < rows.size()) {
            DynamicObject parent = rows.get(row);
            if (Values.toLong(parent.getPkValue()) == 0L) {
                parent.set("id", ID.genLongId());
            }
            Set<Long> tree = new HashSet<>(Collections.singleton(Values.toLong(parent.getPkValue())));
            for (at = row + 1; at < rows.size() && tree.contains(Values.toLong(rows.get(at).get("pid"))); at++) {
                tree.add(Values.toLong(rows.get(at).getPkValue()));
            }
            newRow.set("id", ID.genLongId());
            newRow.set("pid", parent.getPkValue());
        }
        rows.add(at, newRow);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        afterAdd(entryKey, new int[] {at}, new RowDataEntity[] {new RowDataEntity(at, newRow)});
        return at;
    }

    private void afterAdd(String entryKey, int[] indexes, RowDataEntity[] added) {
        if (indexes.length == 0) {
            return;
        }
        setEntryCurrentRowIndex(entryKey, indexes[indexes.length - 1]);
        dataChanged = true;
        changes.add(entryKey + ": added row " + Arrays.toString(indexes).replaceAll("[\\[\\]]", ""));
        if (initDepth > 0) {
            return;
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProperty(entryKey), added);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.afterAddRow(args);
        }
    }

    private IDataEntityProperty entryProperty(String entryKey) {
        String parent = parentEntryOf(entryKey);
        DynamicObjectType owner = parent == null ? dataEntity.getDynamicObjectType() : entryType(parent);
        IDataEntityProperty property = owner == null ? null : owner.getProperty(entryKey);
        return property == null ? new DynamicProperty(entryKey, Object.class, null) : property;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        List<Integer> deleted = new ArrayList<>();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
                deleted.add(0, sorted[i]);
            }
        }
        if (deleted.isEmpty()) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        dataChanged = true;
        changes.add(entryKey + ": deleted row " + deleted.toString().replaceAll("[\\[\\]]", ""));
        if (initDepth > 0) {
            return;
        }
        int[] done = new int[deleted.size()];
        for (int i = 0; i < done.length; i++) {
            done[i] = deleted.get(i);
        }
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entryProperty(entryKey), done);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.afterDeleteRow(args);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows != null && !rows.isEmpty()) {
            rows.clear();
            currentRows.put(entryKey, -1);
            dataChanged = true;
            changes.add(entryKey + ": cleared");
        }
    }

    /** Drops the entry rows that hold no value but their id and seq. */
    @Override
    public void clearNoDataRow() {
        if (dataEntity == null) {
            return;
        }
        for (String entry : entries(dataEntity.getDynamicObjectType())) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
            List<Integer> empty = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                if (isEmptyRow(rows.get(i))) {
                    empty.add(i);
                }
            }
            if (!empty.isEmpty()) {
                int[] indexes = new int[empty.size()];
                for (int i = 0; i < indexes.length; i++) {
                    indexes[i] = empty.get(i);
                }
                deleteEntryRows(entry, indexes);
            }
        }
    }

    @Override
    public void forceClearNoDataRow() {
        clearNoDataRow();
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (Map.Entry<String, Object> value : row.getDataStorage().getValues().entrySet()) {
            String name = value.getKey();
            Object v = value.getValue();
            if ("id".equals(name) || "seq".equals(name) || v == null || "".equals(v)
                    || (v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty())) {
                continue;
            }
            return false;
        }
        return true;
    }

    // ---- state

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

}
