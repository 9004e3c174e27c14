package kd.bd.mpdm.mservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/** Jobs of part 003 that the app's services reach. */
public class Common003JobsTest {

    /**
     * K12: stock generation and the department lookup read the material's plan and manufacturing info of the order's
     * org, not the other org's record; an order without a transaction type is refused.
     */
    @Test
    public void masterDataQueriesAnswerTheOrgsRecords() {
        String out = Host.run(getClass().getResourceAsStream("/k12-master-data-queries.json"));
        assertTrue(out, out.contains("orderentryid=11, srcbillentryid=11"));
        assertTrue(out, out.contains("orderentryid=12, srcbillentryid=12"));
        // each list takes its own number of the stock list's code rule
        assertTrue(out, out.contains("billno=MS-0001") && out.contains("billno=MS-0002"));
        // the material's supply org, not an accounting org, supplies the row
        assertTrue(out, out.contains("sourcetype=B, supplyorgid=F2"));
        assertTrue(out, out.contains("materialid=M10, issuemode=A"));
        assertTrue(out, out.contains("wastagerateformula=W1, standqty=10"));
        assertFalse(out, out.contains("W2"));
        assertTrue(out, out.contains("answer: {\"id\":501,\"number\":\"D01\""));
        assertTrue(out, out.contains("error: kd.bos.exception.KDBizException: 工单事务类型为空。"));
    }
}
