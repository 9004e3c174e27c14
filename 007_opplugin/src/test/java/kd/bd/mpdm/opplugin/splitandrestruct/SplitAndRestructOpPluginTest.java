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
     * Type C runs its chain: new orders are pushed and submitted, then the stock step fails on the new orders' missing
     * component lists (another app makes them) and everything rolls back; type B has no configuration.
     */
    @Test
    public void auditRunsTheChainPerTypeAndRollsBackAFailingStep() {
        String out = Host.run(getClass().getResourceAsStream("/f5-segres-audit.json"));
        assertTrue(out, out.contains("operate audit on pom_segresbill: failed"));
        assertTrue(out, out.contains("treeentryentity 100026: seq=1, unit=pcs, material=601, srcorderentryid=7001, baseunit=pcs, qty=6"));
        assertTrue(out, out.contains("treeentryentity 100027: seq=1, unit=pcs, material=602, srcorderentryid=7001, baseunit=pcs, qty=4"));
        // the failing stock step: backward services, then the new orders and the bills are rolled back
        assertTrue(out, out.contains("deleted pom_mftorder 100022"));
        assertTrue(out, out.contains("deleted pom_mftorder 100024"));
        assertTrue(out, out.contains("deleted pom_segresbill 1"));
        assertFalse(out, out.contains("updated pom_mftorder 9001"));
        assertTrue(out, out.contains("segmentrestructurtype=B, segresbillno=SR-003, material=M-501, orderbillno=MO-001, orderentryseq=1, status=B, desc=分割改制的配置信息不存在，请检查配置后重试。"));
        assertTrue(out, out.contains("segmentrestructurtype=C, segresbillno=SR-001, material=M-501, orderbillno=MO-001, orderentryseq=1, status=B, desc=分割改制微服务SplitStockService执行异常"));
        // the remaining-quantity bill goes with its type C group
        assertTrue(out, out.contains("segmentrestructurtype=C, segresbillno=SR-004"));
    }
}
