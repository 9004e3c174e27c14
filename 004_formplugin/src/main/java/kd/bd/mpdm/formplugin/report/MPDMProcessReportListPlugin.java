/*
 * Adds three flows to the list of process and manufacturing report bills. For "chargeagainst",
 * beforeDoOperation requires exactly one selected row and passes its entry id as "entryid". After
 * success, afterDoOperation opens the "mpdm_changeagainst" modal with that entry key, and
 * closedCallBack checks the dates it returns before calling ChargeAgainstUtil.startCaService. For
 * "backflushout", it opens a new bill filled from the selected bill numbers, but only when every
 * selected bill shares one org. For "unbackflush", it hands the selected entry keys to the
 * operation as JSON. Audit and the backflush operations refresh the list afterwards.
 */
package kd.bd.mpdm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.manuftech.ChargeAgainstUtil;
import kd.bd.mpdm.common.manuftech.utils.MftOrderReportTplUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MPDMProcessReportListPlugin extends AbstractListPlugin {

    private static final String BILLLISTAP = "billlistap";
    /**
     * Maps each of the four bill forms to itself. This file only tests membership with containsKey
     * to decide whether the backflush cases apply. The map is public, static and mutable, so every
     * instance shares it.
     */
    public static Map<String, String> entityMap = new HashMap<>();

    static {
        entityMap.put("sfc_processreportbill", "sfc_processreportbill");
        entityMap.put("pom_mftorderreport", "pom_mftorderreport");
        entityMap.put("prop_processreportbill", "prop_processreportbill");
        entityMap.put("prop_mftorderreport", "prop_mftorderreport");
    }


    /**
     * Opens the modal with the entry key as "entrySeq". The close callback sends the result back
     * to this class's closedCallBack under the action id "chargeagainstCallback".
     */
    private void opCaPage(String seq, String formid) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formid);
        //设置弹出页面的打开方式
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置自定义参数
        parameter.setCustomParam("entrySeq", seq);
        //设置返回值接收监听
        parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "chargeagainstCallback"));
        //页面展示
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object object = e.getReturnData();
        // Null return data or another action id does nothing. The cast below expects the modal to
        // return a JSONObject.
        if (object != null && "chargeagainstCallback".equals(actionId)) {
            JSONObject returnData = (JSONObject) object;
            String entrySeq = returnData.getString("entrySeq");
            String reason = returnData.getString("careason");
            Date caDate = returnData.getDate("cadate");
            Date cabookdate = returnData.getDate("cabookdate");
            // Both dates are required. These exceptions stop the flow before any bill is loaded.
            if (caDate == null)
                throw new KDBizException(ResManager.loadKDString("请填写“冲销日期”。", "MPDMProcessReportListPlugin_0", "bd-mpdm-formplugin", new Object[0]));
            if (cabookdate == null)
                throw new KDBizException(ResManager.loadKDString("请填写“记账日期”。", "MPDMProcessReportListPlugin_5", "bd-mpdm-formplugin", new Object[0]));
            BillList billList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selects = billList.getSelectedRows();
            // Loads the bill of the first selected row, which is the single row chargeagainst
            // allowed through.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(selects.getPrimaryKeyValues()[0], billList.getBillFormId());
            Date reportdate = srcBill.getDate("reportdate");
            Date bookdate = srcBill.getDate("bookdate");
            // Used only to format dates in the error messages.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The booking date is checked three times: it must not fall before
            // DateUtils.getShortDate of the report date, before the source booking date (compared
            // as is), or before the charge-against date. For example, a booking date one day
            // earlier than the source booking date fails the second check.
            if (null != reportdate && cabookdate.before(DateUtils.getShortDate(reportdate))) {
                throw new KDBizException(ResManager.loadKDString("记账日期不能在源单日期之前。", "MPDMProcessReportListPlugin_6", "bd-mpdm-formplugin", new Object[0]));
            }
            if (null != bookdate && cabookdate.before(bookdate)) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前记账日期（%1$s）小于源单记账日期（%2$s），冲销失败，请修改记账日期。", "MPDMProcessReportListPlugin_11", "bd-mpdm-formplugin", new Object[0]), sdf.format(cabookdate), sdf.format(bookdate)));
            }
            if (cabookdate.before(caDate)) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前记账日期（%1$s）小于冲销日期（%2$s），冲销失败，请修改记账日期。", "MPDMProcessReportListPlugin_12", "bd-mpdm-formplugin", new Object[0]), sdf.format(cabookdate), sdf.format(caDate)));
            }
            // entrySeq arrives as the sumentry primary key as a string. This loop replaces it with
            // that row's "seq". If no row matches, the key string is passed on unchanged.
            DynamicObjectCollection objCols = srcBill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentry : objCols) {
                if (sumentry.getPkValue().toString().equals(entrySeq)) {
                    entrySeq = sumentry.getString("seq");
                    break;
                }
            }
            ChargeAgainstUtil.startCaService(srcBill, entrySeq, reason, caDate, cabookdate);
            this.getView().showSuccessNotification(ResManager.loadKDString("冲销完成。", "MPDMProcessReportListPlugin_2", "bd-mpdm-formplugin", new Object[0]));
            // After the service returns, a success notice is shown and the list is refreshed to
            // show the new state.
            billList.refresh();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        ListSelectedRowCollection selects = beforeDoOperationEventArgs.getListSelectedData();
        FormOperate formOperate = (FormOperate) beforeDoOperationEventArgs.getSource();

        String key = formOperate.getOperateKey();
        // The list's bill form id decides whether the backflush cases below apply.
        String entityName = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        switch (key) {
            case "chargeagainst":
                // A null selection leaves the operation untouched. Anything but exactly one row is refused.
                if (selects == null)
                    return;
                if (selects != null && selects.size() != 1) {
                    this.getView().showMessage(ResManager.loadKDString("此操作应用只支持单条分录。", "MPDMProcessReportListPlugin_4", "bd-mpdm-formplugin", new Object[0]));
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }
                // Passes the single row's entry key to the operation as the option variable
                // "entryid".
                formOperate.getOption().setVariableValue("entryid", selects.get(0).getEntryPrimaryKeyValue().toString());
                break;
            case "backflushout":
                //若来源单据不是这几种,那么不需要校验传递到倒冲领料单
                if (!entityMap.containsKey(entityName)) {
                    break;
                }
                Object[] entryPrimaryKeyValues = selects.getPrimaryKeyValues();
                // The selected rows' primary keys select the bills whose number, status and org
                // are read.
                QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);
                DataSet dataSet = null;
                DataSet dataSetTemp = null;
                try {
                    dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            entityName, "billno,billstatus,org",
                            new QFilter[]{qFilter}, null);
                    if (null == dataSet) {
                        break;
                    }
                    // Rows are read from a copy. Both data sets are closed in finally, including
                    // on the early return.
                    dataSetTemp = dataSet.copy();
                    List<String> billnos = new ArrayList<>(10);
                    Set<Long> proOrgSet = new HashSet<>(1);

                    while (dataSetTemp.hasNext()) {
                        Row row = dataSetTemp.next();
                        String billNo = row.getString("billno");
                        billnos.add(billNo);

                        long orgPkValue = row.getLong("org");
                        proOrgSet.add(orgPkValue);
                        // Stops at the first row whose org differs from an earlier one. For
                        // example, with orgs 1, 1 and 2, the third row cancels the operation and
                        // returns.
                        if (proOrgSet.size() > 1) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString(
                                            "不支持生产组织不同时，执行【倒冲领料】。",
                                            "MPDMProcessReportListPlugin_10",
                                            "bd-mpdm-formplugin", new Object[0]));
                            beforeDoOperationEventArgs.setCancel(Boolean.TRUE);
                            return;
                        }
                    }

                    // Opens the new bill only when at least one bill number was read. The two
                    // prop_ forms use createAddNewPropBillShowParam and the others use
                    // createAddNewBillShowParam, each given the one org id. The operation itself
                    // is not cancelled here.
                    if (billnos.size() > 0 && proOrgSet.size() == 1) {
                        BillShowParameter showParameter;
                        if ("prop_processreportbill".equals(entityName) ||
                                "prop_mftorderreport".equals(entityName)) {
                            showParameter = MftOrderReportTplUtils
                                    .createAddNewPropBillShowParam(billnos, proOrgSet.toArray()[0]);
                        } else {
                            showParameter = MftOrderReportTplUtils
                                    .createAddNewBillShowParam(billnos, proOrgSet.toArray()[0]);
                        }
                        // "billType" tells the opened form which source bill form the numbers come
                        // from.
                        showParameter.setCustomParam("billType", entityName);
                        this.getView().showForm(showParameter);
                    }
                } finally {
                    if (null != dataSet) {
                        dataSet.close();
                    }
                    if (null != dataSetTemp) {
                        dataSetTemp.close();
                    }
                }

                break;
            case "unbackflush":
                //若来源单据不是这几种,那么不需要校验该逻辑
                if (!entityMap.containsKey(entityName)) {
                    break;
                }
                List<Long> entryPks = new ArrayList<>(16);
                for (ListSelectedRow listSelectedRow : selects) {
                    // Each entry key is parsed as a long. A non-numeric key would throw
                    // NumberFormatException and stop the operation.
                    entryPks.add(Long.parseLong(listSelectedRow.getEntryPrimaryKeyValue().toString()));
                }
                String entryPksJsonString = SerializationUtils.toJsonString(entryPks);
                // The serialized key list and this page's id are handed to the operation as option
                // variables.
                formOperate.getOption().setVariableValue("unBackFlushEntryPks", entryPksJsonString);
                formOperate.getOption().setVariableValue("pageid", this.getView().getPageId());
                break;

            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        BillList billList = this.getView().getControl(BILLLISTAP);
        // The selection is read from the list control after the operation has run.
        ListSelectedRowCollection selects = billList.getSelectedRows();
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("chargeagainst".equals(key)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // Opens the charge-against modal only after success, keyed by the first selected
                // row's entry primary key.
                opCaPage(selects.get(0).getEntryPrimaryKeyValue().toString(), "mpdm_changeagainst");
            }
        } else if ("audit".equals(key) || "unaudit".equals(key)
                || "updatebackflush".equals(key) || "unbackflush".equals(key)) {
            // These operations refresh the list whether or not they succeeded.
            billList.refresh();
        }
    }
}
