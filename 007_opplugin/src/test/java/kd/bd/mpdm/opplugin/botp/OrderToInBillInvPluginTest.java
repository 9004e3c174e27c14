package kd.bd.mpdm.opplugin.botp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * A8 and A9: pushing orders to production inbound bills fills shipper, settlement currency and book date from the
 * inventory org (none for an org without the inventory duty; a book date after the org's close date), the rows'
 * default inventory type and status and settlement org, the auxiliary quantity by the material's unit conversion
 * (8 PCS at 1 BOX = 4 PCS: 2), and, on bills with an organisation, the current user's operator and department.
 */
public class OrderToInBillInvPluginTest {

    @Test
    public void pushFillsOwnerCurrencyBookDateAndOperator() {
        String out = Host.run(getClass().getResourceAsStream("/order-to-inbill.json"));
        assertTrue(out, out.contains("srcbillno=MO-1, shipper=ORG-100, settlecurrency=CNY, bookdate=2026-12-12, "
                + "operator=OP-7, operatorgroup=KCZ-1, dept=300"));
        assertTrue(out, out.contains("invtype=NORMAL, invstatus=AVAILABLE, qtyunit2nd=2, entrysettleorg=ORG-100"));
        assertTrue(out, out.contains("srcbillno=MO-2, bookdate=2026-12-11, operator=OP-7"));
        assertTrue(out, out.contains("srcbillid=3, srcbillno=MO-3, bookdate=2026-12-11\n"));
    }
}
