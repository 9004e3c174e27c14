/*
 * Defines the six build steps for a Gantt model, each taking the shared GanttBuildContext, and
 * exposes the model they fill in. Steps work on the protected result field, so a step that
 * replaces result discards what earlier steps set on it.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.build;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;

/**
 * 甘特图模型构建的步骤，由 GanttModelBuilder 按顺序调用：全局参数、视图方案、待排区、表头、计划区、统计区
 */
public abstract class AbstractGanttModelBuild {

    /**
     * Starts as an empty model; GanttModelStandardBuild replaces it in buildGlobalParam, so that
     * step has to run first.
     */
    protected GanttGlobalModel result = new GanttGlobalModel();

    public abstract void buildGlobalParam(GanttBuildContext context);

    public abstract void buildViewScheme(GanttBuildContext context);

    public abstract void buildToDoData(GanttBuildContext context);

    public abstract void buildColumns(GanttBuildContext context);

    public abstract void buildPageData(GanttBuildContext context);

    public abstract void buildSummaryData(GanttBuildContext context);

    public GanttGlobalModel getResult() {
        return result;
    }
}
