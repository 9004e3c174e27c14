package kd.bd.mpdm.formplugin.manufacturemodel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * C3: operation rework is refused on an unaudited plan; on an audited one it opens the rework form with the picked
 * operation, where a work centre brings its control strategy, and whose genrework pushes the order into a new
 * numbered plan and saves it through the plan's own checks, which refuse a second plan for the order row.
 */
public class ProcessReworkTest {

    @Test
    public void reworkOpensFormAndGeneratesPlan() {
        String out = Host.run(getClass().getResourceAsStream("/c3-process-rework.json"));
        assertTrue(out, out.contains("tip: 工序计划PL-2：单据状态不是“已审核”，不能执行“工序返工”。"));
        assertTrue(out, out.contains("show form: sfc_processrework (MainNewTabPage) params={entryEntityKey=oprentryentity, "
                + "primaryKeyValue=[5], entryPrimaryKeyValue=[3000000051]}"));
        assertTrue(out, out.contains("sfc_processrework: head_org = ORG"));
        assertTrue(out, out.contains("sfc_processrework: machiningtype[0] = 1001"));
        assertTrue(out, out.contains("operation genrework: failed - 保存返工工序计划失败，失败原因：生产工单行号已存在工序计划。"));
    }
}
