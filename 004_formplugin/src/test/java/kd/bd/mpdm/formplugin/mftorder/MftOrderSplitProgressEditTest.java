package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A5: the split progress page runs the split of the selected rows of the split page in the background. Setting the new
 * orders' manufacturing versions asks the planning app whether plan scope is enabled; that app is not here and answers
 * null, so the split stops there and the page shows its own error, with no order split.
 */
public class MftOrderSplitProgressEditTest {

    @Test
    public void splitRunsUpToThePlanningAppAndShowsItsError() {
        String out = Host.run(getClass().getResourceAsStream("/mftorder-split.json"));
        assertTrue(out, out.contains("lblprogress: 处理进度：0/2。"));
        assertTrue(out, out.contains("lblprogress: 生成过程出现异常，请联系系统管理员查看日志。"));
        assertFalse(out, out.contains("saved pom_mftorder "));
        assertFalse(out, out.contains("updated pom_mftorder 1"));
    }
}
