package kd.bd.mpdm.formplugin.ordermerge;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A6: on the merge bill the warehouse list needs an inward org and offers only its warehouses, a new warehouse
 * clears the location; audit merges the source orders into one order, whose stock list can then be pushed.
 */
public class OrderMergeFromPluginTest {

    @Test
    public void formChecksThenAuditMergesOrders() {
        String out = Host.run(getClass().getResourceAsStream("/ordermerge-form.json"));
        assertTrue(out, out.contains("tip: 请先录入“入库组织”。"));
        assertTrue(out, out.contains("F7 warehousemerge: 62 is not in the selection list"));
        assertTrue(out, out.contains("pom_ordermerge: locationmg = null"));
        assertTrue(out, out.contains("treeentryentity 100002: seq=1, material=M-500, producttype=C, srcorderentryid=311"));
        assertTrue(out, out.contains("updated pom_mftorder 2: billstatus=D (was C)"));
        assertTrue(out, out.contains("saved pom_mftstock 100005: org=ORG-100, srcbillentity=pom_mftorder, srcbillid=100001"));
        // the merged order's two lists take two numbers of the stock list's code rule
        assertTrue(out, out.contains("orderentryid=100002, srcbillentryid=100002, billno=MS-0001"));
        assertTrue(out, out.contains("orderentryid=100003, srcbillentryid=100003, billno=MS-0002"));
    }
}
