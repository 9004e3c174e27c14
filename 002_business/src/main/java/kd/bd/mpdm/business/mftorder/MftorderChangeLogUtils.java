/*
 * Updates the change-log records for the entries of a borrowing bill, and picks the sequence
 * number for a new change record. updateChangeLog reads the bill's tree entries and loads their
 * source bills through OrderCommonService. It then marks which entries need a begin date and loads
 * the log rows keyed by entry id. On each row it sets status "B", copies the source id, seq and
 * bill number, and fills beginbookdate through queryBookDate. All rows are saved in one update at
 * the end. getOrderSeq is separate: it reuses the lowest missing entry seq, or else returns max
 * seq plus one.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生产订单变更记录工具类
 *
 *
 */
public class MftorderChangeLogUtils {

    private static final Log logger = LogFactory.getLog(MftorderChangeLogUtils.class);


    /**
     *   根据借用单更新变更记录
     * @param xBill  借用单
     * @param bookdates key : 借用表单entryID  value : 借用日期
     * @param xbilllogEntity 借用变更记录实体
     * @param mftorderEntity 生产订单实体
     */
    public static void updateChangeLog(DynamicObject xBill, Map<Long, Date> bookdates,String xbilllogEntity,String mftorderEntity){

        // A null bill leaves every log untouched and saves nothing.
        if (null != xBill){
            /*借用单的ID*/
            Set<Long> xBillEntryIds = new HashSet<>(16);

            /*借用单源头来源单据的ID*/
            Set<Long> manuEntryIds = new HashSet<>(16);

            // Both passes below walk this same collection, and null rows are skipped in each.
            DynamicObjectCollection xbillEntrys = xBill.getDynamicObjectCollection("treeentryentity");

            for (DynamicObject xbillEntry : xbillEntrys) {
                if (null != xbillEntry) {
                    xBillEntryIds.add(xbillEntry.getLong("id"));
                    // These source entry ids exist only to load the source bills used in the
                    // begin-date decision.
                    manuEntryIds.add(xbillEntry.getLong("srcbillentryid"));
                }
            }
            // The source bills are loaded once here, so the second pass can test every entry
            // against the same array without querying again.
            DynamicObject[] manuBills = OrderCommonService.queryManuBills(manuEntryIds,mftorderEntity);
            /*需要填写开始日期的分录ID*/
            Set<Long> xBillEntryIdsForBookDate = new HashSet<>(16);
            // The second pass flags an entry only when its matched entry, checked against the
            // source bills, should get a begin date.
            for (DynamicObject xbillEntry : xbillEntrys) {
                if (null != xbillEntry) {
                    xBillEntryIds.add(xbillEntry.getLong("id"));
                    DynamicObject matchEntry = OrderCommonService.matchEntryInfo(xbillEntry,xbillEntrys);

                    if (OrderBookDateService.isXbillFillBeginBookDate(matchEntry,manuBills)) {
                        xBillEntryIdsForBookDate.add(xbillEntry.getLong("id"));
                    }
                }
            }

            // 使用xbillEntryIds 更新借用单分录下变更记录
            if (!xBillEntryIds.isEmpty()) {

                // The logs are found by the bill entry id they point to. The select list covers
                // every log field read or written below.
                QFilter qFilter = new QFilter("xbillentryid", "in", xBillEntryIds);
                String select = "id,changestatus,xbillentryid,"
                        + "srcbillentryid,beginbookdate,srcbillentryseq,"
                        + "entryentity.srcbillnoentry,entryentity.srcbillseqentry";

                DynamicObject[] xbillLogs = BusinessDataServiceHelper.load(xbilllogEntity, select, qFilter.toArray());

                for (DynamicObject xbillLog : xbillLogs) {
                    if (null != xbillLog) {
                        // The status is set before the entry lookup, so a log whose entry is not
                        // found still gets "B" and is saved.
                        xbillLog.set("changestatus", "B");
                        long xbillentryid = xbillLog.getLong("xbillentryid");
                        DynamicObject xbillEntry = OrderCommonService.matchXBillEntryByXentryId(xbillentryid,xBill, "id");
                        // Skipping here leaves the log's source fields and date as they were,
                        // apart from the status.
                        if (null == xbillEntry) {
                            continue;
                        }

                        //源单分录ID
                        String srcbillentryid = xbillEntry.getString("srcbillentryid");
                        //源单分录序号
                        String srcbillentrySeq = xbillEntry.getString("srcbillentryseq");
                        //源单编号
                        String srcbillBillNo = xbillEntry.getString("srcbillno");

                        // A blank source value never overwrites what the log already holds; the
                        // same holds for the seq and bill number.
                        if (StringUtils.isNotBlank(srcbillentryid)) {
                            xbillLog.set("srcbillentryid", srcbillentryid);
                        }

                        if (StringUtils.isNotBlank(srcbillentrySeq)) {
                            xbillLog.set("srcbillentryseq", srcbillentrySeq);
                        }
                        DynamicObjectCollection xBillLogEntry = xbillLog.getDynamicObjectCollection("entryentity");

                        // The order inside this loop matters. The source bill number is written
                        // first, and a linked manufacturing order's billno then overwrites it, so
                        // the order number wins when both exist.
                        for (DynamicObject dynamicObjectEntry : xBillLogEntry) {
                            if (StringUtils.isNotBlank(srcbillBillNo)) {
                                dynamicObjectEntry.set("srcbillnoentry", srcbillBillNo);
                            }
                            //有生产订单时取生产订单编号
                            if(xbillEntry.containsProperty("mftorder")){
                                DynamicObject mftorder=xbillEntry.getDynamicObject("mftorder");
                                if(mftorder!=null) {
                                    dynamicObjectEntry.set("srcbillnoentry", mftorder.getString("billno"));
                                }
                            }
                            if (StringUtils.isNotBlank(srcbillentrySeq)) {
                                dynamicObjectEntry.set("srcbillseqentry", srcbillentrySeq);
                            }
                        }

                        // Only logs flagged in the second pass get a date. A null result keeps the
                        // stored date.
                        if(xBillEntryIdsForBookDate.contains(xbillentryid)){
                            Date beginBookDate = null;
                            DynamicObject xbillMainEntry = OrderCommonService.matchEntryInfo(xbillEntry,xbillEntrys);

                            if (null != xbillMainEntry) {
                                beginBookDate = queryBookDate(xbillEntry, xbillLog,
                                        xbillMainEntry.getLong("id"), bookdates, xbillLogs);
                            }

                            if (null != beginBookDate) {
                                xbillLog.set("beginbookdate", beginBookDate);
                            }
                        }
                    }
                }
                // One batch save covers every loaded log, including those skipped by the continue
                // above.
                SaveServiceHelper.update(xbillLogs);
            }
        }
    }

    /**
     * 查询借用表单日期
     *
     * @param xbillEntry 借用表单分录
     * @param xbillLog 借用变更记录
     * @param mainEntryId 借用分录mainentryid
     * @param bookdates 借用日期 key : 借用表单entryID  value : 借用日期
     * @param xbillLogs 所有借用变更记录
     * @return 开始日期
     */
    private static Date queryBookDate(DynamicObject xbillEntry, DynamicObject xbillLog,
                                      long mainEntryId, Map<Long, Date> bookdates,
                                      DynamicObject[] xbillLogs) {

        Date beginBookDate = null;
        // A null argument or an empty date map makes the method return null.
        if (null != xbillEntry
                && null != xbillLog
                && ! bookdates.isEmpty()
                && null != xbillLogs) {

            Date beginBookDateInLog = null;

            String producttype = xbillEntry.getString("producttype");
            // Type "C" compares against the log's own stored date. Other types use the date on the
            // log whose xbillentryid equals this entry's pid. The first match wins, and no match
            // leaves the date null.
            if ("C".equals(producttype)) {
                beginBookDateInLog = xbillLog.getDate("beginbookdate");
            } else {
                long xbillPid = xbillEntry.getLong("pid");

                for (DynamicObject xbillLogTemp : xbillLogs) {
                    if (null != xbillLogTemp) {
                        long xbillentryidTemp = xbillLogTemp.getLong("xbillentryid");
                        if (xbillPid == xbillentryidTemp) {
                            beginBookDateInLog = xbillLogTemp.getDate("beginbookdate");
                            break;
                        }
                    }
                }
            }

            // The borrow date comes from the map by the main entry id. If the log has no date,
            // this value is returned as it is, and it may be null.
            beginBookDate = bookdates.get(mainEntryId);
            if (null != beginBookDateInLog && null != beginBookDate) {
                // Example: if theDayAfter is the 11th and the log date is the 9th, the result is
                // the 11th. A log date of the 15th is kept as the 15th.
                Date theDayAfter = OrderBookDateService.theDayAfterMaxBookDate(beginBookDate);

                // 变更记录开始日期早于借用日期次日的话，取借用日期次日，否则取变更记录开始日期
                if (beginBookDateInLog.before(theDayAfter)) {
                    beginBookDate = theDayAfter;
                }  else {
                    beginBookDate = beginBookDateInLog;
                }
            }
        }
        return beginBookDate;
    }


    /**
     * 获取生产订单对应的最大变更记录序号;由于分录行删改，导致序号不连续，所以这里找到中间空缺的序号 进行复用;
     * @param srcBillEntry 生产订单分录
     * @return 收集变更记录需要的seq
     */
    public static int getOrderSeq(DynamicObjectCollection srcBillEntry) {
        // An empty collection gives size 0, so maxindex is 0 and the method returns 1.
        int maxindex = srcBillEntry.stream().map(entry -> entry.getInt("seq")).
                max(Integer::compareTo).
                orElseGet(() -> srcBillEntry.size());

        int index2 = srcBillEntry.size();
        logger.info("changeBillForNew-----seq--" + maxindex + "--srcBillEntry.size()---" + index2);
        List<Integer> middleSeq = new ArrayList<>(maxindex);
        // Gaps are searched only when the max seq exceeds the entry count. Example: seqs {1,2,4,5}
        // give max 5 and size 4, and the scan finds 3. Seqs {1,2,3} skip the scan and return 4.
        if (maxindex > index2) {
            Set<Integer> seqSet = srcBillEntry.stream().map(entry -> entry.getInt("seq")).sorted().collect(Collectors.toSet());
            for (int i = 1; i <= maxindex; i++) {
                if (!seqSet.contains(i)) {
                    middleSeq.add(i);
                }
            }
        }
        int newseq = maxindex + 1;
        if (!middleSeq.isEmpty()) {
            // The first gap found, scanning upward from 1, is the smallest one, so that seq is
            // reused.
            newseq = middleSeq.get(0);
        }
        return newseq;
    }
}
