package kd.bd.mpdm.business.datastream;

import java.io.Serializable;

import kd.bos.algox.ResultAwarable;

/**
 * The type Common map function.
 */
public abstract class CommonMapFunction implements Serializable, ResultAwarable {

    /**
     * The result row meta must match the array that map returns for each row.
     */
    private static final long serialVersionUID = 2084097843705142641L;

    /**
     * Map object [ ].
     *
     * @param row the row
     * @return the object [ ]
     */
    protected abstract Object[] map(Object[] row);
}
