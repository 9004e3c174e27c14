/*
 * Sink through which user group and join functions emit result rows as Object[].
 */
package kd.bd.mpdm.business.datastream;

public interface RowCollector {

    void collect(Object[] row);
}
