package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * B6: auditing a component list allocates its replace-by-quantity rows and unauditing gives them back; submitting
 * pulls a demand date after the order's plan end back to it, but not on an outsourcing component list; an audit
 * needing more than is left is refused.
 */
public class MftStockOpsTest {

    @Test
    public void auditUnauditSubmitProcessing() {
        String out = Host.run(getClass().getResourceAsStream("/b6-stock-processing.json"));
        assertTrue(out, out.contains("entryentity 801: allocatedqty=3 (was 0) unallocatedqty=7 (was 10)"));
        assertTrue(out, out.contains("srcbillno=ST-1, srcentity=pom_mftstock, srcproduct=600, srcmaterial=601, srcrow=1, srcbom=700, srcunit=90, srcallocatedqty=3"));
        assertTrue(out, out.contains("entryentity 801: allocatedqty=0 (was 3) unallocatedqty=10 (was 7)"));
        assertTrue(out, out.contains("stockentry 81: demanddate=2026-03-10 (was 2026-03-20)"));
        assertTrue(out, out.contains("updated om_componentlist 9: billstatus=B (was A)"));
        assertFalse(out, out.contains("stockentry 91: demanddate"));
        assertTrue(out, out.contains("message: 按量取代失败，原因：物料【C-601】可分配数量不足，该物料可分配数量为10.0。"));
    }

    @Test
    public void submitMovesDemandDateOntoTheNextWorkDay() {
        String out = Host.run(getClass().getResourceAsStream("/b6-stock-submit-workday.json"));
        assertTrue(out, out.contains("stockentry 81: demanddate=2026-03-09 (was 2026-03-07)"));
    }
}
