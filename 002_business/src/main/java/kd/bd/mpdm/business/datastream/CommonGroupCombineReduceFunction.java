package kd.bd.mpdm.business.datastream;

import java.util.Iterator;

/**
 * The type Common group combine reduce function.
 */
public abstract class CommonGroupCombineReduceFunction extends CommonGroupReduceFunction {

    /**
     * DataSetAdapter runs only reduce for this type and never calls combine.
     */
    private static final long serialVersionUID = 2102361446213219150L;

    /**
     * Combine.
     *
     * @param rows      the rows
     * @param collector the collector
     */
    protected abstract void combine(Iterator<Object[]> rows, RowCollector collector);
}
