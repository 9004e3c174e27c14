// Stand-in for the platform's kd.bos.algox.DataSetX: a data set of an AlgoX job, as an in-memory row list.
// Each transform gives a new DataSetX; the functions run on the rows in this process.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    protected final JobSession session;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public DataSetX(JobSession session, RowMeta rowMeta, List<Object[]> rows) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows (computed on first use by joins and coGroups). */
    protected List<Object[]> rows() {
        return rows;
    }

    public DataSetX map(MapFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows()) {
            RowX out = function.map(new RowX(values.clone()));
            if (out != null) {
                result.add(out.values());
            }
        }
        return new DataSetX(session, function.getResultRowMeta(), result);
    }

    public DataSetX filter(FilterFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows()) {
            if (function.test(new RowX(values))) {
                result.add(values);
            }
        }
        return new DataSetX(session, getRowMeta(), result);
    }

    public Grouper groupBy(String[] fields) {
        return new Grouper(this, fields);
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(this, right, kd.bos.algo.JoinType.INNER);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right, kd.bos.algo.JoinType.LEFT);
    }

    public JoinDataSetX rightJoin(DataSetX right) {
        return new JoinDataSetX(this, right, kd.bos.algo.JoinType.RIGHT);
    }

    public JoinDataSetX fullJoin(DataSetX right) {
        return new JoinDataSetX(this, right, kd.bos.algo.JoinType.FULL);
    }

    public CoGroupDataSetX coGroup(DataSetX right, CoGroupFunction function) {
        return new CoGroupDataSetX(this, right, function);
    }

    public DataSetX orderBy(String[] fields) {
        return of(asDataSet().orderBy(fields));
    }

    public DataSetX union(DataSetX other) {
        List<Object[]> result = new ArrayList<>(rows());
        result.addAll(other.rows());
        return new DataSetX(session, getRowMeta(), result);
    }

    public void output(DataSetOutput output) {
        session.addOutput(output.getId(), this);
    }

    DataSet asDataSet() {
        return new AbstractDataSet(getRowMeta(), new ArrayList<>(rows()));
    }

    DataSetX of(DataSet dataSet) {
        return new DataSetX(session, dataSet.getRowMeta(), AbstractDataSet.rowsOf(dataSet));
    }

    static List<Object> key(Object[] values, int[] indexes) {
        List<Object> key = new ArrayList<>();
        for (int index : indexes) {
            key.add(AbstractDataSet.keyOf(values[index]));
        }
        return key;
    }

    static int[] indexes(RowMeta meta, List<String> fields) {
        int[] indexes = new int[fields.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = meta.getFieldIndex(fields.get(i));
        }
        return indexes;
    }

    static List<RowX> toRowX(List<Object[]> rows) {
        List<RowX> list = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            list.add(new RowX(values));
        }
        return list;
    }
}
