/*
 * Declares an extension hook returning a Boolean for one order entry, given its order.
 */
package kd.bd.mpdm.mservice.api.order;

import kd.bos.dataentity.entity.DynamicObject;

public interface IMftAutoBackFlushExt {

    Boolean autoBackFlushVal(DynamicObject order, DynamicObject orderEntry);
}
