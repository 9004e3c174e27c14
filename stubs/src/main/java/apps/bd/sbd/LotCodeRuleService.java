// Stand-in for the supply-chain base-data app's (bd/sbd) LotCodeRuleService, another app of the platform that is not
// rebuilt: a row's material (its master) has a lot code rule where the store's bd_materialinventoryinfo row of that
// master names one (lotcoderule, a bd_lotcoderule row). The lot number is the rule's prefix and its next running number
// (four digits), which the rule row keeps in "serialno". The answer maps the row's seq to its lot number; rows without a
// rule get none.
package apps.bd.sbd;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import apps.AppRows;
import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class LotCodeRuleService {

    public Map<Integer, String> getLotCode(DynamicObject bill, Map<String, String> fields) {
        Map<Integer, String> lots = new LinkedHashMap<>();
        int seq = 0;
        for (DynamicObject row : bill.getDynamicObjectCollection(fields.get("entryfield"))) {
            seq++;
            DynamicObject rule = ruleOf(AppRows.masterOf(row.get(fields.get("material"))));
            if (rule != null) {
                long next = Values.toLong(rule.get("serialno")) + 1;
                rule.set("serialno", next);
                lots.put(seq, Objects.toString(rule.get("prefix"), "") + String.format("%04d", next));
            }
        }
        return lots;
    }

    private static DynamicObject ruleOf(long master) {
        for (DynamicObject info : DataStore.get().rows("bd_materialinventoryinfo")) {
            if (master != 0L && AppRows.masterOf(info.get("masterid")) == master) {
                return DataStore.get().row("bd_lotcoderule", Values.plain(info.get("lotcoderule")));
            }
        }
        return null;
    }
}
