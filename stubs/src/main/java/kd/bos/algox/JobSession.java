// Stand-in for the platform's kd.bos.algox.JobSession: a single-process AlgoX job. Inputs become DataSetX,
// output(...) registers a result under the DataSetOutput's id, commit computes the results, readDataSet reads one.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.dataset.AbstractDataSet;

public class JobSession {
    private final String name;
    private final Map<String, DataSetX> outputs = new LinkedHashMap<>();
    private final Map<String, DataSet> results = new LinkedHashMap<>();

    public JobSession(String name, String title) {
        this.name = name;
    }

    public DataSetX fromInput(Input... inputs) {
        DataSet dataSet = Algo.create(name).createDataSet(inputs);
        return new DataSetX(this, dataSet.getRowMeta(), AbstractDataSet.rowsOf(dataSet));
    }

    void addOutput(String id, DataSetX dataSetX) {
        outputs.put(id, dataSetX);
    }

    /**
     * The timeout is ignored here and the outputs are copied at once, while the platform runs the
     * job and waits at most the given time.
     */
    public void commit(int timeout, TimeUnit unit) {
        for (Map.Entry<String, DataSetX> e : outputs.entrySet()) {
            DataSetX x = e.getValue();
            results.put(e.getKey(), new AbstractDataSet(x.getRowMeta(), new ArrayList<>(x.rows())));
        }
        outputs.clear();
    }

    public DataSet readDataSet(String id) {
        if (!results.containsKey(id) && outputs.containsKey(id)) {
            commit(0, TimeUnit.SECONDS);
        }
        DataSet dataSet = results.get(id);
        if (dataSet == null) {
            throw new IllegalArgumentException("no output " + id);
        }
        return dataSet;
    }
}
