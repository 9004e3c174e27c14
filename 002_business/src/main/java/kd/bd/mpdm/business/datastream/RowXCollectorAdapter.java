/*
 * Forwards rows emitted by user code to an AlgoX collector.
 */
package kd.bd.mpdm.business.datastream;

import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

public class RowXCollectorAdapter implements RowCollector {

    private final Collector collector;

    public RowXCollectorAdapter(Collector collector) {
        this.collector = collector;
    }

    @Override
    public void collect(Object[] row) {
        // AlgoX collectors take RowX, so each emitted array is wrapped before it is collected.
        collector.collect(new RowX(row));
    }
}
