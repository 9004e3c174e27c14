// Stand-in for the platform's kd.bos.algo.JoinDataSet: an equi-join of two data sets on the on(...) key pairs
// (inner, left, right or full), then the selected fields of both sides (all of them by default).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.dataset.AbstractDataSet;

public class JoinDataSet {
    private final RowMeta leftMeta;
    private final List<Object[]> leftRows;
    private final RowMeta rightMeta;
    private final List<Object[]> rightRows;
    private final JoinType joinType;
    private final List<String[]> keys = new ArrayList<>();
    private List<String> selected;

    public JoinDataSet(DataSet left, DataSet right, JoinType joinType) {
        this.leftMeta = left.getRowMeta();
        this.leftRows = AbstractDataSet.rowsOf(left);
        this.rightMeta = right.getRowMeta();
        this.rightRows = AbstractDataSet.rowsOf(right);
        this.joinType = joinType == null ? JoinType.INNER : joinType;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    /** Fields of either side (left first), each "name [as alias]". */
    public JoinDataSet select(String[] fields) {
        selected = new ArrayList<>();
        for (String field : fields) {
            selected.add(field);
        }
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        selected = new ArrayList<>();
        for (String field : leftFields) {
            selected.add("\u0001L" + field);
        }
        for (String field : rightFields) {
            selected.add("\u0001R" + field);
        }
        return this;
    }

    public DataSet finish() {
        List<String> items = selected;
        if (items == null) {
            items = new ArrayList<>();
            for (String name : leftMeta.getFieldNames()) {
                items.add("\u0001L" + name);
            }
            for (String name : rightMeta.getFieldNames()) {
                items.add("\u0001R" + name);
            }
        }
        int n = items.size();
        Field[] fields = new Field[n];
        int[] sourceIndex = new int[n];
        boolean[] fromRight = new boolean[n];
        for (int i = 0; i < n; i++) {
            String item = items.get(i);
            Boolean side = null;
            if (item.startsWith("\u0001")) {
                side = item.charAt(1) == 'R';
                item = item.substring(2);
            }
            String[] parts = AbstractDataSet.splitAlias(item);
            int index = -1;
            if (side == null || !side) {
                index = leftMeta.getFieldIndex(parts[0], false);
                fromRight[i] = false;
            }
            if (index < 0 && (side == null || side)) {
                index = rightMeta.getFieldIndex(parts[0], false);
                fromRight[i] = true;
            }
            if (index < 0) {
                throw new IllegalArgumentException("join select: field not found: " + parts[0]);
            }
            sourceIndex[i] = index;
            RowMeta meta = fromRight[i] ? rightMeta : leftMeta;
            fields[i] = new Field(parts[1], meta.getField(index).getDataType());
        }
        int[] leftKeys = new int[keys.size()];
        int[] rightKeys = new int[keys.size()];
        for (int k = 0; k < keys.size(); k++) {
            leftKeys[k] = leftMeta.getFieldIndex(keys.get(k)[0]);
            rightKeys[k] = rightMeta.getFieldIndex(keys.get(k)[1]);
        }
        Map<List<Object>, List<Integer>> rightIndex = new HashMap<>();
        for (int r = 0; r < rightRows.size(); r++) {
            List<Object> key = key(rightRows.get(r), rightKeys);
            if (key != null) {
                rightIndex.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> result = new ArrayList<>();
        Set<Integer> matchedRight = new HashSet<>();
        for (Object[] left : leftRows) {
            List<Object> key = key(left, leftKeys);
            List<Integer> matches = key == null ? null : rightIndex.get(key);
            if (matches != null && !matches.isEmpty()) {
                for (Integer r : matches) {
                    matchedRight.add(r);
                    result.add(combine(left, rightRows.get(r), sourceIndex, fromRight));
                }
            } else if (joinType == JoinType.LEFT || joinType == JoinType.FULL) {
                result.add(combine(left, null, sourceIndex, fromRight));
            }
        }
        if (joinType == JoinType.RIGHT || joinType == JoinType.FULL) {
            for (int r = 0; r < rightRows.size(); r++) {
                if (!matchedRight.contains(r)) {
                    result.add(combine(null, rightRows.get(r), sourceIndex, fromRight));
                }
            }
        }
        return new AbstractDataSet(new RowMeta(fields), result);
    }

    private static List<Object> key(Object[] values, int[] indexes) {
        List<Object> key = new ArrayList<>();
        for (int index : indexes) {
            if (values[index] == null) {
                return null;
            }
            key.add(AbstractDataSet.keyOf(values[index]));
        }
        return key;
    }

    private static Object[] combine(Object[] left, Object[] right, int[] sourceIndex, boolean[] fromRight) {
        Object[] out = new Object[sourceIndex.length];
        for (int i = 0; i < out.length; i++) {
            Object[] side = fromRight[i] ? right : left;
            out[i] = side == null ? null : side[sourceIndex[i]];
        }
        return out;
    }
}
