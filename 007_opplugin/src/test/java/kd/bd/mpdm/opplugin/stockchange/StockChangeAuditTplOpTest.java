package kd.bd.mpdm.opplugin.stockchange;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * B7: auditing a change bill writes its changed and added rows back to the component list, links them and closes
 * the change logs; it is not audited while its component list is unaudited or the changed row has left the list.
 */
public class StockChangeAuditTplOpTest {

    @Test
    public void auditWritesChangesBackToTheList() {
        String out = Host.run(getClass().getResourceAsStream("/stock-change-audit-apply.json"));
        assertTrue(out, out.contains("operate audit on pom_xmftstock: success, success ids [9]"));
        assertTrue(out, out.contains("stockentry 71: demandqty=12 (was 10)"));
        assertTrue(out, out.contains("unissueqty=9 (was null)"));
        assertTrue(out, out.contains("cansendqty=10 (was null)"));
        assertTrue(out, out.contains("materialid=M-501, demandqty=5, pid=0, seq=2"));
        assertTrue(out, out.contains("updated pom_xmftstocklog 96: billstatus=C (was A) entryidf=100001 (was null)"));
        assertTrue(out, out.contains("row: id=92 fsbillid=7 fsid=100001 fseq=2"));
        // the changed scrap makes the list audit recount what is consumed and in process
        assertTrue(out, out.contains("stockentry 71: useqty=0 (was null) wipqty=3 (was null)"));
    }

    @Test
    public void rowWithoutStockNumberDoesNotStopTheOthers() {
        String out = Host.run(getClass().getResourceAsStream("/stock-change-audit-no-stockno.json"));
        assertTrue(out, out.contains("updated pom_xmftstocklog 95: billstatus=C (was A)"));
        assertTrue(out, out.contains("row: id=91 fsbillid=7 fsid=71 fseq=2"));
    }

    @Test
    public void auditRefusedForUnauditedListAndVanishedRow() {
        String out = Host.run(getClass().getResourceAsStream("/stock-change-audit.json"));
        assertTrue(out, out.contains("error [9]: 第1行分录的组件清单ST-1不是已审核状态，不能审核变更。"));
        assertTrue(out, out.contains("error [10]: 第1行分录变更的分录已不在组件清单ST-2中。"));
        assertTrue(out, out.contains("success ids []"));
    }
}
