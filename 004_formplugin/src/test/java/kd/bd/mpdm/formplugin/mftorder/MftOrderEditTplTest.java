package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A1: on an open order, a new material fills the entry from its manufacturing info; an entry with split orders
 * cannot be deleted; the stock list opens for a main product only; submit asks about plan dates off the work calendar and, on "No", moves them to work days; a
 * transaction type that expands by BOM without BOM types is put back. Where the transaction type expands by BOM, needs a
 * version and links routes, the BOM, route and version come from the BOM app's rows, lots from the lot code rule, and the
 * WBS picker lists the project's WBS. A quantity change moves the base quantity by the material's unit conversion, and the
 * inbound limits follow it.
 */
public class MftOrderEditTplTest {

    private static final String OUT = Host.run(MftOrderEditTplTest.class.getResourceAsStream("/mftorder-edit.json"));

    /** The same form on an order whose transaction type expands by BOM, needs a version and links routes. */
    private static final String BOM_OUT = Host.run(MftOrderEditTplTest.class.getResourceAsStream("/mftorder-edit-bom.json"));

    @Test
    public void materialChangeFillsEntryFromManufacturingInfo() {
        assertTrue(OUT, OUT.contains("F7 material: filter [isjointproduct = '1']"));
        assertTrue(OUT, OUT.contains("pom_mftorder: materielmasterid[1] = M-303"));
        assertTrue(OUT, OUT.contains("pom_mftorder: unit[1] = PCS"));
        assertTrue(OUT, OUT.contains("pom_mftorder: rcvinhighlimit[1] = 20"));
        assertTrue(OUT, OUT.contains("pom_mftorder: inwarmax[1] = 6"));
        assertTrue(OUT, OUT.contains("pom_mftorder: planqty[1] = 5"));
        assertTrue(OUT, OUT.contains("pom_mftorder: materielmasterid[1] = M-301\n  pom_mftorder: unit[1] = PCS"));
        assertTrue(OUT, OUT.contains("pom_mftorder: planqty[1] = 0"));
    }

    @Test
    public void pickedLotGoesToTheCurrentRow() {
        assertTrue(OUT, OUT.contains("pom_mftorder: batchno[1] = LOT-9\n  pom_mftorder: lot[1] = 9"));
    }

    @Test
    public void changeOrderQuantityMovesThePlanQuantityOfAddedRowsOnly() {
        String out = Host.run(getClass().getResourceAsStream("/mftorder-edit-xorder.json"));
        assertTrue(out, out.contains("pom_xmftorder: planqty[0] = 7"));
        assertTrue(out, out.contains("pom_xmftorder: estscrapqty[1] = 4"));
        assertFalse(out, out.contains("planqty[1]"));
    }

    @Test
    public void quantityChangeMovesTheBaseQuantityAndTheInboundLimitsByTheUnitConversion() {
        String out = Host.run(getClass().getResourceAsStream("/mftorder-edit-qty.json"));
        assertTrue(out, out.contains("pom_mftorder: qty[0] = 5\n  pom_mftorder: baseqty[0] = 20\n  pom_mftorder: entryinwarmax = 22\n"
                + "  pom_mftorder: inwarmax[0] = 22\n  pom_mftorder: entryinwarmin = 19\n  pom_mftorder: inwarmin[0] = 19\n"
                + "  pom_mftorder: entrybaseqty = 20"));
        assertTrue(out, out.contains("tip: 请先录入第2行分录的基本单位。"));
        assertFalse(out, out.contains("baseqty[1]"));
    }

    @Test
    public void deleteEntryWithSplitOrdersIsRefused() {
        assertTrue(OUT, OUT.contains("tip: 删除行失败，第2行分录存在拆分生产工单。"));
        assertFalse(OUT, OUT.contains("- treeentryentity 12"));
    }

    @Test
    public void viewStockOpensTheMainProductsStockList() {
        assertTrue(OUT, OUT.contains("tip: 没有下游组件清单。"));
        assertTrue(OUT, OUT.contains("show form: pom_mftstock (MainNewTabPage) pk=71 VIEW"));
    }

    @Test
    public void transactionTypeExpandingByBomNeedsBomTypes() {
        assertTrue(OUT, OUT.contains("tip: 生产事务类型（By BOM ）的用料清单为按BOM展开，BOM类型不能为空。"));
        assertTrue(OUT, OUT.contains("pom_mftorder: transactiontype = TT-1"));
    }

    @Test
    public void submitMovesPlanDatesToWorkDaysOnNo() {
        assertTrue(OUT, OUT.contains("confirm [checkPlanDate] YesNo: 第1行分录的计划开工时间不在工作日。"));
        assertFalse(OUT, OUT.contains("第2行分录的计划开工时间不在工作日"));
        assertTrue(OUT, OUT.contains("treeentryentity 11: planbegintime=2026-12-21 (was 2026-12-19)"));
        assertTrue(OUT, OUT.contains("updated pom_mftorder 1: billstatus=B (was A)"));
    }

    @Test
    public void materialChangeFillsTheRouteAndTheBomInEffectAtTheExpandDate() {
        assertTrue(BOM_OUT, BOM_OUT.contains("pom_mftorder: processroute[0] = RT-301"));
        assertTrue(BOM_OUT, BOM_OUT.contains("pom_mftorder: routereplace[0] = RR-1"));
        assertTrue(BOM_OUT, BOM_OUT.contains("pom_mftorder: bomid[0] = BOM-301-V2"));
        assertFalse(BOM_OUT, BOM_OUT.contains("BOM-301-V1"));
    }

    @Test
    public void expandDateOutsideTheBomVersionIsPutBack() {
        assertTrue(BOM_OUT, BOM_OUT.contains("pom_mftorder: expendbomtime[0] = 2026-06-01\n  pom_mftorder: expendbomtime[0] = 2026-12-10\n"
                + "  tip: 展开时间修改后不在BOM有效期内，请重新修改。"));
    }

    @Test
    public void auxiliaryPropertyChangeLooksTheBomUpAgain() {
        assertTrue(BOM_OUT, BOM_OUT.contains("F7 bomid: filter [materialid = 301 and type in (91), id in (601,602)]"));
        assertTrue(BOM_OUT, BOM_OUT.contains("pom_mftorder: auxproperty[0] = AUX-RED\n  pom_mftorder: bomid[0] = BOM-301-V2"));
    }

    @Test
    public void quantityChangeMatchesTheVersionThatBringsItsBomAndRoute() {
        assertTrue(BOM_OUT, BOM_OUT.contains("pom_mftorder: manuversion[1] = MV-302\n  pom_mftorder: bomid[1] = BOM-302"));
        assertTrue(BOM_OUT, BOM_OUT.contains("pom_mftorder: processroute[1] = RT-302"));
        assertFalse(BOM_OUT, BOM_OUT.contains("bomid[1] = null"));
        assertFalse(BOM_OUT, BOM_OUT.contains("BOM-302-OFF"));
    }

    @Test
    public void lotNumbersComeFromTheMaterialsLotCodeRule() {
        assertTrue(BOM_OUT, BOM_OUT.contains("pom_mftorder: batchno[0] = LOT-A-0001"));
        assertFalse(BOM_OUT, BOM_OUT.contains("batchno[1]"));
    }

    @Test
    public void wbsPickerListsTheProjectsWbs() {
        assertTrue(BOM_OUT, BOM_OUT.contains("F7 wbs: filter [id in (811,812)]"));
        assertTrue(BOM_OUT, BOM_OUT.contains("pom_mftorder: wbs[0] = W-1"));
        assertTrue(BOM_OUT, BOM_OUT.contains("F7 wbs: 821 is not in the selection list"));
        assertTrue(BOM_OUT, BOM_OUT.endsWith("pom_mftorder: inwardept[0] = ORG-100\n"));
    }
}
