// Stand-in for the platform's kd.bos.algo.output.DataSetOutput: names the result of an AlgoX job
// (JobSession.readDataSet(getId()) reads it back).
package kd.bos.algo.output;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.RowMeta;

public class DataSetOutput implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final AtomicLong SEQ = new AtomicLong();
    private final String id = "output-" + SEQ.incrementAndGet();

    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }
}
