package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * C7: splitting an order that has a process plan brings the plan to the order's remaining quantity and evaluates each
 * activity's standard formula with the plan's formula functions (dealEntry, ceil, floor) on the plan's own entries; a
 * formula the functions refuse (ceil without an argument) leaves that activity at zero.
 */
public class PlanFormulaTest {

    @Test
    public void splitReevaluatesActivityFormulas() {
        String out = Host.run(getClass().getResourceAsStream("/c7-plan-formula.json"));
        assertTrue(out, out.contains("oprentryentity 51: oprqty=6 (was 10)"));
        assertTrue(out, out.contains("actsubentryentity 511: actplantotalqty=2 (was null)"));
        assertTrue(out, out.contains("actsubentryentity 512: actplantotalqty=7 (was null)"));
        assertTrue(out, out.contains("actsubentryentity 513: actplantotalqty=0 (was null)"));
    }
}
