/*
 * Each test runs one JSON script through Host.run and checks the text log it prints. Checks look
 * for whole lines or fragments by substring, for single report rows through row, and for the WBS
 * picker lines through assertWbsPickerListsTheProjectsWbs. The first group has one script per
 * report job. The second group has one query rule per script, and one of those tests splits the
 * log at a step marker to read each step on its own. Tests share no state, and each reads only its
 * own script.
 */
package kd.bd.mpdm.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import host.Host;

/**
 * The reports of part 008 run from the host: E5 and E6 kitting reports, J1-J9 production and prop reports; then the rules
 * their queries rest on.
 */
public class ReportJobsTest {

    /**
     * The leading slash makes getResourceAsStream look the script up from the classpath root
     * instead of this class's package, so callers pass bare file names.
     */
    private String run(String script) {
        return Host.run(getClass().getResourceAsStream("/" + script));
    }

    /** The report row whose line holds the given text. */
    private static String row(String out, String text) {
        // This matches one whole row line, which starts with two spaces, a row index and a colon.
        // (?m) lets ^ and $ match at each line, and Pattern.quote keeps characters such as = or (
        // in the text literal. For example, row(out, "inbill=IN-001") returns that bill's line
        // with all its other columns.
        Matcher m = Pattern.compile("(?m)^  \\d+:.*" + Pattern.quote(text) + ".*$").matcher(out);
        // Asserting before group() means a missing row fails with the whole log as the message,
        // instead of group() throwing IllegalStateException. Only the first matching row is
        // returned.
        assertTrue(out, m.find());
        return m.group();
    }

    // ---- one test a job

    @Test
    public void e5KittingReportShowsTheRunByDateExportsAndReservesTheSelection() {
        String out = run("e5-kitting-cps-report.json");
        assertTrue(out, out.contains("report mpdm_kittingrptcps: 2 rows"));
        // On both checked rows the total is the sum of the day columns: 10 + 8 = 18 here and 10 +
        // 5 = 15 on the next row.
        assertTrue(out, row(out, "totaltype=需齐套数量").contains("totalqty=18 days_2=10 days_4=8"));
        assertTrue(out, row(out, "totaltype=可齐套数量").contains("totalqty=15 days_2=10 days_4=5"));
        // The shortage is demand less supply: 36.0 - 30.0 = 6.0.
        assertTrue(out, out.contains("shortagetotalentryentity[0]: tp_tomateriel=101 tp_tobaseunit=1 tp_demandqty=36.0 tp_totalsupplyqty=30.0 tp_toshortageqty=6.0"));
        // The pattern accepts any path without spaces and any 17 digits in the name, so only the
        // file name's shape is fixed.
        assertTrue(out, Pattern.compile("download: file:\\S+/缺料分析-\\d{17}-Ann\\.xlsx").matcher(out).find());
        assertTrue(out, out.contains("sheet 工单明细: 3 rows, first row 22 cells"));
        assertTrue(out, out.contains("sheet 供需明细: 2 rows, first row 30 cells"));
        assertTrue(out, out.contains("tip: 请先选择至少一条数据。"));
        // The reserve record ties balance 700 to order entry 21 for quantity 4. The two string
        // parts form a single line of the log.
        assertTrue(out, out.contains("msmod_reserve_record 4600000002: bal_obj=im_inv_realbalance, bal_id=700, bill_obj=pom_mftorder, "
                + "billentry_id=21, qty=4"));
        assertTrue(out, out.contains("KDBizException: 计划运算单号不存在。"));
    }

    @Test
    public void e6ShortageReportShowsTheRunByDateAndRefusesUnknownRunNumbers() {
        String out = run("e6-kitting-shortage-report.json");
        assertTrue(out, out.contains("report mpdm_kittingrptshort: 4 rows"));
        assertTrue(out, row(out, "totaltype=需求数量").contains("totalqty=36 days_2=20 days_4=16"));
        assertTrue(out, row(out, "totaltype=欠料数量").contains("totalqty=6 days_2=0 days_4=6"));
        // The cumulative shortage carries forward from day to day: 0 on day 2, then 0 + 6 = 6 on
        // day 4. It equals the per-day shortage here because day 2 has none.
        assertTrue(out, row(out, "totaltype=累计欠料数量").contains("totalqty=6 days_2=0 days_4=6"));
        // The filter is compared exactly as printed, so the order and wording of its three
        // conditions are part of the check.
        assertTrue(out, out.contains("list of mpdm_kittinganalysis filter=[org.id = 1, planopnumber.id != 0, productiondomain = 'A']"));
        assertTrue(out, out.contains("mpdm_kittingrptshort: head_cps_number = KA-002"));
        assertTrue(out, out.contains("mpdm_kittingrptshort: planopnumberid = 51"));
        assertTrue(out, out.contains("tip: 请先录入“生产组织”。"));
        // the single-shortage form lists the component rows of its material due on its date
        assertTrue(out, out.contains("shortentity: added row 0\n  mpdm_kittingrptshortsingle: sh_billno[0] = MO-2\n"));
        assertTrue(out, out.contains("sh_shortageqty[0] = 6\n"));
        // The unknown run number shows up as printed exception text inside the returned log rather
        // than escaping Host.run, which is why this check can read it.
        assertTrue(out, out.contains("KDBizException: 计划运算单号不存在。"));
    }

    @Test
    public void j1InboundRowsTraceTheDemandBillAndWbsPickerListsTheProjectsWbs() {
        String out = run("j1-production-inbound-detail.json");
        assertTrue(out, out.contains("report mpdm_productinstoredetail: 2 rows"));
        assertTrue(out, row(out, "inbill=IN-001").contains("requirebillno=SO-01 requirebillseq=2"));
        assertTrue(out, row(out, "inbill=IN-002").contains("requirebillno=SO-02 requirebillseq=3"));
        // Searching the whole log for IN-003 shows that bill is left out of every row, not just
        // the two rows checked.
        assertFalse(out, out.contains("IN-003"));
        assertWbsPickerListsTheProjectsWbs(out, "head_wbs");
        assertTrue(out, out.contains("(“生产组织”不能为空。)"));
    }

    @Test
    public void j2OrderExecutionDrillsDownToTheOrder() {
        String out = run("j2-order-execute-detail.json");
        // The style rule is checked as the text the host prints for it, including the threshold
        // and the colour.
        assertTrue(out, out.contains("cell style e_finishrate #FD6C6A when e_finishrate < 100"));
        assertTrue(out, out.contains("show form: pom_mftorder (MainNewTabPage) params={pkId=1001}"));
        assertTrue(out, out.contains("tip: 工单数据已被删除，请重新查询。"));
        assertTrue(out, out.contains("F7 producedept: filter [id in (31)]"));
        assertTrue(out, out.contains("“计划开工日期”不能为空。"));
        // the outsourcing variant drills down to the outsourcing order
        assertTrue(out, out.contains("show form: om_mftorder (MainNewTabPage) params={pkId=2002}"));
        // and its business-type picker offers the outsourcing types only
        assertTrue(out, out.contains("F7 biztype: [51,52] is not in the selection list"));
        assertTrue(out, out.contains("mpdm_orderexecutedetail: biztype = 1 rows"));
        assertWbsPickerListsTheProjectsWbs(out, "wbs");
    }

    @Test
    public void j3MaterialDifferenceChecksTheFinishRange() {
        String out = run("j3-material-difference.json");
        assertTrue(out, out.contains("cell style e_difference #FD6C6A when e_difference > 0"));
        assertTrue(out, out.contains("params={pkId=1002}"));
        assertTrue(out, out.contains("F7 producedept: filter [id in (31)]"));
        assertTrue(out, out.contains("最早计划完工日期不能早于最早计划开工日期。"));
        // the outsourcing variant drills down to the outsourcing order
        assertTrue(out, out.contains("show form: om_mftorder (MainNewTabPage) params={pkId=2002}"));
        assertWbsPickerListsTheProjectsWbs(out, "wbs");
    }

    @Test
    public void j4RequirementDetailStylesNegativeIssueColumns() {
        String out = run("j4-order-require-detail.json");
        assertTrue(out, out.contains("cell style stock_actissueqty #FF0000 when stock_iscannegative = true"));
        assertTrue(out, out.contains("report mpdm_mftorderrequiredetail: 2 rows"));
        assertTrue(out, out.contains("(“业务状态”不能为空。“任务状态”不能为空。)"));
        assertWbsPickerListsTheProjectsWbs(out, "head_wbs");
    }

    @Test
    public void j5IssueSummaryFiltersTheDepartmentPicker() {
        String out = run("j5-issue-summary.json");
        assertTrue(out, out.contains("cell style e_ratio #FD6C6A when e_ratio < 100"));
        assertTrue(out, out.contains("params={pkId=1002}"));
        assertTrue(out, out.contains("F7 producedept: filter [id in (31)]"));
        assertTrue(out, out.contains("“汇总维度”不能为空。"));
        // the outsourcing variant drills down to the outsourcing order
        assertTrue(out, out.contains("show form: om_mftorder (MainNewTabPage) params={pkId=2002}"));
        assertWbsPickerListsTheProjectsWbs(out, "wbs");
    }

    @Test
    public void j6PropInboundRowsOfAuditedBills() {
        String out = run("j6-prop-inbound-detail.json");
        assertTrue(out, out.contains("report mpdm_propinstoredetail: 2 rows"));
        assertTrue(out, row(out, "inbill=IN-001").contains("materialnum=M-01 materialtoname=Frame"));
        assertTrue(out, row(out, "inbill=IN-001").contains("requirebillno=SO-01 requirebillseq=2"));
        assertFalse(out, out.contains("IN-003"));
        assertTrue(out, out.contains("(请填写“生产组织”。)"));
    }

    @Test
    public void j7PropOrderExecutionComputesQuantitiesAndSales() {
        String out = run("j7-prop-order-execute-detail.json");
        String first = row(out, "e_order=PO-001");
        // These checks run on the single PO-001 line, so every expected column must be in that
        // row, adjacent and in the printed order.
        assertTrue(first, first.contains("e_unreportqty=6 e_finishrate=40"));
        assertTrue(first, first.contains("e_totalqty=3 e_conversionrate=30"));
        assertTrue(first, first.contains("inwarehousestatus=B"));
        assertTrue(first, first.contains("e_customer=401 e_address=Main St 1 seq=1 e_saleremark=rush e_auxtotalqty=0 e_untotalqty=7"));
        assertTrue(out, row(out, "e_order=PO-002").contains("inwarehousestatus=C"));
        assertTrue(out, out.contains("(“计划开工日期”不能为空。)"));
    }

    @Test
    public void j8PropWipSumsComponentsStillInProcess() {
        String out = run("j8-prop-order-wip.json");
        assertTrue(out, out.contains("report mpdm_propwipsearch: 1 rows"));
        assertTrue(out, row(out, "moduleno=C-01").contains("wipqty=4 feedingqty=1 rejectedqty=1 sendingqty=6"));
        assertFalse(out, out.contains("C-02"));
        assertTrue(out, out.contains("“业务状态”不能为空。"));
    }

    @Test
    public void j9PropRequisitionRatesAndPlanTrace() {
        String out = run("j9-prop-order-requisition.json");
        String line = row(out, "moduleno=C-01");
        assertTrue(line, line.contains("demandbill=SO-01 demandrow=2 planbillno=PL-01 ass_quainwaqty=3"));
        assertTrue(line, line.contains("inwarebaseqty=4 ass_inwarebaseqty=3 uninwarebaseqty=6 ass_uninwarebaseqty=-3 completerate=40 issuerate=60 sendingqty=6"));
        assertFalse(out, out.contains("C-02"));
        assertTrue(out, out.contains("“单据状态”不能为空。"));
    }

    /** The WBS picker of a chosen project lists that project's WBS rows and refuses another project's. */
    private static void assertWbsPickerListsTheProjectsWbs(String out, String field) {
        // The filter must list exactly ids 901 and 902 in that order, and picking 903 must be
        // refused. Together these bind the picker to the chosen project's WBS.
        assertTrue(out, out.contains("F7 " + field + ": filter [id in (901,902)]"));
        assertTrue(out, out.contains("F7 " + field + ": [903] is not in the selection list"));
    }

    // ---- rules the reports rest on

    @Test
    public void inboundStatusFilterKeepsFullyStoredOrdersAndDepartmentsFallBackToTheOrg() {
        String out = run("rules-prop-order-exec-status.json");
        assertTrue(out, out.contains("report mpdm_proporderexec: 1 rows"));
        // PO-002 is the only row and its inbound status is C, so the status filter keeps this
        // order.
        assertTrue(out, row(out, "e_order=PO-002").contains("inwarehousestatus=C"));
        assertTrue(out, out.contains("F7 producedept: filter [id in (1)]"));
    }

    @Test
    public void requisitionShowsRowsWithoutQuantitiesWhenAsked() {
        String out = run("rules-prop-requisition-zero-rows.json");
        assertTrue(out, out.contains("report mpdm_propreqdetail: 2 rows"));
        // demandqty=0 on C-02 shows that a row without quantities is kept rather than dropped.
        assertTrue(out, row(out, "moduleno=C-02").contains("demandqty=0"));
    }

    @Test
    public void kittingReportShowsStockAndInTransitInTheirColumnsAndPicksOnlyReleasedOrders() {
        String out = run("rules-kitting-cps-columns-and-picking.json");
        assertTrue(out, row(out, "totaltype=需齐套数量").contains("invqty=4 wayqty=6"));
        // The message names MO-2 alone, and the assertFalse on "MO-1：" shows the other order
        // raised no message.
        assertTrue(out, out.contains("message: MO-2：计划状态不为“下达”。"));
        assertFalse(out, out.contains("MO-1："));
    }

    @Test
    public void inboundDetailKeepsBillsOfTheWholeEndDay() {
        String out = run("rules-prop-inbound-end-day.json");
        assertTrue(out, out.contains("report mpdm_propinstoredetail: 1 rows"));
        // A bill at 15:30 on the end date is still listed, so the end bound covers the whole day
        // and not just its start.
        assertTrue(out, row(out, "inbill=IN-001").contains("bizdate=2026-12-10 15:30:00"));
    }

    @Test
    public void severalOrderNumbersAreASetAndOneIsALowerBound() {
        String out = run("rules-prop-wip-order-numbers.json");
        // Splitting at the step-2 marker puts step 1's output in steps[0] and the rest in
        // steps[1]. The log must contain the marker for steps[1] to exist.
        String[] steps = out.split("== step 2");
        // Step 1 gives several order numbers and gets PO-001 and PO-003 but not PO-002 between
        // them, so the numbers act as a set, not a range.
        assertTrue(out, steps[0].contains("billno=PO-001") && steps[0].contains("billno=PO-003"));
        assertFalse(out, steps[0].contains("billno=PO-002"));
        // Step 2 gives one number and gets PO-002 and PO-003 but not PO-001, so a single number
        // acts as a lower bound that PO-001 falls below.
        assertTrue(out, steps[1].contains("billno=PO-002") && steps[1].contains("billno=PO-003"));
        assertFalse(out, steps[1].contains("billno=PO-001"));
    }
}
