package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * B5: updating a component list drops its BOM rows and renumbers the rest; a list with issued BOM rows or without
 * its order is refused.
 */
public class StockUpdateOpTest {

    @Test
    public void updateRebuildsListAndRefusesIssuedOrOrphanLists() {
        String out = Host.run(getClass().getResourceAsStream("/stock-update.json"));
        assertTrue(out, out.contains("- stockentry 71"));
        assertTrue(out, out.contains("stockentry 72: seq=1 (was 2)"));
        assertTrue(out, out.contains("error [8]: 第1行分录已经发生领料，不能更新组件清单。"));
        assertTrue(out, out.contains("error [9]: 组件清单没有对应的生产工单，不能更新组件清单。"));
    }
}
