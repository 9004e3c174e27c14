/*
 * Reads the extension-field settings from mpdm_mftorder_extfield into a map keyed first by order
 * type, then by field type. It then copies those fields from a split source entry onto a new
 * manufacturing order object. Callers build the map with getFieldtypeAndFields and pass it, with
 * HEAD or ENTRY as the field type, to setExtField.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrderExtFieldUtils {


    /**
     * These codes are matched against the fieldtype keys of the inner map.
     */
    public static final String HEAD = "1";

    public static final String ENTRY = "2";

    /**
     * 表头or 分录， 对应的生产订单来源, 取字段名
     */
    public static Map<String, Map<String, List<String>>> getFieldtypeAndFields() {
        Map<String, Map<String, List<String>>> map = new HashMap<>(2);
        // With a null filter every row is read, and each call queries the table again.
        DynamicObjectCollection dyns = QueryServiceHelper.query("mpdm_mftorder_extfield",
                "mftordertype,fieldtype,fieldname", null);
        for (DynamicObject dyn : dyns) {
            String mftordertype = dyn.getString("mftordertype");
            String fieldtype = dyn.getString("fieldtype");
            String fieldname = dyn.getString("fieldname");
            Map<String, List<String>> fieldtypeAndFieldname = map.computeIfAbsent(mftordertype, a -> new HashMap<>());
            // A field name listed twice for the same key appears twice in the list.
            fieldtypeAndFieldname.computeIfAbsent(fieldtype, a -> new ArrayList<>()).add(fieldname);
        }
        return map;
    }

    /**
     * 把生产订单来源复制到新生产订单上
     * @param fieldtypeAndFields 生产订单来源对应的扩展字段
     * @param splitEntry 生产订单来源
     * @param newMftOrderEntry 新的生产订单
     * @param fieldtype 表头or 分录
     */
    public static void setExtField(Map<String, Map<String, List<String>>> fieldtypeAndFields,
                                   DynamicObject splitEntry, DynamicObject newMftOrderEntry,
                                   String fieldtype) {

        // The source's splittype picks the inner map, so an unconfigured type copies nothing.
        Map<String, List<String>> map = fieldtypeAndFields.get(splitEntry.getString("splittype"));
        if (map != null && map.containsKey(fieldtype)) {
            List<String> fields = map.get(fieldtype);
            if (fields != null && !fields.isEmpty()) {
                for (String field : fields) {
                    // 来源和新生产订单都有该字段
                    if (splitEntry.containsProperty(field) && newMftOrderEntry.containsProperty(field)) {
                        newMftOrderEntry.set(field, splitEntry.get(field));
                    }
                }
            }
        }
    }

}
