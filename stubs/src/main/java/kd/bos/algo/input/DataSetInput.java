// Stand-in for the platform's kd.bos.algo.input.DataSetInput: an Input reading the rows of a DataSet.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DataSetInput implements Input {
    private static final long serialVersionUID = 1L;
    private final transient DataSet dataSet;
    private final RowMeta rowMeta;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
        this.rowMeta = dataSet.getRowMeta();
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
