/*
 * Both tests run a JSON script from the classpath through Host.run and search the log it prints.
 * Order 1 must be refused with the expected message, while order 2 must still be deleted.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A2: deleting a manufacturing order is refused while it has a downstream bill or a process plan past draft.
 */
public class OrderDeleteOnPushValTest {

    @Test
    public void deleteRefusedWhileOrderHasDownstreamBill() {
        String out = Host.run(getClass().getResourceAsStream("/order-delete.json"));
        assertTrue(out, out.contains("error [1]: 存在下游单据，不能删除。"));
        assertTrue(out, out.contains("deleted pom_mftorder 2"));
        // Checking both orders shows that the refusal applies per order: order 1's error keeps it
        // in place but does not stop order 2 from being deleted.
        assertFalse(out, out.contains("deleted pom_mftorder 1"));
    }

    @Test
    public void deleteRefusedWhileProcessPlanIsNotDraft() {
        String out = Host.run(getClass().getResourceAsStream("/order-delete-plan.json"));
        assertTrue(out, out.contains("error [1]: 对应的工序计划存在非暂存状态，生产工单删除失败。"));
        assertTrue(out, out.contains("deleted pom_mftorder 2"));
        assertFalse(out, out.contains("deleted pom_mftorder 1"));
    }
}
