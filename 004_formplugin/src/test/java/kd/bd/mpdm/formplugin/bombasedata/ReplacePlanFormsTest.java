package kd.bd.mpdm.formplugin.bombasedata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * D1–D4 and D6–D8: the replace-plan forms, their import, the batch replacement on BOMs, the run-log list, the
 * advanced-replacement initialisation and the replace-by-quantity and benchmark pickers, each run from the host.
 */
public class ReplacePlanFormsTest {

    private static String run(String script) {
        return Host.run(ReplacePlanFormsTest.class.getResourceAsStream("/" + script));
    }

    @Test
    public void submitNeedsTheRatiosOfAllPrioritiesToMakeAHundred() {
        String out = run("d1-replace-plan-submit.json");
        assertTrue(out, out.contains("unit[0] = pcs"));
        assertTrue(out, out.contains("替代比例之和“90%”不等于“100%”，请修改。"));
        assertTrue(out, out.contains("operation submit: ok"));
        assertTrue(out, out.contains("repmaterentry 100003: seq=1, reppriority=1, isrep=true, repmaterial=M-101"));
    }

    @Test
    public void stepQuantityPageFollowsTheFocusedReplacementRow() {
        String out = run("d1-replace-plan-steps.json");
        assertTrue(out, out.contains("tip: 请先录入替代物料编码."));
        assertTrue(out, out.contains("替代物料分录第1行,用量类型为阶梯时,阶梯用量分录不能为空。"));
        // a step row starts where the last one ended and takes the focused row's material
        assertTrue(out, out.contains("entrymaterial_qty = M-101"));
        assertTrue(out, out.contains("qtyentry 100004: seq=1, qtyentrybatchstartqty=0, qtyentrybatchendqty=1"));
    }

    @Test
    public void importResolvesMaterialsToTheirProductionInfoAndRefusesOtherRows() {
        String out = run("d2-replace-plan-import.json");
        assertTrue(out, out.contains("row 1: imported"));
        assertTrue(out, out.contains("mainmaterentry 100002: seq=1, material=M-100"));
        assertTrue(out, out.contains("row 2: cancelled: 只能导入“暂存”状态的数据。"));
        // the material has production info only in another org
        assertTrue(out, out.contains("row 3: cancelled: 物料编码“M-102”不存在组织“ORG-1”下对应的物料生产信息。"));
        // a version named under the row's version rule is found; another name is refused
        assertTrue(out, out.contains("row 4: imported"));
        assertTrue(out, out.contains("material=M-100, bomversion=V-100-1, priority=0"));
        assertTrue(out, out.contains("row 5: cancelled: 物料编码“M-100”不存在“主物料编码加版本号加版本规则”对应的版本号“V9”。"));
    }

    @Test
    public void batchAddRunsTheReplacementToItsLogAndReleasesThePlan() {
        String out = run("d3-replace-batch-add.json");
        assertTrue(out, out.contains("tip: 替代方案“RP-2”的主物料分录中未勾选“替代主料”。"));
        assertTrue(out, out.contains("filter=[entry.id in (5000000011,5000000021)]"));
        assertTrue(out, out.contains("list of mpdm_replaceplan_log filter=[entryentity.replaceplan in (3000000001)]"));
        assertTrue(out, out.contains("show form: mpdm_replaceplanreport (Modal) params={bizOrgId=1, pkIds=[3000000001]}"));
        assertTrue(out, out.contains("runstatus=B, calculatepro=0, biztype=A"));
        assertTrue(out, out.contains("bomnumber=BOM-2, bomentryseq=1, entrymaterialid=100, exectimelong=0, entryexecstatus=A"));
        // progress advances with each group of the log
        assertTrue(out, out.contains("calculatepro=99 (was 50)"));
        // the run released the plan: a second run of the same plan starts and ends
        assertFalse(out, out.contains("该替代方案存在正在执行的数据"));
        assertTrue(out, out.contains("return data: [5000000001/entry:5000000011]"));
        assertTrue(out, out.contains("runstatus=C (was B) calculatepro=100 (was 99)"));
        // opened from the formula app, the run picks formula entries and logs them as formula work
        out = run("d3-replace-formula-add.json");
        assertTrue(out, out.contains("list of fmm_programe_matent_f7 filter=[groupentity.id in (6000000011,6000000021)]"));
        assertTrue(out, out.contains("biztype=B"));
        assertTrue(out, out.contains("programenumber=PF-2"));
        // the run log shows its state and opens the BOM of an entry
        out = run("d3-replace-log-form.json");
        assertTrue(out, out.contains("labelap: 运行成功"));
        assertTrue(out, out.contains("show form: pdm_mftbom (MainNewTabPage) pk=5000000002 VIEW"));
        assertTrue(out, out.contains("labelap: 运行失败"));
    }

    @Test
    public void logListHidesTheOtherModesColumnAndOpensTheBomOfTheEntry() {
        String out = run("d4-replace-log-list.json");
        assertTrue(out, out.contains("columns: billno runstatus bomnumber entryexecstatus"));
        assertTrue(out, out.contains("show form: pdm_mftbom (MainNewTabPage) pk=5000000002 VIEW"));
        assertTrue(out, out.contains("columns: billno runstatus programenumber entryexecstatus"));
    }

    @Test
    public void initialisationMovesReplacementRowsIntoTheMainEntry() {
        String out = run("d6-advance-init.json");
        assertTrue(out, out.contains("tip: 未完成初始化，不允许进行操作。"));
        assertTrue(out, out.contains("tip: 未设置替代方案字段升级设置分录数据，不允许执行初始化操作。"));
        assertTrue(out, out.contains("repentryfieldnumber=reppriority, repentryfieldname=reppriority, mainentryfieldnumber=priority"));
        // preset rows stay; a row the person added goes
        assertTrue(out, out.contains("tip: 第“1”行分录为系统预置数据，不允许删除。"));
        assertTrue(out, out.contains("entryentity: deleted row 14"));
        assertTrue(out, out.contains("success: 初始化成功。"));
        assertTrue(out, out.contains("priority=2, entryinvaliddate=2999-12-31, isreplace=true, material=M-102"));
        assertTrue(out, out.contains("- repmaterentry 3000000022"));
        assertTrue(out, out.contains("initstatus=C (was A)"));
    }

    @Test
    public void replaceByQuantityPickersFollowTheMaterialAndItsBom() {
        String out = run("d7-replace-by-qty-pickers.json");
        assertTrue(out, out.contains("tip: 物料未关联可用BOM。"));
        assertTrue(out, out.contains("F7 bomid: 610 is not in the selection list"));
        assertTrue(out, out.contains("F7 replacemateriel: filter [id in (402)]"));
        assertTrue(out, out.contains("replacemateriel[0] = C-402"));
        assertFalse(out, out.contains("replacemateriel[0] = C-403"));
    }

    @Test
    public void benchmarkPickerOffersOnlyClassBMainMaterialsOfThePlan() {
        String out = run("d8-benchmark-picker.json");
        assertTrue(out, out.contains("F7 replacematerial: filter [masterid.id in (100)]"));
        assertTrue(out, out.contains("F7 replacematerial: 201 is not in the selection list"));
        assertTrue(out, out.contains("replacematerial = M-100"));
    }
}
