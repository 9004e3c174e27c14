/*
 * Subclasses the platform multilingual bridge without adding behaviour, so enums in this package
 * can carry default text together with a resource ID.
 */
package kd.bd.mpdm.common.enums;

/**
 * 枚举多语言桥接：默认文本与资源标识，取值时按当前语言加载（即平台的 MultiLangEnumBridge）
 */
public class MultiLangEnumBridge extends kd.bos.bundle.MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
