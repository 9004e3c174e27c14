// Stand-in for the PDM app's (mmc/pdm) BomQueryService, another app of the platform that is not rebuilt: its multi-level
// BOM search. For each condition (bomId, else the BOM of materialid in org as MsBomQueryService finds it; searchDate;
// levelCount) it expands the store's pdm_mftbom entries valid at the date, level by level, a child's own BOM giving the
// next level with its quantities multiplied through. The rows go as JSON text into the cache region mmc-fmm-bomsearch
// under a new key (ids marked as longs, so that the reader gets them back as Long whatever their size), and the answer
// names that key.
package apps.mmc.pdm;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import apps.AppRows;
import host.Values;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;

public class BomQueryService {

    public String getQueryDataResMulType(String conditions) {
        JSONArray answer = new JSONArray();
        for (Object item : JSON.parseArray(conditions)) {
            JSONObject condition = (JSONObject) item;
            Date date = condition.getDate("searchDate") == null ? new Date() : condition.getDate("searchDate");
            Long org = condition.getLong("org");
            DynamicObject bom = condition.getLong("bomId") != null ? AppRows.byId("pdm_mftbom", condition.getLong("bomId"))
                    : MsBomQueryService.bomOf(condition.getLong("materialid"), org, null, null, date);
            JSONArray rows = new JSONArray();
            expand(rows, bom, org, date, 1, condition.getIntValue("levelCount"), BigDecimal.ONE, BigDecimal.ONE);
            String key = "bomsearch-" + UUID.randomUUID();
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch").put(key, JSON.toJSONString(rows, SerializerFeature.WriteClassName));
            JSONObject result = new JSONObject();
            result.put("success", Boolean.TRUE);
            result.put("dataKey", key);
            answer.add(result);
        }
        return answer.toJSONString();
    }

    private static void expand(JSONArray rows, DynamicObject bom, Long org, Date date, int level, int levels,
            BigDecimal numerator, BigDecimal denominator) {
        if (bom == null || level > levels) {
            return;
        }
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            if (!AppRows.inEffect(entry, "entryvaliddate", "entryinvaliddate", date)) {
                continue;
            }
            Object material = entry.get("entrymaterial");
            BigDecimal entryNumerator = numerator.multiply(decimal(entry.get("entryqtynumerator")));
            BigDecimal entryDenominator = denominator.multiply(decimal(entry.get("entryqtydenominator")));
            JSONObject row = new JSONObject();
            row.put("entrymaterialId", AppRows.masterOf(material));
            row.put("entrymaterialInfo", Values.toLong(material));
            row.put("level", level);
            row.put("entryunit", Values.toLong(entry.get("entryunit")));
            row.put("entryqtynumerator", withPoint(entryNumerator));
            row.put("entryqtydenominator", withPoint(entryDenominator));
            rows.add(row);
            expand(rows, MsBomQueryService.bomOf(material, org, null, null, date), org, date, level + 1, levels,
                    entryNumerator, entryDenominator);
        }
    }

    /** A quantity of the entry; one where it has none. */
    private static BigDecimal decimal(Object value) {
        BigDecimal d = Values.toBigDecimal(value);
        return d == null || d.signum() == 0 ? BigDecimal.ONE : d;
    }

    /** A decimal written with a decimal point, so that the JSON reader gives it back as a decimal. */
    private static BigDecimal withPoint(BigDecimal value) {
        return value.scale() > 0 ? value : value.setScale(1);
    }
}
