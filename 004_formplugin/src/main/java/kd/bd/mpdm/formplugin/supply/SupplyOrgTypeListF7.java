/*
 * Drives a list of "mrp_orgtpy" records with two clickable controls: one deletes the rows selected
 * in the "billlistap" list after a Yes/No confirmation, the other opens the "mrp_orgtpy" form as a
 * modal to add a record. Deletion runs in two steps: click only asks the question, and
 * confirmCallBack, matched by the "confirm" callback id, reads the selection again and runs the
 * delete operation. Both paths end by refreshing the list through reflshLsit, the add path by way
 * of the "reload" close callback.
 */
package kd.bd.mpdm.formplugin.supply;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class SupplyOrgTypeListF7 extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Registering both keys routes their clicks to click(); a control key not registered here
        // never reaches it.
        this.addClickListeners("clickdelete");
        this.addClickListeners("clicknew");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("clickdelete".equals(control.getKey())) {
            BillList grid = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = grid.getSelectedRows();
            // With no row selected only a tip is shown and no confirmation opens, so this path
            // never hands confirmCallBack an empty selection.
            if (selectedRows.size() > 0) {
                // The id "confirm" must match the check in confirmCallBack, or the user's answer
                // is ignored.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm");
                this.getView().showConfirm(ResManager.loadKDString("确认是否删除?", "SupplyOrgTypeListF7_1", "bd-mpdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据行!", "SupplyOrgTypeListF7_0", "bd-mpdm-formplugin", new Object[0]));
            }
        } else if ("clicknew".equals(control.getKey())) {

            Map<String, Object> para = new HashMap<>();
            para.put("formId", "mrp_orgtpy");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id "reload" ties the modal's closing to closedCallBack, which refreshes
            // the list after the form closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "reload");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        if ("confirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                BillList grid = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = grid.getSelectedRows();
                // The selection is read again when the answer arrives rather than kept from the
                // click, so it reflects the list at that moment.
                List<Object> ids = new ArrayList<>(selectedRows.size());
                for(int i = 0; i < selectedRows.size(); ++i) {
                    ids.add(selectedRows.get(i).getPrimaryKeyValue());
                }
                QFilter[] filter = new QFilter[]{new QFilter("id", "in", ids)};
                // Loads the selected records with the listed fields so the delete operation
                // receives loaded objects rather than bare ids.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mrp_orgtpy", "id,name,number,status,enable", filter);
                OperationResult rs = OperationServiceHelper.executeOperate("delete", "mrp_orgtpy", dynamicObjects, OperateOption.create());
                // Set before the result is checked, so it applies whether the delete succeeded or
                // failed.
                grid.setClearSelection(true);
                if (rs.isSuccess()) {
                    grid.getSelectedRows().clear();
                    this.reflshLsit();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "SupplyOrgTypeListF7_2", "bd-mpdm-formplugin", new Object[0]));
                } else {
                    // The list is refreshed on failure as well, so it shows whatever the operation
                    // left in place.
                    this.reflshLsit();
                    List<IOperateInfo> t = rs.getAllErrorOrValidateInfo();
                    // Only the first error or validation message is shown, or the result message
                    // when there is none.
                    this.getView().showTipNotification(t.isEmpty() ? rs.getMessage() : t.get(0).getMessage());
                }
            }

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the close of the form opened with the "reload" id refreshes; other closed callbacks
        // are ignored.
        if("reload".equals(closedCallBackEvent.getActionId())){
            this.reflshLsit();
        }
    }

    /**
     * Shared by the delete and add paths; refreshes the list so it shows the stored data after a
     * change.
     */
    private void reflshLsit(){
        BillList grid = this.getView().getControl("billlistap");
        grid.refresh();
    }
}
