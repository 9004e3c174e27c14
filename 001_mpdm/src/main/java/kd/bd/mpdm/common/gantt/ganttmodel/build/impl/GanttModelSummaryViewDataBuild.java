/*
 * Counts, for each time cell of the scheme's range, how many distinct plan-area bars overlap it.
 * The cell width comes from the scheme's unit (month, week, hour, else day), and the first cell is
 * aligned to the start of that unit. The output map holds parallel lists of cell starts, counts
 * and percentages with one label row; if any input is missing, the map from getSummaryNullResult
 * is kept.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.build.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bd.mpdm.common.gantt.util.GanttDealDataUtils;
import kd.bd.mpdm.common.gantt.util.GanttReturnUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * 统计区数据：按时间刻度（月、周、天、时）统计计划区中与每个刻度重叠的横道数及其占比
 */
public class GanttModelSummaryViewDataBuild {

    /**
     * 统计区最多的刻度数
     */
    private static final int MAX_CELLS = 400;

    /**
     * 统计区显示的行数
     */
    private static final int SHOW_ROWS = 3;

    /**
     * Holds the empty summary until buildSummaryData finishes; an early return leaves it
     * unchanged.
     */
    private Map<String, Object> summaryResult = GanttReturnUtils.getSummaryNullResult();

    /**
     * Uses the bars of the built plan area and the scheme's time range; without either the
     * summary stays empty. "header" holds the start time of each cell, "data" the number of bars
     * overlapping it and "rate" that number as a percentage of all bars.
     */
    public void buildSummaryData(GanttBuildContext context) {
        GanttViewSchemModel schemModel = context.getmGanttViewSchemModel();
        List<ResourceComponent> resourceComps = context.getResourceComp();
        // A start of 0 or an end not after the start also counts as no range, so no cell is
        // produced.
        if (schemModel == null || resourceComps == null || schemModel.getStart() == null || schemModel.getEnd() == null
                || schemModel.getStart() == 0L || schemModel.getEnd() <= schemModel.getStart()) {
            return;
        }
        List<GanttTaskModel> tasks = new ArrayList<>(16);
        for (ResourceComponent comp : resourceComps) {
            for (GanttTaskModel task : comp.getGanttTaskModel()) {
                // Bars with a missing or 0 start or end are left out of both the counts and the
                // total used for the rate.
                if (task.getStartDate() != null && task.getEndDate() != null && task.getStartDate() != 0L && task.getEndDate() != 0L) {
                    tasks.add(task);
                }
            }
        }
        // A bar reaches the list once for each level above it; the repeats are dropped.
        GanttDealDataUtils.dealTaskData(tasks);
        // An unknown or null unit gives day cells.
        int calendarField = getCalendarField(schemModel.getCellUnitType());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(schemModel.getStart());
        // The first cell starts at a unit boundary, e.g. a 10:35 start with hour cells gives a
        // first cell from 10:00 to 11:00.
        truncate(calendar, calendarField);
        List<Long> header = new ArrayList<>(16);
        List<Integer> data = new ArrayList<>(16);
        List<BigDecimal> rate = new ArrayList<>(16);
        // At most 400 cells are built: hour cells over 30 days would need 720, so the list stops
        // at 400.
        while (calendar.getTimeInMillis() < schemModel.getEnd() && header.size() < MAX_CELLS) {
            long cellStart = calendar.getTimeInMillis();
            calendar.add(calendarField, 1);
            long cellEnd = calendar.getTimeInMillis();
            int count = 0;
            for (GanttTaskModel task : tasks) {
                // Overlap test: with a cell from 10 to 20, a bar from 5 to 10 counts because its
                // end equals the cell start, while a bar starting at 20 does not.
                if (task.getStartDate() < cellEnd && task.getEndDate() >= cellStart) {
                    count++;
                }
            }
            header.add(cellStart);
            data.add(count);
            // Percent of all kept bars with two decimals, rounded half up: 1 of 3 gives 33.33;
            // with no bars the rate is 0.
            rate.add(tasks.isEmpty() ? BigDecimal.ZERO : new BigDecimal(count * 100).divide(new BigDecimal(tasks.size()), 2, RoundingMode.HALF_UP));
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("header", header);
        // The single body label is loaded through ResManager as a localized string.
        result.put("body", Collections.singletonList(ResManager.loadKDString("横道数", "GanttModelSummaryViewDataBuild_0", "bd-mpdm-gantt", new Object[0])));
        result.put("data", data);
        result.put("rate", rate);
        result.put("showRows", SHOW_ROWS);
        summaryResult = result;
    }

    public Map<String, Object> getSummaryResult() {
        return summaryResult;
    }

    /**
     * Maps the scheme's unit string to the Calendar field that is added once per cell.
     */
    private static int getCalendarField(String cellUnitType) {
        if ("month".equals(cellUnitType)) {
            return Calendar.MONTH;
        } else if ("week".equals(cellUnitType)) {
            return Calendar.WEEK_OF_YEAR;
        } else if ("hour".equals(cellUnitType)) {
            return Calendar.HOUR_OF_DAY;
        }
        return Calendar.DAY_OF_MONTH;
    }

    /**
     * Clears minutes, seconds and milliseconds always, and the hour unless cells are hourly; week
     * cells then move to the first day of the week of the default locale, month cells to day 1.
     */
    private static void truncate(Calendar calendar, int calendarField) {
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendarField != Calendar.HOUR_OF_DAY) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        if (calendarField == Calendar.WEEK_OF_YEAR) {
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        } else if (calendarField == Calendar.MONTH) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
    }
}
