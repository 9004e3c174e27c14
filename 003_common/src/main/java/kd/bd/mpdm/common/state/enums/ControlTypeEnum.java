/*
 * Control types of a state rule, each holding a code returned by getValue: A for operations, B for
 * field changes.
 */
package kd.bd.mpdm.common.state.enums;

/**
 * 状态规则的控制类型
 */
public enum ControlTypeEnum {
    /** 功能操作 */
    FUNCTION_OPERATION("A"),
    /** 字段修改 */
    FIELD_MODIFICATION("B");

    private final String value;

    ControlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
