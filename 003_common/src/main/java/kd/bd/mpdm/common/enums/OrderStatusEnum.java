/*
 * Pairs each bill status code A, B and C with a multilingual display name. The static lookup scans
 * all constants and loads the matching name text in the current language.
 */
package kd.bd.mpdm.common.enums;

/**
 * 单据状态
 */
public enum OrderStatusEnum {
    /** 暂存 */
    SAVE("A", new MultiLangEnumBridge("暂存", "OrderStatusEnum_0", "bd-mpdm-common")),
    /** 已提交 */
    SUBMIT("B", new MultiLangEnumBridge("已提交", "OrderStatusEnum_1", "bd-mpdm-common")),
    /** 已审核 */
    AUDIT("C", new MultiLangEnumBridge("已审核", "OrderStatusEnum_2", "bd-mpdm-common"));

    private final String value;

    private final MultiLangEnumBridge name;

    OrderStatusEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    /**
     * 单据状态值对应的名称，未知状态返回空串
     */
    public static String getName(String value) {
        for (OrderStatusEnum status : values()) {
            // Calling equals on the constant's code means a null value matches nothing and returns
            // the empty string instead of throwing.
            if (status.value.equals(value)) {
                return status.name.loadKDString();
            }
        }
        return "";
    }
}
