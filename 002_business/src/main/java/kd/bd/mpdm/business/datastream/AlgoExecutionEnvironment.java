/*
 * Runs data streams on the in-process Algo engine. fromInputs builds a DataSet and wraps it in a
 * DataSetAdapter, output stores the resulting DataSet in a map under its own id, and readDataSet
 * looks it up again. Because commit does nothing, a stream can be read right after output. An id
 * that was never passed to output returns null.
 */
package kd.bd.mpdm.business.datastream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.common.utils.DataSetUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.IteratorInput;

/**
 * The type Algo execution environment.
 */
public class AlgoExecutionEnvironment implements ExecutionEnvironment {

    private final Algo algo;
    /**
     * Keyed by each output DataSet's id; entries are added by output and never removed for the
     * life of this environment.
     */
    private final Map<String, DataSet> dataSetMap;

    /**
     * Instantiates a new Algo execution environment.
     *
     * @param jobTitle the job title
     */
    public AlgoExecutionEnvironment(String jobTitle) {
        this.algo = Algo.create(jobTitle);
        this.dataSetMap = new HashMap<>(16);
    }

    @Override
    public DataStream fromInputs(Input... inputs) {
        inputs = wrapInputs(inputs);
        return new DataSetAdapter(algo.createDataSet(inputs));
    }

    @Override
    public String output(DataStream dataStream) {
        DataSet dataSet = (DataSet) dataStream.getSource();
        String id = ((AbstractDataSet) dataSet).getId();
        dataSetMap.put(id, dataSet);
        return id;
    }

    @Override
    public void commit(int timeout, TimeUnit timeUnit) {
    }

    @Override
    public DataSet readDataSet(String id) {
        return this.dataSetMap.get(id);
    }

    private Input[] wrapInputs(Input[] inputs) {
        Input[] wrappedInputs = new Input[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            Input input = inputs[i];
            // DataSet inputs are turned into iterator inputs with the same row meta, and other
            // input types pass through unchanged.
            if (input instanceof DataSetInput) {
                DataSetInput dataSetInput = ((DataSetInput) input);
                Iterator<Object[]> iterator = DataSetUtils.wrapIterator(dataSetInput.getDataSet().iterator());
                input = new IteratorInput(dataSetInput.getRowMeta(), iterator);
            }
            wrappedInputs[i] = input;
        }
        return wrappedInputs;
    }
}
