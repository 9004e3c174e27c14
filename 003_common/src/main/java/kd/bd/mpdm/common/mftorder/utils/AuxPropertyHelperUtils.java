/*
 * Turns auxiliary property records into display text keyed by record ID. Each record's JSON value
 * is parsed, its keys are sorted, and the pairs are joined as key:value separated by semicolons.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 辅助属性显示文本：辅助属性（bd_flexauxprop）的值 JSON 按键排序，拼成 键:值;键:值
 */
public class AuxPropertyHelperUtils {

    public static Map<Long, String> getAuxPropertyStringByIds(Set<Long> auxPropIds) {
        Map<Long, String> result = new HashMap<>(auxPropIds.size());
        // An empty ID set returns an empty map without any read.
        if (auxPropIds.isEmpty()) {
            return result;
        }
        // Records are read through the platform cache by ID; IDs with no record are absent from
        // the result map.
        Map<Object, DynamicObject> auxProps = BusinessDataServiceHelper.loadFromCache("bd_flexauxprop", "id,value",
                new QFilter[] {new QFilter("id", "in", auxPropIds)});
        for (DynamicObject auxProp : auxProps.values()) {
            String json = auxProp.getString("value");
            StringBuilder text = new StringBuilder();
            if (json != null && !json.isEmpty()) {
                // The TreeMap sorts the keys so the text does not depend on JSON key order; for
                // example, b:2 and a:1 in the JSON give a:1;b:2.
                Map<String, Object> values = new TreeMap<>(JSON.parseObject(json));
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    // The separator is added only before the second and later pairs.
                    text.append(text.length() > 0 ? ";" : "").append(value.getKey()).append(':').append(value.getValue());
                }
            }
            // A record whose value is null or empty still maps to an empty string.
            result.put(auxProp.getLong("id"), text.toString());
        }
        return result;
    }
}
