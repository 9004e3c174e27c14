package kd.bd.mpdm.opplugin.manuftech.validator;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * C5: with process costing on for the plan's accounting org, a plan whose operation an inventory bill references is not
 * unaudited; an unreferenced plan, and a plan of an org without the setting, are.
 */
public class ProcessCostValidatorTest {

    @Test
    public void unauditRefusesAPlanThatAnInventoryBillReferences() {
        String out = Host.run(getClass().getResourceAsStream("/c5-process-cost.json"));
        assertTrue(out, out.contains("operate unaudit on sfc_manftech: failed, success ids [7]\n  error [5]: "
                + "当前核算组织已启用“核算工序成本”参数，工序计划分录行已发生领料，不允许反审核。"));
        assertTrue(out, out.contains("operate unaudit on prop_manftech: success, success ids [6]"));
    }

    @Test
    public void unauditRefusesAPropPlanThatItsOwnBillReferences() {
        String out = Host.run(getClass().getResourceAsStream("/c5-process-cost-prop.json"));
        assertTrue(out, out.contains("operate unaudit on prop_manftech: failed, success ids [8]\n  error [6]: "
                + "当前核算组织已启用“核算工序成本”参数，工序计划分录行已发生领料，不允许反审核。"));
    }
}
