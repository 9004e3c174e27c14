/*
 * Defines one step that fills a global-parameter model from the build context and exposes that
 * model to the caller.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.build;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;

/**
 * 甘特图全局参数（返回方法、成功标记、提示、操作权限）的构建
 */
public abstract class AbstractGanttModelGlobalParamBuild {

    /**
     * Created empty per instance; getGanttGlobalParamModel returns this same object.
     */
    protected GanttGlobalModel ganttGlobalParamModel = new GanttGlobalModel();

    public abstract void buildGlobalParam(GanttBuildContext context);

    public GanttGlobalModel getGanttGlobalParamModel() {
        return ganttGlobalParamModel;
    }
}
