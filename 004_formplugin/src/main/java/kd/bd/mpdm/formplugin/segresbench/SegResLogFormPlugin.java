/*
 * Shows a segmentation log with a progress bar that follows its background task. On data binding,
 * it looks up the task by the log's "taskid" and copies the task's status and timing onto the log.
 * It then sets the bar and "calculatepro" to the progress, caches that value and saves the log. On
 * each progress tick, it queries the task again and moves the bar forward only when the progress
 * has risen. Clicking a new order number in the entry grid opens that order.
 */
package kd.bd.mpdm.formplugin.segresbench;

import java.util.Date;
import java.util.EventObject;

import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 分割日志单表单插件
 *
 */
public class SegResLogFormPlugin extends AbstractFormPlugin implements ProgresssListener, HyperLinkClickListener {

    /**
     * Key of the field that shows the percentage.
     */
    private static final String LABAL_PROCESS = "calculatepro";
    /**
     * Page cache key for the last known percent, kept as a string so that onProgress can compare
     * against it across requests.
     */
    private static final String CURRENT_PROCESS = "currentProcess";
    private static final String BAR_PROCESS = "progressbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听进度条事件、及日志超链
        ProgressBar progressbar = (ProgressBar) this.getControl(BAR_PROCESS);
        progressbar.addProgressListener(this);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 启动进度条服务，调用服务，根据任务id，调用服务回填进度
        ProgressBar bar = (ProgressBar) this.getView().getControl(BAR_PROCESS);
        // The bar is started before the task lookup, so progress ticks begin even when the percent
        // is then set to 100.
        bar.start();
        // 刷新界面进度数据
        DynamicObject logObj = this.getModel().getDataEntity();
        String taskId = logObj.getString("taskid");
        if (StringUtils.isNotEmpty(taskId)) {
            // 后台异步处理
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // 同步任务信息到对应日志上
            this.syncLogTaskStatus(taskInfo);
            // A missing or ended task counts as 100; a running task at 40 gives a bar of 40 and a
            // cached "40".
            int process = taskInfo == null || taskInfo.isTaskEnd() ? 100 : taskInfo.getProgress();
            bar.setPercent(process);
            this.getModel().setValue(LABAL_PROCESS, process);
            this.getPageCache().put(CURRENT_PROCESS, String.valueOf(process));
            // Saving keeps the status, time and cost values written by syncLogTaskStatus together
            // with the progress.
            SaveServiceHelper.save(new DynamicObject[] {logObj});
        } else {
            // 同步操作，进度条直接为100%
            bar.setPercent(100);
            this.getModel().setValue(LABAL_PROCESS, 100);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        DynamicObject logObj = this.getModel().getDataEntity();
        String taskId = logObj.getString("taskid");
        TaskInfo taskInfo = StringUtils.isEmpty(taskId) ? null : ScheduleServiceHelper.queryTask(taskId);
        // With no task id the cache is not read, because afterBindData caches a value only in the
        // task branch.
        int lastProcess = StringUtils.isEmpty(taskId) ? 100 : Integer.parseInt(this.getPageCache().get(CURRENT_PROCESS));
        int curProcess = taskInfo == null || taskInfo.isTaskEnd() ? 100 : taskInfo.getProgress();
        // When both the new and the cached value are 100, the bar is fixed at 100; for example,
        // last 40 and current 60 take the else branch, set 60 and refresh, while equal values do
        // nothing.
        if (StringUtils.isEmpty(taskId) || (curProcess >= 100 && lastProcess >= 100)) {
            progressEvent.setProgress(100);
            this.getModel().setValue(LABAL_PROCESS, 100);
            // 消除数据状态
            this.getModel().setDataChanged(false);
        } else if (curProcess > lastProcess) {
            // 任务正在运行中
            progressEvent.setProgress(curProcess);
            this.getModel().setValue(LABAL_PROCESS, curProcess);
            // The refresh reloads the view so that newly written log rows and status show up.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 工单超链处理
     * 
     * @param hyperLinkClickEvent 超链事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String key = hyperLinkClickEvent.getFieldName();
        int row = hyperLinkClickEvent.getRowIndex();
        // getDataEntity(true) is used so the entry collection is loaded before it is indexed by
        // the clicked row.
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if ("neworderbillno".equals(key)) {
            long newOrderId = entrys.get(row).getLong("neworderid");
            String newOrderType = entrys.get(row).getString("newordertype");
            // A new order id of 0 means no order was created for that row, so nothing opens.
            if (newOrderId != 0) {
                BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(newOrderType, newOrderId);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 日志状态同步
     * 
     * @param taskInfo
     */
    private void syncLogTaskStatus(TaskInfo taskInfo) {
        // Writes a status code, cost, start, end and error onto the log, depending on the task
        // status string. Cost is end time minus dispatch time for COMPLETED and FAILED, and run
        // time minus dispatch time for RUNNING or BEGIN. It is in milliseconds, because the same
        // values are passed to new Date. ABORTED and unknown statuses set only the end time, and
        // unknown statuses also take the FAILED code and reason. With no task found, the FAILED
        // code and the current time are written.
        String status = taskInfo == null ? null : taskInfo.getStatus();
        DynamicObject logObj = this.getModel().getDataEntity();
        long cost;
        if (taskInfo != null && logObj != null) {
            if (StringUtils.equals(status, "COMPLETED")) {
                // 更新任务状态
                this.getModel().setValue("taskstatus", "4");
                cost = taskInfo.getEndTime() - taskInfo.getDispachTime();
                this.getModel().setValue("totalcost", cost);
                this.getModel().setValue("endtime", new Date(taskInfo.getEndTime()));
            } else if (StringUtils.equals(status, "FAILED")) {
                // 更新任务状态
                this.getModel().setValue("taskstatus", "2");
                cost = taskInfo.getEndTime() - taskInfo.getDispachTime();
                this.getModel().setValue("totalcost", cost);
                this.getModel().setValue("endtime", new Date(taskInfo.getEndTime()));
                this.getModel().setValue("taskerror",
                        StringUtils.isNotEmpty(taskInfo.getFailureReason()) ? truncateReason(taskInfo.getFailureReason()) : "");
            } else if (StringUtils.equals(status, "RUNNING")
                    || StringUtils.equals(status, "BEGIN")) {
                this.getModel().setValue("taskstatus", "1");
                cost = taskInfo.getRunTime() - taskInfo.getDispachTime();
                this.getModel().setValue("totalcost", cost);
            } else if (StringUtils.equals(status, "ABORTED")) {
                this.getModel().setValue("taskstatus", "3");
                this.getModel().setValue("endtime", new Date(taskInfo.getEndTime()));
            } else {
                this.getModel().setValue("taskstatus", "2");
                this.getModel().setValue("endtime", new Date(taskInfo.getEndTime()));
                this.getModel().setValue("taskerror",
                        StringUtils.isNotEmpty(taskInfo.getFailureReason()) ? truncateReason(taskInfo.getFailureReason()) : "");
            }
            // The start time is written for every task that was found, whatever its status.
            this.getModel().setValue("starttime", new Date(taskInfo.getDispachTime()));
        } else {
            // 如果taskInfo为空，默认这个任务状态失败
            this.getModel().setValue("taskstatus", "2");
            this.getModel().setValue("endtime", new Date());
        }
    }

    // 失败原因最多保留1000个字符
    private static String truncateReason(String reason) {
        // A 1500-character reason keeps its first 1000 characters; shorter ones are returned
        // whole.
        return reason.substring(0, Math.min(1000, reason.length()));
    }
}
