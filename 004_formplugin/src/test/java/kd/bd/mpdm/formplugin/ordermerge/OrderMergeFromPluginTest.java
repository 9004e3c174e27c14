package kd.bd.mpdm.formplugin.ordermerge;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A6: on the merge bill the warehouse list needs an inward org and offers only its warehouses, a new warehouse
 * clears the location; audit merges the source orders into one order of the merged quantity; pushing the source
 * orders' stock lists keeps a generated row's source type and gives each row its demand ratio.
 */
public class OrderMergeFromPluginTest {

    @Test
    public void formChecksThenAuditMergesOrders() {
        String out = Host.run(getClass().getResourceAsStream("/ordermerge-form.json"));
        assertTrue(out, out.contains("tip: 请先录入“入库组织”。"));
        assertTrue(out, out.contains("F7 warehousemerge: 62 is not in the selection list"));
        assertTrue(out, out.contains("pom_ordermerge: locationmg = null"));
        assertTrue(out, out.contains("treeentryentity 100002: seq=1, material=M-500, producttype=C, qty=30, baseqty=30, srcorderentryid=311"));
        assertTrue(out, out.contains("updated pom_mftorder 2: billstatus=D (was C)"));
        assertTrue(out, out.contains("demandqty=20, sourcetype=A, srcbillid=41, srcbillentryid=411, qtynumerator=20, qtydenominator=10"));
        assertTrue(out, out.contains("demandqty=40, sourcetype=B, srcbillid=42, srcbillentryid=421, qtynumerator=40, qtydenominator=20"));
        // the merged order's two lists take two numbers of the stock list's code rule
        assertTrue(out, out.contains("srcbillno=ST-1, billno=MS-0003"));
        assertTrue(out, out.contains("srcbillno=ST-2, billno=MS-0004"));
    }
}
