/*
 * Checks one work order entry before an operation plan action and returns a localized refusal
 * message, or an empty buffer when the action may go on. The entry is looked up by its ID together
 * with its bill number, row sequence, task status and business status. The check type text then
 * picks one of two checks, and the message is filled with the order name, bill number, row and
 * operation name.
 */
package kd.bd.mpdm.common.utils;

import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序计划操作前检查工单分录状态
 */
public class CheckManuOrderUtil {

    private static final String CHECK_TASK_STATUS = "checkTaskStatus";

    private static final String CHECK_BIZ_STATUS = "checkBizStatus";

    /**
     * @param orderEntity 工单实体
     * @param checkType checkTaskStatus：工单分录已完工时不允许；checkBizStatus：工单分录业务状态不是正常时不允许
     * @param operationName 操作名称
     * @param orderEntryId 工单分录ID
     * @param orderName 工单名称
     * @return 错误信息，无错误时为空
     */
    public static StringBuffer checkManuOrderEntryStatus(String orderEntity, String checkType, String operationName,
                                                        Object orderEntryId, String orderName) {
        StringBuffer error = new StringBuffer();
        DynamicObject entry = QueryServiceHelper.queryOne(orderEntity,
                "billno,treeentryentity.seq seq,treeentryentity.taskstatus taskstatus,treeentryentity.bizstatus bizstatus",
                new QFilter[] {new QFilter("treeentryentity.id", "=", orderEntryId)});
        // When no entry has this ID, no error is returned, so the action is allowed.
        if (entry == null) {
            return error;
        }
        // A check type other than these two constants runs no check and returns an empty buffer.
        if (CHECK_TASK_STATUS.equals(checkType)
                && ManuBillTaskStatusEnum.ENDWORK.getValue().equals(entry.getString("taskstatus"))) {
            error.append(String.format(ResManager.loadKDString("%1$s“%2$s”第%3$s行已完工，不允许%4$s。", "CheckManuOrderUtil_0",
                    "bd-mpdm-common"), orderName, entry.getString("billno"), entry.getInt("seq"), operationName));
        } else if (CHECK_BIZ_STATUS.equals(checkType)
                && !ManuBillBizStatusEnum.NORMAL.getValue().equals(entry.getString("bizstatus"))) {
            // Under checkBizStatus every status except normal refuses, including a blank status.
            error.append(String.format(ResManager.loadKDString("%1$s“%2$s”第%3$s行业务状态不是正常，不允许%4$s。", "CheckManuOrderUtil_1",
                    "bd-mpdm-common"), orderName, entry.getString("billno"), entry.getInt("seq"), operationName));
        }
        return error;
    }
}
