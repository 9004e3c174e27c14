/*
 * Builds the standard Gantt model one step at a time into the inherited result, calling a helper
 * builder for global parameters, the to-do area, the plan area and the summary. buildGlobalParam
 * replaces result, so it must come before the other steps or their output is lost. buildViewScheme
 * stores the scheme on the context as mGanttViewSchemModel, which the date-line and summary code
 * read later, so it also runs before them. The columns are read straight from the view scheme
 * object's field-set rows.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.build.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttColModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.AbstractGanttModelBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.builder.GanttModelPageDataBuilder;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 标准甘特图构建：全局参数、视图方案、待排区、表头列、计划区与统计区
 */
public class GanttModelStandardBuild extends AbstractGanttModelBuild {

    /**
     * 列宽未设置时的默认宽度
     */
    private static final int DEFAULT_COL_WIDTH = 100;

    /**
     * The global parameters start the result model.
     */
    @Override
    public void buildGlobalParam(GanttBuildContext context) {
        GanttModelGlobalParamBuild globalParamBuild = new GanttModelGlobalParamBuild();
        globalParamBuild.buildGlobalParam(context);
        // Replaces result with the helper's model; nothing set on the old result carries over.
        result = globalParamBuild.getGanttGlobalParamModel();
    }

    /**
     * The context's scheme becomes the scheme of this build, with the form's drop target and
     * time line fill types, and the data source's colour, icon and picture rules are resolved.
     */
    @Override
    public void buildViewScheme(GanttBuildContext context) {
        // The scheme taken from the context must be non-null, or the setters below throw
        // NullPointerException.
        GanttViewSchemModel schemModel = context.getSchemModel();
        schemModel.setDropTargetType(GanttUtils.getDropTargetType(context.getBillFormId()));
        schemModel.setTimelineFillType(GanttUtils.getTimeLineFillType(context.getBillFormId()));
        // Later steps read the scheme from this context field, not from getSchemModel.
        context.setmGanttViewSchemModel(schemModel);
        // Resolves the data source's rules onto the context before the scheme is placed into the
        // result.
        GanttCommandUtils.resolutionGanttSourceToRule(context, context.getmGanttSourceObj());
        result.setViewSchem(schemModel);
    }

    @Override
    public void buildToDoData(GanttBuildContext context) {
        GanttModeToDoViewDataBuild toDoBuild = new GanttModeToDoViewDataBuild();
        toDoBuild.buildToDoData(context);
        result.setTodo(toDoBuild.getToDoData());
    }

    /**
     * One column per row of the view scheme's field set ("entryentity_fieldset"), in row order:
     * key "colfield", caption "colname" and width "colwidth".
     */
    @Override
    public void buildColumns(GanttBuildContext context) {
        List<GanttColModel> columns = new ArrayList<>(16);
        DynamicObject mJobViewSchemObj = context.getmJobViewSchemObj();
        // Without a scheme object the result gets an empty column list rather than null.
        if (mJobViewSchemObj != null) {
            for (DynamicObject fieldSet : mJobViewSchemObj.getDynamicObjectCollection("entryentity_fieldset")) {
                // A width of 0 or less falls back to DEFAULT_COL_WIDTH: 0 gives 100, 150 stays
                // 150.
                int colWidth = fieldSet.getInt("colwidth");
                columns.add(new GanttColModel(fieldSet.getString("colfield"), fieldSet.getString("colname"),
                        colWidth > 0 ? colWidth : DEFAULT_COL_WIDTH));
            }
        }
        result.setColumns(columns);
    }

    @Override
    public void buildPageData(GanttBuildContext context) {
        // Page data goes through GanttModelPageDataBuilder, which wraps a new
        // GanttModelPageDataBuild and whose packaging returns the value stored.
        GanttModelPageDataBuilder pageDataBuilder = new GanttModelPageDataBuilder(new GanttModelPageDataBuild());
        result.setPageData(pageDataBuilder.packaging(context));
    }

    @Override
    public void buildSummaryData(GanttBuildContext context) {
        // The summary reads the context's resource components; if they are still null it keeps its
        // empty result.
        GanttModelSummaryViewDataBuild summaryBuild = new GanttModelSummaryViewDataBuild();
        summaryBuild.buildSummaryData(context);
        result.setSummary(summaryBuild.getSummaryResult());
    }
}
