package kd.bd.mpdm.opplugin.botp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * C6: pushing change-impact records onto a process plan updates the changed operation in place, keeping its
 * status and the fields configured not to update, and removes the deleted one.
 */
public class SfcManftechBotpConvertPluginTest {

    @Test
    public void pushUpdatesChangedOperationAndDropsDeletedOne() {
        String out = Host.run(getClass().getResourceAsStream("/ecn-to-plan.json"));
        assertTrue(out, out.contains("push pdm_effectorderafter_f7 -> sfc_manftech: success, target ids [5]"));
        assertTrue(out, out.contains("oprdescription=changed (was old)"));
        assertTrue(out, out.contains("- oprentryentity 52"));
        assertFalse(out, out.contains("oprstatus=A"));
        assertFalse(out, out.contains("oprsrcbillentryid="));
    }
}
