/*
 * Reads manufacturing system parameters stored as key/value rows in the entry of mpdm_manusystem
 * records, selected by the record number. Single values are fetched one query per call, optionally
 * memoized in a map the caller owns and passes in. The map variant loads every key of one record
 * in a single query.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ManuSysParameterUtil {
    /**
     * Field and entity keys used to build the select strings and filters below.
     */
    private static final String ENTITY_MPDM_MANUSYSTEM = "mpdm_manusystem";
    private static final String KEY_GROUP = "group";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_STATUS = "status";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_ENTRY_ATTRKEY = "attrkey";
    private static final String KEY_ENTRY_ATTRKEYCAPTION = "attrkeycaption";
    private static final String KEY_ENTRY_ATTRVALUE = "attrvalue";
    private static final String KEY_ENTRY_ISPRESET = "ispreset";
    private static final String KEY_ENTRY_REMARK = "remark";

    private ManuSysParameterUtil() {
    }


    /**
     * Cache keys are number and attrKey concatenated with no separator. A null result is stored as
     * well, so a missing parameter is not queried again while the same map is in use.
     */
    public static String getQmcSystemProp(String number, String attrKey, Map<String, String> cacheMap) {
        if (StringUtils.isEmpty(number) || StringUtils.isEmpty(attrKey)) {
            return null;
        }
        if(null == cacheMap){
            return getQmcSystemProp(number, attrKey);
        }
        String key = number.concat(attrKey);
        if(!cacheMap.containsKey(key)){
            cacheMap.put(key, getQmcSystemProp(number, attrKey));
        }
        return cacheMap.get(key);
    }

    public static String getQmcSystemProp(String number, String attrKey) {
        String value = null;
        String field = String.format("%s.%s key, %s.%s value", KEY_ENTRYENTITY, KEY_ENTRY_ATTRKEY, KEY_ENTRYENTITY, KEY_ENTRY_ATTRVALUE);
        QFilter filter = new QFilter(KEY_NUMBER, "=", number)
                .and(String.format("%s.%s", KEY_ENTRYENTITY, KEY_ENTRY_ATTRKEY), "=", attrKey);
        // Selects the entry columns under the aliases "key" and "value"; queryOne yields null when
        // no record and entry row match, which is returned as null.
        DynamicObject propObj = QueryServiceHelper.queryOne(ENTITY_MPDM_MANUSYSTEM, field, filter.toArray());
        if (null != propObj) {
            value = propObj.getString("value");
        }
        return value;
    }

    public static Map<String, String> getQmcSystemPropMap(String number) {
        return getQmcSystemPropMap(number, KEY_ENTRY_ATTRVALUE);
    }
    /**
     * The second argument names the entry column read as the value; the public overload passes
     * attrvalue.
     */
    private static Map<String, String> getQmcSystemPropMap(String number, String value) {
        Map<String, String> propMap = new HashMap<>(16);
        String field = String.format("%s.%s key, %s.%s value", KEY_ENTRYENTITY, KEY_ENTRY_ATTRKEY, KEY_ENTRYENTITY, value);
        QFilter filter = new QFilter(KEY_NUMBER, "=", number);
        DynamicObjectCollection props = QueryServiceHelper.query(ENTITY_MPDM_MANUSYSTEM, field, filter.toArray());
        if (!props.isEmpty()) {
            // Rows with an empty key are dropped, and for a repeated key the first row read wins;
            // an unknown number leaves the empty map.
            propMap = props.stream().filter(o -> StringUtils.isNotEmpty(o.getString("key")))
                    .collect(HashMap::new, (m, x) -> {
                        String k = x.getString("key");
                        if (!m.containsKey(k)) {
                            m.put(k, x.getString("value"));
                        }
                    }, Map::putAll);
        }
        return propMap;
    }
}
