package kd.bd.mpdm.business.splitandrestruct.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * F4: the background split/restructure task submits and audits the bills, and logs a bill that is already restructured
 * in its log.
 */
public class SegResTaskTest {

    @Test
    public void taskAuditsBillsAndLogsRestructuredOne() {
        String out = Host.run(getClass().getResourceAsStream("/f4-segres-task.json"));
        assertTrue(out, out.contains("updated pom_segresbill 1: billstatus=B (was A)"));
        assertTrue(out, out.contains("updated pom_segresbill 1: billstatus=C (was B)"));
        assertTrue(out, out.contains("updated pom_segresbill 2: billstatus=C (was B)"));
        assertTrue(out, out.contains("COMPLETED, progress 100"));
        // Only the second run finds SR-001 already restructured; the first run logs nothing.
        assertTrue(out, out.contains("row: fid=89 fsegresbillno=SR-001 forderbillno=MO-001 forderentryseq=1 fmaterial=501 fstatus=B fdesc=已改制单据不可以再次改制。"));
        assertFalse(out, out.contains("fid=88"));
        // the task's log shows the row
        String log = out.substring(out.indexOf("pom_segres_log_order 89: billno=LOG-89"));
        assertTrue(out, log.contains("segresbillno=SR-001, orderbillno=MO-001") && log.contains("desc=已改制单据不可以再次改制。"));
    }
}
