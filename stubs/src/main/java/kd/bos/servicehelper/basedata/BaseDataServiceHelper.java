// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: basedata sharing and units. A basedata row
// belongs to its creating organisation (createorg); a row without one is shared with all; an accounting org's base currency is its bos_org
// row's "basecurrency"; no assist units or unit conversions are set up, so those answers are empty.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "in", java.util.Arrays.asList(orgId, 0L));
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeDisabled) {
        List<Long> ids = new ArrayList<>(orgIds);
        ids.add(0L);
        return new QFilter("createorg", "in", ids);
    }

    /** The accounting org's base currency, read off its bos_org row ("basecurrency"); empty when it has none. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_org", "id,basecurrency",
                new QFilter[] { new QFilter("id", "=", orgId) });
        if (org != null && org.getLong("basecurrency") != 0L) {
            info.put("baseCurrencyID", org.getLong("basecurrency"));
        }
        return info;
    }

    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String type, Boolean all) {
        return new ArrayList<>();
    }

    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        return null;
    }
}
