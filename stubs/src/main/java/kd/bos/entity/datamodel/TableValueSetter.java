// Stand-in for the platform's kd.bos.entity.datamodel.TableValueSetter: rows of values by field, to create entry rows in one go.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a field; each row added gives its value. */
    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(values);
        return this;
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    /** The value of a field in a row (null past the row's values). */
    public Object getValue(String field, int row) {
        int index = fields.indexOf(field);
        Object[] values = rows.get(row);
        return index >= 0 && index < values.length ? values[index] : null;
    }
}
