/*
 * Switches the gantts' time unit from the clicked toolbar button while keeping the cached scale.
 * It then leaves the chosen unit's button as the only disabled one and records the chosen key.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * 时间标尺（月、周、天、时）：按钮 bar_dependmonth、bar_dependweek、bar_dependday、bar_dependhour
 */
public class TimeScaleCommand extends AbstractGanttCommand {

    /**
     * The unit is the button key without "bar_depend". The gantts are redrawn at the current
     * scale, and the chosen unit's button is disabled.
     */
    @Override
    public void execute(GanttCommandContext ctx) {
        String buttonKey = ctx.getCommandName();
        // For example, "bar_dependweek" gives the unit "week". Any other key is passed on with
        // only that prefix removed.
        String cellUnitType = buttonKey.replace("bar_depend", "");
        GanttPageShowModel pageShowModel = GanttCacheUtils.getCacheBigObject(ctx.getView().getPageId(), "pageShowSet");
        // The scale is the cached model's value as plain text, such as "1.5", so a unit change
        // keeps the zoom.
        GanttCommandUtils.changeScaleOrUnit(ctx, cellUnitType, pageShowModel.getCellScale().toPlainString());
        // All four unit buttons are enabled first, so the button of the previous unit can be
        // clicked again.
        ctx.getView().setEnable(Boolean.TRUE, new String[]{"bar_dependmonth", "bar_dependweek", "bar_dependday", "bar_dependhour"});
        ctx.getView().setEnable(Boolean.FALSE, new String[]{buttonKey});
        GanttCommandUtils.updataTimeScale(ctx.getView(), buttonKey);
    }

    @Override
    public String getCommondNumber() {
        return "timeScale";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("时间标尺", "TimeScaleCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
