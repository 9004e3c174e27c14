package kd.bd.mpdm.opplugin.stockchange;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * B7: a change bill is not audited while its component list is unaudited or the changed row has left the list.
 */
public class StockChangeAuditTplOpTest {

    @Test
    public void auditRefusedForUnauditedListAndVanishedRow() {
        String out = Host.run(getClass().getResourceAsStream("/stock-change-audit.json"));
        assertTrue(out, out.contains("error [9]: 第1行分录的组件清单ST-1不是已审核状态，不能审核变更。"));
        assertTrue(out, out.contains("error [10]: 第1行分录变更的分录已不在组件清单ST-2中。"));
        assertTrue(out, out.contains("success ids []"));
    }
}
