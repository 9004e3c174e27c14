/*
 * Adapts an in-process Algo JoinDataSet to JoinDataStream. It keeps both sides' RowMeta so that
 * with can split each joined row back into a left array and a right array for the user join
 * function. on and select advance the shared joinDataSet and return a fresh adapter with the same
 * metadata. with and finish close the join and return a DataSetAdapter.
 */
package kd.bd.mpdm.business.datastream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

public class JoinDataSetAdapter implements JoinDataStream {

    private JoinDataSet joinDataSet;
    private final RowMeta leftRowMeta;
    private final RowMeta rightRowMeta;
    /**
     * When true, on prefixes the right key with an underscore, so a right field "id" is matched as
     * "_id".
     */
    private final boolean hasDuplicateField;

    public JoinDataSetAdapter(JoinDataSet joinDataSet, RowMeta leftRowMeta, RowMeta rightRowMeta,
        boolean hasDuplicateField) {
        this.joinDataSet = joinDataSet;
        this.leftRowMeta = leftRowMeta;
        this.rightRowMeta = rightRowMeta;
        this.hasDuplicateField = hasDuplicateField;
    }

    @Override
    public JoinDataStream on(String leftField, String rightField) {
        if (hasDuplicateField) {
            // 右侧有重复字段, 处理时会在前面加上_
            rightField = "_" + rightField;
        }

        // This adapter's field is updated too, so the returned adapter and this one share the same
        // join state.
        this.joinDataSet = this.joinDataSet.on(leftField, rightField);

        return new JoinDataSetAdapter(this.joinDataSet, leftRowMeta, rightRowMeta, hasDuplicateField);
    }

    @Override
    public JoinDataStream select(String[] leftFields, String[] rightFields) {
        this.joinDataSet = this.joinDataSet.select(leftFields, rightFields);

        return new JoinDataSetAdapter(this.joinDataSet, leftRowMeta, rightRowMeta, hasDuplicateField);
    }

    @Override
    public DataStream with(CommonJoinFunction commonJoinFunction) {
        // All left fields are selected before all right fields, so the joined row holds the left
        // values first. With 3 left and 2 right fields, indexes 0 to 2 go to leftValues and 3 to 4
        // go to rightValues.
        String[] leftFieldNames = leftRowMeta.getFieldNames();
        String[] rightFieldNames = rightRowMeta.getFieldNames();
        // The join is finished here, and the user function then runs as an ordinary map over the
        // combined rows.
        DataSet dataSet = this.joinDataSet.select(leftFieldNames, rightFieldNames)
            .finish();

        dataSet = dataSet.map(new MapFunction() {
            private static final long serialVersionUID = 5469670868100791785L;

            @Override
            public Object[] map(Row row) {
                // 结果默认放左表和右表的所有数据, 需要把行数据拆分出来交给udf方法
                Object[] values = RowUtil.toArray(row);
                Object[] leftValues = new Object[leftFieldNames.length];
                System.arraycopy(values, 0, leftValues, 0, leftFieldNames.length);

                Object[] rightValues = new Object[rightFieldNames.length];
                System.arraycopy(values, leftFieldNames.length, rightValues, 0, rightFieldNames.length);

                // The returned array must follow the layout given by getResultRowMeta.
                return commonJoinFunction.join(leftValues, rightValues);
            }

            @Override
            public RowMeta getResultRowMeta() {
                return commonJoinFunction.getResultRowMeta();
            }
        });

        return new DataSetAdapter(dataSet);
    }

    @Override
    public DataStream finish() {
        return new DataSetAdapter(this.joinDataSet.finish());
    }
}
