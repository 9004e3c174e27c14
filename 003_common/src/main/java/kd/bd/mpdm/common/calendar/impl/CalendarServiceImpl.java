/*
 * Loads one calendar setting and, for each of its entries, sorts the date rows by workdate and
 * renumbers them from 1. Each row is stamped with the entry's calendar, one shared timestamp and
 * the current user. The whole setting is then saved in a single update. The orgId and source
 * arguments appear only in the log line.
 */
package kd.bd.mpdm.common.calendar.impl;

import java.util.Date;

import kd.bd.mpdm.common.calendar.CalendarDateCollComparatorImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生产日历服务：把日历设置（mpdm_calendarset）各分录的日期行同步到其日历，按日期排序并记下修改人、修改时间
 */
public class CalendarServiceImpl {

    private static final Log logger = LogFactory.getLog(CalendarServiceImpl.class);

    /**
     * Eagerly created singleton; the class has no fields besides the logger, so callers can share
     * the instance.
     */
    private static final CalendarServiceImpl INSTANCE = new CalendarServiceImpl();

    public static CalendarServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * @param orgId 组织（0 表示按设置本身）
     * @param calendarSetId 日历设置ID
     * @param source 同步来源，如 setting_save
     */
    public void syncCalendar(Long orgId, Long calendarSetId, String source) {
        DynamicObject set = BusinessDataServiceHelper.loadSingle(calendarSetId, "mpdm_calendarset");
        if (set == null) {
            // A missing setting ends the call with nothing saved or logged.
            return;
        }
        // One timestamp is taken before the loops, so every row written in this call carries the
        // same modify time.
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject entry : set.getDynamicObjectCollection("entryentity")) {
            DynamicObjectCollection dates = entry.getDynamicObjectCollection("dateentry");
            // Sorting must come before numbering so that seq follows date order; rows without a
            // date sort last and get the highest numbers.
            dates.sort(new CalendarDateCollComparatorImpl());
            int seq = 1;
            for (DynamicObject date : dates) {
                date.set("seq", seq++);
                date.set("entrycalendar", entry.get("calendar"));
                date.set("entrymodifydate", now);
                date.set("entrymodifyer", userId);
            }
        }
        // All entries are written in one save after the loops; an exception thrown before this
        // point leaves nothing stored.
        SaveServiceHelper.update(new DynamicObject[] {set});
        logger.info("同步日历设置 " + calendarSetId + "，来源：" + source + "，组织：" + orgId);
    }
}
