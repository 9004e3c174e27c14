/*
 * Chooses an in-process Algo environment or the distributed AlgoX environment from the number of
 * input rows.
 */
package kd.bd.mpdm.business.datastream;

public class ExecutionEnvironmentFactory {

    public static ExecutionEnvironment getExecutionEnvironment(DataStreamInput dataStreamInput, String jobTitle) {
        int size = dataStreamInput.getSize();
        return getExecutionEnvironment(size, jobTitle);
    }

    /**
     * The boundary is strict: 100000 rows stay on Algo, while 100001 rows go to AlgoX.
     */
    public static ExecutionEnvironment getExecutionEnvironment(long size, String jobTitle) {
        // large volumes go to the distributed AlgoX engine
        return size > 100000L ? new AlgoXExecutionEnvironment("MMC-ALGOX", jobTitle)
            : new AlgoExecutionEnvironment(jobTitle);
    }

}
