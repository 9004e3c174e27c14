/*
 * Maps the four batch-maintenance change kinds to their stored one-letter codes A to D, which
 * getCode returns.
 */
package kd.bd.mpdm.common.enums;

/**
 * 批量维护的变更类型
 */
public enum BatchMaintainChangeType {
    /** 新增 */
    ADD("A"),
    /** 修改 */
    MODIFY("B"),
    /** 删除 */
    DELETE("C"),
    /** 替代料删除 */
    REPLACE_DELETE("D");

    private final String value;

    BatchMaintainChangeType(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }
}
