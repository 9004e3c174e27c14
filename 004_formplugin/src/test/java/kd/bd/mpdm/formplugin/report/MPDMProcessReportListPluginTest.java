package kd.bd.mpdm.formplugin.report;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A10: on the report list, charge-against takes one row and checks the dialog's dates; backflush picking needs one
 * organisation; un-backflush refuses rows without picking bills and unaudits and deletes the picking bill of the others.
 */
public class MPDMProcessReportListPluginTest {

    private static final String OUT = Host.run(MPDMProcessReportListPluginTest.class.getResourceAsStream("/report-list-actions.json"));

    @Test
    public void chargeAgainstChecksRowsAndDates() {
        assertTrue(OUT, OUT.contains("message: 此操作应用只支持单条分录。"));
        assertTrue(OUT, OUT.contains("show form: mpdm_changeagainst (Modal) params={entrySeq=101}"));
        assertTrue(OUT, OUT.contains("KDBizException: 记账日期不能在源单日期之前。"));
        assertTrue(OUT, OUT.contains("success: 冲销完成。"));
    }

    @Test
    public void backflushPickingNeedsOneOrganisation() {
        assertTrue(OUT, OUT.contains("tip: 不支持生产组织不同时，执行【倒冲领料】。"));
        assertTrue(OUT, OUT.contains("show form: im_mdc_backflushform (MainNewTabPage) params={billnos=RPT-1, org=100, billType=pom_mftorderreport}"));
    }

    @Test
    public void unBackflushDeletesPickingBills() {
        assertTrue(OUT, OUT.contains("operation unbackflush: failed - 当前所选数据行都未倒冲，不支持反倒冲。"));
        assertTrue(OUT, OUT.contains("updated im_mdc_mftproorder 801: billstatus=A (was C)"));
        assertTrue(OUT, OUT.contains("deleted im_mdc_mftproorder 801"));
    }

    @Test
    public void unBackflushOfAProcessReportFindsTheOrderEntry() {
        String out = Host.run(getClass().getResourceAsStream("/report-list-process-unbackflush.json"));
        assertTrue(out, out.contains("operation unbackflush: ok\nupdated im_mdc_mftproorder 801: billstatus=A (was C)"));
    }

    /** A10 rule: charge-against with no row selected is refused like several rows. */
    @Test
    public void chargeAgainstRefusesAnEmptySelection() {
        String out = Host.run(getClass().getResourceAsStream("/report-list-charge-no-row.json"));
        assertTrue(out, out.contains("message: 此操作应用只支持单条分录。"));
    }
}
