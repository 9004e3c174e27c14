/*
 * Date helpers that drop the time of day, or build January 1 or December 31 of a year at midnight
 * in the default time zone.
 */
package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：去掉时间部分、某年的第一天与最后一天
 */
public class DateUtils {

    /**
     * 日期当天零点
     */
    public static Date getShortDate(Date date) {
        return org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DATE);
    }

    public static Date getYearFirstDate(int year) {
        Calendar calendar = Calendar.getInstance();
        // clear() resets every field, so the result is midnight rather than the current time of
        // day.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    public static Date getYearLastDate(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // The last day is taken at 00:00, so any later time on December 31 falls after it.
        calendar.set(year, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
