/*
 * Declares replacement by quantity, with parameters and result each passed as a single String.
 */
package kd.bd.mpdm.mservice.api.replace;

public interface IReplaceByQtyService {

    String replaceByQty(String params);

}
