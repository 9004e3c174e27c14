/*
 * Wraps one plan-area page build: packaging runs the build on the given context and then returns
 * the data map the build holds.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.builder;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.build.AbstractGanttPageDataBuild;

/**
 * 计划区数据构建的建造者：运行一个计划区构建并返回其数据
 */
public class GanttModelPageDataBuilder {

    private final AbstractGanttPageDataBuild build;

    public GanttModelPageDataBuilder(AbstractGanttPageDataBuild build) {
        this.build = build;
    }

    public Map<String, Object> packaging(GanttBuildContext context) {
        // The build must run first, because getData is only read after buildModelPageData has
        // filled it for this context.
        build.buildModelPageData(context);
        return build.getData();
    }
}
