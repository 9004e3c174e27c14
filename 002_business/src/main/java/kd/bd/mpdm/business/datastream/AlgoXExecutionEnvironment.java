/*
 * Runs data streams as an AlgoX job. All inputs and transformations are attached to one
 * JobSession, and output registers a DataSetOutput that carries the stream's row meta and returns
 * its id. commit runs the session with the given timeout, and readDataSet fetches a result from
 * the session by the id that output returned.
 */
package kd.bd.mpdm.business.datastream;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

/**
 * The type Algo x execution environment.
 */
public class AlgoXExecutionEnvironment implements ExecutionEnvironment {

    private final JobSession jobSession;

    /**
     * Instantiates a new Algo x execution environment.
     *
     * @param jobName  the job name
     * @param jobTitle the job title
     */
    public AlgoXExecutionEnvironment(String jobName, String jobTitle) {
        this.jobSession = AlgoX.createSession(jobName, jobTitle);
    }

    @Override
    public DataStream fromInputs(Input... inputs) {
        return new DataSetXAdapter(jobSession.fromInput(inputs));
    }

    @Override
    public String output(DataStream dataStream) {
        // The row meta is read from the stream at this point, after every transformation applied
        // so far.
        DataSetOutput dataSetOutput = new DataSetOutput(dataStream.getRowMeta());
        DataSetX dataSetX = (DataSetX) dataStream.getSource();
        dataSetX.output(dataSetOutput);
        return dataSetOutput.getId();
    }

    @Override
    public void commit(int timeout, TimeUnit timeUnit) {
        jobSession.commit(timeout, timeUnit);
    }

    @Override
    public DataSet readDataSet(String id) {
        return this.jobSession.readDataSet(id);
    }
}
