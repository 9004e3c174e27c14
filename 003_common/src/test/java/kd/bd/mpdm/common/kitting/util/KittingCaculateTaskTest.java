package kd.bd.mpdm.common.kitting.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * E3: the scheduled kitting calculation stops at the licence check, which the stand-in refuses; the bill stays as it was.
 */
public class KittingCaculateTaskTest {

    @Test
    public void taskStopsAtLicenceCheck() {
        String out = Host.run(getClass().getResourceAsStream("/e3-kitting-task.json"));
        assertTrue(out, out.contains("KittingCaculateTask: FAILED"));
        assertTrue(out, out.contains("您没有购买高级计划的特性许可，不能进行齐套分析。"));
        assertFalse(out, out.contains("updated mpdm_kittinganalysis"));
    }
}
