package kd.bd.mpdm.business.datastream;

import java.io.Serializable;

import kd.bos.algox.ResultAwarable;

/**
 * The type Common join function.
 */
public abstract class CommonJoinFunction implements Serializable, ResultAwarable {

    /**
     * The result row meta must match the arrays that join returns.
     */
    private static final long serialVersionUID = 234169584852238218L;

    /**
     * Join object [ ].
     *
     * @param leftRow  the left row
     * @param rightRow the right row
     * @return the object [ ]
     */
    protected abstract Object[] join(Object[] leftRow, Object[] rightRow);
}
