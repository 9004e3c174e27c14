package kd.bd.mpdm.opplugin.manuftech.validator;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * C5: unauditing a process plan asks the costing app whether process costing is on; that app is not here, so the
 * unaudit stops at its missing answer.
 */
public class ProcessCostValidatorTest {

    @Test
    public void unauditStopsAtCostingAnswer() {
        String out = Host.run(getClass().getResourceAsStream("/c5-process-cost.json"));
        assertTrue(out, out.contains("operate unaudit on sfc_manftech: failed, success ids []"));
        assertTrue(out, out.contains("operate unaudit on prop_manftech: failed, success ids []"));
        assertTrue(out, out.contains("message: Cannot invoke \"java.util.Map.get(Object)\""));
    }
}
