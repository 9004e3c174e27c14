// Stand-in for the platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper: numbering rules are set up in the
// platform's designer; here an entity's metadata may name one ("coderule": "<prefix>", numbers run on from the bills
// stored); without one there is no rule and no number (callers use their own fallback).
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        return null;
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return null;
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        return null;
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        return new String[0];
    }

    public static List<String> getNumbers(String entityNumber, List<DynamicObject> data) {
        com.alibaba.fastjson.JSONObject meta = kd.bos.entity.EntityMetadataCache.metaOf(entityNumber);
        String prefix = meta == null ? null : meta.getString("coderule");
        int stored = prefix == null ? 0 : kd.bos.servicehelper.QueryServiceHelper.query(entityNumber, "id", null).size();
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            numbers.add(prefix == null ? null : prefix + String.format("%04d", stored + i + 1));
        }
        return numbers;
    }
}
