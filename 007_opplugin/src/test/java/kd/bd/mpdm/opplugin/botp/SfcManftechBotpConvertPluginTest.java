package kd.bd.mpdm.opplugin.botp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * C6: pushing change-impact records onto a process plan updates the changed operation in place (keeping its status
 * and the fields configured not to update), adds the new one under its sequence and removes the deleted one; a
 * record naming a sequence the plan lacks is refused.
 */
public class SfcManftechBotpConvertPluginTest {

    @Test
    public void pushAppliesChangeTypesAndRefusesUnknownSequence() {
        String out = Host.run(getClass().getResourceAsStream("/ecn-to-plan.json"));
        assertTrue(out, out.contains("push pdm_effectorderafter_f7 -> sfc_manftech: success, target ids [5]"));
        assertTrue(out, out.contains("oprdescription=changed (was old)"));
        assertFalse(out, out.contains("oprstatus=A (was"));
        assertTrue(out, out.contains("seq=3, oprparent=1, oprstatus=A, oprsourcetype=A"));
        assertTrue(out, out.contains("oprno=30, oprdescription=added, headqty=1, operationqty=2"));
        assertTrue(out, out.contains("- oprentryentity 52"));
        assertFalse(out, out.contains("oprsrcbillentryid="));
        assertTrue(out, out.contains("message: 工序计划单据“PL-1”没有找到工序序列为“9”的分录数据，请检查数据的完整性。"));
    }

    /**
     * C7: a new operation takes its activities from the route and each activity's formula runs through the part's
     * functions (dealEntry, ceil, floor); a function called with two arguments zeroes only its own activity.
     */
    @Test
    public void newOperationRunsActivityFormulas() {
        String out = Host.run(getClass().getResourceAsStream("/c7-formula-functions.json"));
        assertTrue(out, out.contains("actqty=4, actstandardformula=F1, sourceactid=311"));
        assertTrue(out, out.contains("sourceactid=311, actplanbegintime=2026-12-01, actplanfinishtime=2026-12-05, actplantotalqty=6"));
        assertTrue(out, out.contains("sourceactid=312, actplanbegintime=2026-12-01, actplanfinishtime=2026-12-05, actplantotalqty=1"));
        assertTrue(out, out.contains("sourceactid=313, actplanbegintime=2026-12-01, actplanfinishtime=2026-12-05, actplantotalqty=0"));
    }
}
