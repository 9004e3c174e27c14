package kd.bd.mpdm.business.datastream;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algox.ResultAwarable;

/**
 * The type Common co group function.
 */
public abstract class CommonCoGroupFunction implements Serializable, ResultAwarable {

    /**
     * Instances are captured by a serializable group function in DataSetAdapter, so subclass
     * fields must be serializable. The result row meta must describe the rows sent to the
     * collector.
     */
    private static final long serialVersionUID = 847520111323640436L;

    /**
     * Co group.
     *
     * @param leftRows  the left rows
     * @param rightRows the right rows
     * @param collector the collector
     */
    protected abstract void coGroup(Iterator<Object[]> leftRows, Iterator<Object[]> rightRows,
                                    RowCollector collector);
}
