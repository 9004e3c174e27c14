/*
 * Builds DataStreams from inputs, registers streams as outputs, runs the job with a timeout and
 * reads a result back by name.
 */
package kd.bd.mpdm.business.datastream;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public interface ExecutionEnvironment {

    DataStream fromInputs(Input... inputs);

    String output(DataStream dataStream);

    void commit(int timeout, TimeUnit unit);

    DataSet readDataSet(String dataSetName);

}
