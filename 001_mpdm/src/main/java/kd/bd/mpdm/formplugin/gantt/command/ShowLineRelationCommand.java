package kd.bd.mpdm.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * 连接线显示：每次点击切换任务间连接线（页面显示设置的 isLineShow）的显示与隐藏，并刷新甘特图
 */
public class ShowLineRelationCommand extends AbstractGanttCommand {

    /**
     * Before the first search there is no gantt to redraw, and nothing is done. The refresh copies
     * the page show settings into the view scheme that is sent to the client.
     */
    @Override
    public void execute(GanttCommandContext ctx) {
        String pageId = ctx.getView().getPageId();
        if (GanttDataUtils.getDataModelTypeList(pageId) == null) {
            return;
        }
        GanttPageShowModel pageShowModel = GanttCacheUtils.getCacheBigObject(pageId, "pageShowSet");
        pageShowModel.setIsLineShow(!Boolean.TRUE.equals(pageShowModel.getIsLineShow()));
        GanttCacheUtils.cacheBigObject(pageId, "pageShowSet", pageShowModel);
        GanttUtils.ganttRefresh(ctx.getView());
    }

    @Override
    public String getCommondNumber() {
        return "lineisshow";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("连接线显示", "ShowLineRelationCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
