/*
 * Runs when component list bills are submitted. Before the transaction it matches lot ids on the
 * component rows, but only when the lot main file is in use. Inside the transaction, on submit, it
 * corrects each component row's demand date. The date comes from the work order entry: the bill
 * header's entry, or for pom_xmftstock the entry on each row. A missing date becomes the planned
 * begin time, and a date after the planned end is pulled back to the end. The result is then moved
 * to the nearest work day in the organisation's calendar. Component lists of type om_componentlist
 * and om_xxcomponentlist keep their dates.
 */
package kd.bd.mpdm.opplugin.manufacturemodel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MftStockSubmitOp Description: 生产领料单
 */
public class MftStockSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MftStockSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("stockentry");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("orderentryid");
        e.getFieldKeys().add("transactiontypeid");
        e.getFieldKeys().add("stockentry.actissueqty");
        e.getFieldKeys().add("stockentry.feedingqty");
        e.getFieldKeys().add("stockentry.rejectedqty");
        e.getFieldKeys().add("stockentry.useqty");
        e.getFieldKeys().add("stockentry.wipqty");
        e.getFieldKeys().add("stockentry.iscannegative");
        e.getFieldKeys().add("stockentry.qtytype");
        e.getFieldKeys().add("stockentry.demandqty");
        e.getFieldKeys().add("stockentry.batchno");
        e.getFieldKeys().add("stockentry.lot");
        e.getFieldKeys().add("stockentry.supplyorgid");
        e.getFieldKeys().add("stockentry.materialid");
        e.getFieldKeys().add("stockentry.materielinv");
        e.getFieldKeys().add("stockentry.rework");
        e.getFieldKeys().add("stockentry.childbomid");
        e.getFieldKeys().add("stockentry.processseq");
        e.getFieldKeys().add("stockentry.oprno");
        e.getFieldKeys().add("stockentry.oprworkcenter");
        e.getFieldKeys().add("stockentry.machiningtype");
        e.getFieldKeys().add("stockentry.outsupplier");
        e.getFieldKeys().add("stockentry.workprocedureid");
        e.getFieldKeys().add("stockentry.workstation");
        e.getFieldKeys().add("stockentry.operationdesc");
        e.getFieldKeys().add("stockentry.warehouseid");
        e.getFieldKeys().add("stockentry.location");
        e.getFieldKeys().add("stockentry.isbackflush");
        e.getFieldKeys().add("stockentry.beginworkbf");
        //需求日期，提交时校正
        e.getFieldKeys().add("stockentry.demanddate");
        // Only pom_xmftstock rows carry their own work order entry, which updateDemandDate reads
        // in place of the header entry.
        String entityName = billEntityType.getName();
        if("pom_xmftstock".equals(entityName)){
            e.getFieldKeys().add("stockentry.entryorderentryid");
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        if (MftOrderSelectLotMain.isUseLotMainFile()) {
            MftOrderSelectLotMain.matchBillLotId(e.getDataEntities(), "submit", "stockentry");
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        String entityName = billEntityType.getName();
        // Date correction runs only for the submit key and skips both outsourcing component list
        // types.
        if ("submit".equals(operationKey) && !StringUtils.equals("om_componentlist", entityName) && !StringUtils.equals(entityName, "om_xxcomponentlist")) {
            updateDemandDate(dataEntities, entityName);
        }
    }

    /**
     * 更新需求日期
     */
    private void updateDemandDate(DynamicObject[] dataEntities, String entityName) {
        for (DynamicObject obj : dataEntities) {
            // Shared by every row of one bill and passed to each calendar lookup; a new map is
            // made for each bill.
            Map<String, Date> calendarInfoMap = new HashMap<>(16);
            DynamicObjectCollection stockCol = obj.getDynamicObjectCollection("stockentry");
            for (int j = 0; j < stockCol.size(); j++) {
                DynamicObject stockDym = stockCol.get(j);
                //领料需求日期
                Date demanddate = stockDym.getDate("demanddate");
                //默认取单头的工单分录
                DynamicObject orderdym = obj.getDynamicObject("orderentryid");
                if (StringUtils.equals(entityName, "pom_xmftstock")) {
                    orderdym = stockDym.getDynamicObject("entryorderentryid");
                } else if (StringUtils.equals(entityName, "pom_mftstock")) {
                    orderdym = obj.getDynamicObject("orderentryid");
                }
                // Rows with no work order entry keep their date unchanged.
                if (orderdym != null) {
                    //默认结束时间
                    Date planendtime = orderdym.getDate("planendtime") == null ? TimeServiceHelper.now() : orderdym.getDate("planendtime");
                    //默认开始时间
                    Date planbeginime = orderdym.getDate("planbegintime") == null ? TimeServiceHelper.now() : orderdym.getDate("planbegintime");
                    if (demanddate  == null) {
                        demanddate  = planbeginime;
                    }
                    // A demand date later than the planned end is clamped: a date on day 12 with a
                    // planned end on day 10 becomes day 10 before the work day lookup.
                    if (demanddate.after(planendtime)){
                        demanddate = planendtime;
                    }
                    DynamicObject org = obj.getDynamicObject("org");
                    //根据组织、时间查询最近的工作日
                    Date workDate = CalendarUtils.getRecentleWorkDateNew(org, demanddate,calendarInfoMap);
                    if (null != workDate) {
                        // When the nearest work day is a different day it replaces the date; when
                        // none is found, the row is left as it was.
                        if (!CalendarUtils.compateDateAccurateDay(demanddate, workDate)) {
                            stockDym.set("demanddate", workDate);
                        } else {
                            // Writes back the defaulted or clamped date, which can differ from the
                            // one stored on the row.
                            stockDym.set("demanddate", demanddate );
                        }
                    }
                }
            }

        }
    }

}
