package kd.bd.mpdm.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * 时间线行数：按钮 bar_timelinerow2、bar_timelinerow3
 */
public class TimeLineRowCommand extends AbstractGanttCommand {

    /**
     * The row count is the digit at the end of the button key. The gantts are redrawn in the
     * current unit and scale, which shows that many time line rows for the day unit.
     */
    @Override
    public void execute(GanttCommandContext ctx) {
        int timelineRows = Integer.parseInt(ctx.getCommandName().replace("bar_timelinerow", ""));
        GanttPageShowModel pageShowModel = GanttCacheUtils.getCacheBigObject(ctx.getView().getPageId(), "pageShowSet");
        pageShowModel.setTimelineRows(timelineRows);
        GanttCacheUtils.cacheBigObject(ctx.getView().getPageId(), "pageShowSet", pageShowModel);
        GanttCommandUtils.changeScaleOrUnit(ctx, pageShowModel.getCellUnitType(), pageShowModel.getCellScale().toPlainString());
    }

    @Override
    public String getCommondNumber() {
        return "timelineRow";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("时间线行数", "TimeLineRowCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
