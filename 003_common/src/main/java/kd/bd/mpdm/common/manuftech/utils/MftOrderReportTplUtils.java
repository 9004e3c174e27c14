/*
 * Builds show parameters that open a backflush picking form in add-new mode on a new main tab. The
 * report bill numbers and the organisation are passed as custom parameters. The two public methods
 * differ only in the form ID they pass to the shared builder.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

/**
 * 由汇报单打开倒冲领料的新增界面
 */
public class MftOrderReportTplUtils {

    /**
     * 离散生产的倒冲领料
     */
    public static BillShowParameter createAddNewBillShowParam(List<String> billNos, Object orgId) {
        return createShowParam("im_mdc_backflushform", billNos, orgId);
    }

    /**
     * 流程生产的倒冲领料
     */
    public static BillShowParameter createAddNewPropBillShowParam(List<String> billNos, Object orgId) {
        return createShowParam("im_mdc_propbackflushform", billNos, orgId);
    }

    private static BillShowParameter createShowParam(String formId, List<String> billNos, Object orgId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        // The bill numbers travel as one comma-joined string; a list of A1 and A2 becomes A1,A2,
        // and an empty list becomes an empty string.
        parameter.setCustomParam("billnos", String.join(",", billNos));
        parameter.setCustomParam("org", orgId);
        // Opens the form in a new main tab, not in a modal dialog.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
