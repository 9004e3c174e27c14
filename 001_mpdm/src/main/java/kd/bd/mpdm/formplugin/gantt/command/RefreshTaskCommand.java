/*
 * Redraws every gantt on the page by passing the command context's view to
 * GanttUtils.ganttRefresh. The command is known by the number "tblrefresh" and a localized display
 * name.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * 刷新：按上次查询的条件重新构建并发送全部甘特图
 */
public class RefreshTaskCommand extends AbstractGanttCommand {

    @Override
    public void execute(GanttCommandContext ctx) {
        GanttUtils.ganttRefresh(ctx.getView());
    }

    @Override
    public String getCommondNumber() {
        return "tblrefresh";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("刷新", "RefreshTaskCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
