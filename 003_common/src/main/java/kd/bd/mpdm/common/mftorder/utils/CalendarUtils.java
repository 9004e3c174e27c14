/*
 * Computes working days from a production calendar setting found by organisation, workshop or work
 * centre ID. Working dates are collected from the setting's production-effective entries,
 * truncated to the day and sorted. That list is then searched for the nearest working day on or
 * after a date, or for the n-th working day from a start. The nearest-day lookup stores its
 * results in a map owned by the caller.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产日历计算：组织（或车间、工作中心）的日历设置中生产生效分录的工作日（datetype 为 1）
 */
public class CalendarUtils {

    /**
     * Value of datetype that marks a calendar row as a working day.
     */
    private static final String WORKDAY = "1";

    /**
     * 不早于指定日期的最近工作日；没有日历或日历中没有更晚的工作日时返回原日期
     *
     * @param calendarInfoMap 本次计算的缓存，键为 对象ID_日期
     */
    public static Date getRecentleWorkDateNew(DynamicObject org, Date date, Map<String, Date> calendarInfoMap) {
        if (org == null || date == null) {
            return date;
        }
        // The key is the object's primary key, an underscore, and the day's midnight in epoch
        // milliseconds, so all times on the same day share one cache entry.
        String key = org.getPkValue() + "_" + DateUtils.truncate(date, Calendar.DATE).getTime();
        // The calendar is loaded only on a cache miss.
        Date cached = calendarInfoMap.get(key);
        if (cached != null) {
            return cached;
        }
        Date result = date;
        for (Date workDate : getWorkDates(org.getPkValue())) {
            // The list is ascending, so the first working day not before the input's midnight is
            // the nearest one.
            if (!workDate.before(DateUtils.truncate(date, Calendar.DATE))) {
                // When that working day is the input's own day, the original date is returned with
                // its time intact; a later working day is returned at midnight.
                result = compateDateAccurateDay(workDate, date) ? date : workDate;
                break;
            }
        }
        // Misses are cached too, including the unchanged date when the calendar has no working day
        // on or after the input.
        calendarInfoMap.put(key, result);
        return result;
    }

    /**
     * 两个日期是否同一天
     */
    public static boolean compateDateAccurateDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Two nulls count as the same day; a single null does not.
            return date1 == date2;
        }
        return DateUtils.isSameDay(date1, date2);
    }

    /**
     * 从开始日期起第 toDays 个工作日（0 为开始日期当天或之后最近的工作日）；组织没有日历时按自然日
     */
    public static Date getToWorkDateToDate(int toDays, Date startDate, Long orgId) {
        List<Date> workDates = getWorkDates(orgId);
        Date start = DateUtils.truncate(startDate, Calendar.DATE);
        // The count starts at -1 so that the first working day on or after the start is index 0.
        // For example, with toDays 1 and working days on the start day and two days later, the
        // later one is returned.
        int count = -1;
        for (Date workDate : workDates) {
            if (!workDate.before(start) && ++count == toDays) {
                return workDate;
            }
        }
        // This fallback also applies when the calendar runs out before toDays is reached. It keeps
        // startDate's time of day, unlike working-day results. A negative toDays never matches
        // above and moves back that many calendar days.
        return DateUtils.addDays(startDate, toDays);
    }

    /**
     * 对象（组织、车间或工作中心）的日历设置中生产生效的工作日，按日期排序
     */
    private static List<Date> getWorkDates(Object objectId) {
        List<Date> workDates = new ArrayList<>(64);
        // Only one setting is loaded: the one whose organisation, workshop or work centre equals
        // the ID.
        QFilter filter = new QFilter("org", "=", objectId).or(new QFilter("workshop", "=", objectId))
                .or(new QFilter("workcenter", "=", objectId));
        DynamicObject set = BusinessDataServiceHelper.loadSingle("mpdm_calendarset", "id,entryentity.iseffectproduct,"
                + "entryentity.dateentry.workdate,entryentity.dateentry.datetype", new QFilter[] {filter});
        if (set == null) {
            return workDates;
        }
        for (DynamicObject entry : set.getDynamicObjectCollection("entryentity")) {
            // Entries not marked as effective for production contribute no dates.
            if (!entry.getBoolean("iseffectproduct")) {
                continue;
            }
            for (DynamicObject dateRow : entry.getDynamicObjectCollection("dateentry")) {
                // Only rows with datetype 1 and a non-null workdate are collected, truncated to
                // midnight.
                if (WORKDAY.equals(dateRow.getString("datetype")) && dateRow.getDate("workdate") != null) {
                    workDates.add(DateUtils.truncate(dateRow.getDate("workdate"), Calendar.DATE));
                }
            }
        }
        // Sorting merges dates from all effective entries into one ascending list, which both
        // searches scan from the start.
        workDates.sort(Date::compareTo);
        return workDates;
    }
}
