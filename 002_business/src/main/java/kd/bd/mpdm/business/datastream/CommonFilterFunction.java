package kd.bd.mpdm.business.datastream;

import java.io.Serializable;

/**
 * The type Common filter function.
 */
public abstract class CommonFilterFunction implements Serializable {

    /**
     * Captured by a serializable FilterFunction, so subclass fields must be serializable.
     */
    private static final long serialVersionUID = -2459294978777525398L;

    /**
     * Test boolean.
     *
     * @param row the row
     * @return the boolean
     */
    protected abstract boolean test(Object[] row);
}
