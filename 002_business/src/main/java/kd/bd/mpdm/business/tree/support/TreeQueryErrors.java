/*
 * Factory methods for tree-query error codes. Each one pairs a code name, which of prefixes with
 * "TreeQuery.", with a localized message loaded by resource key from bd-mpdm-business.
 */
package kd.bd.mpdm.business.tree.support;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class TreeQueryErrors {

    // 最大深度超出数值范围
    public static ErrorCode maxLevelOutOfRange() {
        return of("numberOutOfRange", ResManager.loadKDString("最大层级超出数值范围（1, 30】。", "TreeQueryErrors_0", "bd-mpdm-business"));
    }

    // 目标层级异常
    public static ErrorCode targetLevelException() {
        return of("targetLevelException", ResManager.loadKDString("目标层级不允许为0。", "TreeQueryErrors_1", "bd-mpdm-business"));
    }

    // 展开方式超出枚举范围
    public static ErrorCode expandMethodOutOfRange() {
        return of("enumOutOfRange", ResManager.loadKDString("展开方式超出枚举范围“A，B，C”。", "TreeQueryErrors_2", "bd-mpdm-business"));
    }

    // 超过最大层级
    public static ErrorCode maxLevelExceededException() {
        // This message and the next each hold a %s placeholder that the caller must fill, for
        // example with the level limit or the node where the cycle occurs.
        return of("maxLevelExceededException", ResManager.loadKDString("超过最大层级: %s。", "TreeQueryErrors_3", "bd-mpdm-business"));
    }

    // 在节点处出现死循环
    public static ErrorCode cyclicVerificationException() {
        return of("cyclicVerificationException", ResManager.loadKDString("在节点“%s”处出现死循环。", "TreeQueryErrors_4", "bd-mpdm-business"));
    }

    private static ErrorCode of(String errorCode, String message) {
        return new ErrorCode("TreeQuery." + errorCode, message);
    }

}
