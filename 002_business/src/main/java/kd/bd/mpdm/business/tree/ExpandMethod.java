/*
 * Lists three tree expand modes, each tied to a one-letter code; get maps a stored code back to
 * its constant.
 */
package kd.bd.mpdm.business.tree;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 展开方式
 *
 */
public enum ExpandMethod {

    /**
     * 展开第一层
     */
    FIRST_LEVEL("A"),

    /**
     * 全展开
     */
    ALL_LEVEL("B"),

    /**
     * 展开到指定层级
     */
    LAST_LEVEL("C");

    /**
     * 枚举值
     */
    public final String value;

    ExpandMethod(String value) {
        this.value = value;
    }

    /**
     * Gets value.
     *
     * @return 值 value
     */
    public String getValue() {
        return value;
    }

    /**
     * 根据参数值返回枚举
     *
     * @param value 参数值
     * @return 展开方式枚举
     */
    public static ExpandMethod get(String value) {

        for (ExpandMethod expandMethod : ExpandMethod.values()) {
            if (StringUtils.equals(expandMethod.getValue(), value)) {
                return expandMethod;
            }
        }

        // Reached when no constant matches, including for a null code, so callers must handle
        // null.
        return null;
    }
}
