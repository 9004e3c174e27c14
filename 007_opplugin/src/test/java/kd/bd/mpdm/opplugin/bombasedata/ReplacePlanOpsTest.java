/*
 * Runs two scripts through the host and checks the printed output for the expected form openings
 * and submit messages.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * D5: the replacement settings open from their list; D1's submit rules on replace plans, run as the operation.
 */
public class ReplacePlanOpsTest {

    /**
     * Loads a script from the test classpath root by name. The output is also the assertion
     * message, so a failure shows what was printed.
     */
    private static String run(String script) {
        return Host.run(ReplacePlanOpsTest.class.getResourceAsStream("/" + script));
    }

    @Test
    public void settingsOpenOnTheEnabledRecordElseAsNew() {
        String out = run("d5-replace-config.json");
        assertTrue(out, out.contains("show form: mpdm_bomrepconfig (Modal) \"替代设置\" params={view=true} pk=1742916443785135104 EDIT"));
        assertTrue(out, out.contains("show form: mpdm_bomrepconfig (Modal) \"替代设置\" ADDNEW"));
    }

    @Test
    public void submitRefusesRatiosOutsideMixedStrategyAndPrioritiesOutOfPlace() {
        // Three plans each break one submit rule and the fourth passes; each error is matched with
        // the id of its plan.
        String out = run("d1-replace-plan-rules.json");
        assertTrue(out, out.contains("error [3000000001]: 替代策略为“混用替代”且替代方式为“替代”时，才允许勾选“按比例替代”，请调整。"));
        assertTrue(out, out.contains("error [3000000002]: “主物料”页签的“优先级”必须为0。"));
        assertTrue(out, out.contains("error [3000000003]: “替代物料”第“1”行“优先级”不能与“主物料”“优先级”相同，请修改。"));
        assertTrue(out, out.contains("success ids [3000000004]"));
    }
}
