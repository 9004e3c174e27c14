/*
 * Builds a filter from the start of today up to, but not including, the same date two years later.
 */
package kd.bd.mpdm.formplugin.gantt;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.entity.filter.ICompareTypeFilter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 时间过滤的“未来两年”比较类型：从今天起到两年后
 */
public class TwoYearFilter implements ICompareTypeFilter {

    @Override
    public QFilter getQFilter(String fieldName) {
        // Truncating to the day keeps rows from earlier today inside the range.
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        return new QFilter(fieldName, QCP.large_equals, today).and(fieldName, QCP.less_than, DateUtils.addYears(today, 2));
    }
}
