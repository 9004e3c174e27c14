/*
 * Forwards rows emitted by user code to an in-process Algo collector.
 */
package kd.bd.mpdm.business.datastream;

import kd.bos.algo.Collector;

public class RowCollectorAdapter implements RowCollector {

    private final Collector collector;

    public RowCollectorAdapter(Collector collector) {
        this.collector = collector;
    }

    @Override
    public void collect(Object[] row) {
        // The array is handed on as it is, because the Algo collector takes Object[] directly.
        collector.collect(row);
    }
}
