// Stand-in for the platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper: numbering rules are set up in the
// platform's designer; here an entity's metadata may name one ("coderule": "<prefix>", numbers run on from the bills
// stored and the numbers already handed out in this run); without one there is no rule and no number (callers use their
// own fallback).
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> ISSUED = new HashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** Forgets the numbers handed out (a new run of the host). */
    public static synchronized void reset() {
        ISSUED.clear();
    }

    private static String prefix(String entityNumber) {
        com.alibaba.fastjson.JSONObject meta = kd.bos.entity.EntityMetadataCache.metaOf(entityNumber);
        return meta == null ? null : meta.getString("coderule");
    }

    /** The next count numbers of the entity's rule, or nulls where it has none. */
    private static synchronized List<String> next(String entityNumber, int count) {
        String prefix = prefix(entityNumber);
        List<String> numbers = new ArrayList<>();
        if (prefix != null) {
            int stored = kd.bos.servicehelper.QueryServiceHelper.query(entityNumber, "id", null).size();
            int last = Math.max(stored, ISSUED.getOrDefault(entityNumber, 0));
            for (int i = 1; i <= count; i++) {
                numbers.add(prefix + String.format("%04d", last + i));
            }
            ISSUED.put(entityNumber, last + count);
        }
        while (numbers.size() < count) {
            numbers.add(null);
        }
        return numbers;
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        if (prefix(entityNumber) == null) {
            return null;
        }
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setEntityNumber(entityNumber);
        return rule;
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return rule == null ? null : next(rule.getEntityNumber(), 1).get(0);
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        return next(entityNumber, 1).get(0);
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject data, String orgId, int count) {
        return prefix(entityNumber) == null ? new String[0] : next(entityNumber, count).toArray(new String[0]);
    }

    public static List<String> getNumbers(String entityNumber, List<DynamicObject> data) {
        return next(entityNumber, data.size());
    }
}
