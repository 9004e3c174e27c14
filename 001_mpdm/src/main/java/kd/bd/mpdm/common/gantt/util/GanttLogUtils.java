/*
 * Writes one row of the gantt command log. saveLog copies the log model's fields onto a new
 * mpdm_gantt_log object, stamps the current user and time, and saves that object at once.
 */
package kd.bd.mpdm.common.gantt.util;

import java.util.Date;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 甘特图命令操作日志（实体 mpdm_gantt_log）
 */
public class GanttLogUtils {

    private GanttLogUtils() {
    }

    public static void saveLog(GanttLogModel logModel) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mpdm_gantt_log");
        log.set("number", logModel.getNumber());
        log.set("name", logModel.getName());
        log.set("billformid", logModel.getBillFormId());
        log.set("entityflag", logModel.getEntityFlag());
        log.set("billno", logModel.getBillNo());
        log.set("result", logModel.getResult());
        log.set("failcause", logModel.getFailCause());
        // The operator and time come from the request and the clock, not from the model, so
        // callers cannot set them.
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("operatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
