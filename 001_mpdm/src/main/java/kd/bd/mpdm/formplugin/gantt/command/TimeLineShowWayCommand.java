/*
 * Sets the cached page show model's vertical mode from the list field verticalshow. It then
 * redraws the gantts through changeScaleOrUnit with the unit and scale unchanged. The model is
 * saved back under "pageShowSet" before the redraw, so the new mode is stored for the page.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * 垂直显示：按字段 verticalshow 的值切换时间线的垂直或水平显示
 */
public class TimeLineShowWayCommand extends AbstractGanttCommand {

    /**
     * Before the first search there is no gantt to redraw, and nothing is done.
     */
    @Override
    public void execute(GanttCommandContext ctx) {
        if (GanttDataUtils.getDataModelTypeList(ctx.getView().getPageId()) == null) {
            return;
        }
        GanttPageShowModel pageShowModel = GanttCacheUtils.getCacheBigObject(ctx.getView().getPageId(), "pageShowSet");
        // Only Boolean.TRUE turns vertical mode on; null or any other value turns it off.
        pageShowModel.setIsVerticalMode(Boolean.TRUE.equals(ctx.getView().getModel().getValue("verticalshow")));
        GanttCacheUtils.cacheBigObject(ctx.getView().getPageId(), "pageShowSet", pageShowModel);
        // Because the current unit and scale are passed, only the vertical flag differs in the
        // redraw.
        GanttCommandUtils.changeScaleOrUnit(ctx, pageShowModel.getCellUnitType(), pageShowModel.getCellScale().toPlainString());
    }

    @Override
    public String getCommondNumber() {
        return "verticalshow";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("垂直显示", "TimeLineShowWayCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
