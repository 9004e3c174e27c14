/*
 * In the segmentation log list, clicking the new order number reads that entry row's new order id
 * and type from "pom_segres_log_order" and opens the order through ManuFactureTraceUtils.
 */
package kd.bd.mpdm.formplugin.segresbench;

import java.util.Objects;

import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分拆日志下游订单超链接
 *
 */
public class SegResLogListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 获取超链接字段名
        String fieldName = args.getFieldName();
        // 当前操作的字段是:新工单号
        if ("neworderbillno".equals(fieldName)) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            // The entry primary key identifies the clicked entry row, since one log can hold
            // several orders.
            Object logEntryId = billList.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue();
            String newOrderIdKey = "entryentity.neworderid";
            String orderType = "entryentity.newordertype";
            // queryOne returns null when no entry row matches, which the nonNull check below
            // handles.
            DynamicObject logEntry = QueryServiceHelper.queryOne("pom_segres_log_order", newOrderIdKey + "," + orderType,
                    new QFilter[] {new QFilter("entryentity.id", "=", logEntryId)});
            if (Objects.nonNull(logEntry)) {
                long newOrderId = logEntry.getLong(newOrderIdKey);
                String orderTypeStr = logEntry.getString(orderType);
                // An id of 0 means no new order exists, so nothing opens.
                if (newOrderId != 0) {
                    BillShowParameter showParameter =
                            ManuFactureTraceUtils.createBillShowParam(orderTypeStr, newOrderId);
                    this.getView().showForm(showParameter);
                }
            }
            // The click is cancelled for this field even when nothing opened, so the list's
            // default link handling never runs.
            args.setCancel(true);
        }
    }

}
