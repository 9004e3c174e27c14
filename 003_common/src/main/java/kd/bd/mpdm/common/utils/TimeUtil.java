/*
 * Calendar helpers for an inclusive day count and a same-calendar-day test.
 */
package kd.bd.mpdm.common.utils;

import java.util.Calendar;

import kd.sdk.annotation.SdkDeprecated;

public class TimeUtil {
    /***
     * date1到date2相隔的天数（含首尾两天）
     * @param date1    时间1
     * @param date2    时间2
     * @return 相隔的天数加一
     */
    @SdkDeprecated
	public static int daysBetween(Calendar date1, Calendar date2) {
        long time1 = date1.getTimeInMillis();
        long time2 = date2.getTimeInMillis();
        // Milliseconds are divided by 86,400,000 with truncation, then one is added. For example,
        // 1 Jan 00:00 to 3 Jan 12:00 gives 2 + 1 = 3. Spans beyond int range throw
        // NumberFormatException.
        long between_days = (time2 - time1) / (1000 * 3600 * 24);

        return Integer.parseInt(String.valueOf(between_days)) + 1;
    }

    /***
     * 判断是否为同一天
     * @param date1    时间1
     * @param date2    时间2
     * @return boolean  判断的结果
     */
    public static boolean isSameDate(Calendar date1, Calendar date2) {
        // Each Calendar's fields are read in its own time zone.
        if(date1 == null || date2 == null) {
            return false;
        }
        boolean isSameYear = date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR);
        boolean isSameMonth = isSameYear && date1.get(Calendar.MONTH) ==date2.get(Calendar.MONTH);
        boolean isSameDate = isSameMonth && date1.get(Calendar.DAY_OF_MONTH) ==
                date2.get(Calendar.DAY_OF_MONTH);
        return isSameDate;

    }

}
