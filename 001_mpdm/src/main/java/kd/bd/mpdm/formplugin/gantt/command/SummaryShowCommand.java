/*
 * Turns the summary area of every gantt on the page on or off from the list field summaryshow. For
 * each data model type it loads the cached build context, sets the scheme's summary flag and
 * writes the context back. It then refreshes all gantts once. Before the first search no data
 * model types are cached, and nothing happens.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * 汇总展示：按字段 summaryshow 的值打开或关闭统计区并刷新甘特图
 */
public class SummaryShowCommand extends AbstractGanttCommand {

    @Override
    public void execute(GanttCommandContext ctx) {
        List<String> dataModelTypeList = GanttDataUtils.getDataModelTypeList(ctx.getView().getPageId());
        if (dataModelTypeList == null) {
            return;
        }
        // A null or non-Boolean field value counts as false.
        Boolean summaryShow = Boolean.TRUE.equals(ctx.getView().getModel().getValue("summaryshow"));
        for (String dataModelType : dataModelTypeList) {
            GanttBuildContext ganttBuildContext = GanttCacheUtils.getCacheBigObjectWithDataModel(ctx.getView().getPageCache(),
                    dataModelType, "ganttBuildContext");
            ganttBuildContext.getSchemModel().setSummaryShow(summaryShow);
            // Writing the changed context back is what keeps the flag for later builds; changing
            // only the loaded copy would not last past this call.
            GanttCacheUtils.cacheBigObjectWithDataModel(ctx.getView().getPageCache(), dataModelType, "ganttBuildContext", ganttBuildContext);
        }
        GanttUtils.ganttRefresh(ctx.getView());
    }

    @Override
    public String getCommondNumber() {
        return "summaryshow";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("汇总展示", "SummaryShowCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
