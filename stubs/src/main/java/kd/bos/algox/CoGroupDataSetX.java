// Stand-in for the platform's kd.bos.algox.CoGroupDataSetX: groups both sides by the on(...) keys and gives the
// CoGroupFunction each key's left and right rows (keys of the left first, then keys only on the right).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;

public class CoGroupDataSetX extends DataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final CoGroupFunction function;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private List<Object[]> computed;

    public CoGroupDataSetX(DataSetX left, DataSetX right, CoGroupFunction function) {
        super(left.session, null, null);
        this.left = left;
        this.right = right;
        this.function = function;
    }

    public CoGroupDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    @Override
    public RowMeta getRowMeta() {
        return function.getResultRowMeta();
    }

    @Override
    protected List<Object[]> rows() {
        if (computed == null) {
            Map<List<Object>, List<Object[]>> l = group(left, indexes(left.getRowMeta(), leftKeys));
            Map<List<Object>, List<Object[]>> r = group(right, indexes(right.getRowMeta(), rightKeys));
            List<List<Object>> keys = new ArrayList<>(l.keySet());
            for (List<Object> key : r.keySet()) {
                if (!l.containsKey(key)) {
                    keys.add(key);
                }
            }
            List<Object[]> result = new ArrayList<>();
            for (List<Object> key : keys) {
                List<Object[]> lr = l.containsKey(key) ? l.get(key) : Collections.<Object[]>emptyList();
                List<Object[]> rr = r.containsKey(key) ? r.get(key) : Collections.<Object[]>emptyList();
                function.coGroup(toRowX(lr), toRowX(rr), row -> result.add(row.values()));
            }
            computed = result;
        }
        return computed;
    }

    private static Map<List<Object>, List<Object[]>> group(DataSetX x, int[] keys) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] values : x.rows()) {
            groups.computeIfAbsent(key(values, keys), k -> new ArrayList<>()).add(values);
        }
        return groups;
    }
}
