/*
 * Checks the planned start and finish dates of each operation row against a production calendar,
 * collecting a message for every date that is not a working day. The calendar comes from the row's
 * work centre, falling back to the workshop and then the organisation. Lookups go through
 * CalendarUtils with one cache map, so reusing the same map across calls avoids repeat lookups for
 * the same object and day.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 工序计划提交前检查各工序的计划开工、完工日期是否为工作日（按工作中心、车间、组织的生产日历）
 */
public class CheckPlanDateUtil {

    /**
     * @param oprEntries 工序分录
     * @param calendarInfoMap 日历计算缓存，为空时新建
     * @param billNo 单据编号，不为空时加在提示前
     * @return 非工作日的提示，全部是工作日时为空
     */
    public static StringBuilder checkPlanDate(DynamicObjectCollection oprEntries, Map<String, Date> calendarInfoMap, String billNo) {
        // A map supplied by the caller is written into, so its entries remain available to later
        // calls.
        Map<String, Date> cache = calendarInfoMap == null ? new HashMap<>(16) : calendarInfoMap;
        // Dates appear in messages in year-month-day form.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < oprEntries.size(); i++) {
            DynamicObject opr = oprEntries.get(i);
            // The first non-null of work centre, workshop and organisation selects the calendar.
            DynamicObject calendarObj = opr.getDynamicObject("oprworkcenter");
            if (calendarObj == null) {
                calendarObj = opr.getDynamicObject("oprworkshop");
            }
            if (calendarObj == null) {
                calendarObj = opr.getDynamicObject("oprorg");
            }
            for (String field : new String[] {"oprplanbegintime", "oprplanfinishtime"}) {
                Date date = opr.getDate(field);
                // An empty date is skipped, and so is every date of a row that has no calendar
                // object.
                if (date == null || calendarObj == null) {
                    continue;
                }
                // Returns the nearest working day on or after the date; if that falls on a
                // different day, the planned date is not a working day. With no calendar the date
                // comes back unchanged, so it passes the check.
                Date workDate = CalendarUtils.getRecentleWorkDateNew(calendarObj, date, cache);
                if (!CalendarUtils.compateDateAccurateDay(date, workDate)) {
                    // Row numbers are 1-based. A row with both dates on non-working days adds two
                    // messages, each prefixed with the bill number when one is given.
                    msg.append(billNo == null ? "" : billNo + "：").append(String.format(ResManager.loadKDString(
                            "第%1$s行工序的计划日期%2$s不是工作日。", "CheckPlanDateUtil_0", "bd-mpdm-common"), i + 1, format.format(date)));
                }
            }
        }
        return msg;
    }
}
