// Stand-in for the platform's kd.bos.algox.JoinDataSetX: an equi-join of two DataSetX on the on(...) key pairs;
// the result is the selected fields, or the rows a JoinFunction builds (computed when first read).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;

public class JoinDataSetX extends DataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final JoinType joinType;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;
    private JoinFunction function;
    private List<Object[]> computed;

    public JoinDataSetX(DataSetX left, DataSetX right, JoinType joinType) {
        super(left.session, null, null);
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    public JoinDataSetX select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public JoinDataSetX withFunc(JoinFunction function) {
        this.function = function;
        return this;
    }

    @Override
    public RowMeta getRowMeta() {
        if (function != null) {
            return function.getResultRowMeta();
        }
        List<Field> fields = new ArrayList<>();
        addFields(fields, left.getRowMeta(), leftFields);
        addFields(fields, right.getRowMeta(), rightFields);
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private static void addFields(List<Field> fields, RowMeta meta, String[] names) {
        String[] list = names == null ? meta.getFieldNames() : names;
        for (String name : list) {
            int index = meta.getFieldIndex(name, false);
            fields.add(index >= 0 ? meta.getField(index).copy() : new Field(name, DataType.AnyType));
        }
    }

    @Override
    protected List<Object[]> rows() {
        if (computed == null) {
            computed = compute();
        }
        return computed;
    }

    private List<Object[]> compute() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int[] lk = indexes(lm, leftKeys);
        int[] rk = indexes(rm, rightKeys);
        int[] lSel = indexes(lm, java.util.Arrays.asList(leftFields == null ? lm.getFieldNames() : leftFields));
        int[] rSel = indexes(rm, java.util.Arrays.asList(rightFields == null ? rm.getFieldNames() : rightFields));
        List<Object[]> rightRows = right.rows();
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int r = 0; r < rightRows.size(); r++) {
            index.computeIfAbsent(key(rightRows.get(r), rk), k -> new ArrayList<>()).add(r);
        }
        List<Object[]> result = new ArrayList<>();
        Set<Integer> matched = new HashSet<>();
        for (Object[] l : left.rows()) {
            List<Object> key = key(l, lk);
            List<Integer> hits = key.contains(null) ? null : index.get(key);
            if (hits != null) {
                for (Integer r : hits) {
                    matched.add(r);
                    add(result, l, rightRows.get(r), lSel, rSel, lm, rm);
                }
            } else if (joinType == JoinType.LEFT || joinType == JoinType.FULL) {
                add(result, l, null, lSel, rSel, lm, rm);
            }
        }
        if (joinType == JoinType.RIGHT || joinType == JoinType.FULL) {
            for (int r = 0; r < rightRows.size(); r++) {
                if (!matched.contains(r)) {
                    add(result, null, rightRows.get(r), lSel, rSel, lm, rm);
                }
            }
        }
        return result;
    }

    private void add(List<Object[]> result, Object[] l, Object[] r, int[] lSel, int[] rSel, RowMeta lm, RowMeta rm) {
        Object[] lv = l == null ? new Object[lm.getFieldCount()] : l;
        Object[] rv = r == null ? new Object[rm.getFieldCount()] : r;
        if (function != null) {
            RowX out = function.join(new RowX(lv.clone()), new RowX(rv.clone()));
            if (out != null) {
                result.add(out.values());
            }
            return;
        }
        Object[] out = new Object[lSel.length + rSel.length];
        for (int i = 0; i < lSel.length; i++) {
            out[i] = lv[lSel[i]];
        }
        for (int i = 0; i < rSel.length; i++) {
            out[lSel.length + i] = rv[rSel[i]];
        }
        result.add(out);
    }
}
