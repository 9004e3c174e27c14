// Stand-in for the mmc/pdm app's BomQueryService micro-service: expands the BOMs of the store (pdm_mftbom) level by level and
// leaves the rows in the shared cache "mmc-fmm-bomsearch", answering the cache key.
package kd.mmc.pdm;

import java.math.BigDecimal;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BomQueryService {
    private static final String CACHE = "mmc-fmm-bomsearch";

    /**
     * conditionStr: [{"bomId": the BOM (else the material's BOM), "materialid": material master id, "levelCount": levels}].
     * Answers [{"success": true, "dataKey": key}] with one row a component: entrymaterialId (master id), entrymaterialInfo
     * (its production info id), level, entryunit, entryqtynumerator, entryqtydenominator; or [{"success": false}] without a BOM.
     */
    public String getQueryDataResMulType(String conditionStr) {
        JSONObject condition = JSON.parseArray(conditionStr).getJSONObject(0);
        DynamicObject bom = condition.get("bomId") != null
                ? BusinessDataServiceHelper.loadSingle(condition.getLong("bomId"), "pdm_mftbom")
                : bomOf(condition.getLong("materialid"));
        JSONObject answer = new JSONObject();
        if (bom == null) {
            answer.put("success", false);
            return new JSONArray().fluentAdd(answer).toJSONString();
        }
        JSONArray rows = new JSONArray();
        int levels = condition.getInteger("levelCount") == null ? 1 : condition.getInteger("levelCount");
        expand(bom, 1, levels, rows);
        String key = UUID.randomUUID().toString();
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE).put(key, rows.toJSONString());
        answer.put("success", true);
        answer.put("dataKey", key);
        return new JSONArray().fluentAdd(answer).toJSONString();
    }

    private static void expand(DynamicObject bom, int level, int levels, JSONArray rows) {
        for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
            DynamicObject info = entry.getDynamicObject("entrymaterial");
            DynamicObject master = info == null ? null : info.getDynamicObject("masterid");
            if (master == null) {
                continue;
            }
            JSONObject row = new JSONObject();
            row.put("entrymaterialId", ((Number) master.getPkValue()).longValue());
            row.put("entrymaterialInfo", info.getPkValue());
            row.put("level", level);
            row.put("entryunit", entry.getDynamicObject("entryunit") == null ? null : entry.getDynamicObject("entryunit").getPkValue());
            row.put("entryqtynumerator", decimal(entry.getBigDecimal("entryqtynumerator")));
            row.put("entryqtydenominator", decimal(entry.getBigDecimal("entryqtydenominator")));
            rows.add(row);
            DynamicObject child = level < levels ? bomOf(((Number) master.getPkValue()).longValue()) : null;
            if (child != null) {
                expand(child, level + 1, levels, rows);
            }
        }
    }

    /** The BOM of a material (by its master id), or null. */
    private static DynamicObject bomOf(Long masterId) {
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id,material,entry",
                new QFilter[] {new QFilter("material.masterid", "=", masterId)});
        return boms.length == 0 ? null : BusinessDataServiceHelper.loadSingle(boms[0].getPkValue(), "pdm_mftbom");
    }

    /** A quantity as a decimal (with a decimal point, so it reads back as one); none counts as one. */
    private static BigDecimal decimal(BigDecimal value) {
        BigDecimal plain = value == null ? BigDecimal.ONE : value;
        return plain.scale() < 1 ? plain.setScale(1) : plain;
    }
}
