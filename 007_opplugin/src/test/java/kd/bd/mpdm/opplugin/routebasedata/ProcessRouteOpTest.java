package kd.bd.mpdm.opplugin.routebasedata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * C1: saving a route takes the version text from the chosen route version and fills missing validity dates;
 * submitting renumbers the operation rows by sequence and operation number and refuses a second main route of the
 * same material and version, and a non-main route without a replace number; audit and disable stamp the user, and
 * audit makes each operation its own source.
 */
public class ProcessRouteOpTest {

    @Test
    public void saveSetsVersionAndFillsMissingDates() {
        String out = Host.run(getClass().getResourceAsStream("/route-save.json"));
        assertTrue(out, out.contains("updated pdm_route 50: version=V1.0 (was null)"));
        assertTrue(out, out.contains("processentry 52: entryinvaliddate=2999-12-31 (was null)"));
        assertFalse(out, out.contains("entryvaliddate="));
    }

    @Test
    public void submitRenumbersAndRefusesSecondMainRoute() {
        String out = Host.run(getClass().getResourceAsStream("/c1-route-submit.json"));
        assertTrue(out, out.contains("error [50]: 工艺类型“物料”的当前版本已存在相同物料、辅助属性和WBS的主工艺路线。"));
        assertTrue(out, out.contains("error [59]: 非主工艺路线,替代号不能为空。"));
        assertTrue(out, out.contains("processentry 58: seq=1 (was 2)"));
        assertTrue(out, out.contains("processentry 57: seq=2 (was 1)"));
        assertTrue(out, out.contains("updated pdm_route 55: status=C (was B) auditor=admin (was null)"));
        assertTrue(out, out.contains("processentry 58: srcopentryid=58 (was null)"));
        assertTrue(out, out.contains("updated pdm_route 55: canceler=admin (was null)"));
        assertTrue(out, out.contains("enable=0 (was null)"));
    }
}
