/*
 * Holds the page display settings of a gantt chart: line, bar and filter switches, table and tree
 * widths, time axis unit, scale and row counts, and mode flags. Every field starts with a default,
 * so a no-argument instance is a complete configuration. The six-argument constructor overrides
 * only the first six switches. Accessors store and return values as given with no range checks,
 * and most switches are boxed Boolean, so a setter can put null where a default stood.
 */
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bd.mpdm.common.gantt.consts.GanttDefaultDataConst;

/**
 * 甘特图页面相关显示配置
 */
public class GanttPageShowModel implements Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized in the earlier form
     * unreadable.
     */
    private static final long serialVersionUID = 4107242802491474676L;

    // 是否显示连接线
    private Boolean isLineShow = Boolean.TRUE;

    // 是否显示子级，否则显示树
    private Boolean isVerticalMode = Boolean.FALSE;

    // 是否显示普通任务条
    private Boolean normalBarsShow = Boolean.TRUE;

    // 是否显示空计划条
    private Boolean emptyBarsShow = Boolean.FALSE;

    // 仅显示关键任务树
    private Boolean taskFilter3 = Boolean.FALSE;

    // 仅显示里程碑任务树
    private Boolean taskFilter6 = Boolean.FALSE;

    //显示风险
    private boolean showRisk = false;

    // 显示进度
    private Boolean showPercentValue = Boolean.FALSE;

    // 显示时间轴边框
    private Boolean isTaskBorderShow = Boolean.FALSE;

    // 显示左侧多选框
    private Boolean isRowCheckBoxShow = Boolean.TRUE;

    // 显示图标图片
    private Boolean isRowIconShow = Boolean.TRUE;

    // 任务条上的任务内容
    private Boolean isBarContentShow = Boolean.FALSE;

    // 任务条圆角
    private Boolean noTaskBorderRadiusShow = Boolean.FALSE;

    // 页面表格列宽
    private int tableWidth = 400;

    // 页面初始的表格列宽
    private int initTableWidth = 400;

    // 页面树列宽(树的父级可用)
    private int treeWidth = 300;

    // 时间轴单位 day/week/month
    private String cellUnitType = "day";

    // 尺寸 1-3
    private BigDecimal cellScale = GanttDefaultDataConst.SHOW_SCALE;

    // 当前的行数 0-3
    private int timelineShowRows = 2;

    //时间轴维度 0-3 默认2
    private int timelineRows = 2;

    //项目时间轴显示
    private Boolean projectTimeShow = Boolean.FALSE;

    //周编码
    private Boolean isWeekCodeMode = Boolean.FALSE;

    //排名模式
    private Boolean isRankMode = Boolean.FALSE;

    //显示序号
    private Boolean showIndex = Boolean.FALSE;

    //应用分组颜色
    private Boolean applyGroupColor = Boolean.TRUE;

    //显示周背景
    private Boolean weekedBgShow = Boolean.TRUE;

    //排除双休日
    private Boolean exclusionDay = Boolean.FALSE;

    /**
     * Keeps every field default: lines shown, vertical mode off, table widths 400, tree width 300
     * and unit "day".
     */
    public GanttPageShowModel() {
    }

    /**
     * Sets only the connection line, vertical mode, normal bar, empty bar and the two task filter
     * switches, and every other field keeps its default. A null argument is stored as null and
     * replaces the default.
     */
    public GanttPageShowModel(final Boolean isLineShow, final Boolean isVerticalMode, final Boolean normalBarsShow, final Boolean emptyBarsShow,
                              final Boolean taskFilter3, final Boolean taskFilter6) {
        this.isLineShow = isLineShow;
        this.isVerticalMode = isVerticalMode;
        this.normalBarsShow = normalBarsShow;
        this.emptyBarsShow = emptyBarsShow;
        this.taskFilter3 = taskFilter3;
        this.taskFilter6 = taskFilter6;
    }

    public Boolean getIsLineShow() {
        return isLineShow;
    }

    public void setIsLineShow(final Boolean isLineShow) {
        this.isLineShow = isLineShow;
    }

    public Boolean getIsVerticalMode() {
        return isVerticalMode;
    }

    public void setIsVerticalMode(final Boolean isVerticalMode) {
        this.isVerticalMode = isVerticalMode;
    }

    public Boolean getNormalBarsShow() {
        return normalBarsShow;
    }

    public void setNormalBarsShow(final Boolean normalBarsShow) {
        this.normalBarsShow = normalBarsShow;
    }

    public Boolean getEmptyBarsShow() {
        return emptyBarsShow;
    }

    public void setEmptyBarsShow(final Boolean emptyBarsShow) {
        this.emptyBarsShow = emptyBarsShow;
    }

    public Boolean getTaskFilter3() {
        return taskFilter3;
    }

    public void setTaskFilter3(final Boolean taskFilter3) {
        this.taskFilter3 = taskFilter3;
    }

    public Boolean getTaskFilter6() {
        return taskFilter6;
    }

    public void setTaskFilter6(final Boolean taskFilter6) {
        this.taskFilter6 = taskFilter6;
    }

    /**
     * Primitive boolean with default false, unlike the boxed switches around it, so it is never
     * null.
     */
    public boolean getShowRisk() {
        return showRisk;
    }

    public void setShowRisk(final boolean showRisk) {
        this.showRisk = showRisk;
    }

    public Boolean getIsTaskBorderShow() {
        return isTaskBorderShow;
    }

    public void setIsTaskBorderShow(final Boolean isTaskBorderShow) {
        this.isTaskBorderShow = isTaskBorderShow;
    }

    public Boolean getIsRowCheckBoxShow() {
        return isRowCheckBoxShow;
    }

    public void setIsRowCheckBoxShow(final Boolean isRowCheckBoxShow) {
        this.isRowCheckBoxShow = isRowCheckBoxShow;
    }

    public Boolean getIsRowIconShow() {
        return isRowIconShow;
    }

    public void setIsRowIconShow(final Boolean isRowIconShow) {
        this.isRowIconShow = isRowIconShow;
    }

    public Boolean getIsBarContentShow() {
        return isBarContentShow;
    }

    /**
     * The parameter name differs from the field, so the assignment reaches the field without this.
     */
    public void setIsBarContentShow(final Boolean barContentShow) {
        isBarContentShow = barContentShow;
    }

    /**
     * tableWidth starts equal to initTableWidth at 400, and changing one leaves the other as it
     * was.
     */
    public int getTableWidth() {
        return tableWidth;
    }

    public void setTableWidth(final int tableWidth) {
        this.tableWidth = tableWidth;
    }

    public int getTreeWidth() {
        return treeWidth;
    }

    public void setTreeWidth(final int treeWidth) {
        this.treeWidth = treeWidth;
    }

    public String getCellUnitType() {
        return cellUnitType;
    }

    /**
     * Any string is stored. The default is "day", and nothing here limits the value to day, week
     * or month.
     */
    public void setCellUnitType(final String cellUnitType) {
        this.cellUnitType = cellUnitType;
    }

    /**
     * The default comes from GanttDefaultDataConst.SHOW_SCALE, and the setter stores any
     * BigDecimal, including null, without checking the range.
     */
    public BigDecimal getCellScale() {
        return cellScale;
    }

    public void setCellScale(final BigDecimal cellScale) {
        this.cellScale = cellScale;
    }

    public Boolean getNoTaskBorderRadiusShow() {
        return noTaskBorderRadiusShow;
    }

    public void setNoTaskBorderRadiusShow(final Boolean noTaskBorderRadiusShow) {
        this.noTaskBorderRadiusShow = noTaskBorderRadiusShow;
    }

    public Boolean getShowPercentValue() {
        return showPercentValue;
    }

    public void setShowPercentValue(final Boolean showPercentValue) {
        this.showPercentValue = showPercentValue;
    }

    public Boolean getProjectTimeShow() {
        return projectTimeShow;
    }

    public void setProjectTimeShow(final Boolean projectTimeShow) {
        this.projectTimeShow = projectTimeShow;
    }

    /**
     * timelineShowRows and timelineRows are separate values, both 2 by default, and setting one
     * does not change the other.
     */
    public int getTimelineShowRows() {
        return timelineShowRows;
    }

    /**
     * No range check here, so a value such as 5 or -1 is stored as given.
     */
    public void setTimelineShowRows(final int timelineShowRows) {
        this.timelineShowRows = timelineShowRows;
    }

    public int getTimelineRows() {
        return timelineRows;
    }

    public void setTimelineRows(final int timelineRows) {
        this.timelineRows = timelineRows;
    }

    public int getInitTableWidth() {
        return initTableWidth;
    }

    public void setInitTableWidth(final int initTableWidth) {
        this.initTableWidth = initTableWidth;
    }

    public Boolean getIsWeekCodeMode() {
        return isWeekCodeMode;
    }

    public void setIsWeekCodeMode(final Boolean isWeekCodeMode) {
        this.isWeekCodeMode = isWeekCodeMode;
    }

    public Boolean getIsRankMode() {
        return isRankMode;
    }

    public void setIsRankMode(final Boolean isRankMode) {
        this.isRankMode = isRankMode;
    }

    public Boolean getShowIndex() {
        return showIndex;
    }

    public void setShowIndex(final Boolean showIndex) {
        this.showIndex = showIndex;
    }

    /**
     * Defaults to TRUE. Only six switches start on: this one, line, normal bars, check box, row
     * icon and week background.
     */
    public Boolean getApplyGroupColor() {
        return applyGroupColor;
    }

    public void setApplyGroupColor(Boolean applyGroupColor) {
        this.applyGroupColor = applyGroupColor;
    }

    public Boolean getWeekedBgShow() {
        return weekedBgShow;
    }

    public void setWeekedBgShow(Boolean weekedBgShow) {
        this.weekedBgShow = weekedBgShow;
    }

    /**
     * Defaults to FALSE. Because the value is boxed, callers that unbox it should allow for a null
     * stored through this setter.
     */
    public Boolean getExclusionDay() {
        return exclusionDay;
    }

    public void setExclusionDay(Boolean exclusionDay) {
        this.exclusionDay = exclusionDay;
    }

}
