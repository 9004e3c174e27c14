// Stand-in for the platform's kd.bos.algo.RowMeta: the ordered fields of a DataSet's rows.
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int index) {
        return fields[index];
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** Index of a field by name (case-insensitive, as the platform's field names are); throws if absent. */
    public int getFieldIndex(String name) {
        int index = getFieldIndex(name, false);
        if (index < 0) {
            throw new IllegalArgumentException("field not found: " + name);
        }
        return index;
    }

    public int getFieldIndex(String name, boolean failIfAbsent) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfAbsent) {
            throw new IllegalArgumentException("field not found: " + name);
        }
        return -1;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
