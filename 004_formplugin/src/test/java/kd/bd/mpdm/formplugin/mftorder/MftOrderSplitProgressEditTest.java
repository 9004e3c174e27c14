package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A5: the split progress page splits the selected rows of the split page into new orders: a row within the
 * order's separable quantity makes a new order, lowers the source entry and logs the split; a row asking for more
 * than the order holds makes nothing.
 */
public class MftOrderSplitProgressEditTest {

    @Test
    public void splitsSelectedRowsIntoNewOrders() {
        String out = Host.run(getClass().getResourceAsStream("/mftorder-split.json"));
        assertTrue(out, out.contains("progress progressbarap: 99%  完成"));
        assertTrue(out, out.contains("saved pom_mftorder 100005: org=ORG-100, transactiontype=TT-1, srcbillentity=pom_mftorder, srcbillid=1"));
        assertTrue(out, out.contains("producttype=C, pid=0, material=M-301, unit=PCS, baseunit=PCS, qty=4, baseqty=4"));
        assertTrue(out, out.contains("treeentryentity 11: qty=6 (was 10) baseqty=6 (was 10) totalsplitqty=4 (was null)"));
        assertTrue(out, out.contains("saved pom_mftorder_splitlog 100013: orderentryid=11, orderid=1, orderbillno=MO-1"));
        assertFalse(out, out.contains("orderentryid=21"));
        assertFalse(out, out.contains("updated pom_mftorder 2"));
    }
}
