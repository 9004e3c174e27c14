package kd.bd.mpdm.common.gantt.ganttevent.itf;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;

/**
 * 甘特图命令：按事件或按钮标识注册，每次执行新建实例。执行后插件读取错误信息与日志模型。
 */
public abstract class AbstractGanttCommand {

    /**
     * Set by a command that wants its run logged; null means no log.
     */
    protected GanttLogModel ganttLogModel;

    /**
     * A non-blank message marks the run as failed in the log.
     */
    protected String errorMsg;

    public abstract void execute(GanttCommandContext ctx);

    public abstract String getCommondNumber();

    public abstract String getCommondName();

    public String getErrorMsg() {
        return errorMsg;
    }

    public GanttLogModel getGanttLogModel() {
        return ganttLogModel;
    }
}
