package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * K12, the BOM-version query: choosing an order row's BOM offers only versioned BOMs whose version, read through the
 * cached BOM-version query, is in force at the row's expansion time; another BOM is refused.
 */
public class BomVersionSelectTest {

    @Test
    public void bomListKeepsTheVersionInForce() {
        String out = Host.run(getClass().getResourceAsStream("/k12-bom-version.json"));
        assertTrue(out, out.contains("F7 bomid: filter [materialid = 301, id in (82)]\n  pom_mftorder: bomid[0] = BOM-2"));
        assertTrue(out, out.contains("F7 bomid: 81 is not in the selection list"));
    }
}
