/*
 * Null-tolerant readers that take a field from a data package or from a data model row and convert
 * it to the wanted type. The data package readers go through getDynamicObjectData, which returns
 * null instead of failing when the package is null or lacks the field. The boolean readers share
 * toBoolean. Where a DynamicObject is expected, any other value comes back as null.
 */
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 空值安全的取值工具：从数据包或数据模型按字段取出指定类型的值
 */
public class DynamicObjDataUtil {

    /**
     * 取数据包字段值，数据包为空或无此字段时返回null
     */
    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        // Checking the property first lets callers pass field names that the package's type may
        // not define.
        if (obj == null || !obj.containsProperty(key)) {
            return null;
        }
        return obj.get(key);
    }

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        return value == null ? null : value.toString();
    }

    public static Boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        // Null and unrecognised text both give FALSE, never null; for example "1" gives TRUE and
        // "yes" gives FALSE.
        return Boolean.valueOf(Boolean.TRUE.equals(toBoolean(getDynamicObjectData(obj, key))));
    }

    /**
     * 取数据包主键，数据包为空时返回null
     */
    public static Long getDynamicObjectPK(DynamicObject obj) {
        // A package whose key is null also gives null, rather than failing on toString.
        if (obj == null || obj.getPkValue() == null) {
            return null;
        }
        return Long.valueOf(obj.getPkValue().toString());
    }

    public static boolean isEmptyString(String value) {
        return StringUtils.isBlank(value);
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key, int rowIndex) {
        // A null default keeps empty values as null.
        return getDataModelBigDecimalData(model, key, rowIndex, null);
    }

    /**
     * 取数据模型某行的数值字段，值为空时返回缺省值
     */
    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key, int rowIndex, BigDecimal defaultValue) {
        Object value = model.getValue(key, rowIndex);
        if (value == null) {
            return defaultValue;
        }
        // Other types are parsed from their text, so an Integer 5 becomes 5 and non-numeric text
        // throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int rowIndex) {
        Object value = model.getValue(key, rowIndex);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static boolean getDataModelBooleanData(IDataModel model, String key) {
        // Returns false for null as well as for false.
        return Boolean.TRUE.equals(toBoolean(model.getValue(key)));
    }

    private static Boolean toBoolean(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString();
        // "1" and "true" in any case are true; "0", "yes" and blank text are false.
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
