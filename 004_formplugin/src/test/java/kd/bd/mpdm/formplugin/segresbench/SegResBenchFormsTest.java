package kd.bd.mpdm.formplugin.segresbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import host.Host;

/**
 * F1-F4, F6-F8: the split/restructure data-entry forms, the workbench, executing a split with its progress page and
 * log, the log's rollback, and the preset-row protection of the two configurations.
 */
public class SegResBenchFormsTest {

    private String run(String script) {
        return Host.run(getClass().getResourceAsStream(script));
    }

    private static int count(String text, String part) {
        int n = 0;
        for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1)) {
            n++;
        }
        return n;
    }

    /**
     * F1: entered split quantities are totalled on the before row; a row or total beyond the separable quantity is
     * refused; the new-entry button adds a row that copies the selected order row and takes the quantity left.
     */
    @Test
    public void splitQuantitiesAreCheckedAndTotalled() {
        String out = run("/f1-segres-entry.json");
        assertTrue(out, out.contains("tip: 请先选择一行分割前或改制前的生产工单分录，再新增分割后或改制后的工单信息。"));
        assertTrue(out, out.contains("pom_segmentation_product: totalseparableqty[0] = 6"));
        // 12 > 10 separable: the old value comes back
        assertTrue(out, out.contains("tip: 可分割改制数量超出或不足，请修改。"));
        // 6 + 5 > 10: the row is reset to 0
        assertTrue(out, out.contains("tip: 当前输入数量将导致总计分割改制数量超出可分割改制数量上限，请修改。"));
        assertTrue(out, out.contains("pom_segmentation_product: totalseparableqty[0] = 10"));
        // the new-entry button adds an after-split row filled from the selected before-split order row
        assertTrue(out, out.contains("endsegment: added row 2"));
        assertTrue(out, out.contains("pom_segmentation_product: splitorderno[2] = MO-001"));
        assertTrue(out, out.contains("pom_segmentation_product: splitmftmaster[2] = M-501"));
        // deleting a row gives its quantity back; a new row then takes what is left
        assertTrue(out, out.contains("endsegment: deleted row 1\n  pom_segmentation_product: totalseparableqty[0] = 6"));
        assertTrue(out, out.contains("splitqty[2] = 4\n  pom_segmentation_product: totalseparableqty[0] = 10"));
    }

    /** F1: a feed row of an after-restructure order row takes the chosen material's master and unit, and loses them again;
     *  its WBS list holds its project's. */
    @Test
    public void feedRowFollowsItsMaterial() {
        String out = run("/f1-restructure-feed.json");
        assertTrue(out, out.contains("pom_restructure_product: feedmftmaster[0] = M-502"));
        assertTrue(out, out.contains("pom_restructure_product: feedmaterialunitid[0] = pcs"));
        assertTrue(out, out.contains("pom_restructure_product: feedmaterialunitid[0] = null"));
        // its WBS is chosen after its material, among its project's
        assertTrue(out, out.contains("tip: 请先录入组件编码。"));
        assertTrue(out, out.contains("F7 feedwbs: filter [id in (72)]"));
    }

    /** F2: the layout saved on the F8 form rules the workbench: its visible preset tab opens first, a hidden page does
     *  not, and each tab embeds its form or list once. */
    @Test
    public void workbenchEmbedsEachTabOnce() {
        String out = run("/f2-segres-workbench.json");
        int open = out.indexOf("== step 7");
        assertTrue(out, out.substring(0, open).contains("show form: mpdm_segres_progress (InContainer)"));
        assertFalse(out, out.contains("list of pom_segres_log_order"));
        assertEquals(out, 1, count(out, "list of pom_segmentation_product"));
    }

    /** F3: the cost-carry warehouse is required for an order row with downstream bills; once set, the split writes pom_segresbill rows. */
    @Test
    public void splitWritesSegResBillsOnceCostFieldsAreFilled() {
        String out = run("/f3-segres-execute.json");
        assertTrue(out, out.contains("tip: 工单信息第2行需录入“成本结转仓库”。"));
        assertEquals(out, 1, count(out, "operation dosegmentation: ok"));
        assertTrue(out, out.contains("show form: mpdm_segres_progress (Modal)"));
        assertTrue(out, out.contains("segmentrestructurtype=C"));
        assertTrue(out, out.contains("pbrestructurqty=6, pbrestructurbaseqty=6"));
        assertTrue(out, out.contains("pbrestructurqty=4, pbrestructurbaseqty=4"));
        assertTrue(out, out.contains("billno=SR-0002"));
    }

    /**
     * F3-F5: a product restructure with a return and a feed row runs through its job: the new order's component list
     * gets both rows (the feed material's plan gives its require type), the return row a return order, the log its row.
     */
    @Test
    public void restructureWithReturnAndFeedRowsRunsThroughTheJob() {
        String out = run("/f3-restructure-chain.json");
        assertTrue(out, out.contains("extrafeedstockentry 100023: extmftmaterial=602, extmaterial=M-502"));
        assertTrue(out, out.contains("+ stockentry 100037: seq=1, materialid=601"));
        assertTrue(out, out.contains("issuemode=A, srcsegresentry=true, entryrequiretype=77"));
        assertTrue(out, out.contains("saved im_mdc_mftreturnorder 100040"));
        assertTrue(out, out.contains("segresbillno=SR-0001, orderbillno=MO-001, orderid=9001, neworderid=100030, status=A"));
        assertTrue(out, out.contains("updated pom_segresbill 100021: billstatus=C (was B)"));
    }

    /** F3 rule: the saved bills' separable quantity is checked against the order's; a change refuses the split and refreshes. */
    @Test
    public void changedSeparableQuantityRefusesTheSplit() throws IOException {
        String script = read("/f3-segres-execute.json").replace("\"rptqty\": 0.0", "\"rptqty\": 2.0");
        String out = Host.run(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        assertTrue(out, out.contains("保存分割改制单失败：工单MO-001第1行：可分割/改制数量有变，已为您更新，请重新执行分割/改制。"));
        assertTrue(out, out.contains("operation dorefresh: ok"));
        assertFalse(out, out.contains("saved pom_segresbill"));
    }

    /** F3 rule: a restructured row of a lot-managed material needs its batch number; with it, the restructure writes a type A bill. */
    @Test
    public void restructureRequiresTheBatchOfALotManagedMaterial() {
        String out = run("/f3-segres-restruct.json");
        int fixed = out.indexOf("== step 3");
        assertTrue(out, out.substring(0, fixed).contains("改制后工单信息第1行“批号”必录。"));
        assertTrue(out, out.contains("operation dorestruc: ok"));
        assertTrue(out, out.contains("saved pom_segresbill 100001: billstatus=A, segmentrestructurtype=A"));
        assertTrue(out, out.contains("show form: mpdm_segres_progress (Modal)"));
    }

    /** F3 rule: a multi-configuration material whose configured code is filled in is restructured. */
    @Test
    public void restructureTakesAFilledConfiguredCode() throws IOException {
        String script = read("/f3-segres-restruct.json")
                .replace("\"name\": \"Shaft\"}", "\"name\": \"Shaft\", \"configproperties\": \"2\"}], \"bd_configuredcode\": [{\"id\": 901, \"number\": \"CFG-1\"}")
                .replace("\"splitqty\": 10.0,", "\"splitqty\": 10.0, \"splitconfiguredcode\": 901,");
        String out = Host.run(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        assertFalse(out, out.contains("需录入“配置号”"));
        assertTrue(out, out.contains("paconfiguredcode=CFG-1"));
    }

    /** F4: the progress page dispatches the job, which submits and audits the bills and logs each failure; the log opens. */
    @Test
    public void progressPageRunsTheJobAndOpensItsLog() {
        String out = run("/f4-segres-progress.json");
        assertTrue(out, out.contains("error: 分割改制执行出错，缺少任务参数"));
        assertTrue(out, out.contains("progress progressbarap: 100%"));
        assertTrue(out, out.contains("closed mpdm_segres_progress"));
        assertTrue(out, out.contains("show form: pom_segres_log_order (MainNewTabPage)"));
        assertTrue(out, out.contains("billstatus=B (was A)"));
        assertEquals(out, 2, count(out, "row: fstatus=B fdesc=分割改制微服务SplitNewOrderService执行异常：第1行分录“产品类型”不是主产品"));
        assertTrue(out, out.contains("pom_segres_log_order: taskstatus = 4"));
        assertTrue(out, out.contains("updated pom_segres_log_order 100023:\n  + entryentity"));
    }

    /** F6: the log and its list link to the new order; rollback removes the downstream bills of failed rows; delete is blocked by them. */
    @Test
    public void logRollbackRemovesDownstreamBillsOfFailedRows() {
        String out = run("/f6-segres-log.json");
        // from the log's row and from the log list's entry row
        assertEquals(out, 2, count(out, "show form: pom_mftorder (MainNewTabPage) pk=9001 VIEW"));
        assertTrue(out, out.contains("error [2]: 存在下游单据，不能删除。"));
        assertTrue(out, out.contains("message: 没有异常数据，无需回滚。"));
        assertTrue(out, out.contains("operate exprollback on pom_segres_log_order: success, success ids [50]"));
        assertTrue(out, out.contains("deleted pom_mftorder 100001"));
        // a pushed order that was only saved (status A) is deleted as it is
        assertTrue(out, out.contains("deleted pom_mftorder 100005"));
        assertFalse(out, out.contains("deleted pom_mftorder 100003"));
    }

    /** F6: the log of a task that no longer exists is marked failed. */
    @Test
    public void logOfAPurgedTaskIsMarkedFailed() {
        String out = run("/f6-segres-log-purged-task.json");
        assertTrue(out, out.contains("pom_segres_log_order: taskstatus = 2"));
        assertFalse(out, out.contains("error:"));
    }

    /** F7: a new configuration holds the preset rows; preset rows and preset bills can't be deleted. */
    @Test
    public void instructionConfigurationProtectsPresetRows() {
        String out = run("/f7-segres-config.json");
        assertTrue(out, out.contains("当前选择分录第“1”行为预置数据，不允许删除。"));
        assertTrue(out, out.contains("当前选择分录第“3”行为预置数据，不允许删除。"));
        assertTrue(out, out.contains("error [1]: 单据“CFG-1”为预置数据，不允许删除。"));
        assertTrue(out, out.contains("error [2]: 单据“CFG-2”的分录第“2”行为预置数据，不允许删除。"));
        assertTrue(out, out.contains("deleted mpdm_segmentresconfig 3"));
    }

    /** F8: preset layout rows and preset workbench bills can't be deleted; other rows can. */
    @Test
    public void workbenchLayoutProtectsPresetRows() {
        String out = run("/f8-segres-workbench-config.json");
        assertTrue(out, out.contains("tip: 当前选择分录第“1”行为预置数据，不允许删除。"));
        assertTrue(out, out.contains("workbenchlayout: deleted row 1"));
        assertTrue(out, out.contains("error [1]: 单据“WB-1”的分录第“1”行为预置数据，不允许删除。"));
        assertTrue(out, out.contains("error [2]: 单据“WB-2”为预置数据，不允许删除。"));
        assertTrue(out, out.contains("deleted mpdm_workbench 3"));
    }

    private String read(String resource) throws IOException {
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
