/*
 * Picks a split implementation by entity id. The om_ ids map to the outsourced classes, and any
 * other value, null included, falls back to the production ones.
 */
package kd.bd.mpdm.business.ordersplit;

import java.util.LinkedList;

import kd.bd.mpdm.business.mftorder.splitmodel.OmSplitTaskImpl;
import kd.bd.mpdm.business.mftorder.splitmodel.PomSplitTaskImpl;
import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bos.context.RequestContext;

public class OrderSplitFactory {

    public static AbstractOrderSplit getOrderSplit(String entityId) {

        if ("om_ordersplit".equalsIgnoreCase(entityId)) {
            return new OrderSplitOm();
        }

        return new OrderSplitPom();
    }

    public static SplitModel getSplitModel(String mfOrder) {

        if ("om_mftorder".equalsIgnoreCase(mfOrder)) {
            return new OmSplitTaskImpl(RequestContext.get(), new LinkedList<>(), "");
        }

        // The model is built with the current request context, an empty selection list and an
        // empty page id.
        return new PomSplitTaskImpl(RequestContext.get(), new LinkedList<>(), "");
    }

}
