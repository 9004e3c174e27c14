/*
 * Fills in the book date of a bill produced from another bill. It starts from the business date,
 * or the current time when there is none. If the org has a close date and the book date is earlier
 * than the date theDayAfterMaxBookDate returns for it, the book date moves forward to that date.
 * An existing book date is never overwritten.
 */
package kd.bd.mpdm.business.helper;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 下推生成库存单据时初始化记账日期：取业务日期，且不早于库存组织已关账期间的次日。
 */
public class CloseDateHelper {

    private static final Log logger = LogFactory.getLog(CloseDateHelper.class);

    /**
     * 目标单据未填记账日期时，按其业务日期和组织的关账日期填写。
     */
    public static void initBookDate(String tgtEntity, DynamicObject targetBill, Object srcEntity) {
        // A missing bill, or one that already has a book date, is left unchanged.
        if (targetBill == null || targetBill.getDate("bookdate") != null) {
            return;
        }
        Date bizTime = targetBill.getDate("biztime");
        Date bookDate = bizTime != null ? bizTime : new Date();
        DynamicObject org = targetBill.getDynamicObject("org");
        // Without an org, or with no close date found for it, the business date is kept.
        if (org != null) {
            Map<Long, Date> closeDates = OrderBookDateService.queryOrgCloseDates(Collections.singleton(org.getLong("id")));
            Date closeDate = closeDates.get(org.getLong("id"));
            if (closeDate != null) {
                Date dayAfter = OrderBookDateService.theDayAfterMaxBookDate(closeDate);
                if (bookDate.before(dayAfter)) {
                    bookDate = dayAfter;
                }
            }
        }
        logger.info(srcEntity + "->" + tgtEntity + " bookdate " + bookDate);
        // The logged value is the date before getShortDate is applied to it.
        targetBill.set("bookdate", DateUtils.getShortDate(bookDate));
    }
}
