package kd.bd.mpdm.formplugin.kitting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import host.Host;
import kd.bd.mpdm.common.kitting.util.KittingCaculateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * E1: a new kitting condition template lists the supply sources of group QT-SUPRES on opening; saved as it is, the
 * supply-scope rule refuses it.
 * E4: the kitting report shows a planning run's rows with their shortage and supply grids and reserves the selected
 * orders; its export writes the shortage, total and supply sheets from the report's grids; picking opens the push of the
 * released orders' component rows to the picking bill (pick apply: the requisition bill).
 * E1 save and default, E2 run (up to the licence check) and E3 dispatch follow.
 */
public class KittingAnalysisFormsTest {

    @Test
    public void newTemplateListsSupplySourcesUnticked() {
        String out = Host.run(getClass().getResourceAsStream("/e1-kitting-template-open.json"));
        assertTrue(out, out.contains("opened mpdm_kittinganalysiscon (BillView"));
        assertTrue(out, out.contains("supplyscopeentry: added row 0, 1"));
        // saving the template as opened: no source is ticked yet, so the supply-scope rule refuses it
        assertTrue(out, out.contains("operation save: failed"));
        assertTrue(out, out.contains("供应范围分录需至少有一行分录开启参与运算。"));
    }

    @Test
    public void exportWritesTheGridsToTheWorkbook() throws Exception {
        String out = Host.run(getClass().getResourceAsStream("/e4-kitting-report-export.json"));
        Matcher url = Pattern.compile("download: (\\S+)").matcher(out);
        assertTrue(out, url.find());
        assertTrue(out, url.group(1).endsWith("-王五.xlsx"));
        try (InputStream in = new FileInputStream(new java.io.File(new URI(url.group(1))));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertEquals("缺料明细", book.getSheetName(0));
            assertEquals(1, book.getSheet("缺料明细").getLastRowNum() + 1);
            XSSFRow total = book.getSheet("缺料汇总").getRow(1);
            assertEquals("M-02", total.getCell(0).getStringCellValue());
            assertEquals("螺母", total.getCell(1).getStringCellValue());
            assertEquals("个", total.getCell(2).getStringCellValue());
            assertEquals("5.50", total.getCell(3).getStringCellValue());
            assertEquals("2.00", total.getCell(5).getStringCellValue());
            assertEquals("供应商", book.getSheet("供需明细").getRow(0).getCell(22).getStringCellValue());
        }
    }

    @Test
    public void templateSavesWithOneSourceTickedAndBecomesTheDefault() {
        String out = Host.run(getClass().getResourceAsStream("/e1-kitting-template-save.json"));
        assertTrue(out, out.contains("仓库设置不是全部仓库，请至少录入一行库存范围分录。"));
        assertTrue(out, out.contains("supplyscopeentry 4000000005: seq=2, kittingoperation=true, datasourceid=11"));
        assertTrue(out, out.contains("error: 齐套分析条件模板TPL-1，已设置为默认，请勿重复操作。"));
        assertTrue(out, out.contains("error: 已审核才能设置默认。"));
        // another default of the same org is cleared once the person confirms
        assertTrue(out, out.contains("updated mpdm_kittinganalysiscon 4000000003: isdefault=1 (was null)"));
        assertTrue(out, out.contains("updated mpdm_kittinganalysiscon 4000000001: isdefault=0 (was 1)"));
    }

    @Test
    public void setDefaultWithNoRowSelectedAsksForOneRow() {
        String out = Host.run(getClass().getResourceAsStream("/e1-kitting-template-default-unselected.json"));
        assertTrue(out, out.contains("operation fault: ok\n  error: 设置默认只能单行操作。"));
    }

    @Test
    public void analysisRunNeedsASavedBillAndStopsAtTheLicenceCheck() {
        String out = Host.run(getClass().getResourceAsStream("/e2-e3-kitting-run-dispatch.json"));
        assertTrue(out, out.contains("tip: 请先保存齐套分析结果。"));
        assertTrue(out, out.contains("planbegintime[1] = 2026-12-21"));
        // rows without a priority are ranked by their orders' plan start, the later first
        assertTrue(out, out.contains("priority[0] = 20\n  mpdm_kittinganalysis: priority[1] = 10"));
        assertTrue(out, out.contains("tip: 已经进行齐套分析的分录不能被删除。"));
        assertTrue(out, out.contains("operation save: ok\nerror: kd.bos.exception.KDBizException: 您没有购买高级计划的特性许可，不能进行齐套分析。"));
        // conditions the template's save rules refuse show the rules' message
        assertTrue(out, out.contains("operation settemplate: ok\n  error: 仓库设置不是全部仓库，请至少录入一行库存范围分录。"));
        // the conditions saved as a template take the template's code rule
        assertTrue(out, out.contains("success: 设置成功。\nsaved mpdm_kittinganalysiscon 4100000015: status=C, enable=1, org=ORG-1, cpstype=A, isdefault=1, stocksetup=1, number=KAC-0002"));
    }

    @Test
    public void rowsOfOrdersOfTwoBillTypesBothGetAPriority() {
        String out = Host.run(getClass().getResourceAsStream("/e2-kitting-priority-mixed.json"));
        assertTrue(out, out.contains("priority[0] = 20\n  mpdm_kittinganalysis: priority[1] = 10")
                || out.contains("priority[0] = 10\n  mpdm_kittinganalysis: priority[1] = 20"));
        assertTrue(out, out.contains("planbegintime[1] = 2026-12-22"));
    }

    @Test
    public void dispatchDialogSchedulesTheCalculationJob() {
        String out = Host.run(getClass().getResourceAsStream("/e2-e3-kitting-run-dispatch.json"));
        assertTrue(out, out.contains("error: 重复运算选择时，时间重复类型不能为空。"));
        assertTrue(out, out.contains("return data: {op=0, predtime=-1, daysofweek=[1], daysofmon=[], repeat=true, repeattype=0"));
        assertTrue(out, out.contains("saved mpdm_kittingschbasedata 4100000013: runningtype=0, predtime=-1, repeattype=0, repeat=true, daysofweek=1, kittingid=4100000001"));
        assertTrue(out, out.contains("repeatmode=ByWeeks, period=1, weekdaysexp=1"));
        // the job runs at once and meets the same licence check
        assertTrue(out, out.contains("ran: failed: 您没有购买高级计划的特性许可，不能进行齐套分析。"));
        assertTrue(out, out.contains("success: 获取任务分发成功。"));
        // an automatic run at its set time replaces the job's plan; an abandoned dialog dispatches nothing
        assertTrue(out, out.contains("updated mpdm_kittingschbasedata 4100000013: runningtype=1 (was 0) predtime=30 (was -1)"));
        assertTrue(out, out.endsWith("return data: {op=2}\n  closed mpdm_kittingschseting\n"));
    }

    @Test
    public void reportShowsTheRunsRowsAndReservesTheSelectedOrders() {
        String out = Host.run(getClass().getResourceAsStream("/e4-kitting-report-actions.json"));
        assertTrue(out, out.contains("report mpdm_kittinganalysisrpt: 2 rows"));
        assertTrue(out, out.contains("2: e_billid=2 e_billentryid=21 e_billno=MO-2 e_billrow=1 e_material=100 e_unit=1 e_cpsqty=8 "
                + "supplyqty=10 shortageqty=6 inventorysupplyqty=4 intransitqty=6 latestsupplydate=2026-12-08 isexsitkeypart=true"));
        // the shortage total sums the component over both orders; the supply detail lists the run's supply row
        assertTrue(out, out.contains("tp_tomateriel=101 tp_tobaseunit=1 tp_demandqty=36.0 tp_totalsupplyqty=30.0 tp_toshortageqty=6.0"));
        assertTrue(out, out.contains("sp_suordernumber=MO-2 sp_eorderseq=1 sp_sumateriel=100"));
        assertTrue(out, out.contains("tip: 请先选择至少一条数据。"));
        assertTrue(out, out.contains("success: 预留成功。"));
        assertTrue(out, out.contains("tip: “物料”为必选维度。"));
        // only short components once the person asks for them
        String shortOnly = out.substring(out.indexOf("displayshortage = true"));
        assertTrue(shortOnly, shortOnly.contains("shortagedetailentryentity: added row 0\n"));
        assertTrue(shortOnly, shortOnly.contains("dt_deordernumber=MO-2"));
    }

    @Test
    public void pickingPushesTheReleasedOrdersStockRowsToTheBillOfItsKind() {
        String out = Host.run(getClass().getResourceAsStream("/e4-kitting-report-actions.json"));
        assertTrue(out, out.contains("message: 生产工单领料失败。 (生产工单“MO-2 ”第1行分录，计划状态不为“下达”。"));
        String pick = "show form: mft_botp_convertop (Modal) \"下推\" params={opparam={\"appId\":\"pom\",\"bills\":[{\"entityNumber\":\"";
        String rows = "\"selectedRows\":[{\"entryEntityKey\":\"stockentry\",\"entryPrimaryKeyValue\":43001,\"primaryKeyValue\":4300000001,"
                + "\"rowKey\":0},{\"entryEntityKey\":\"stockentry\",\"entryPrimaryKeyValue\":43002,\"primaryKeyValue\":4300000001,\"rowKey\":0}]}}";
        assertTrue(out, out.contains("operation picking: ok\n  " + pick + "im_mdc_mftproorder\",\"rules\""));
        assertTrue(out, out.contains("operation pickapply: ok\n  " + pick + "im_mdc_mftomreqapplybill\",\"rules\""));
        assertTrue(out, out.contains(rows));
        assertFalse(out, out.contains("43011"));
    }

    @Test
    public void behindTheLicenceTheRunPreparesThePlanAndItsParameters() {
        // begins behind the licence check: the plan and parameters the calculation hands to the planning app
        Host.run(getClass().getResourceAsStream("/e2-kitting-behind-licence.json"));
        DynamicObject analysis = BusinessDataServiceHelper.loadSingle(4100000001L, "mpdm_kittinganalysis");
        DynamicObject plan = KittingCaculateUtil.getPlanproDynamicObject(analysis);
        assertEquals("YS_POM_QTFX-001", plan.getString("number"));
        assertEquals(2, plan.getDynamicObjectCollection("scentryentity").size());
        assertEquals("YS_QTFX-001", plan.getDynamicObjectCollection("orgentryentity").get(0).getDynamicObject("entryinvstrategy").getString("number"));
        Map<String, Object> params = KittingCaculateUtil.getUpdateParamsMap(analysis, plan.getLong("id"));
        assertEquals("[{resourceregisters=12, entryisscmrpoperat=true}, {resourceregisters=11, entryisscmrpoperat=false}]",
                String.valueOf(params.get("scentryentity")));
        assertTrue(String.valueOf(params.get("orgentryentity")).contains("stocksetupentry=[{stockindex=0, supplypriority=1, stockorg=1, stocknumber=0}]"));
    }
}
