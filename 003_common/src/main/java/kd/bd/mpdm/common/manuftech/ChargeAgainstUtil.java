/*
 * Sends a report bill's entity name, primary key, entry sequence, reason and two reversal dates to
 * a remote reversal service. Any non-empty string the service returns is turned into a business
 * exception.
 */
package kd.bd.mpdm.common.manuftech;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 汇报单冲销：由车间管理应用的冲销服务生成红字汇报，服务返回的错误信息作为异常抛出
 */
public class ChargeAgainstUtil {

    public static void startCaService(DynamicObject reportBill, String entrySeq, String reason, Date caDate, Date caBookDate) {
        Object result = DispatchServiceHelper.invokeBizService("mmc", "sfc", "ChargeAgainstService", "chargeAgainst",
                new Object[] {reportBill.getDataEntityType().getName(), reportBill.getPkValue(), entrySeq, reason, caDate, caBookDate});
        // Any other result, including null or a non-string object, counts as success, and the
        // method returns normally.
        if (result instanceof String && !((String) result).isEmpty()) {
            throw new KDBizException((String) result);
        }
    }
}
