package kd.bd.mpdm.business.datastream;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algox.ResultAwarable;

/**
 * The type Common group reduce function.
 */
public abstract class CommonGroupReduceFunction implements Serializable, ResultAwarable {

    /**
     * The result row meta must describe every row the subclass sends to the collector.
     */
    private static final long serialVersionUID = 2102361446213219150L;

    /**
     * Reduce.
     *
     * @param rows      the rows
     * @param collector the collector
     */
    protected abstract void reduce(Iterator<Object[]> rows, RowCollector collector);
}
