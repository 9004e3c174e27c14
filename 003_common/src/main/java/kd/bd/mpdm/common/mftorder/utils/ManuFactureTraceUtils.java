/*
 * Builds platform show parameters for production tracing, one for opening a single bill by primary
 * key and one for opening a bill list with preset filters. Both open in a new main tab.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 生产追溯：打开相关单据或按条件打开相关单据列表
 */
public class ManuFactureTraceUtils {

    public static BillShowParameter createBillShowParam(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        // VIEW status opens the bill for viewing rather than editing, so a trace jump does not put
        // the record into edit mode.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    public static ListShowParameter createShowParam(String formId, List<QFilter> filters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        // The list is hosted in the generic list form, and setBillFormId decides which bill's
        // records it lists.
        parameter.setFormId("bos_list");
        // The filters are added to the parameter's current QFilter list rather than replacing it,
        // and an empty list adds nothing.
        parameter.getListFilterParameter().getQFilters().addAll(filters);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
