package kd.bd.mpdm.opplugin.ordermerge;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A6: auditing a merge bill saves the merged order built from its merged rows, closes the source orders and, for a
 * transaction type with process plans, has them generated and flags the bill.
 */
public class OrderMergeTplAuditOpTest {

    @Test
    public void auditCreatesMergedOrderAndClosesSourceOrders() {
        String out = Host.run(getClass().getResourceAsStream("/order-merge-audit.json"));
        assertTrue(out, out.contains("operate audit on pom_ordermerge: success"));
        assertTrue(out, out.contains("saved pom_mftorder 100001"));
        assertTrue(out, out.contains("material=M-500, producttype=C, qty=30, baseqty=30, srcorderentryid=311, sourcebillnumber=OM-1"));
        assertTrue(out, out.contains("updated pom_ordermerge 30: mergeorderid=100001 (was null)"));
        assertTrue(out, out.contains("updated pom_mftorder 1: billstatus=D (was C)"));
        assertTrue(out, out.contains("updated pom_mftorder 2: billstatus=D (was C)"));
        assertTrue(out, out.contains("row: fid=30 fisgentechok=1"));
    }
}
