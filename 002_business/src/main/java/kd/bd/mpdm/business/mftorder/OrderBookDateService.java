/*
 * Works out order book dates. Org close dates are gathered once per batch by makeupOrgDates
 * through queryOrgCloseDates. queryBookDateWithCompare then takes the latest of the business date,
 * the day after the production org's close and the day after the latest stock-org close.
 * modBookDate ties these together for begin-work and undo-begin-work. When the bill parameter
 * makes the book date equal the business date, the close-date queries are skipped.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.InvBillHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 工单记账日期服务：记账日期取业务日期与生产组织、库存组织已关账期间次日中的最大者。
 */
public class OrderBookDateService {

    private static final Log logger = LogFactory.getLog(OrderBookDateService.class);

    /**
     * 记账日期是否直接等于业务日期（工单单据参数 bookdateeqbizdate）。
     */
    public static boolean bookDateEqualsBizDate() {
        Object param = SystemParamServiceHelper.getBillParameter("pom_mftorder", "bookdateeqbizdate");
        // The parameter is read through its text, so only a value whose text is "true" in any
        // letter case counts as enabled; null is false.
        return param != null && Boolean.parseBoolean(param.toString());
    }

    /**
     * 记账日期的次日（去掉时分秒）。
     */
    public static Date theDayAfterMaxBookDate(Date bookDate) {
        Calendar cal = Calendar.getInstance();
        // Example: a date of the 15th at 18:30 is cut to the 15th at midnight, then moved to the
        // 16th at midnight.
        cal.setTime(DateUtils.getShortDate(bookDate));
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

    /**
     * 借用单分录需要填写开始记账日期：其来源工单分录已开工（任务状态不是 A）。
     */
    public static boolean isXbillFillBeginBookDate(DynamicObject xbillEntry, DynamicObject[] manuBills) {
        if (xbillEntry == null || manuBills == null) {
            return false;
        }
        // The borrow entry is tied to its order entry through srcbillentryid.
        long srcEntryId = xbillEntry.getLong("srcbillentryid");
        for (DynamicObject manuBill : manuBills) {
            if (manuBill == null) {
                continue;
            }
            for (DynamicObject manuEntry : manuBill.getDynamicObjectCollection("treeentryentity")) {
                if (manuEntry.getLong("id") == srcEntryId) {
                    // The first matching order entry decides; null bills are skipped, and no match
                    // at all gives false.
                    return !"A".equals(manuEntry.getString("taskstatus"));
                }
            }
        }
        return false;
    }

    /**
     * 汇总比较日期：productOrgAndBookDateMap 为生产组织（键：组织id）的已关账日期，
     * maxInvOrgAndBookDateMap 为分录领料库存组织（键：工单分录id）中最大的已关账日期。
     */
    public static Map<String, Map<Long, Date>> makeupOrgDates(Set<Long> orderEntryIds, DynamicObject[] orders) {
        Map<String, Map<Long, Date>> result = new HashMap<>(4);
        Set<Long> productOrgIds = new HashSet<>(16);
        // Production org ids are collected across all orders, so the close-date service is asked
        // once per batch.
        for (DynamicObject order : orders) {
            DynamicObject org = order.getDynamicObject("org");
            if (org != null) {
                productOrgIds.add(org.getLong("id"));
            }
        }
        result.put("productOrgAndBookDateMap", queryOrgCloseDates(productOrgIds));

        Map<Long, Date> maxInvOrgAndBookDateMap = new HashMap<>(16);
        if (orderEntryIds != null && !orderEntryIds.isEmpty()) {
            // Component-list rows supply each order entry's supplying stock orgs; rows with supply
            // org 0 are ignored.
            DynamicObjectCollection stockRows = QueryServiceHelper.query("pom_mftstock",
                    "orderentryid,stockentry.supplyorgid supplyorgid",
                    new QFilter[]{new QFilter("orderentryid", "in", orderEntryIds)});
            Map<Long, Set<Long>> entryInvOrgs = new HashMap<>(16);
            Set<Long> invOrgIds = new HashSet<>(16);
            for (DynamicObject row : stockRows) {
                long invOrgId = row.getLong("supplyorgid");
                if (invOrgId != 0L) {
                    entryInvOrgs.computeIfAbsent(row.getLong("orderentryid"), k -> new HashSet<>()).add(invOrgId);
                    invOrgIds.add(invOrgId);
                }
            }
            Map<Long, Date> invOrgDates = queryOrgCloseDates(invOrgIds);
            // Example: entry E1 is supplied by org A, closed through the 10th, and org B, closed
            // through the 20th, so E1 maps to the 20th. An entry none of whose orgs has a close
            // date gets no key.
            for (Map.Entry<Long, Set<Long>> entry : entryInvOrgs.entrySet()) {
                Date max = null;
                for (Long invOrgId : entry.getValue()) {
                    Date date = invOrgDates.get(invOrgId);
                    if (date != null && (max == null || date.after(max))) {
                        max = date;
                    }
                }
                if (max != null) {
                    maxInvOrgAndBookDateMap.put(entry.getKey(), max);
                }
            }
        }
        result.put("maxInvOrgAndBookDateMap", maxInvOrgAndBookDateMap);
        return result;
    }

    /**
     * 组织（按其结算组织）的已关账日期，由核算的关账服务给出；服务无答复时为空。
     */
    public static Map<Long, Date> queryOrgCloseDates(Set<Long> orgIds) {
        // Orgs are first mapped to their settlement orgs. Orgs sharing one settlement org get the
        // same date, and an org with no settlement mapping gets none.
        Map<Long, Date> orgDates = new HashMap<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return orgDates;
        }
        Map<Long, Long> settleOrgs = InvBillHelper.getSettleOrgMapByMftOrg(orgIds);
        Set<Long> settleOrgIds = new HashSet<>(settleOrgs.values());
        // A settlement id of 0 is removed before the service call, and an empty set returns early
        // without calling it.
        settleOrgIds.remove(0L);
        if (settleOrgIds.isEmpty()) {
            return orgDates;
        }
        // The answer is expected under the "closeDate" key, holding per settlement org an array
        // whose first element is the close date. A missing answer or key leaves the map empty.
        Map<String, Map<Long, Object[]>> ownerCloseDate = (Map<String, Map<Long, Object[]>>) DispatchServiceHelper
                .invokeBizService("fi", "cal", "CalCloseService", "getOwnerCloseDate", new Object[]{settleOrgIds});
        Map<Long, Object[]> closeDate = ownerCloseDate == null ? null : ownerCloseDate.get("closeDate");
        if (closeDate == null) {
            return orgDates;
        }
        for (Map.Entry<Long, Long> entry : settleOrgs.entrySet()) {
            Object[] dates = closeDate.get(entry.getValue());
            // Arrays that are empty or start with null are skipped, so such orgs stay absent
            // rather than mapping to null.
            if (dates != null && dates.length > 0 && dates[0] != null) {
                orgDates.put(entry.getKey(), (Date) dates[0]);
            }
        }
        return orgDates;
    }

    /**
     * 计算分录的记账日期：取业务日期、生产组织已关账日期次日、库存组织已关账日期次日中的最大者；
     * keepOldDate 时分录上 fieldKey 已有的更晚日期保留；isCloseDate 时不早于分录的开始记账日期。
     */
    public static Date queryBookDateWithCompare(DynamicObject order, DynamicObject orderEntry,
                                                Map<Long, Date> productOrgAndBookDateMap, Map<Long, Date> maxInvOrgAndBookDateMap,
                                                Date bizDate, String fieldKey, boolean keepOldDate, Date minDate, boolean isCloseDate) {
        // Example: the business date is the 10th, the production org closed through the 12th, and
        // the stock org through the 15th, so the result is the 16th. A null business date lets the
        // first non-null candidate win.
        Date bookDate = bizDate;
        DynamicObject org = order.getDynamicObject("org");
        if (org != null && productOrgAndBookDateMap != null) {
            bookDate = laterOf(bookDate, dayAfter(productOrgAndBookDateMap.get(org.getLong("id"))));
        }
        if (maxInvOrgAndBookDateMap != null) {
            bookDate = laterOf(bookDate, dayAfter(maxInvOrgAndBookDateMap.get(orderEntry.getLong("id"))));
        }
        // A null minDate changes nothing, because laterOf keeps the other side.
        bookDate = laterOf(bookDate, minDate);
        // With keepOldDate, a date already in fieldKey later than the computed one is kept.
        if (keepOldDate && fieldKey != null) {
            bookDate = laterOf(bookDate, orderEntry.getDate(fieldKey));
        }
        // A close book date is never earlier than the entry's begin book date.
        if (isCloseDate) {
            bookDate = laterOf(bookDate, orderEntry.getDate("beginbookdate"));
        }
        return bookDate;
    }

    private static Date dayAfter(Date date) {
        return date == null ? null : theDayAfterMaxBookDate(date);
    }

    private static Date laterOf(Date a, Date b) {
        // Only b after a replaces a, so equal dates keep a. A business date carrying a time of day
        // stays ahead of the midnight value from dayAfter on the same day.
        if (a == null) {
            return b;
        }
        return b != null && b.after(a) ? b : a;
    }

    /**
     * 开工/反开工时修改分录的记账日期：开工填写（已有则保留），反开工清空。
     */
    public static void modBookDate(Set<Long> entryIds, String fieldKey, String entityName, String opType) {
        // the ids come parsed from the cache's JSON text: a small one is an Integer there
        Set<Long> orderEntryIds = new HashSet<>();
        for (Object id : entryIds) {
            orderEntryIds.add(Long.valueOf(id.toString()));
        }
        // Whole orders are loaded, and their other entries are skipped below; the entity name
        // decides which order type is updated.
        DynamicObject[] orders = BusinessDataServiceHelper.load(entityName,
                "org,treeentryentity.id,treeentryentity.beginbookdate,treeentryentity.closebookdate,treeentryentity.taskstatus",
                new QFilter[]{new QFilter("treeentryentity.id", "in", orderEntryIds)});
        boolean sameAsBizDate = bookDateEqualsBizDate();
        // When book date equals business date, an empty map stands in and no close-date query
        // runs.
        Map<String, Map<Long, Date>> orgDates = sameAsBizDate ? new HashMap<>(4) : makeupOrgDates(orderEntryIds, orders);
        // One timestamp serves every entry, so all entries filled in this call share the same
        // business date.
        Date now = new Date();
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                if (!orderEntryIds.contains(entry.getLong("id"))) {
                    continue;
                }
                // Undo-begin-work clears the date unconditionally. Any other opType fills the
                // field only when it is empty, so an existing date is never moved.
                if ("unbeginwork".equals(opType)) {
                    entry.set(fieldKey, null);
                } else if (entry.getDate(fieldKey) == null) {
                    // The calculation is called without keepOldDate, minDate or the
                    // begin-book-date floor; it only needs the business date and the close dates.
                    Date bookDate = sameAsBizDate ? now : queryBookDateWithCompare(order, entry,
                            orgDates.get("productOrgAndBookDateMap"), orgDates.get("maxInvOrgAndBookDateMap"),
                            now, fieldKey, false, null, false);
                    // The stored value is cut to the day, dropping the time part of now.
                    entry.set(fieldKey, DateUtils.getShortDate(bookDate));
                }
            }
        }
        logger.info("modBookDate " + opType + " " + orderEntryIds);
        // The whole loaded orders are written back, including entries whose fields did not change.
        SaveServiceHelper.update(orders);
    }
}
