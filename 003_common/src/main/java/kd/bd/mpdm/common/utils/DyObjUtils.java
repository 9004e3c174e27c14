/*
 * Reduces a data package or a raw ID value to a Long ID, and tests whether an ID is empty.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取基础资料或ID值的ID
 */
public class DyObjUtils {

    /**
     * 数据包取主键，数值或文本取其值，空值返回null
     */
    public static Long getDyObjId(Object dyObj) {
        if (dyObj == null) {
            return null;
        }
        Object id = dyObj instanceof DynamicObject ? ((DynamicObject) dyObj).getPkValue() : dyObj;
        // The ID is parsed from its text, so a non-numeric value throws NumberFormatException.
        return id == null ? null : Long.valueOf(id.toString());
    }

    public static boolean isEmptyId(Long id) {
        // Both null and 0 count as empty.
        return id == null || id == 0L;
    }
}
