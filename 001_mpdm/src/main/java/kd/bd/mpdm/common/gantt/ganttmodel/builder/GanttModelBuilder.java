/*
 * Builds the Gantt page model by calling the wrapped AbstractGanttModelBuild in a fixed order and
 * logging how long each phase takes. Global parameters come first, then the view scheme, whose
 * flags decide whether the to-do and summary areas are built or set to empty placeholders. Columns
 * and page data follow, and the page data's yLines entry is then copied into the to-do area. The
 * result object held by the build is returned.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.builder;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttGlobalModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.AbstractGanttModelBuild;
import kd.bd.mpdm.common.gantt.util.GanttReturnUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 甘特图模型构建的建造者
 */
public class GanttModelBuilder {

    /**
     * 构造器
     */
    public GanttModelBuilder(AbstractGanttModelBuild modelbuilder) {
        // Every packaging call uses this same build object and reads back its accumulated result.
        build = modelbuilder;
    }

    private AbstractGanttModelBuild build;

    private static final Log logger = LogFactory.getLog(GanttModelBuilder.class);

    /**
     * 构造甘特图
     *
     * @return GanttGlobalModel
     */
    public GanttGlobalModel packaging(GanttBuildContext ganttBuildContext) {
        // The trace span closes even if a build step throws; exceptions from the steps are not
        // caught here and reach the caller.
        try (TraceSpan t = Tracer.create("PMC.Gantt.packaging", "packaging")) {
            Long allStartTime = System.currentTimeMillis();
            // 构造全局参数
            Long paramStartTime = System.currentTimeMillis();
            build.buildGlobalParam(ganttBuildContext);
            Long viewStartTime = System.currentTimeMillis();
            logger.info(String.format("====甘特图全局参数结束，消耗%d毫秒====", System.currentTimeMillis() - paramStartTime));
            // 构造视图配置
            build.buildViewScheme(ganttBuildContext);
            logger.info(String.format("====甘特图视图初始化结束，消耗%d毫秒====", System.currentTimeMillis() - viewStartTime));
            // The view scheme is read only after buildViewScheme, since its show flags choose the
            // branches below.
            GanttViewSchemModel viewSchem = build.getResult().getViewSchem();
            // 填充待排区
            if (viewSchem.getTodoShow()) {
                Long toDoStartTime = System.currentTimeMillis();
                build.buildToDoData(ganttBuildContext);
                logger.info(String.format("====甘特图待排区加载结束，消耗%d毫秒====", System.currentTimeMillis() - toDoStartTime));
            } else {
                // Setting a placeholder keeps the to-do area in the result even when it is hidden,
                // so the yLines copy below still has a target.
                build.getResult().setTodo(GanttReturnUtils.getNullAreaResult());
            }
            // 构造表头数据
            build.buildColumns(ganttBuildContext);
            // 构造表格数据
            Long planStartTime = System.currentTimeMillis();
            build.buildPageData(ganttBuildContext);
            logger.info(String.format("====甘特图计划区加载结束，消耗%d毫秒====", System.currentTimeMillis() - planStartTime));
            // Must run after buildPageData and after the to-do area is set on either branch; both
            // areas then share the same yLines value.
            build.getResult().getTodo().put("yLines", build.getResult().getPageData().get("yLines"));

            // 填充统计区
            if (viewSchem.getSummaryShow()) {
                Long summaryStartTime = System.currentTimeMillis();
                build.buildSummaryData(ganttBuildContext);
                logger.info(String.format("====甘特图统计区加载结束，消耗%d毫秒====", System.currentTimeMillis() - summaryStartTime));
            } else {
                build.getResult().setSummary(GanttReturnUtils.getSummaryNullResult());
            }
            // The result's view scheme is replaced by the one held in the build context before
            // returning.
            build.getResult().setViewSchem(ganttBuildContext.getmGanttViewSchemModel());
            logger.info(String.format("====甘特图全部初始化结束，总消耗%d毫秒====", System.currentTimeMillis() - allStartTime));
            return build.getResult();
        }

    }

}
