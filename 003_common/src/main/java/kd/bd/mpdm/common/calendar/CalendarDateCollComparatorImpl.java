/*
 * Sorts calendar date rows by workdate in ascending order and places rows with no date after all
 * dated rows.
 */
package kd.bd.mpdm.common.calendar;

import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日历日期分录按日期（workdate）升序，无日期的排在最后
 */
public class CalendarDateCollComparatorImpl implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        Date d1 = o1.getDate("workdate");
        Date d2 = o2.getDate("workdate");
        if (d1 == null || d2 == null) {
            // Nulls sort last: a null d1 against a dated d2 gives 1, a dated d1 against null gives
            // -1, and two nulls tie.
            return d1 == null ? (d2 == null ? 0 : 1) : -1;
        }
        return d1.compareTo(d2);
    }
}
