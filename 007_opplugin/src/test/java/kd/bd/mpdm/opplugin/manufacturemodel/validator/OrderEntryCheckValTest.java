package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A3: saving orders checks each entry's main-product link and WBS (OrderEntryMainProVal) and refuses entries whose
 * process plan is locked for editing (OrderManftechOnAddVal; an outsourcing order's plans are named by its operation's
 * parameter).
 */
public class OrderEntryCheckValTest {

    @Test
    public void saveRefusesBrokenEntriesAndLockedPlans() {
        String out = Host.run(getClass().getResourceAsStream("/order-entry-checks.json"));
        assertTrue(out, out.contains("operate save on pom_mftorder: failed, success ids [1]"));
        assertTrue(out, out.contains("error [2]: 第1行分录“产品类型”不允许为主产品。"));
        assertTrue(out, out.contains("error [2]: 第1行分录“WBS”与“BOM”的属性WBS不匹配。"));
        assertTrue(out, out.contains("error [2]: 第2行分录“产品类型”不是主产品，需要关联主产品。"));
        assertTrue(out, out.contains("error [3]: 第1行分录的工序计划正在被编辑或操作。"));
        assertFalse(out, out.contains("error [1]"));
        assertTrue(out, out.contains("operate save on om_mftorder: failed, success ids []\n  error [4]: 第1行分录的工序计划正在被编辑或操作。"));
    }
}
