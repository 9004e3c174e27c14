package kd.bd.mpdm.opplugin.manuftech;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A4: audit registers the process-plan transaction branch only for orders whose transaction type generates plans,
 * transmit releases the selected entries' plans;
 * delete registers every order.
 */
public class CreateManftechBillTest {

    @Test
    public void auditAndDeleteRegisterThePlanBranch() {
        String out = Host.run(getClass().getResourceAsStream("/order-plans.json"));
        assertTrue(out, out.contains("registered with {entityName=pom_mftorder, ids=[1], operation=audit}"));
        assertFalse(out, out.contains("ids=[1, 2], operation=audit"));
        assertTrue(out, out.contains("mmc/sfc: process plan PL-1 released\noperate transmit on pom_mftorder: success, success ids [1]"));
        assertTrue(out, out.contains("registered with {entityName=pom_mftorder, ids=[2], operation=delete}"));
        assertTrue(out, out.contains("deleted pom_mftorder 2"));
    }
}
