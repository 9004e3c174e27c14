package kd.bd.mpdm.opplugin.botp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * C7: a change record that rebuilds an operation from its route evaluates each activity's standard formula with the
 * plan's formula functions (dealEntry, ceil, floor) on the plan's own entries; a formula the functions refuse (ceil
 * without an argument) leaves that activity at zero.
 */
public class PlanFormulaTest {

    @Test
    public void activityQuantitiesComeFromTheirFormulas() {
        String out = Host.run(getClass().getResourceAsStream("/c7-plan-formula.json"));
        assertTrue(out, out.contains("push pdm_effectorderafter_f7 -> sfc_manftech: success, target ids [5]"));
        assertTrue(out, out.contains("oprqty=30 (was null)"));
        assertTrue(out, out.contains("actstandardformula=F1, actstandardformula1=F2, processstage=B, sourceactid=3011, actplantotalqty=8"));
        assertTrue(out, out.contains("sourceactid=3012, actplantotalqty=7"));
        assertTrue(out, out.contains("sourceactid=3013, actplantotalqty=0"));
    }
}
