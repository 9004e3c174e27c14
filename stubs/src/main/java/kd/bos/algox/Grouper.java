// Stand-in for the platform's kd.bos.algox.Grouper: groups a DataSetX's rows by key fields (in order of first
// appearance) and hands each group to a reduce function.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Grouper {
    private final DataSetX source;
    private final int[] keys;

    public Grouper(DataSetX source, String[] fields) {
        this.source = source;
        this.keys = DataSetX.indexes(source.getRowMeta(), Arrays.asList(fields == null ? new String[0] : fields));
    }

    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] values : source.rows()) {
            groups.computeIfAbsent(DataSetX.key(values, keys), k -> new ArrayList<>()).add(values);
        }
        return groups;
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            function.reduce(DataSetX.toRowX(group), row -> result.add(row.values()));
        }
        return new DataSetX(source.session, function.getResultRowMeta(), result);
    }

    /**
     * This stub combines each whole group in one pass, as if there were one partition; the
     * platform runs combine on each partition before reduce.
     */
    public DataSetX combineReduceGroup(GroupCombineReduceFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            List<RowX> combined = new ArrayList<>();
            function.combine(DataSetX.toRowX(group), combined::add);
            function.reduce(combined, row -> result.add(row.values()));
        }
        return new DataSetX(source.session, function.getResultRowMeta(), result);
    }
}
