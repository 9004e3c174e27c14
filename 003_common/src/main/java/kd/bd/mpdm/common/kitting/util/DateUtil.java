/*
 * Returns the first and last millisecond of a date's day, for building inclusive one-day range
 * filters.
 */
package kd.bd.mpdm.common.kitting.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 齐套报表的日期过滤：当天开始（00:00:00.000）与当天结束（23:59:59.999）
 */
public class DateUtil {

    public static Date getBeginDate(Date date) {
        return DateUtils.truncate(date, Calendar.DATE);
    }

    public static Date getEndDate(Date date) {
        // Takes the next midnight and subtracts one millisecond, so any time on a given day yields
        // that day at 23:59:59.999 in the default time zone.
        return new Date(DateUtils.addDays(DateUtils.truncate(date, Calendar.DATE), 1).getTime() - 1);
    }
}
