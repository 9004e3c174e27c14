package kd.bd.mpdm.opplugin.routebasedata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * C1: saving a route takes the version text from the chosen route version and fills missing validity dates.
 */
public class ProcessRouteOpTest {

    @Test
    public void saveSetsVersionAndFillsMissingDates() {
        String out = Host.run(getClass().getResourceAsStream("/route-save.json"));
        assertTrue(out, out.contains("updated pdm_route 50: version=V1.0 (was null)"));
        assertTrue(out, out.contains("processentry 52: entryinvaliddate=2999-12-31 (was null)"));
        assertFalse(out, out.contains("entryvaliddate="));
    }
}
