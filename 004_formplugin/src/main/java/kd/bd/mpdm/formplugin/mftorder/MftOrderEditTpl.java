package kd.bd.mpdm.formplugin.mftorder;

import com.google.common.collect.Sets;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bd.mpdm.business.mftorder.MftOrderModTimeUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(MftOrderEditTpl.class);

	private static final String SUSPEND = "suspend";
	private static final String MASTERID = "masterid";
	private static final String SELECTLOT = "mpdm_selectlot";
	private static Set<String> bizOp = Sets.newHashSet("keep", "cancel", "multransmit", "hold", "error", "transmit",
			"untransmit", "beginwork", "unbeginwork", "endwork", "unendwork", "hangup", "unhangup", "shut", "unshut",
			"calmaterial");
	private static final String[] HEADFIELDS = { "entryoutputoperation", "entryauxproperty", "entryinwardept",
			"entrywarehouse", "entrylocation", "entryiscontrolqty", "entryrcvinhighlimit", "entryrcvinlowlimit",
			"entryyieldrate" };

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl("treeentryentity");
		entryGrid.addRowClickListener(this);
		BasedataEdit otherLocation = getView().getControl("entrylocation");
		otherLocation.addBeforeF7SelectListener(this);
		BasedataEdit unit = getView().getControl("unit");
		unit.addBeforeF7SelectListener(this);
		this.addClickListeners("batchno");// 物料批次，选择批号
		BasedataEdit otherwarehouse = getView().getControl("entrywarehouse");
		otherwarehouse.addBeforeF7SelectListener(this);
		BasedataEdit material = getView().getControl("material");
		material.addBeforeF7SelectListener(this);
		BasedataEdit processroute = getView().getControl("processroute");
		processroute.addBeforeF7SelectListener(this);
		BasedataEdit wbs = getView().getControl("wbs");
		// The controls from here on may be absent from the form and are skipped when null. The
		// controls above are not checked, so they must exist.
		if (wbs != null) {
			wbs.addBeforeF7SelectListener(this);
		}
		BasedataEdit routereplace = getView().getControl("routereplace");// 工艺路线替代
		if (routereplace != null) {
			routereplace.addBeforeF7SelectListener(this);
		}
		BasedataEdit manuversion = getView().getControl("manuversion");// 制造版本
		if (manuversion != null) {
			manuversion.addBeforeF7SelectListener(this);
		}
		BasedataEdit producedept = getView().getControl("producedept");// 生产部门
		if (producedept != null) {
			producedept.addBeforeF7SelectListener(this);
		}
		BasedataEdit org = getView().getControl("org");// 组织
		if (org != null) {
			org.addBeforeF7SelectListener(this);
		}
		BasedataEdit entryinwardept = getView().getControl("entryinwardept");// 入库部门
		if (entryinwardept != null) {
			entryinwardept.addBeforeF7SelectListener(this);
		}
		BasedataEdit entryopration = getView().getControl("entryoutputoperation");// 工序
		if (entryopration != null) {
			entryopration.addBeforeF7SelectListener(this);
		}
		BasedataEdit configuredcode = getView().getControl("configuredcode");// 配置特征
		if (configuredcode != null) {
			configuredcode.addBeforeF7SelectListener(this);
		}
		BasedataEdit tracknumber = getView().getControl("tracknumber");// 跟踪号
		if (tracknumber != null) {
			tracknumber.addBeforeF7SelectListener(this);
		}
		BasedataEdit bom = getView().getControl("bomid");// BOM
		if (bom != null) {
			bom.addBeforeF7SelectListener(this);
		}
		BasedataEdit qualityorg = getView().getControl("qualityorg");
		if (qualityorg != null) {
			qualityorg.addBeforeF7SelectListener(this);
		}
	}

	// region click
	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		switch (key) {

		case "batchno":
			IDataModel model = this.getModel();
			MftOrderSelectLotMain.showPageLotMainfileList(this, this.getView(), model, "treeentryentity");
			break;
		}
	}
	// endregion

	// region closedCallBack
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		String actionId = e.getActionId();
		// Lot selection needs a Map result; any other return data leaves the batch number and lot
		// unchanged.
		if (SELECTLOT.equals(actionId) && returnData instanceof Map) {
			IDataModel model = this.getModel();
			// The lot is written to whichever tree entry row is current when the dialog closes.
			int rowIndex = model.getEntryCurrentRowIndex("treeentryentity");
			Map<String, Object> lotAttr = (Map<String, Object>) returnData;
			model.setValue("batchno", lotAttr.get("lotnumber"), rowIndex);
			model.setItemValueByID("lot", lotAttr.get("lotid"), rowIndex);
		}

		// This check is separate from the lot branch above, so one callback is tested against
		// both.
		if (null != e.getReturnData() && ("modCloseTime".equals(e.getActionId())
				|| "modTransmitTime".equals(e.getActionId()) || "modBookDate".equals(e.getActionId()))) {
			Map<String, Object> returnDataMap = (Map<String, Object>) e.getReturnData();
			String timeStr = MftOrderModTimeUtils.closedCallBackInvokeParams(returnDataMap);
			OperateOption submitOption = OperateOption.create();
			String jsonString = getPageCache().get("billAndSelectRowMapList");
			// All three time operations read the chosen time from the same "modCloseTimeOp"
			// variable.
			submitOption.setVariableValue("modCloseTimeOp", timeStr);
			submitOption.setVariableValue("billAndSelectRowMapList", jsonString);
			if ("modCloseTime".equals(e.getActionId())) {
				getView().invokeOperation("modCloseTimeOp", submitOption);
			} else if ("modTransmitTime".equals(e.getActionId())) {
				getView().invokeOperation("modTransmitTimeOp", submitOption);
			} else if ("modBookDate".equals(e.getActionId())) {
				Object modTypeObj = returnDataMap.get("modtype");
				// A missing modtype, or any value other than "A" or "B", ends the callback without
				// running an operation.
				if (null != modTypeObj) {
					String modType = String.valueOf(modTypeObj);
					switch (modType) {
					case "A":
						// Only the begin-book-date change is followed by a refresh.
						getView().invokeOperation("modbeginbookdateOp", submitOption);
						getView().invokeOperation("refresh");
						break;
					case "B":
						getView().invokeOperation("modclosebookdateOp", submitOption);
						break;
					}
				}
			}
		}
	}

	// endregion
	@Override
	public void beforeBindData(EventObject e) {
		// region 在加载数据前，给新单据的未保存分录，预生成分录id
		ORM orm = ORM.create();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
		String entityName = dataEntity.getDataEntityType().getName();
		boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
		long[] genLongIds = null;
		DynamicObject dynamicObject;
		for (int i = 0; i < dynamicObjectCollection.size(); i++) {
			dynamicObject = dynamicObjectCollection.get(i);
			// The seqshow field is filled from seq only for bills loaded from the database; new
			// bills keep whatever seqshow they already hold.
			if (fromDatabase) {
				String seq = dynamicObject.getString("seq");
				dynamicObject.set("seqshow", seq);
			}
			Long rowid = dynamicObject.getLong("id");
			if (rowid == 0L) {// 如果分录标识生产为零时，重新生成
				// The id block is generated only once, and only if some row still has id zero,
				// sized to the whole entry so that genLongIds[i] always exists for row i. With 4
				// rows where only row 2 has id 0, 4 ids are generated and row 2 takes
				// genLongIds[2]; the other ids go unused.
				if (genLongIds == null) {
					genLongIds = orm.genLongIds(entityName + ".treeentryentity", dynamicObjectCollection.size());
				}
				dynamicObject.set("id", genLongIds[i]);
			}
		}
		// endregion

		DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
		// A null transaction type or a false isreqapply leaves every row's flag untouched; it is
		// never cleared here.
		if (transactiontype != null && transactiontype.getBoolean("isreqapply")) {
			for (int i = 0; i < this.getModel().getEntryEntity("treeentryentity").size(); i++) {
				this.getModel().setValue("isreqapply", Boolean.valueOf(true), i);
			}
		}
		// The base binding is called only after the row ids and the isreqapply flags have been
		// set, so it sees the final values.
		super.beforeBindData(e);
	}
}
