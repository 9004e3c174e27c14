package kd.bd.mpdm.formplugin.manufacturemodel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * C2 from the plan list: a status operation hands the selected operation rows to the plan checks, which let a released
 * operation finish and refuse one of a finished order row.
 */
public class TechnicsTplListPluginTest {

    @Test
    public void listOperationChecksTheSelectedOperationRows() {
        String out = Host.run(getClass().getResourceAsStream("/c2-plan-list.json"));
        assertTrue(out, out.contains("== step 3: op\n  list sfc_manftech: 6 rows: 5 PL-1, 6 PL-2, 7 PL-3, 8 PL-4, 9 PL-5, 10 PL-6\n"
                + "  operation donothing_finish: ok"));
        assertTrue(out, out.contains("operation donothing_finish: failed\n    生产工单“MO-3”第1行已完工，不允许执行至完工。"));
    }
}
