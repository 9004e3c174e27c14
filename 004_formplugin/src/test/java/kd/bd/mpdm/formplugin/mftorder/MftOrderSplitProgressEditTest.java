package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A5: the split progress page runs the split of the selected rows of the split page in the background: the first row
 * becomes a new order with its split log and the source entry keeps the rest; the second asks for more than its order
 * holds and is refused, its order untouched; the split page shows each row's result.
 */
public class MftOrderSplitProgressEditTest {

    @Test
    public void splitMakesNewOrdersAndRefusesTooLargeQuantities() {
        String out = Host.run(getClass().getResourceAsStream("/mftorder-split.json"));
        assertTrue(out, out.contains("lblprogress: 处理进度：0/2。"));
        assertTrue(out, out.contains("lblprogress: 处理进度：1/2"));
        assertTrue(out, out.contains("srcbillno=MO-1"));
        assertTrue(out, out.contains("qty=4, baseqty=4"));
        assertTrue(out, out.contains("treeentryentity 11: qty=6 (was 10) baseqty=6 (was 10) totalsplitqty=4 (was null)"));
        assertTrue(out, out.contains("saved pom_mftorder_splitlog "));
        assertTrue(out, out.contains("orderentryid=11, orderid=1, orderbillno=MO-1"));
        assertFalse(out, out.contains("updated pom_mftorder 2"));
        assertFalse(out, out.contains("生成过程出现异常"));
        assertTrue(out, out.contains("message: 单据编号为MO-0003的生产工单，生成成功。\n"
                + "生产工单第1行分录拆分数量合计不能大于等于工单数量;拆分分录第2行拆分数量不满足可拆分数量，拆分失败。"));
    }

    @Test
    public void outsourcingSplitMakesOutsourcingOrders() {
        String out = Host.run(getClass().getResourceAsStream("/mftorder-split-om.json"));
        assertTrue(out, out.contains("saved om_mftorder_splitog "));
        assertTrue(out, out.contains("treeentryentity 11: qty=6 (was 10)"));
        assertFalse(out, out.contains("updated om_mftorder 2"));
    }
}
