package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * B5: updating a component list drops its BOM rows and renumbers the rest; a list with issued BOM rows or without
 * its order is refused. Where the order's entry has a BOM, the list is expanded again from the BOM's entries at the expand
 * date, a stepped entry taking the step that the order quantity falls in.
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

    @Test
    public void updateExpandsTheBomAgainWithStepQuantities() {
        String out = Host.run(getClass().getResourceAsStream("/stock-update-bom.json"));
        assertTrue(out, out.contains("+ stockentry 100001: bomentryid=6001, materialid="));
        assertTrue(out, out.contains("qtytype=A, qtynumerator=2, qtydenominator=1, useratio=100, pid=0"));
        assertTrue(out, out.contains("materielmasterid=MAT-420, materialunitid=PCS"));
        assertTrue(out, out.contains("qtytype=C, qtynumerator=2, qtydenominator=1"));
        assertTrue(out, out.contains("standqty=20, demandqty=20, overissuecontrl=A, extraratioqty=20, lackraitioqty=20, cansendqty=20, "
                + "unissueqty=20, isstep=true"));
        assertTrue(out, out.contains("stockentry 72: seq=3 (was 2) isstep=false"));
        assertTrue(out, out.contains("error [8]: 第1行分录已经发生领料，不能更新组件清单。"));
    }
}
