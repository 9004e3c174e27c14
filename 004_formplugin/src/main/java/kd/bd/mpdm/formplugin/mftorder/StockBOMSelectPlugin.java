/*
 * Handles the "bomselect" operation on a bill whose entry is "stockentry", letting the user pick
 * BOM child items and write them into the entry. beforeDoOperation cancels the operation when the
 * transaction type, quantity or BOM does not allow it. After a successful operation,
 * afterDoOperation opens the "pom_bomquery" form modally, passing the bom id, quantity and a use
 * ratio. closedCallBack then writes each returned item's material and quantity fraction into the
 * entry. The dialog's close callback carries the operation key as its action id, which is how
 * closedCallBack recognises the returned data.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 用料清单子项功能
 */
public class StockBOMSelectPlugin extends AbstractBillPlugIn {

	/**
	 * Shared key: the operation key checked before and after the operation, and the action id
	 * checked when the dialog closes.
	 */
	private String BOMSetect = "bomselect";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if(StringUtils.equals(this.BOMSetect, operateKey)) {
			DynamicObject transactionType = (DynamicObject) this.getModel().getValue("transactiontypeid");
			// A transaction type whose stockmaterials value is "D" blocks the operation; the
			// message says the list is expanded by formula.
			if(transactionType != null && "D".equals(transactionType.getString("stockmaterials"))) {
				this.getView().showTipNotification(ResManager.loadKDString("用料清单为按配方展开，不支持BOM子项功能。" , "StockBOMSelectPlugin_0", "bd-mpdm-formplugin",new Object[0]));
				args.setCancel(true);
				return;	
			}
			BigDecimal qty = (BigDecimal) this.getModel().getValue("qty");
			// A zero or negative quantity cancels the operation, but the method goes on to check
			// the BOM, so both tips can be shown.
			if(qty.compareTo(BigDecimal.ZERO) <=0) {
				this.getView().showTipNotification(ResManager.loadKDString("数量不允许为空，请检查。" , "StockBOMSelectPlugin_1", "bd-mpdm-formplugin",new Object[0]));
				args.setCancel(true);
			}
			DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid");
			if(null == bom) {
				// Only the tip text depends on the entity name; the operation is cancelled in both
				// branches.
				if ("prop_mftstock".equals(this.getModel().getDataEntityType().getName())) {
					this.getView().showTipNotification(ResManager.loadKDString("用料清单bom为空，请检查。" , "StockBOMSelectPlugin_2", "bd-mpdm-formplugin",new Object[0]));
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("组件清单bom为空，请检查。" , "StockBOMSelectPlugin_3", "bd-mpdm-formplugin",new Object[0]));
				}
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		IBillModel model = (IBillModel) this.getModel();
		DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid");
		// With no BOM, an empty string is passed to the dialog as "bomIdStr".
		String bomIdStr = "";
		if(bom !=null) bomIdStr = bom.getString("id");
		BigDecimal qty = (BigDecimal) model.getValue("qty");
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		if(StringUtils.equals(this.BOMSetect, key)) {
			boolean isSuccess = e.getOperationResult().isSuccess();
			if(!isSuccess) return;
			int currentRow = model.getEntryCurrentRowIndex("stockentry");
			// Turns the row's percentage into a fraction with 4 decimals, rounding half up, so
			// 12.5 becomes 0.1250 and 33.33333 becomes 0.3333.
			BigDecimal useratio = ((BigDecimal) model.getValue("useratio",currentRow)).divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);
			String formId = "pom_bomquery";
			FormShowParameter showParameter = this.importBom("BOM", this, key, formId);
			showParameter.getCustomParams().put("bomIdStr", bomIdStr);
			showParameter.getCustomParams().put("qty", qty);
			showParameter.getCustomParams().put("useratio", useratio);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		IBillModel model = (IBillModel) this.getModel();
		String actionId = e.getActionId();
		Object returnDataObj = e.getReturnData();
		if(BOMSetect.equals(actionId)) {
			if(returnDataObj instanceof List<?>) {
				List<DynamicObject> returnDatas = (List<DynamicObject>) returnDataObj;
				for(int i =0;i<returnDatas.size();i++) {
					DynamicObject returnData = returnDatas.get(i);
					// The current row index is read again on every pass rather than once before
					// the loop.
					int currentRow = model.getEntryCurrentRowIndex("stockentry");
					Object material = this.getModel().getValue("materialid", currentRow);
					// Only the first returned item may fill the current row, and only when that
					// row has no material yet. Every other item gets a new row, so 3 items on an
					// empty current row fill it and append 2 rows.
					if(i == 0 && material == null) {
						model.setValue("materialid", returnData.get("materialmftinfo"),currentRow);
						// Rows filled from the dialog are marked as not BOM-expanded.
						model.setValue("isbomextend", false, currentRow);
						model.setValue("qtynumerator", returnData.get("qtynumerator"),currentRow);
						model.setValue("qtydenominator", returnData.get("qtydenominator"),currentRow);
					}else {
						int newEntryRow = model.createNewEntryRow("stockentry");
						model.setValue("materialid", returnData.get("materialmftinfo"),newEntryRow);
						model.setValue("isbomextend", false, newEntryRow);
						model.setValue("qtynumerator", returnData.get("qtynumerator"),newEntryRow);
						model.setValue("qtydenominator", returnData.get("qtydenominator"),newEntryRow);	
					}
				}
			}
			// Refreshes the view once all values are set; this runs even when the return data is
			// not a list.
			this.getView().updateView();
		}
	}

	/**
	 * Builds a modal show parameter whose close callback targets the given plugin with the given
	 * action, so the dialog's result comes back through closedCallBack.
	 */
	private FormShowParameter importBom(String caption, IFormPlugin plugin, String action, String formId) {
		        FormShowParameter showParameter = new FormShowParameter();
		        showParameter.setFormId(formId);
		        showParameter.setCaption(caption);
		        showParameter.setCloseCallBack(new CloseCallBack(plugin, action));
		        showParameter.getOpenStyle().setShowType(ShowType.Modal);
		        return showParameter;
	}

}
