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
     * orders from the bills, whose saves create their component lists, fill those lists and audit orders and lists;
     * the remaining-quantity bill goes with its split group; product type B (outsourcing orders) has no configuration.
     */
    @Test
    public void auditRunsTheChainPerTypeAndLogsEachBill() {
        String out = Host.run(getClass().getResourceAsStream("/f5-segres-audit.json"));
        // inventory restructure: the new order row stands for the bill itself, its list issues the product again
        assertTrue(out, out.contains("srcbillid=5, srcbillno=SR-005"));
        assertTrue(out, out.contains("seq=1, unit=pcs, material=601, srcorderentryid=5, baseunit=pcs, qty=6"));
        assertTrue(out, out.contains("srcbillentity=pom_mftorder, srcbillid=100061, srcbillno=MO-0002"));
        assertTrue(out, out.contains("updated pom_mftstock 100065: billstatus=C (was B)"));
        assertTrue(out, out.contains("saved im_mdc_mftproorder 100071"));
        // the restructures' return and feed rows become new list rows; the feed material's plan gives its require type
        assertTrue(out, out.contains("seq=2, materialid=601, materielmasterid=M-501, processseq=1, oprno=10"));
        assertTrue(out, out.contains("issuemode=C, srcsegresentry=true, leadtime=0"));
        assertTrue(out, out.contains("saved im_mdc_mftreturnorder 100075"));
        assertTrue(out, out.contains("standqty=12, demandqty=12") && out.contains("issuemode=A, srcsegresentry=true, entryrequiretype=77"));
        // the split: new order rows from the bills' after-split material and quantity, each with its component list
        assertTrue(out, out.contains("seq=1, unit=pcs, material=602, srcorderentryid=7001, baseunit=pcs, qty=4, baseqty=4, producttype=C"));
        assertTrue(out, out.contains("orderid=100092, billno=MS-0005, transactiontypeid=T-1, productid=602, qty=4, baseqty=4"));
        assertTrue(out, out.contains("treeentryentity 7001: totalsplitqty=16 (was 6) totalsplitbaseqty=16 (was 6)"));
        for (int bill : new int[] {1, 2, 3, 4, 5}) {
            assertTrue(out, out.contains("updated pom_segresbill " + bill + ": isrestructured=true"));
        }
        assertFalse(out, out.contains("deleted pom_segresbill"));
        assertTrue(out, out.contains("segmentrestructurtype=A, segresbillno=SR-005, material=M-501, orderbillno=MO-001, orderentryseq=1, status=A"));
        assertTrue(out, out.contains("segmentrestructurtype=C, segresbillno=SR-004, material=M-501, orderbillno=MO-001, orderentryseq=1, status=A"));
        // the bill without configuration is reported and untouched
        assertTrue(out, out.contains("segresbillno=SR-006, material=M-501, orderbillno=MO-001, orderentryseq=1, status=B, desc=分割改制的配置信息不存在，请检查配置后重试。"));
        assertFalse(out, out.contains("updated pom_segresbill 6"));
    }

    /** F5 rule: a cost carry-over restructure's completion inbound row takes the bill's cost centre. */
    @Test
    public void costCarryOverInboundRowTakesTheCostCentre() {
        String out = Host.run(getClass().getResourceAsStream("/f5-segres-costcarry.json"));
        assertTrue(out, out.contains("billentry 100034: seq=1, material=M-501, qty=6, baseqty=6,"));
        assertTrue(out, out.contains("manuentryid=100032, srcbillid=9001, srcbillentryid=100032, manftechentryid_id=0, ecostcenter_id=81"));
        assertTrue(out, out.contains("updated im_mdc_mftmanuinbill 100033: billstatus=C (was B)"));
    }
}
