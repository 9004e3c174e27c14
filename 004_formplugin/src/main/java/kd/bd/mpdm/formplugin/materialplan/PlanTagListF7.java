/*
 * Form plugin around the billlistap list of mpdm_plantag records, driven by two clickable
 * controls. Delete takes two steps: click checks the selection and opens a Yes/No confirm tagged
 * "confirm", then confirmCallBack loads the selected records and runs the delete operation. New
 * opens the mpdm_plantag form modally with a "reload" close callback, so the list refreshes when
 * that form closes. The list is also refreshed after every delete attempt, whether or not it
 * succeeds.
 */
package kd.bd.mpdm.formplugin.materialplan;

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

public class PlanTagListF7 extends AbstractFormPlugin {

	/**
	 * Form id used for the modal new form and for loading and deleting records.
	 */
	private String getEntity() {
		return "mpdm_plantag";
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("clickdelete", "clicknew");
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();

		if ("clickdelete".equals(control.getKey())) {
			// 点击操作删除
			BillList grid = getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = grid.getSelectedRows();
			// An empty selection stops here, before any confirm dialog opens.
			if (selectedRows.size() <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "PlanTagListF7_0", "bd-mpdm-formplugin", new Object[0]));
				return;
			}

			// This callback id must match the check in confirmCallBack, or a Yes answer is
			// ignored.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm");
			getView().showConfirm(ResManager.loadKDString("确认是否删除?", "PlanTagListF7_1", "bd-mpdm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
					ConfirmTypes.Default, confirmCallBacks);
		} else if ("clicknew".equals(control.getKey())) {
			// 点击操作新增。弹出新增页面f7选择新增
			Map<String, Object> para = new HashMap<String, Object>();
			para.put("formId", getEntity());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);

			// The reload action id is what closedCallBack looks for before refreshing the grid.
			CloseCallBack closeCallBack = new CloseCallBack(this, "reload");
			showParameter.setCloseCallBack(closeCallBack);

			this.getView().showForm(showParameter);

		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if ("confirm".equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

				BillList grid = getView().getControl("billlistap");
				// The selection is read again here, not kept from the click, so it is the grid's
				// selection when the user answers.
				ListSelectedRowCollection selectedRows = grid.getSelectedRows();
				List<Object> ids = new ArrayList<>(selectedRows.size());
				for (int i = 0; i < selectedRows.size(); i++) {
					ids.add(selectedRows.get(i).getPrimaryKeyValue());
				}

				// Loads only the listed fields for the selected primary keys, then hands those
				// objects to the delete operation.
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getEntity(), "id,name,number,status,enable,issys",
						new QFilter[] { new QFilter("id", "in", ids) });
				OperationResult rs = OperationServiceHelper.executeOperate("delete", getEntity(), dynamicObjects,
						OperateOption.create());
				if (rs.isSuccess()) {
					reflshLsit();
					this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PlanTagListF7_2", "bd-mpdm-formplugin", new Object[0]));
				} else {
					reflshLsit();
					// Shows only the first error or validation message, or the result's overall
					// message when there is none.
					List<IOperateInfo> t = rs.getAllErrorOrValidateInfo();
					this.getView().showTipNotification(t.isEmpty() ? rs.getMessage() : t.get(0).getMessage());
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		if ("reload".equals(closedCallBackEvent.getActionId())) {
			reflshLsit();
		}
	}

	private void reflshLsit() {
		BillList grid = getView().getControl("billlistap");
		grid.refresh();
	}
}
