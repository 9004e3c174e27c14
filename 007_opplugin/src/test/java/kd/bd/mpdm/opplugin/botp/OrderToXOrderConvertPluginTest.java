package kd.bd.mpdm.opplugin.botp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A7: pushing orders to change orders gives the rows new ids, points child rows at their parent's new row (a main
 * product row keeps its pid, a row whose parent was not pushed loses it) and copies the source statuses.
 */
public class OrderToXOrderConvertPluginTest {

    @Test
    public void pushRewritesParentLinksAndCopiesStatuses() {
        String out = Host.run(getClass().getResourceAsStream("/order-to-xorder.json"));
        assertTrue(out, out.contains("treeentryentity 100007: seq=1, producttype=A, planstatus=B, taskstatus=A, bizstatus=B, pickstatus=C"));
        assertTrue(out, out.contains("treeentryentity 100008: seq=2, producttype=B, pid=100007, planstatus=C, taskstatus=B"));
        assertTrue(out, out.contains("treeentryentity 100009: seq=3, producttype=C, pid=11, planstatus=B"));
        assertTrue(out, out.contains("treeentryentity 100010: seq=1, producttype=B, planstatus=A, srcbillid=2"));
    }
}
