// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: groups rows by key fields (in order of first
// appearance), then sums fields (finish) or hands each group to a reduce function.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.AbstractDataSet;

public class GroupbyDataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final int[] keys;
    private final List<int[]> sums = new ArrayList<>();
    private final List<String> sumNames = new ArrayList<>();

    public GroupbyDataSet(RowMeta rowMeta, List<Object[]> rows, String[] keyFields) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.keys = new int[keyFields.length];
        for (int i = 0; i < keyFields.length; i++) {
            keys[i] = rowMeta.getFieldIndex(keyFields[i]);
        }
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        sums.add(new int[] {rowMeta.getFieldIndex(field)});
        sumNames.add(alias);
        return this;
    }

    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] values : rows) {
            List<Object> key = new ArrayList<>();
            for (int k : keys) {
                key.add(AbstractDataSet.keyOf(values[k]));
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(values);
        }
        return groups;
    }

    /** One row a group: the key fields, then each sum (null when all its values are null). */
    public DataSet finish() {
        Field[] fields = new Field[keys.length + sums.size()];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = rowMeta.getField(keys[i]).copy();
        }
        for (int s = 0; s < sums.size(); s++) {
            fields[keys.length + s] = new Field(sumNames.get(s), rowMeta.getField(sums.get(s)[0]).getDataType());
        }
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] out = new Object[fields.length];
            for (int i = 0; i < keys.length; i++) {
                out[i] = group.get(0)[keys[i]];
            }
            for (int s = 0; s < sums.size(); s++) {
                out[keys.length + s] = sum(group, sums.get(s)[0], fields[keys.length + s].getDataType());
            }
            result.add(out);
        }
        return new AbstractDataSet(new RowMeta(fields), result);
    }

    private static Object sum(List<Object[]> group, int index, DataType type) {
        BigDecimal total = null;
        for (Object[] values : group) {
            Object v = values[index];
            if (v != null) {
                BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
                total = total == null ? d : total.add(d);
            }
        }
        if (total == null) {
            return null;
        }
        switch (type) {
            case LongType:
                return total.longValue();
            case IntegerType:
                return total.intValue();
            default:
                return total;
        }
    }

    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        List<Object[]> result = new ArrayList<>();
        Collector collector = values -> result.add(values);
        for (List<Object[]> group : groups().values()) {
            Iterator<Row> it = new AbstractDataSet(rowMeta, group).iterator();
            function.reduce(it, collector);
        }
        return new AbstractDataSet(function.getResultRowMeta(), result);
    }
}
