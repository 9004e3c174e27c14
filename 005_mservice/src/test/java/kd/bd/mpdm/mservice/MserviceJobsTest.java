package kd.bd.mpdm.mservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * The app's services, distributed-transaction branches, start and tasks, each run from the host the way the platform
 * or another app starts them (jobs K1–K11).
 */
public class MserviceJobsTest {

    private static String run(String script) {
        return Host.run(MserviceJobsTest.class.getResourceAsStream("/" + script));
    }

    @Test
    public void appStartsThroughItsStarterAndGoesOnWithoutTheOptionalSubService() {
        String out = run("k5-programme-service.json");
        assertTrue(out, out.contains("MpdmNodeAppServiceStarter-inited"));
        assertTrue(out, out.contains("failed to init service: kd.qmc.qcbd.mservice.appstart.QcbdAppStarter"));
    }

    @Test
    public void orderServiceInvalidatesDraftOrdersAndClosesAuditedEntries() {
        String out = run("k1-order-service.json");
        assertTrue(out, out.contains("answer: {\"21\":{\"success\":\"true\""));
        assertTrue(out, out.contains("\"11\":{\"success\":\"true\""));
        // a part of an open order: its entry and the entry's child go, by raw SQL on the order's entry table
        assertTrue(out, out.contains("\"31\":{\"success\":\"true\""));
        assertTrue(out, out.contains("updated pom_mftorder 3:\n  - treeentryentity 31\n  - treeentryentity 32\n"));
        assertTrue(out, out.contains("== step 2: service\nanswer: {}"));
        // the entries left hold seq 3 alone: a new entry takes the first free seq
        assertTrue(out, out.contains("== step 3: service\nanswer: 1"));
    }

    @Test
    public void orderServiceSplitsEntriesAndRefusesTooLargeQuantities() {
        String out = run("k1-split-order.json");
        assertTrue(out, out.contains("answer: {\"detail\":[{\"11\":\"\"},{\"21\":\"生产工单第1行分录拆分数量合计不能大于等于工单数量;"
                + "拆分分录第2行拆分数量不满足可拆分数量，拆分失败。\"}]}"));
        assertTrue(out, out.contains("treeentryentity 11: qty=6 (was 10)"));
        assertTrue(out, out.contains("saved pom_mftorder_splitlog "));
        assertFalse(out, out.contains("updated pom_mftorder 2"));
    }

    @Test
    public void splitKeepsTheLimitRatesOfTheRemainingQuantityInAWholeUnit() {
        String out = run("k1-split-order-limits.json");
        // 6 left with rates of 10% in a unit of precision 0: 6.6 and 5.4 round to 7 and 5
        assertTrue(out, out.contains("inwarmax=7 (was null) inwarmin=5 (was null) repmaxqty=7 (was null) repminqty=5 (was null)"));
    }

    @Test
    public void stockServiceRecomputesQuantitiesFromTheOrderEntry() {
        String out = run("k2-stock-service.json");
        assertTrue(out, out.contains("stockentry 211: standqty=20 (was null) demandqty=20"));
        assertTrue(out, out.contains("stockentry 212: standqty=2 (was null)"));
        assertTrue(out, out.contains("stockentry 221: standqty=5 (was null)"));
        // a component list whose order entry is gone is reported, not saved
        assertTrue(out, out.contains("answer: {\"23\":"));
        assertFalse(out, out.contains("updated pom_mftstock 23"));
    }

    @Test
    public void stockServiceExpandsTheOrdersFormulaRowsValidAtItsBomDate() {
        String out = run("k2-formula-stock.json");
        assertTrue(out, out.contains("programme=P300, orderentryid=11"));
        assertTrue(out, out.contains("progentryid=3001, isbomextend=false, materialunitid=KG, materialid=M-410"));
        assertTrue(out, out.contains("qtytype=A, qtynumerator=0.5, qtydenominator=1") && out.contains("standqty=5, demandqty=5"));
        assertTrue(out, out.contains("qtytype=B, qtynumerator=2, qtydenominator=1") && out.contains("standqty=2, demandqty=2"));
        // a row no longer valid at the order's BOM expansion date gives no component
        assertFalse(out, out.contains("progentryid=3003"));
    }

    @Test
    public void stockServiceFindsAFormulaRowsMaterialByItsMasterId() {
        String out = run("k2-formula-stock-by-master.json");
        assertTrue(out, out.contains("progentryid=3001, isbomextend=false, materialunitid=KG, materialid=M-410"));
    }

    @Test
    public void programmeServicePicksTheLatestAuditedFormulaAndTheTypesDepartment() {
        String out = run("k5-programme-service.json");
        assertTrue(out, out.contains("== step 1: service\nanswer: {\"id\":101,\"number\":\"P101\""));
        assertTrue(out, out.contains("== step 2: service\nanswer: {\"10\":101}"));
        assertTrue(out, out.contains("== step 3: service\nanswer: {\"id\":501,\"number\":\"D01\""));
        // a transaction type that takes no formula gives none
        assertTrue(out, out.contains("== step 4: service\nanswer: null"));
        // a versioned material's formula is the one whose version holds the BOM expansion date
        assertTrue(out, out.contains("== step 5: service\nanswer: {\"id\":104,\"number\":\"P104\""));
    }

    @Test
    public void entryLockRefusesAnEntryLockedByAnotherPageUntilItIsReleased() {
        String out = run("k6-entry-lock-service.json");
        assertTrue(out, out.contains("== step 1: service\nanswer: {}"));
        assertTrue(out, out.contains("answer: {\"11\":\"单据MO-1第1行已被锁定"));
        assertTrue(out, out.contains("== step 5: service\nanswer: {}"));
    }

    @Test
    public void transactionBranchesRecomputeConsumptionAndBookDates() {
        String out = run("k7-k8-dtx-services.json");
        assertTrue(out, out.contains("stockentry 311: useqty=8 (was null) wipqty=4 (was null)"));
        assertTrue(out, out.contains("stockentry 321: useqty=15 (was null) wipqty=0 (was null)"));
        assertTrue(out, out.contains("treeentryentity 7011: beginbookdate="));
        assertTrue(out, out.contains("treeentryentity 5000000000021: beginbookdate=null (was 2026-12-01)"));
        // the cache is emptied once the dates are written: a second run changes nothing
        assertTrue(out, out.endsWith("== step 4: dtx\nanswer: null\n"));
    }

    @Test
    public void dataInitTaskRunsPendingConfigsAndRecordsFailures() {
        String out = run("k10-data-init-task.json");
        assertTrue(out, out.contains("row: fid=1 fexecstatus=C fexecresult=ok fexeccount=1"));
        assertTrue(out, out.contains("row: fid=2 fexecstatus=D fexecresult=发生错误：执行插件（kd.bd.mpdm.mservice.MpdmNodeAppServiceStarter）未继承标准初始化接口类。 fexeccount=3"));
        assertTrue(out, out.contains("row: fid=3 fexecstatus=C fexecresult=null fexeccount=1"));
        // a config run in a thread writes its own end status and counts the run
        assertTrue(out, out.contains("row: fid=4 fexecstatus=C fexecresult=ok fexeccount=1"));
        // the status written by raw SQL is the config's own: a second run retries only the failed one
        String again = out.substring(out.indexOf("== step 3"));
        assertTrue(out, again.contains("updated mpdm_datainitconfig 2: execstatus=D (was B) execcount=4 (was 3)"));
        assertFalse(out, again.contains("updated mpdm_datainitconfig 1"));
    }

    @Test
    public void permissionUpgradeAppendsTheItemMappings() {
        String out = run("k11-permission-upgrade.json");
        assertTrue(out, out.contains("answer: {\"el\":\"warning\",\"log\":\"Permission item upgrade service starts.\",\"success\":true}"));
    }

    @Test
    public void replacePlanServiceMatchesBomEntriesAndRunsTheReplacement() {
        String out = run("k3-replace-plan-service.json");
        assertTrue(out, out.contains("== step 1: service\nanswer: [3000000001]"));
        assertTrue(out, out.contains(":[5000000011]") && out.contains(":[5000000021]"));
        assertTrue(out, out.contains("== step 3: service\nanswer: true"));
        // an entry whose material is not the plan's main material does not match
        assertTrue(out, out.contains("== step 4: service\nanswer: false"));
        assertTrue(out, out.contains("bomnumber=BOM-2, bomentryseq=1, entrymaterialid=100"));
        assertTrue(out, out.contains("entryexecstatus=C (was B)"));
        assertTrue(out, out.contains("calculatepro=99 (was 50)"));
        assertTrue(out, out.contains("runstatus=C (was B) calculatepro=100 (was 99)"));
        assertTrue(out, out.contains("error: kd.bos.exception.KDBizException: 您选择的替代方案中，主物料分录未勾选“替代主料”。"));
    }

    @Test
    public void replaceByQuantityAllocatesWhatIsLeftAndLogsEachAllocation() {
        String out = run("k4-replace-by-qty-service.json");
        assertTrue(out, out.contains("执行成功，剩余可以分配数量为50。"));
        assertTrue(out, out.contains("可分配数量不足，该物料可分配数量为2.0。"));
        assertTrue(out, out.contains("entryentity 11: allocatedqty=50 (was 30) unallocatedqty=50 (was 70)"));
        assertTrue(out, out.contains("+ entryentity_log"));
        assertFalse(out, out.contains("entryentity 12:"));
        assertTrue(out, out.contains("来源实体标识参数为空。"));
        // a group without valid rows leaves the next group to be allocated
        assertTrue(out, out.contains("entryentity 11: allocatedqty=60 (was 50) unallocatedqty=40 (was 50)"));
    }

    @Test
    public void replaceByQuantityAllocatesTheOtherRowsOfAGroupWhenARowGivesNoQuantity() {
        String out = run("k4-replace-by-qty-without-qty.json");
        assertTrue(out, out.contains("entryentity 12: allocatedqty=9 (was 8) unallocatedqty=1 (was 2)"));
        assertFalse(out, out.contains("调用按量取代接口出错"));
    }
}
