package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * B1: the component-list form recalculates a row's quantities, deletes only manual rows and checks required fields
 * before the save's auxiliary-property validator; a change needs the transaction type's switch, a normal order and an
 * audited list; the warehouse picker lists the supply org's warehouses. B2: importing BOM sub-items opens the BOM
 * picker with the list's BOM and quantity, adds the picked sub-items as rows with their quantities, and is refused
 * without a BOM. B3: removing a component
 * replacement drops the replacement rows and resets the main row; setting one inserts the plan's replacement row after
 * the main row, as its child, on a list whose rows give no parent; issued replacement rows are kept.
 * B5: the update dialog needs a BOM expansion time, then updates the list it was opened from (a stepped BOM row) and shows it again.
 * B6: the first save of a new list adds its demand to the plan order it came from; saving again adds nothing.
 */
public class StockListFormsTest {

    private static String run(String script) {
        return Host.run(StockListFormsTest.class.getResourceAsStream(script));
    }

    @Test
    public void editFormRecalculatesDeletesManualRowsAndChecksRequiredFields() {
        String out = run("/b1-stock-edit.json");
        assertTrue(out, out.contains("pom_mftstock: demandqty[1] = 30"));
        assertTrue(out, out.contains("tip: 第1行分录不是手工新增。"));
        assertTrue(out, out.contains("pom_mftstock: stockentry: deleted row 1"));
        assertTrue(out, out.contains("tip: 第2行分录供货组织必填。"));
        assertTrue(out, out.contains("第2行分录物料启用辅助属性，“辅助属性”不允许为空。"));
        assertTrue(out, out.contains("tip: 事务类型未启用生产组件清单变更。生产工单业务状态不是正常。单据未审核。"));
        // the warehouse list holds the supply org's warehouses only; the picked one goes onto the row
        assertTrue(out, out.contains("F7 warehousefield: filter [id in (81)]"));
        assertTrue(out, out.contains("pom_mftstock: warehouseid[0] = WH-1"));
    }

    @Test
    public void bomSelectOpensPickerOrNeedsBom() {
        String out = run("/b2-bom-select.json");
        assertTrue(out, out.contains("show form: pom_bomquery (Modal) \"BOM\" params={bomIdStr=700, qty=10.0, useratio=1.0000}"));
        // the picked sub-items become new rows, the current row keeping its material
        assertTrue(out, out.contains("pom_mftstock: materialid[2] = 502"));
        assertTrue(out, out.contains("pom_mftstock: qtydenominator[2] = 2"));
        assertTrue(out, out.contains("pom_mftstock: demandqty[2] = 15"));
        assertTrue(out, out.contains("pom_mftstock: materialid[3] = 501"));
        assertTrue(out, out.contains("tip: 组件清单bom为空，请检查。"));
    }

    @Test
    public void replacementRemovedAndKeptWhenIssued() {
        String out = run("/b3-stock-replace.json");
        assertTrue(out, out.contains("tip: 第[1]行分录存在组件替代关系。"));
        assertTrue(out, out.contains("pom_mftstock: useratio[0] = 100"));
        assertTrue(out, out.contains("pom_mftstock: stockentry: deleted row 1"));
        assertTrue(out, out.contains("tip: 第[2]行分录已经发生领料或调拨业务。"));
        assertFalse(out, out.contains("error:"));
    }

    @Test
    public void replacementByGroupIdRemovedBesideAPlansRows() {
        String out = run("/b3-stock-replace-group.json");
        assertTrue(out, out.contains("pom_mftstock: newreplacegroupid[0] = null"));
        assertTrue(out, out.contains("pom_mftstock: stockentry: deleted row 1"));
        assertFalse(out, out.contains("error:"));
    }

    @Test
    public void replacementSetInsertsThePlansRowAfterTheMainRow() {
        String out = run("/b3-stock-replace-set.json");
        assertTrue(out, out.contains("show form: bos_listf7 (Modal) list of mpdm_replaceplan filter=[id in (300)]"));
        assertTrue(out, out.contains("pom_mftstock: replaceplanfield = 300"));
        assertTrue(out, out.contains("pom_mftstock: stockentry: added row 1"));
        assertTrue(out, out.contains("pom_mftstock: materialid[1] = HORN"));
        assertTrue(out, out.contains("pom_mftstock: qtynumerator[1] = 2"));
        assertTrue(out, out.contains("pom_mftstock: parentid[1] = 71"));
        assertFalse(out, out.contains("materialid[0] = HORN"));
    }

    @Test
    public void updateDialogNeedsTimeThenUpdatesList() {
        String out = run("/b5-stock-update-dialog.json");
        assertTrue(out, out.contains("error: “展BOM时间”不能为空。"));
        assertTrue(out, out.contains("operation updatestock: ok"));
        assertTrue(out, out.contains("materialid=M-501, materielmasterid=MAT-400, isbomextend=true, sourcetype=A, qtytype=C, qtynumerator=3"));
        assertTrue(out, out.contains("standqty=12, demandqty=12"));
        assertTrue(out, out.contains("- stockentry 71"));
        assertTrue(out, out.contains("operation refresh: ok"));
        assertFalse(out, out.contains("error: java"));
    }

    @Test
    public void firstSaveAddsDemandToPlanOrderOnce() {
        String out = run("/b6-stock-first-save.json");
        assertTrue(out, out.contains("entryentity 301: entrydroprequireqty=9 (was 5)"));
        assertTrue(out, out.contains("entryentity 301: entrydroprequireqty=9, seq=1"));
    }
}
