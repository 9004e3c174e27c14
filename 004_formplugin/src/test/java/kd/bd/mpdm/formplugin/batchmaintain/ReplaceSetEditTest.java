package kd.bd.mpdm.formplugin.batchmaintain;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * B4: batch maintenance marks a replacement group for deletion and resets its main row; a group whose ratios do not
 * add up to 100%, a group with issued rows, and a row already marked are refused; setting a plan on a row inserts the
 * plan's replacement row after it, as its child.
 */
public class ReplaceSetEditTest {

    @Test
    public void replaceDeleteMarksGroupAndRefusesBadRows() {
        String out = Host.run(getClass().getResourceAsStream("/b4-batch-maintain.json"));
        assertTrue(out, out.contains("tip: 第3行分录对应的替代关系使用比例之和不等于100%。"));
        assertTrue(out, out.contains("tip: 第4行分录有相关替代料已经发生领料或调拨业务。"));
        assertTrue(out, out.contains("pom_stockbatchmaintain: useratio[0] = 100"));
        assertTrue(out, out.contains("pom_stockbatchmaintain: useratio[1] = 0"));
        assertTrue(out, out.contains("tip: 已将相对应组件替代关系的子物料标记为替代删除，请关注父物料变化。"));
        assertTrue(out, out.contains("tip: 第[2]行分录已标记为替代删除，无法再进行替代设置。"));
        assertTrue(out, out.contains("pom_stockbatchmaintain: replaceplan[4] = RP-1"));
        assertTrue(out, out.contains("pom_stockbatchmaintain: entryentity: added row 5"));
        assertTrue(out, out.contains("pom_stockbatchmaintain: materialid[5] = 502"));
        assertTrue(out, out.contains("pom_stockbatchmaintain: parentid[5] = 205"));
    }
}
