package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A11: submitting report bills marks the serial numbers of their summary rows as occupied by the bill and row,
 * and leaves serial numbers that no relation names alone.
 */
public class SNVadidatorCrackTest {

    @Test
    public void submitOccupiesRelatedSerialNumbers() {
        String out = Host.run(getClass().getResourceAsStream("/sn-occupy.json"));
        assertTrue(out, out.contains("operate submit on pom_mftorderreport: success, success ids [1, 2]"));
        assertTrue(out, out.contains("fnumber=SN-002 foccupybillid=1 foccupybillentryid=101 foccupybilltype=pom_mftorderreport"));
        assertTrue(out, out.contains("fnumber=SN-003 foccupybillid=2 foccupybillentryid=201 foccupybilltype=pom_mftorderreport"));
        assertTrue(out, out.contains("fnumber=SN-004 foccupybillid=0 foccupybillentryid=0 foccupybilltype=null"));
    }
}
