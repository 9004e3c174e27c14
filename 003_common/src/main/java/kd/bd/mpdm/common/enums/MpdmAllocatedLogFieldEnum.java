/*
 * Pairs each field key of an allocation log record with its multilingual label; each
 * MultiLangEnumBridge carries a default Chinese text, a resource key numbered in declaration order
 * from 0 to 8, and the resource project "bd-mpdm-common".
 */
package kd.bd.mpdm.common.enums;

public enum MpdmAllocatedLogFieldEnum {
    SRCORG("srcorg", new MultiLangEnumBridge("源组织", "MpdmAllocatedLogFieldEnum_0", "bd-mpdm-common")),
    SRCBILLNO("srcbillno", new MultiLangEnumBridge("源单据号", "MpdmAllocatedLogFieldEnum_1", "bd-mpdm-common")),
    SRCENTITY("srcentity", new MultiLangEnumBridge("来源实体标识", "MpdmAllocatedLogFieldEnum_2", "bd-mpdm-common")),
    SRCROW("srcrow", new MultiLangEnumBridge("源单据行号", "MpdmAllocatedLogFieldEnum_3", "bd-mpdm-common")),
    SRCPRODUCT("srcproduct", new MultiLangEnumBridge("产品ID", "MpdmAllocatedLogFieldEnum_4", "bd-mpdm-common")),
    SRCBOM("srcbom", new MultiLangEnumBridge("BOM", "MpdmAllocatedLogFieldEnum_5", "bd-mpdm-common")),
    SRCMATERIAL("srcmaterial", new MultiLangEnumBridge("物料ID", "MpdmAllocatedLogFieldEnum_6", "bd-mpdm-common")),
    SRCUNIT("srcunit", new MultiLangEnumBridge("计量单位", "MpdmAllocatedLogFieldEnum_7", "bd-mpdm-common")),
    SRCALLOCATEDQTY("srcallocatedqty", new MultiLangEnumBridge("已分配数量", "MpdmAllocatedLogFieldEnum_8", "bd-mpdm-common")),
    ;

    /**
     * Lowercase field key, the constant's own name in lower case; for example SRCALLOCATEDQTY maps
     * to "srcallocatedqty".
     */
    private final String code;

    private final MultiLangEnumBridge name;

    /**
     * Both fields are final and set once per constant, so a constant's code and label cannot
     * change at runtime.
     */
    MpdmAllocatedLogFieldEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

}
