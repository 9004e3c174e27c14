/*
 * Change types for order change records, each holding a localized label and a one-letter code: A
 * for new, B for modify, C for cancel.
 */
package kd.bd.mpdm.common.mftorder.enums;

import kd.bd.mpdm.common.enums.MultiLangEnumBridge;
import kd.bos.dataentity.resource.ResManager;

public enum ChangeTypeEnum {
    /**
     * 变更类型：新增
     */
    NEW(new MultiLangEnumBridge(ResManager.loadKDString("新增", "ChangeTypeEnum_3", "bd-mpdm-commom"),"ChangeTypeEnum_3", "bd-mpdm-commom"), "A"),
    /**
     * 变更类型：修改
     */
    MODIFY(new MultiLangEnumBridge(ResManager.loadKDString("修改", "ChangeTypeEnum_1", "bd-mpdm-commom"),"ChangeTypeEnum_1", "bd-mpdm-commom"), "B"),
    /**
     * 变更类型：取消
     */
    CANCEL(new MultiLangEnumBridge(ResManager.loadKDString("取消", "ChangeTypeEnum_2", "bd-mpdm-commom"),"ChangeTypeEnum_2", "bd-mpdm-commom"), "C");

    private MultiLangEnumBridge bridge;
    private String value;

    /**
     * The bridge gets a label already loaded through ResManager, together with the resource key
     * and project it came from.
     */
    private ChangeTypeEnum(MultiLangEnumBridge bridge, String value){
        this.bridge = bridge;
        this.value = value;
    }

    public String getName(){
        // The label comes from the bridge each time this is called, not from a value saved when
        // the enum was built.
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
