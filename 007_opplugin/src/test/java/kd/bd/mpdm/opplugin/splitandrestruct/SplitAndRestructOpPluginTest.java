package kd.bd.mpdm.opplugin.splitandrestruct;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * F5: auditing split/restructure bills runs the service chain per product type and split type, then logs each bill.
 */
public class SplitAndRestructOpPluginTest {

    /**
     * Each type runs its chain: inventory restructure (A), product restructure (B) and split (C) push and submit new
     * orders from the bills, then fail at the stock step on the new orders' missing component lists (another app makes
     * them) and roll back; the remaining-quantity bill goes with its split group; product type B (outsourcing orders)
     * has no configuration.
     */
    @Test
    public void auditRunsTheChainPerTypeAndRollsBackAFailingStep() {
        String out = Host.run(getClass().getResourceAsStream("/f5-segres-audit.json"));
        assertTrue(out, out.contains("operate audit on pom_segresbill: failed"));
        // inventory restructure: the new order row stands for the bill itself
        assertTrue(out, out.contains("srcbillid=5, srcbillno=SR-005"));
        assertTrue(out, out.contains("seq=1, unit=pcs, material=601, srcorderentryid=5, baseunit=pcs, qty=6"));
        // the split: new order rows from the bills' after-split material and quantity, rolled back with the bills
        assertTrue(out, out.contains("seq=1, unit=pcs, material=602, srcorderentryid=7001, baseunit=pcs, qty=4, baseqty=4, producttype=C"));
        for (int bill : new int[] {1, 2, 3, 5}) {
            assertTrue(out, out.contains("deleted pom_segresbill " + bill));
        }
        // the remaining-quantity bill waits for its order row to succeed; the bill without configuration is untouched
        assertFalse(out, out.contains("deleted pom_segresbill 4"));
        assertFalse(out, out.contains("deleted pom_segresbill 6"));
        assertFalse(out, out.contains("updated pom_mftorder 9001"));
        assertTrue(out, out.contains("segmentrestructurtype=A, segresbillno=SR-005, material=M-501, orderbillno=MO-001, orderentryseq=1, status=B, desc=分割改制微服务RestructInventStockService执行异常"));
        assertTrue(out, out.contains("segmentrestructurtype=B, segresbillno=SR-003, material=M-501, orderbillno=MO-001, orderentryseq=1, status=B, desc=分割改制微服务RestructProductStockService执行异常"));
        assertTrue(out, out.contains("segmentrestructurtype=C, segresbillno=SR-001, material=M-501, orderbillno=MO-001, orderentryseq=1, status=B, desc=分割改制微服务SplitStockService执行异常"));
        assertTrue(out, out.contains("segmentrestructurtype=C, segresbillno=SR-004"));
        assertTrue(out, out.contains("segresbillno=SR-006, material=M-501, orderbillno=MO-001, orderentryseq=1, status=B, desc=分割改制的配置信息不存在，请检查配置后重试。"));
    }
}
