// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper: basedata sharing and units. A basedata row
// belongs to its creating organisation (createorg); a row without one is shared with all; an accounting org's base currency is its bos_org
// row's "basecurrency"; unit conversions are the store's bd_measureunitconv rows {material, measureunitid, numerator, desmuid,
// denominator, converttype}: numerator units of measureunitid equal denominator units of desmuid (1 BOX = 4 PCS:
// measureunitid BOX, numerator 1, desmuid PCS, denominator 4), for that material or, without one, for every material.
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

    /** The units that convert with the base unit through the material's conversions of the type ("1" fixed; all types when null). */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String type, Boolean all) {
        List<Long> units = new ArrayList<>();
        long base = baseUnitId == null ? 0L : baseUnitId;
        for (DynamicObject conv : conversions(materialId)) {
            String convType = conv.getString("converttype");
            if (type != null && convType != null && !convType.isEmpty() && !type.equals(convType)) {
                continue;
            }
            long src = conv.getLong("measureunitid");
            long des = conv.getLong("desmuid");
            Long other = des == base ? Long.valueOf(src) : src == base ? Long.valueOf(des) : null;
            if (other != null && !units.contains(other)) {
                units.add(other);
            }
        }
        return units;
    }

    /** The conversion from the source to the target unit (quantity x numerator / denominator), the material's first; or null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        for (DynamicObject conv : conversions(materialId)) {
            boolean forward = conv.getLong("measureunitid") == desUnitId && conv.getLong("desmuid") == srcUnitId;
            if (forward || conv.getLong("measureunitid") == srcUnitId && conv.getLong("desmuid") == desUnitId) {
                DynamicObject result = new DynamicObject(conv.getDynamicObjectType());
                result.set("converttype", conv.get("converttype"));
                result.set("numerator", forward ? conv.get("numerator") : conv.get("denominator"));
                result.set("denominator", forward ? conv.get("denominator") : conv.get("numerator"));
                return result;
            }
        }
        return null;
    }

    /** The store's conversions of the material, then those for every material. */
    private static List<DynamicObject> conversions(Long materialId) {
        List<DynamicObject> own = new ArrayList<>();
        List<DynamicObject> shared = new ArrayList<>();
        for (DynamicObject conv : host.DataStore.get().rows("bd_measureunitconv")) {
            long material = conv.getLong("material_id");
            if (material == 0L) {
                shared.add(conv);
            } else if (materialId != null && material == materialId) {
                own.add(conv);
            }
        }
        own.addAll(shared);
        return own;
    }
}
