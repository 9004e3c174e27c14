// Stand-in for the platform's kd.bos.algo.AlgoContext: a scope for data sets; the in-memory data sets need no release.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
