package kd.bd.mpdm.formplugin.manufacturemodel;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

import host.Host;

/**
 * C3: operation rework is refused on an unaudited plan; on an audited one it opens the rework form with the picked
 * operation, where a work centre brings its control strategy and an added row the next number, and whose genrework
 * pushes the order into a new numbered plan of the same order row, with the form's operation marked as rework, and
 * saves it.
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
        // an added operation row takes the next operation number
        assertTrue(out, out.contains("sfc_processrework: targetoprno[1] = 20"));
        // a second plan of the order row, numbered, its operations taken from the form and marked as rework
        assertTrue(out, out.contains("success: 返工工序计划生成成功，单据编号为：RW-0003。"));
        assertTrue(out, out.contains("saved sfc_manftech 3000000062: org=ORG"));
        assertTrue(out, out.contains("mftentryseq=11, srcbillentryid=11, billno=RW-0003"));
        assertTrue(out, out.contains("processplanbegintime=2026-03-01, processplanendtime=2026-03-10"));
        assertTrue(out, out.contains("oprworkcenter=WC-2, oprctrlstrategy=CS-1"));
        assertTrue(out, out.contains("reworkprocess=1, parentoprid=3000000051"));
        // one operation of the plan for each operation of the form, numbered as the form numbers them
        assertTrue(out, out.contains("seq=1, oprno=10, oprorg=ORG, oprworkcenter=WC-2"));
        assertTrue(out, out.contains("seq=2, oprno=20, oprorg=ORG"));
        assertTrue(out, out.contains("sfc_processrework: reworkstate[0] = true"));
    }

    /** C3 rule: a second rework form of a plan the first holds is told of the lock and refused; the first keeps it. */
    @Test
    public void lockedPlanIsRefusedByAnotherReworkForm() {
        String script = new Scanner(getClass().getResourceAsStream("/c3-process-rework.json"), "UTF-8").useDelimiter("\\A").next()
                .replace("{\"set\": \"oprworkcenter\", \"value\": 31, \"row\": 0},\n    {\"op\": \"newoprentry\"},",
                        "{\"open\": \"sfc_manftech\", \"type\": \"list\"}, {\"select\": [3000000051], \"entry\": \"oprentryentity\"},"
                        + " {\"op\": \"processrework\"}, {\"open\": \"sfc_processrework\"}, {\"op\": \"genrework\"}, {\"close\": true}, {\"close\": true},");
        String out = Host.run(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        assertTrue(out, out.contains("tip: sfc_manftech 5 is locked by modify."));
        assertTrue(out, out.contains("== step 11: op\n  tip: 工序计划PL-1正在被其他用户修改，不能执行工序返工。"));
        assertTrue(out, out.contains("== step 14: op\n  sfc_processrework: reworkstate[0] = true"));
        assertTrue(out, out.contains("success: 返工工序计划生成成功，单据编号为：RW-0003。"));
    }
}
