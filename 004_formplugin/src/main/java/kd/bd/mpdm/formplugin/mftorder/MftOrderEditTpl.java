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
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.enums.DomainEnum;
import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.DomainIgnoreValSeUtil;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import org.apache.commons.collections.CollectionUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import kd.bd.mpdm.business.manuversion.AutoSetManuVersionParamHelper;
import kd.bd.mpdm.business.manuversion.IAutoSetManuVersionParamExt;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.common.mftorder.utils.ConfigBomToStockUtils;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.business.RequireTypeUtil;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import com.alibaba.fastjson.JSON;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import com.google.common.base.Joiner;
import java.util.StringJoiner;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bos.dataentity.RefObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import java.util.Arrays;
import kd.bos.context.RequestContext;
import kd.bos.form.ShowFormHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;

/**
 * Acts as the bill plugin and, through registerListener, as the click, entry-row-click and
 * before-F7 listener for its own controls, so click, entryRowClick and beforeF7Select all receive
 * events only for the controls registered there.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(MftOrderEditTpl.class);

	private static final String SUSPEND = "suspend";
	private static final String MASTERID = "masterid";
	/**
	 * Action id that closedCallBack compares against; a Map returned under this id is read as the
	 * lot picker's result, with "lotnumber" and "lotid" keys.
	 */
	private static final String SELECTLOT = "mpdm_selectlot";
	/**
	 * Operation keys for which isBizOperation returns true; when any of them succeeds,
	 * afterDoOperation clears the side panel, updates and refreshes the view and evicts the entry
	 * cache.
	 */
	private static Set<String> bizOp = Sets.newHashSet("keep", "cancel", "multransmit", "hold", "error", "transmit",
			"untransmit", "beginwork", "unbeginwork", "endwork", "unendwork", "hangup", "unhangup", "shut", "unshut",
			"calmaterial");
	/**
	 * Panel fields that belong to the header rather than to a row, so their change data carries no
	 * usable row index; isHeadField uses this list so propertyChanged takes the first selected
	 * grid row as the target row instead.
	 */
	private static final String[] HEADFIELDS = { "entryoutputoperation", "entryauxproperty", "entryinwardept",
			"entrywarehouse", "entrylocation", "entryiscontrolqty", "entryrcvinhighlimit", "entryrcvinlowlimit",
			"entryyieldrate" };

	@Override
	public void registerListener(EventObject e) {
		// The base registration runs first so the platform's own listeners are in place before
		// this plugin adds its handlers.
		super.registerListener(e);
		// Row clicks on the tree entry drive entryRowClick, which refreshes the panel fields and
		// their enabled state for the clicked row.
		EntryGrid entryGrid = this.getView().getControl("treeentryentity");
		entryGrid.addRowClickListener(this);
		// Controls fetched without a null check (entrylocation, unit, entrywarehouse, material,
		// processroute) are assumed to exist on every form that uses this plugin; the later ones
		// are checked because some form layouts omit them.
		BasedataEdit otherLocation = getView().getControl("entrylocation");
		otherLocation.addBeforeF7SelectListener(this);
		BasedataEdit unit = getView().getControl("unit");
		unit.addBeforeF7SelectListener(this);
		// A click on the batch-number field reaches click(), which opens the lot master list for
		// the current row.
		this.addClickListeners("batchno");// 物料批次，选择批号
		BasedataEdit otherwarehouse = getView().getControl("entrywarehouse");
		otherwarehouse.addBeforeF7SelectListener(this);
		BasedataEdit material = getView().getControl("material");
		material.addBeforeF7SelectListener(this);
		BasedataEdit processroute = getView().getControl("processroute");
		processroute.addBeforeF7SelectListener(this);
		BasedataEdit wbs = getView().getControl("wbs");
		// Each optional control gets the F7 listener only when the form layout contains it;
		// beforeF7Select then applies the matching filter by control key.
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
		// The event source is cast to Control only to read its key; batchno is the only key
		// handled, and any other clicked control falls through the switch with no effect.
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		switch (key) {

		case "batchno":
			IDataModel model = this.getModel();
			// The lot list is opened against the tree entry; the chosen lot comes back
			// asynchronously through closedCallBack under the SELECTLOT action id.
			MftOrderSelectLotMain.showPageLotMainfileList(this, this.getView(), model, "treeentryentity");
			break;
		}
	}
	// endregion

	// region closedCallBack
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// The base callback runs first; the branches below then dispatch on the action id of the
		// closed child form.
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		String actionId = e.getActionId();
		if (SELECTLOT.equals(actionId) && returnData instanceof Map) {
			IDataModel model = this.getModel();
			// The lot result is written to the model's current row of the tree entry, not to the
			// grid selection, so it relies on the current row not having moved while the picker
			// was open.
			int rowIndex = model.getEntryCurrentRowIndex("treeentryentity");
			Map<String, Object> lotAttr = (Map<String, Object>) returnData;
			// Both the readable batch number and the lot record id are written, keeping the row's
			// text and its link to the lot master in step.
			model.setValue("batchno", lotAttr.get("lotnumber"), rowIndex);
			model.setItemValueByID("lot", lotAttr.get("lotid"), rowIndex);
		}

		// The three time-edit dialogs are opened by modclosetime, modtransmittime and modBookDate,
		// which first store the selected-row payload in the page cache under
		// "billAndSelectRowMapList"; that payload is read back here, so the dialog must have been
		// opened through those methods.
		if (null != e.getReturnData() && ("modCloseTime".equals(e.getActionId())
				|| "modTransmitTime".equals(e.getActionId()) || "modBookDate".equals(e.getActionId()))) {
			Map<String, Object> returnDataMap = (Map<String, Object>) e.getReturnData();
			// The dialog's return map is reduced to one string, passed under the variable
			// "modCloseTimeOp" for all three operations, not only the close-time one.
			String timeStr = MftOrderModTimeUtils.closedCallBackInvokeParams(returnDataMap);
			OperateOption submitOption = OperateOption.create();
			String jsonString = getPageCache().get("billAndSelectRowMapList");
			submitOption.setVariableValue("modCloseTimeOp", timeStr);
			submitOption.setVariableValue("billAndSelectRowMapList", jsonString);
			if ("modCloseTime".equals(e.getActionId())) {
				getView().invokeOperation("modCloseTimeOp", submitOption);
			} else if ("modTransmitTime".equals(e.getActionId())) {
				getView().invokeOperation("modTransmitTimeOp", submitOption);
			} else if ("modBookDate".equals(e.getActionId())) {
				// For the book-date dialog the returned "modtype" picks the server operation: "A"
				// runs the begin-book-date operation and then refreshes the form, "B" runs the
				// close-book-date operation; a missing or other value invokes nothing.
				Object modTypeObj = returnDataMap.get("modtype");
				if (null != modTypeObj) {
					String modType = String.valueOf(modTypeObj);
					switch (modType) {
					case "A":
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
		// Works on the live data entity, so ids and seqshow set here are in place before the grid
		// binds.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
		String entityName = dataEntity.getDataEntityType().getName();
		// Only rows loaded from the database get seqshow copied from seq; rows of a new bill keep
		// whatever seqshow they already have.
		boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
		long[] genLongIds = null;
		DynamicObject dynamicObject;
		for (int i = 0; i < dynamicObjectCollection.size(); i++) {
			dynamicObject = dynamicObjectCollection.get(i);
			if (fromDatabase) {
				String seq = dynamicObject.getString("seq");
				dynamicObject.set("seqshow", seq);
			}
			Long rowid = dynamicObject.getLong("id");
			// Rows without a persisted id get one now because child rows link to their parent
			// through pid equal to the parent's id; autoChangeCoproduct and getParentRowIndex read
			// a missing pid as 0, so a main row with id 0 would claim every parentless row as its
			// child.
			if (rowid == 0L) {// 如果分录标识生产为零时，重新生成
				if (genLongIds == null) {
					// Ids are generated once, lazily, in a batch as large as the whole collection
					// and picked by row position. Example: three rows where rows 0 and 2 have id 0
					// give one batch of three ids; row 0 gets the first and row 2 the third, so no
					// id is reused.
					genLongIds = orm.genLongIds(entityName + ".treeentryentity", dynamicObjectCollection.size());
				}
				dynamicObject.set("id", genLongIds[i]);
			}
		}
		// endregion

		DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
		// When the order's transaction type is flagged isreqapply, every row is marked isreqapply
		// before binding; the base beforeBindData runs afterwards so the bound view shows these
		// values.
		if (transactiontype != null && transactiontype.getBoolean("isreqapply")) {
			for (int i = 0; i < this.getModel().getEntryEntity("treeentryentity").size(); i++) {
				this.getModel().setValue("isreqapply", Boolean.valueOf(true), i);
			}
		}
		super.beforeBindData(e);
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any programmatic write made while the flag is "true" is ignored here, which is how the
        // handlers below avoid re-entering themselves when they set fields.
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        String propertyName = e.getProperty().getName();
        // Transaction-type changes are handled before the selection check below, so they apply to
        // all rows even when no grid row is selected.
        if ("transactiontype".equals(propertyName)) { // 业务类型改变
            this.propChangeTransactionType(e.getChangeSet()[0]);

            //更改业务类型，重新获取ECN版本号及BOM明细
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntites = dataEntity.getDynamicObjectCollection("treeentryentity");//单据体
            // For every main row with a material the BOM is looked up again under the new type;
            // co-product rows are regenerated only when the new type is not empty, because
            // autoCreateEntryByBOM reads the type's stockmaterials setting.
            for (int i = 0; i < entryEntites.size(); i++) {
                DynamicObject entryEntity = entryEntites.get(i);
                DynamicObject material = entryEntity.getDynamicObject("material");
                String productType = entryEntity.getString("producttype");
                if ("C".equals(productType) && material != null) {
                    DynamicObject manuversion = (DynamicObject) this.getModel().getValue("manuversion", i);//制造版本
                    this.setECNVersionByExpandDate(i, material.getDynamicObject("masterid"), manuversion);
                    if (e.getChangeSet()[0].getNewValue() != null) {
                        this.autoCreateEntryByBOM(i);// 更改根据BOM获取明细
                    }
                }
            }
        }

        EntryGrid entryGrid = getView().getControl("treeentryentity");
        // Row-level handling needs a selected row; with nothing selected every change except
        // planbegintime stops here. planbegintime is let through so the confirm flow of
        // checkPlanDate can rewrite listed rows without a selection.
        if (entryGrid.getSelectRows().length == 0 && !"planbegintime".equals(propertyName)) {
            return;
        }
        ChangeData cd = e.getChangeSet()[0];
        // Row fields carry their own row index in the change data; header panel fields are
        // redirected to the first selected row just below.
        int rowIndex = cd.getRowIndex();
        // 如果是表头数据改变，设置行为表格选中行,如果不存在则不处理
        if (this.isHeadField(propertyName)) {
            rowIndex = entryGrid.getSelectRows()[0];
            // A -1 selection means no real row, so a panel edit has no row to write back to and is
            // dropped.
            if (rowIndex == -1) {
                return;
            }
        }
        // Marks the form as edited; beforeClosed reads this flag to decide whether to ask about
        // unsaved changes.
        getPageCache().put("checkDataChange", "true");// 标记数据已更改
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        if ("expendbomtime".equals(propertyName)) { //BOM展开时间
            // The flag suppresses the events raised by the revert in propChangeExpandBOMTime and
            // by the version writes in setManuVersion, which would otherwise re-enter this method
            // mid-update.
            getPageCache().put("isIgnoreChangeListener", "true");
            propChangeExpandBOMTime(cd);
            setManuVersion(rowIndex);
            getPageCache().put("isIgnoreChangeListener", "false");
        }
        if ("qty".equals(propertyName)) { // 数量改变
            // Version matching uses the row's base quantity, so the version is re-matched after
            // the quantity handling has refreshed it.
            this.propChangeQty(cd);
            this.setManuVersion(rowIndex);
        }
        if ("baseqty".equals(propertyName)) { // 基本单位数量改变
            this.propChangeBaseQty(cd);
        }
        if ("auxptyqty".equals(propertyName)) { // 辅助单位数量改变
            this.propChangeAuxptQty(cd);
        }
        if ("entryauxproperty".equals(propertyName)) { //辅助属性
            // The panel's auxiliary property is copied to the row first; the BOM is re-queried
            // only for a non-empty value whose id differs from the old one. Example: old id 5 to
            // new id 5 skips the query; clearing the field gives id 0 and also skips it.
            getModel().setValue("auxproperty", newValue, rowIndex);
            if (getId(newValue) > 0 && getId(newValue) != getId(oldValue)) {
                this.queryBomAndSet(rowIndex);
            }
            this.setManuVersion(rowIndex);
        }

        if ("entryinwardept".equals(propertyName)) { //入库部门
            getModel().setValue("inwardept", newValue, rowIndex);
            // Clearing the panel warehouse follows a change of receiving org because the warehouse
            // picker is filtered by that org.
            getModel().setValue("entrywarehouse", null);
        }

        if ("entrywarehouse".equals(propertyName)) { // 入库仓库
            // With plan scope in use none of the warehouse copying below happens; the panel value
            // is left as typed and not written to the row.
            boolean usePlanscope = PlanScopeHelper.isUsePlanscope();// 计划范围
            if (!usePlanscope) {
                getModel().setValue("warehouse", newValue, rowIndex);
                // A new warehouse invalidates the chosen location, so the panel location is
                // cleared before the location field is enabled or disabled.
                getModel().setValue("entrylocation", null); // 变化时清空货位

                if (newValue != null) {
                    long warehouseId = (Long) ((DynamicObject) newValue).getPkValue();
                    DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
                    boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                    // The location field is editable only when the chosen warehouse manages
                    // locations; when the warehouse is cleared the enabled state is left as it
                    // was.
                    if (isopenlocation) {
                        this.getView().setEnable(Boolean.TRUE, new String[] { "entrylocation" });
                    } else {
                        this.getView().setEnable(Boolean.FALSE, new String[] { "entrylocation" });
                    }
                }
            }
        }

        if ("entrylocation".equals(propertyName)) { // 入库货位
            getModel().setValue("location", newValue, rowIndex);
        }

        if ("entryiscontrolqty".equals(propertyName)) { //收货控制
            getModel().setValue("iscontrolqty", newValue, rowIndex);
            // Turning receipt control on enables the limit-rate fields and reloads the material's
            // default high and low rates into both row and panel, then recomputes the absolute max
            // and min from the base quantity.
            if (Boolean.TRUE.equals(newValue)) {

                this.getView().setEnable(Boolean.TRUE, new String[] { "entryrcvinhighlimit", "entryrcvinlowlimit" });
                DynamicObject material = (DynamicObject) getModel().getValue("material");
                // Returning here also skips every later handler and the flag reset at the end of
                // this method.
                if (material == null) {
                    return;
                }
                DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
                getModel().setValue("rcvinhighlimit", mftmaterial.get("rcvinhighlimit"), rowIndex);
                getModel().setValue("entryrcvinhighlimit", mftmaterial.get("rcvinhighlimit"));

                getModel().setValue("rcvinlowlimit", mftmaterial.get("rcvinlowlimit"), rowIndex);
                getModel().setValue("entryrcvinlowlimit", mftmaterial.get("rcvinlowlimit"));

                // Example: base quantity 100 with a high rate of 10 gives a max of 110 and a low
                // rate of 5 gives a min of 95, each rounded to the base unit's precision.
                this.calHighQty(rowIndex);
                this.calLowQty(rowIndex);

            } else { //不控制，上下限设置成数量
                // Without receipt control both max and min equal the base quantity and the rates
                // are cleared; the flag keeps these writes from re-entering the limit handlers
                // below.
                getPageCache().put("isIgnoreChangeListener", "true");
                this.getView().setEnable(Boolean.FALSE, new String[] { "entryinwarmax", "entryinwarmin", "entryrcvinhighlimit", "entryrcvinlowlimit" });
                BigDecimal baseqty = (BigDecimal) getModel().getValue("baseqty", rowIndex);
                getModel().setValue("entryinwarmax", baseqty);
                getModel().setValue("entryinwarmin", baseqty);
                getModel().setValue("entryrcvinhighlimit", null);
                getModel().setValue("entryrcvinlowlimit", null);

                getModel().setValue("inwarmax", baseqty);
                getModel().setValue("inwarmin", baseqty);
                getModel().setValue("rcvinhighlimit", null);
                getModel().setValue("rcvinlowlimit", null);
                getPageCache().put("isIgnoreChangeListener", "false");
            }

        }

        if ("entryrcvinhighlimit".equals(propertyName)) { //收货上限
            // calHighQty returns false only when the row has no base unit, so the typed rate is
            // rolled back in panel and row; otherwise the new rate is stored on the row after the
            // max was recomputed.
            if (!this.calHighQty(rowIndex)) {
                getModel().setValue("entryrcvinhighlimit", oldValue);
                getModel().setValue("rcvinhighlimit", oldValue, rowIndex);
            } else {
                getModel().setValue("rcvinhighlimit", newValue, rowIndex);
            }
        }
        if ("entryrcvinlowlimit".equals(propertyName)) { //收货下限
            // Same rule as the high limit: without a base unit the low rate is rolled back,
            // otherwise it is stored on the row after the min was recomputed.
            if (!this.calLowQty(rowIndex)) {
                getModel().setValue("entryrcvinlowlimit", oldValue);
                getModel().setValue("rcvinlowlimit", oldValue, rowIndex);
            } else {
                getModel().setValue("rcvinlowlimit", newValue, rowIndex);
            }
        }
        if ("entryoutputoperation".equals(propertyName)) { //产出工序
            getModel().setValue("outputoperation", newValue, rowIndex);
        }

        if ("producttype".equals(propertyName)) { // 产品类型
            Object value = getModel().getValue("pid", rowIndex);
            // A row with a parent (pid set and not "0") may not become a main product; the old
            // type is restored under the flag and a tip is shown. newValue must be non-null here,
            // since toString is called on it.
            if ("C".equals(newValue.toString()) && value != null && !"0".equals(value.toString())) {
                getPageCache().put("isIgnoreChangeListener", "true");
                getModel().setValue("producttype", oldValue, rowIndex);
                //还原旧值，不允许修改
                this.getView().showTipNotification(ResManager.loadKDString("联副产品分录行产品类型不能修改成主产品。", "MftOrderEditTpl_77", "bd-mpdm-formplugin", new Object[0]));
                getPageCache().put("isIgnoreChangeListener", "false");
                return;
            } else {
                //分录行给产品类型赋值之后处理，工序赋值，可编辑等属性
                if ("C".equals(newValue.toString())) {
                    // A main row has no output operation and may carry a process route; a child
                    // row loses its route and may carry an output operation instead.
                    this.getModel().setValue("entryoutputoperation", null);
                    this.getView().setEnable(Boolean.FALSE, new String[] { "entryoutputoperation" });
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "processroute" });
                } else {
                    DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex, new String[] { DomainEnum.PROP.getName() });
                    this.getView().setEnable(Boolean.TRUE, new String[] { "entryoutputoperation" });
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "processroute" });
                }
                // Clearing the material after any type change forces a new pick, whose list
                // setMaterialF7Filter narrows to main products or joint products according to the
                // type just set.
                getModel().setValue("material", null, rowIndex);
            }
        }

        if ("material".equals(propertyName)) { // 物料改变
            // propChangeMaterial fills the row's dependent fields first; version matching then
            // runs on the refreshed material, quantity and dates.
            this.propChangeMaterial(cd);
            this.setManuVersion(rowIndex);
        }

        if ("bomid".equals(propertyName)) {
            this.propChangeBOM(cd);
        }

        if ("unit".equals(propertyName)) { //  单位改变
            this.propChangeUnit(cd);
        }

        if (newValue == null && "processroute".equals(propertyName)) { //工艺路线清空时，工艺路线替换清空
            // A route replacement only makes sense for a route, so clearing the route clears it on
            // the same row.
            getModel().setValue("routereplace", null, rowIndex);
        }

        if ("planbegintime".equals(propertyName)) { // 计划开工时间
            // With a row selected, the end time is recomputed from the material's lead time and
            // both times flow to child rows. Without a selection, the comma-separated row indexes
            // that confirmCallBack stored are each processed, and the list is then emptied so it
            // is used once.
            if (entryGrid.getSelectRows().length != 0) {
                this.calPlanEndTime(rowIndex); //完工时间
                this.autoChangeCoproduct(rowIndex, "planbegintime"); //联副产品
            } else {
                String planbegintimeentrySeqList = getView().getPageCache().get("planbegintimeentrySeqList"); //主产品的计划开工时间改写行上值
                if (StringUtils.isNotBlank(planbegintimeentrySeqList)) {
                    String[] split = planbegintimeentrySeqList.split(",");
                    for (String s : split) {
                        this.calPlanEndTime(Integer.parseInt(s)); //完工时间
                        this.autoChangeCoproduct(Integer.parseInt(s), "planbegintime"); //联副产品
                    }
                    getView().getPageCache().put("planbegintimeentrySeqList", "");
                }
            }
        }

        if ("planscope".equals(propertyName)) { //计划范围
            this.autoChangeCoproduct(rowIndex, propertyName);
        }

        if ("supplyrule".equals(propertyName)) { //供应规则
            this.autoChangeCoproduct(rowIndex, propertyName);
        }

        if ("workcenter".equals(propertyName)) { //制造车间
            // A cleared work center returns at once, skipping both propagation and the handlers
            // below.
            if (newValue == null) {
                return;
            }
            // The work center is copied to child rows first, then the version is re-matched
            // because the matching parameters include the work center on most forms.
            this.autoChangeCoproduct(rowIndex, "workcenter");
            this.setManuVersion(rowIndex);
            Object mObj = getModel().getValue("manuversion", rowIndex);
            Object cObj = getModel().getValue("workcenter", rowIndex);
            Long manuCenterId = 0L;
            Long centerId = 0L;
            if (mObj != null) {
                manuCenterId = (Long) ((DynamicObject) getModel().getValue("manuversion", rowIndex)).get("workcenter.id");
            }

            if (cObj != null) {
                centerId = (Long) ((DynamicObject) getModel().getValue("workcenter", rowIndex)).get("id");
            }

        }

        if ("planendtime".equals(propertyName)) { //计划完工时间
            this.autoChangeCoproduct(rowIndex, "planendtime");
        }

        if ("processroute".equals(propertyName)) { // 工艺路线

            // The route is copied to child rows before the default replacement is taken from the
            // cached route record.
            this.autoChangeCoproduct(rowIndex, "processroute");
            if (newValue != null) {
                DynamicObject route = (DynamicObject) newValue;
                if (route != null) {
                    // The route is reloaded from cache because the picked value may not carry its
                    // routereplace field.
                    route = MsProcessRouteQueryHelper.getDataCacheByID(route.getPkValue());
                }
                //工序路线替换默认值
                getModel().setValue("routereplace", route.get("routereplace"), rowIndex);
            }

        }

        if ("routereplace".equals(propertyName)) { // 工艺路线替换
            this.autoChangeCoproduct(rowIndex, "routereplace");
        }

        if ("producedept".equals(propertyName)) { // 生产部门
            this.autoChangeCoproduct(rowIndex, "producedept");
        }
        if ("tracknumber".equals(propertyName)) { //跟踪号
            this.autoChangeCoproduct(rowIndex, "tracknumber");
        }

        if ("inwardept".equals(propertyName)) { //入库部门
            // A new receiving org also changes the material's inventory information, which is
            // looked up by that org and the material master.
            this.autoChangeCoproduct(rowIndex, "inwardept");
            this.setMaterialInvInfo(rowIndex);
        }

        if ("srcbillno".equals(propertyName)) { //源单编号
            this.autoChangeCoproduct(rowIndex, "srcbillno");
        }

        //良率改变影响数量计算
        if ("entryyieldrate".equals(propertyName)) {
            // The panel yield rate is copied to the model's current row, and the estimated scrap
            // is recomputed from that row's quantity and yield.
            IDataModel model = this.getModel();
            int entryRowIndex = model.getEntryCurrentRowIndex("treeentryentity");
            model.setValue("yieldrate", newValue, entryRowIndex);
            this.setYieldrateQty(rowIndex, DynamicObjDataUtil.getDataModelBigDecimalData(model, "qty", entryRowIndex), DynamicObjDataUtil.getDataModelBigDecimalData(model, "yieldrate", entryRowIndex));
        }

        if ("manuversion".equals(propertyName)) {// 制造版本号改变
            this.propChangeManuVersion(cd);
        }

        if ("configuredcode".equals(propertyName)) {// 配置编码
            // A new configuration code may invalidate the current BOM, so it is checked first,
            // then the version is re-matched and the BOM looked up again.
            this.propChangeConfigCode(newValue, rowIndex);
            this.setManuVersion(rowIndex);
            this.setBom(rowIndex);
        }

        if ("billstatus".equals(propertyName)) {
            // Status "D" locks the form and "A" unlocks it; other statuses leave the layout as is.
            this.setEnableViseble(e.getChangeSet()[0].getNewValue());
        }

        if ("batchno".equals(propertyName)) {
            // The flag stops the normalized write-back from re-entering this branch.
            getPageCache().put("isIgnoreChangeListener", "true");
            DynamicObject dynamicObject = getModel().getEntryRowEntity("treeentryentity", rowIndex);
            String lotnumber = dynamicObject.getString("batchno");
            if (lotnumber != null) {
                // Full-width space characters are removed and the value trimmed before it is
                // stored.
                lotnumber = lotnumber.replaceAll("　", "").trim();
                getModel().setValue("batchno", lotnumber, rowIndex);
            }
            // A typed or edited batch number no longer matches the chosen lot record, so the lot
            // link is cleared.
            getModel().setValue("lot", null, rowIndex);
            getPageCache().put("isIgnoreChangeListener", "false");
        }

        if ("qualityorg".equals(propertyName)) { // 质检组织
            this.propChangeQualityorg(cd);
        }

        if ("bdproject".equals(propertyName)) { // 项目
            // The project is copied to child rows first; the row's WBS is kept only when its
            // project number equals the new project's number, and clearing the project clears the
            // WBS.
            this.autoChangeCoproduct(rowIndex, "bdproject");
            //1.如果手工输入项目与wbs相同则无需改
            //2.如果手工输入项目与wbs不同则清空wbs
            if (getModel().getValue("wbs", rowIndex) != null) {
                DynamicObject wbs = (DynamicObject) getModel().getValue("wbs", rowIndex);
                if (newValue == null || !StringUtils.equals(((DynamicObject) newValue).getString("number"), wbs.getString("project.number"))) {
                    getModel().setValue("wbs", null, rowIndex);
                }
            }
        }

        if ("wbs".equals(propertyName)) { // 项目WBS改变

            DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // A real WBS sets the project from the WBS and re-derives BOM and route; an empty WBS
            // only re-derives the route, and only when the transaction type links routes.
            if (newValue != null && !"0".equals(newValue.toString())) {
                DynamicObject wbs = (DynamicObject) newValue;
                getModel().setValue("bdproject", wbs.get("project"), rowIndex);
                this.setBomAndProcessRoute(rowIndex);
            } else {
                if (this.checkProcessroute()) {
                    Map<Object, DynamicObject> map = MsProcessRouteQueryHelper.queryRouteMapFromCache(material, org, null, null, (DynamicObject) getModel().getValue("requiretype", rowIndex), (DynamicObject) getModel().getValue("wbs", rowIndex), null, null, null);

                    OrderCommonService orderCommonService = new OrderCommonService();
                    // filterByorderBy picks one route from the candidates the cache query
                    // returned; the result, possibly null, replaces the row's route.
                    DynamicObject processRouteId = orderCommonService.filterByorderBy(map);
                    getModel().setValue("processroute", processRouteId, rowIndex);

                }

            }
            this.setBom(rowIndex);

            //联产品分录行赋值项目WBS
            String type = (String) this.getModel().getValue("producttype", rowIndex);
            // For a main row the new WBS is pushed to each child row (pid equal to this row's id),
            // scanning rows from last to first.
            if ("C".equals(type)) {
                long rowid = (long) this.getModel().getValue("treeentryentity.id", rowIndex); //联副产品分录标识
                int rowCount = this.getModel().getEntryRowCount("treeentryentity");

                for (int i = rowCount - 1; i >= 0; i--) {
                    String producttype = (String) this.getModel().getValue("producttype", i);
                    if (!"C".equals(producttype)) {
                        long pid = null == this.getModel().getValue("pid", i) ? 0 : ((Long) this.getModel().getValue("pid", i));
                        if (rowid == pid) {
                            this.getModel().setValue("wbs", this.getModel().getValue("wbs", rowIndex), i);
                        }
                    }
                }
            }
        }

        // The flag is reset here for every path that reaches the end, then each change entry is
        // handled for the keys below.
        getPageCache().put("isIgnoreChangeListener", "false");
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            switch (propertyName) {
                case "auxptyunit":// 辅助单位
                    this.auxPtyUnitChange(changeData);
                    break;
                case "requiretype":
                    // Every change entry reuses the row index of the first entry, so with several
                    // entries the same row is recomputed each time.
                    DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
                    DynamicObject org = (DynamicObject) getModel().getValue("org");

                    DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");

                    if (this.checkProcessroute()) {
                        Map<Object, DynamicObject> map = MsProcessRouteQueryHelper.queryRouteMapFromCache(material, org, null, null, (DynamicObject) getModel().getValue("requiretype", rowIndex), (DynamicObject) getModel().getValue("wbs", rowIndex), null, null, null);

                        OrderCommonService orderCommonService = new OrderCommonService();
                        DynamicObject processRouteId = orderCommonService.filterByorderBy(map);
                        getModel().setValue("processroute", processRouteId, rowIndex);
                    }
                    this.setBom(rowIndex);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * 判断业务类型中是否配置了关联工序路线
     */
    private boolean checkProcessroute() {
        // Routes are linked when either isprocedure or isproceduremust is set; the latter is read
        // only if the cached type has that property, so types without it count as not mandatory.
        DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
        if (transactiontype != null) {
            boolean isprocedure = transactiontype.getBoolean("isprocedure");//工序关联工序路线

            boolean isproceduremust = transactiontype.containsProperty("isproceduremust") && transactiontype.getBoolean("isproceduremust");//工序关联工序路线
            if (isprocedure || isproceduremust) {  //关联工序路线
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前行分录的bom
     */
    private void setBom(int rowIndex) {
        Object producttype = this.getModel().getValue("producttype", rowIndex);
        // Only main rows carry their own BOM; child rows take the parent's BOM in
        // autoCreateEntryByBOM.
        if (!"C".equals(producttype)) { //仅处理主产品bom
            return;
        }
        Date expendbomtime = (Date) this.getModel().getValue("expendbomtime", rowIndex);
        if (expendbomtime == null) {
            // No expand date means the BOM valid now is chosen.
            expendbomtime = new Date();
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Set<Long> bomTypeIDSet = this.getBomTypeIDSet();
        String orderByStr = "";
        //制造版本
        DynamicObject manuversion = (DynamicObject) this.getModel().getValue("manuversion", rowIndex);
        if (manuversion != null) {
            // The version is reloaded from cache because the lookup needs its full record, not the
            // reference held by the row.
            manuversion = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
        }
        // 配置编码
        DynamicObject configcode = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
        // 0 stands for no configuration code in the BOM lookup.
        Long configcodeId = configcode == null ? 0L : Long.parseLong(configcode.getPkValue().toString());
        // 物料
        DynamicObject master = (DynamicObject) this.getModel().getValue("materielmasterid", rowIndex);
        // 辅助属性
        DynamicObject auxproprtty = (DynamicObject) this.getModel().getValue("auxproperty", rowIndex);

        DynamicObject entryRow = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        DynamicObject requireType = null;
        if (entryRow.containsProperty("requiretype")) {
            requireType = (DynamicObject) this.getModel().getValue("requiretype");
        }

        // The lookup combines material master, org id, version, allowed BOM types, auxiliary
        // property, configuration, require type, WBS and date; the result, possibly null, is
        // written to the row and raises propChangeBOM unless the flag is set.
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(master, org.getLong("id"), manuversion, bomTypeIDSet, auxproprtty, configcodeId, requireType, DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "wbs"), null, null, expendbomtime, null, orderByStr);

        this.getModel().setValue("bomid", bom, rowIndex);
    }

    /**
     * 获取业务类型BOM类型
     */
    private Set<Long> getBomTypeIDSet() {
        // An empty set is returned when there is no transaction type or it lists no BOM types.
        Set<Long> bomTypeIDSet = new HashSet<>(16);
        DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
        if (transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                bomTypeIDSet = new HashSet<>(16);
                for (DynamicObject dyn : bomtypes) {
                    // The multi-select base data stores each chosen BOM type's id in
                    // fbasedataid_id.
                    bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
                }
            }
        }
        return bomTypeIDSet;
    }


    /***
     * 自动匹配生产版本
     */
    private void setManuVersion(int rowIndex) {
        IDataModel thModel = this.getModel();
        //生产事务类型
        DynamicObject manuVersionDyn = (DynamicObject) thModel.getValue("transactiontype");
        // Without a transaction type nothing is matched and the current version stays.
        if (manuVersionDyn == null) {
            return;
        }
        //生产事务类型勾选了必填生产版本或者启用了计划范围
        boolean isVersionReq = manuVersionDyn.getBoolean("versionreq");
        // Matching runs only when the transaction type requires a version or plan scope is enabled
        // in the remote planning service; otherwise the row's version is left alone.
        boolean isEnablePlanScope = (boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanScopeService", "isEnablePlanScope", new Object[]{});
        if (!isEnablePlanScope && !isVersionReq) {
            return;
        }
        DynamicObject org = (DynamicObject) thModel.getValue("org");
        DynamicObject materialInfoDyn = (DynamicObject) thModel.getValue("material", rowIndex); // 生产物料
        // Missing material, material master or expand date clears the version, since the matching
        // service needs all three.
        if (materialInfoDyn == null) {
            thModel.setValue("manuversion", null, rowIndex);
            return;
        }
        DynamicObject materialDyn = (DynamicObject) thModel.getValue("materielmasterid", rowIndex); // 物料基本信息
        if (materialDyn == null) {
            thModel.setValue("manuversion", null, rowIndex);
            return;
        }
        BigDecimal qtyDec = (BigDecimal) thModel.getValue("baseqty", rowIndex); // 数量
        // Both strings are how a zero base quantity prints at scales 10 and 4; they are replaced
        // by a plain zero before being sent.
        if ("0E-10".equals(qtyDec.toString()) || "0.0000".equals(qtyDec.toString())) {
            qtyDec = BigDecimal.valueOf(0L);
        }

        Date expBomDat = (Date) thModel.getValue("expendbomtime", rowIndex); // 展开BOM时间
        if (expBomDat == null) {
            thModel.setValue("manuversion", null, rowIndex);
            return;
        }
        List<Map<String, Object>> params = new ArrayList(16);
        Map<String, Object> map = new HashMap(16);
        map.put("bizorg", org.getPkValue());
        map.put("materialInfo", materialInfoDyn.getPkValue());
        map.put("material", materialDyn.getPkValue());
        map.put("bomdate", expBomDat);
        // The work center joins the matching parameters on every form except prop_mftorder.
        if (getView().getEntityId().equals("prop_mftorder") == false) {
            DynamicObject workCenterDyn = (DynamicObject) thModel.getValue("workcenter", rowIndex);
            if (workCenterDyn != null) {
                map.put("workcenter", workCenterDyn.getPkValue());
            }
        }
        //取生产订单上的配置、辅助属性进行版本匹配
        DynamicObject configureDyn = (DynamicObject) thModel.getValue("configuredcode", rowIndex);
        if (configureDyn != null) {
            map.put("configure", configureDyn.getPkValue());
        }
        DynamicObject auxPropertyDyn = (DynamicObject) thModel.getValue("auxproperty", rowIndex);
        if (auxPropertyDyn != null) {
            map.put("auxproperty", auxPropertyDyn.getPkValue());
        }
        map.put("qty", qtyDec);
        // 默认版本匹配规则扩展点
        PluginProxy<IAutoSetManuVersionParamExt> newExtPlugin = AutoSetManuVersionParamHelper.genExtPluginxy();
        if (newExtPlugin != null) {
            // The extension point may change the parameter map before it is sent, so extensions
            // see the map already filled for this row.
            newExtPlugin.callReplace(extParam -> {
                extParam.setManuVersionParam(map, thModel, rowIndex);
                return null;
            });
        }
        params.add(map);

        // 根据制造业务组织、物料主档,计算基准日期生效的生产版本
        Map<Object, Map<Object, Set<DynamicObject>>> resMap = (Map) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});
        if (!resMap.isEmpty()) {
            // 生产物料id到版本的映射
            Map<Object, Set<DynamicObject>> materailAndVersionDyn = resMap.get(org.getPkValue());
            logger.info("materailAndVersionDyn size = " + materailAndVersionDyn.size());
            Set<DynamicObject> versions = materailAndVersionDyn.get(materialDyn.getPkValue());

            if (versions != null && versions.size() > 0) {
                // The first element of the set is taken, so with several candidates the pick
                // follows the set's iteration order.
                DynamicObject version = (DynamicObject) versions.toArray()[0];
                Object pkValue = version.get("id");
                logger.info("versionId = " + pkValue);
                DynamicObject versionDyn = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pdm_manuversion");
                thModel.setValue("manuversion", versionDyn, rowIndex);
                DynamicObject scheduler = (DynamicObject) thModel.getValue("scheduler", rowIndex);
                // The scheduler is filled only when empty: from the version's person when present,
                // otherwise from the material's planner.
                if (scheduler == null) {
                    if (versionDyn.get("person") != null) {
                        DynamicObject dynScheduler = (DynamicObject) versionDyn.get("person");
                        thModel.setValue("scheduler", dynScheduler, rowIndex);
                    } else {
                        //生产版本没有带出名称，带出物料的计划员
                        setSchedulerForPropChange(thModel, rowIndex);
                    }
                }
            }
        } else {
            //没有带出版本，带出物料的计划员
            setSchedulerForPropChange(thModel, rowIndex);
            // 没匹配到版本
            thModel.setValue("manuversion", null, rowIndex);
        }
    }

    /**
     * 物料变更默认带出计划员
     *
     * @param thModel
     */
    private void setSchedulerForPropChange(IDataModel thModel, int rowIndex) {
        DynamicObject materialManu = (DynamicObject) thModel.getValue("material", rowIndex);
        // The scheduler is overwritten only when the material carries a person; otherwise it stays
        // as it was.
        if (materialManu != null && materialManu.get("person") != null) {
            DynamicObject person = (DynamicObject) materialManu.get("person");
            thModel.setValue("scheduler", person, rowIndex);
        }
    }

    /**
     * 清空使用BOM中不含物料配置形态的BOM
     *
     * @param newValue
     * @param rowIndex
     */
    private void propChangeConfigCode(Object newValue, int rowIndex) {
        // 取得当前选物料行对象
        DynamicObject dynamicObject = getModel().getEntryRowEntity("treeentryentity", rowIndex);
        // 获取当前BOM
        DynamicObject bom = (DynamicObject) dynamicObject.getDynamicObject("bomid");
        // A row without a BOM, or with a super BOM, keeps its BOM whatever configuration code is
        // chosen.
        if (null == bom) {
            return;
        }
        // 判断是否是超级BOM
        boolean issuperBom = ConfigBomToStockUtils.chkIsSuperBomType(bom);
        if (issuperBom) {
            return;
        }
        DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
        // A BOM without a configuration code is always dropped once this check is reached.
        if (null == configuredcode) {
            getModel().setValue("bomid", null, rowIndex);
            return;
        }
        if (null == newValue) {
            return;
        }
        Object newPkvalue = ((DynamicObject) newValue).getPkValue();
        // Example: a BOM built for configuration 7 survives a change to 7 and is cleared on a
        // change to 9; clearing the configuration keeps the BOM.
        if (!((Long) newPkvalue).equals((Long) configuredcode.getPkValue())) {
            getModel().setValue("bomid", null, rowIndex);
        }
    }

    /**
     * @Description 按单据状态（D、A）控制界面的可用和可见
     * @param val
     */
    private void setEnableViseble(Object val) {
        // Status "D" disables both content panels and hides delete, save and submit, leaving
        // refresh; "A" reverses this except the delete button, which stays as it was.
        if ("D".equals(val)) {
            getView().setEnable(false, new String[]{"contentpanelflex", "pagepanel"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_del", "bar_save", "bar_submit"});
            getView().setVisible(Boolean.TRUE, new String[]{"bar_refresh"});
        }
        if ("A".equals(val)) {
            getView().setEnable(true, new String[]{"contentpanelflex", "pagepanel"});
            getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "bar_submit"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_refresh"});
        }
    }

    /* *生产事务类型改变
     */
    private void propChangeTransactionType(ChangeData cd) {
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();

        DynamicObject transactiontype = (DynamicObject) newValue; // 获取生产事务类型
        if (transactiontype != null) {
            // 从缓存中获取生产事务类型
            long pkValue = (long) transactiontype.getPkValue();
            // The cached full record is read because the picked value may not hold bomtypes,
            // stockmaterials or producedept.
            transactiontype = TransactionTypeQueryHelper.getDataCacheByID(pkValue);
            DynamicObject bizType = (DynamicObject) transactiontype.get("transactiontype");
            String bizTypeName = "";
            if (bizType != null) {
                bizTypeName = bizType.getString("name");
            }
            getModel().setValue("biztype", bizTypeName); // 带出业务类型
            DynamicObjectCollection newbomtype = transactiontype.getDynamicObjectCollection("bomtypes");
            String stockmaterials = transactiontype.getString("stockmaterials");
            // A type whose stockmaterials is "A" demands a BOM, which is impossible without BOM
            // types, so such a type is refused and the old one restored.
            if (CollectionUtils.isEmpty(newbomtype) && "A".equals(stockmaterials)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("生产事务类型（%1$s ）的用料清单为按BOM展开，BOM类型不能为空。",
                                "MftOrderEditTpl_57", "bd-mpdm-formplugin"), transactiontype.getString("name")));
                getPageCache().put("isIgnoreChangeListener", "true");
                // The restore runs under the flag so the old value does not start another round of
                // type handling.
                getModel().setValue("transactiontype", oldValue);
                getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            if (oldValue != null) {
                // 工单分录对应的BOM按生产事务类型带出的BOM类型
                DynamicObjectCollection oldbomtype = ((DynamicObject) oldValue).getDynamicObjectCollection("bomtypes");
                // BOMs are cleared when one type has BOM types and the other does not, or when
                // both have them and some old type is missing from the new list.
                if ((CollectionUtils.isEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype))
                        || (CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isEmpty(newbomtype))
                        || (CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype) && !compareBomtypes(oldbomtype, newbomtype))) {
                    // 更换生产事务类型，清空物料行明细中的BOM信息
                    clearEntryBOM(newbomtype);
                }
            }

            DynamicObject producedept = transactiontype.getDynamicObject("producedept"); // 获取生产部门并设置
            // The type's production department is applied to every row only when it lies in the
            // allowed set from queryProducedeptList; otherwise each row falls back to its
            // material's department.
            if (producedept != null && queryProducedeptBoolean((long) producedept.getPkValue())) {
                for (int i = 0; i < getModel().getEntryEntity("treeentryentity").size(); i++) {
                    getModel().setValue("producedept", producedept, i);
                }
            } else {
                resetProducedeptByMftinfo();
            }
        } else {
            getModel().setValue("biztype", null);
            resetProducedeptByMftinfo();
        }
    }

    private void resetProducedeptByMftinfo() {
        for (int i = 0; i < getModel().getEntryEntity("treeentryentity").size(); i++) {
            // Each row is cleared first, so rows whose material has no allowed department end up
            // empty.
            getModel().setValue("producedept", null, i);
            DynamicObject material = (DynamicObject) getModel().getValue("material", i);
            if (material != null) {
                DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
                if (mftmaterial != null) {
                    DynamicObject departmentorg = (DynamicObject) mftmaterial.get("departmentorgid");
                    if (departmentorg != null && queryProducedeptBoolean((long) departmentorg.getPkValue())) {
                        getModel().setValue("producedept", departmentorg, i);
                    }
                }
            }
        }
    }

    private boolean compareBomtypes(DynamicObjectCollection oldbomtypes, DynamicObjectCollection newbomtypes) {
        // Only checks that every old type appears among the new ones. Example: old {1,2} against
        // new {1,2,3} returns true; old {1,4} returns false.
        List<Long> newBomtypePks = MulBaseDataUtils.getPkValuesByMulData(newbomtypes);
        for (DynamicObject oldBomType : oldbomtypes) {
            if (!(newBomtypePks.contains(oldBomType.getLong("fbasedataid_id")))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 展开BOM时间变化：校验是否在BOM有效期内，并耦合副产品
     *
     * @param cd
     */
    private void propChangeExpandBOMTime(ChangeData cd) {
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
        // Nothing is checked when the row has no BOM or the date was cleared.
        if (bom == null || newValue == null) { // 若展开BOM时间被清空,则不处理
            return;
        }
        bom = MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
        DynamicObject bomversion = (DynamicObject) bom.get("version");
        // A BOM without a version has no validity window, so any date is accepted and child rows
        // are not updated either.
        if (bomversion == null) {
            return;
        }
        // 获取生效期和失效期
        bomversion = BusinessDataServiceHelper.loadSingleFromCache(bomversion.getPkValue(), "bd_bomversion");
        Date effectdate = (Date) bomversion.getDate("effectdate");
        Date invaliddate = (Date) bomversion.getDate("invaliddate");
        Date expendbomtime = (Date) newValue;
        // The window includes the effective date and excludes the invalid date: a date equal to
        // the effective date is accepted, one equal to the invalid date is rejected and rolled
        // back.
        if (expendbomtime.compareTo(effectdate) < 0 || expendbomtime.compareTo(invaliddate) >= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("展开时间修改后不在BOM有效期内，请重新修改。",
                    "MftOrderEditTpl_1", "bd-mpdm-formplugin"));
            this.getModel().setValue("expendbomtime", oldValue, rowIndex);
        }

        //耦合副产品
        autoChangeCoproduct(rowIndex, "expendbomtime");
    }

    /**
     * @Description 按物料字段的值改变后的变化
     */
    private void propChangeMaterial(ChangeData cd) {
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        Object otransactype = getModel().getValue("transactiontype");
        // Without a transaction type none of the defaults below apply, because department and
        // route rules depend on it.
        if (otransactype == null) {
            return;
        }
        DynamicObject material = (DynamicObject) newValue;
        DynamicObject oldmaterial = (DynamicObject) oldValue;
        if (material != null) {
            // Only a different material resets loss figures, version, route, unit and
            // configuration; re-picking the same material keeps them.
            if (oldmaterial == null || !material.getPkValue().equals(oldmaterial.getPkValue())) {
                // 重选物料,重新计算损耗
                getModel().setValue("entryyieldrate", null); // 预估损耗率
                getModel().setValue("yieldrate", 0, rowIndex);
                getModel().setValue("estscrapqty", 0, rowIndex); // 预估损耗数量
                getModel().setValue("entryestscrapqty", null); // 预估损耗基础数量
                getModel().setValue("manuversion", null, rowIndex); // 选择生产物料将版本置空
                DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex,
                        new String[]{DomainEnum.PROP.getName()}); // 清空主工艺路线
                getModel().setValue("unit", null, rowIndex); // 基本单位
                getModel().setValue("configuredcode", null, rowIndex);// 配置代码清空
            }
            DynamicObject dept = (DynamicObject) getModel().getValue("org");
            long deptId = dept == null ? 0 : (long) dept.getPkValue();
            // The production material record is read from cache to reach the master material,
            // units, limits and department defaults.
            DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            getModel().setValue("entrymaterial", material);
            material = (DynamicObject) mftmaterial.get("masterid");
            getModel().setValue("materielmasterid", material, rowIndex);
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            setAuxpropLock(material);
            // Writing the unit raises propChangeUnit, which fills base and auxiliary units from
            // the material master.
            getModel().setValue("unit", mftmaterial.get("mftunit"), rowIndex); // 基本单位
            Object pid = getModel().getValue("pid", rowIndex);
            // 从父节点取生产部门
            if (pid != null && Long.parseLong(pid.toString()) != 0) {
                DynamicObjectCollection entryEntity = (DynamicObjectCollection) getModel().getEntryEntity("treeentryentity");
                for (DynamicObject entryObj : entryEntity) {
                    Long id = entryObj.getLong("id");
                    if (pid.equals(id)) {

                        Object deparOrg = getModel().getValue("producedept", entryObj.getInt("seq") - 1);
                        getModel().setValue("producedept", deparOrg, rowIndex); // 生产部门
                        break;
                    }
                }
                // 取生产事务类型中的生产部门
            } else {
                // A main row takes the transaction type's department when allowed, otherwise the
                // material's department when allowed, otherwise none.
                DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
                DynamicObject producedept = transactiontype.getDynamicObject("producedept");
                if (producedept != null && queryProducedeptBoolean((long) producedept.getPkValue())) {
                    getModel().setValue("producedept", producedept, rowIndex);
                } else {
                    // 取物料的生产部门
                    DynamicObject departmentorg = (DynamicObject) mftmaterial.get("departmentorgid");
                    if (departmentorg != null && queryProducedeptBoolean((long) departmentorg.getPkValue())) {
                        getModel().setValue("producedept", departmentorg, rowIndex);
                    } else {
                        // 取不到就设为空
                        getModel().setValue("producedept", null, rowIndex);
                    }
                }
            }
            // Receipt-control flag and rate limits are copied to both row and panel, so the panel
            // matches the row without waiting for a row click.
            getModel().setValue("iscontrolqty", mftmaterial.get("isstoragelimit"), rowIndex);
            getModel().setValue("entryiscontrolqty", mftmaterial.get("isstoragelimit"));
            // 入库上限
            getModel().setValue("rcvinhighlimit", mftmaterial.get("rcvinhighlimit"), rowIndex);
            getModel().setValue("entryrcvinhighlimit", mftmaterial.get("rcvinhighlimit"));
            // 入库下限
            getModel().setValue("rcvinlowlimit", mftmaterial.get("rcvinlowlimit"), rowIndex);
            getModel().setValue("entryrcvinlowlimit", mftmaterial.get("rcvinlowlimit"));
            // 是否控制汇报数，基础资料带出
            getModel().setValue("isconreportqty", mftmaterial.get("isreportlimit"), rowIndex);
            // 汇报上限比例，基础资料带出
            getModel().setValue("repmaxrate", mftmaterial.get("rpthighlimit"), rowIndex);
            // 汇报下限比例，基础资料带出
            getModel().setValue("repminrate", mftmaterial.get("rptlowlimit"), rowIndex);
            // 物料切换时带出物料仓库、仓位、规格型号等信息
            setMaterialInvInfo(rowIndex);

            // 如果设置了需要带出主工艺路线才进行带出
            if (this.checkProcessroute()) {
                // 进行自动查找
                Map<Object, DynamicObject> processrouteMap = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, dept, null, null,
                        (DynamicObject) this.getModel().getValue("requiretype", rowIndex),
                        (DynamicObject) this.getModel().getValue("wbs", rowIndex), null, null, null);
                // 根据条件过滤
                OrderCommonService orderCommonService = new OrderCommonService();
                // A route is set only when one is found; a null result keeps the cleared route.
                DynamicObject processroute = orderCommonService.filterByorderBy(processrouteMap);
                if (processroute != null) {
                    DomainIgnoreValSeUtil.setValue(getModel(), "processroute", processroute.getPkValue(), rowIndex, // 主工艺路线
                            new String[]{DomainEnum.PROP.getName()});
                }
            }

            DynamicObject manuversion = (DynamicObject) getModel().getValue("manuversion", rowIndex); // 选择 生产物料后会自动带出生产版本
            // The BOM is looked up with the version now on the row; any result write raises
            // propChangeBOM, which recomputes yield and child rows.
            setECNVersionByExpandDate(rowIndex, mftmaterial.getDynamicObject("masterid"), manuversion);
            setYieldrateAll(rowIndex);

            // 计划时间变化
            calPlanEndTime(rowIndex);
            // 检验属性
            DynamicObject qualityorg = (DynamicObject) getModel().getValue("qualityorg", rowIndex);
            long qualityorgId = qualityorg == null ? 0 : (long) qualityorg.getPkValue();
            // Inspection depends on the material and the quality org, which counts as 0 when the
            // row has none.
            boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial, qualityorgId);
            getModel().setValue("isinspection", isinspection, rowIndex);
            // 按当前数量重新处理数量相关字段
            changeQtyOrUnit("qty", getModel().getValue("qty", rowIndex), rowIndex);
        } else {
            // Clearing the material clears every field derived from it in row and panel and locks
            // the auxiliary-property field.
            getModel().setValue("materielmasterid", null, rowIndex);
            // 物料清空时,BOM也清空
            getModel().setValue("bomid", null, rowIndex);
            // 取生产事务类型中的生产部门
            DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
            DynamicObject producedept = transactiontype.getDynamicObject("producedept");
            // Even without a material the type's department is kept when allowed.
            if (producedept != null && queryProducedeptBoolean((long) producedept.getPkValue())) {
                getModel().setValue("producedept", producedept, rowIndex);
            } else {
                getModel().setValue("producedept", null, rowIndex);
            }

            getModel().setValue("unit", null, rowIndex); // 基本单位
            DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex,
                    new String[]{DomainEnum.PROP.getName()}); // 清空主工艺路线
            getModel().setValue("entrymaterial", null);
            getModel().setValue("entryauxproperty", null);
            getView().setEnable(Boolean.FALSE, new String[]{"entryauxproperty"});
            getModel().setValue("entryyieldrate", null); // 预估损耗率
            getModel().setValue("yieldrate", 0, rowIndex);
            getModel().setValue("estscrapqty", 0, rowIndex); // 预估损耗数量
            getModel().setValue("entryestscrapqty", null); // 预估损耗基础数量
            getModel().setValue("entryinwardept", null); // 入库部门位置
            getModel().setValue("inwardept", null, rowIndex);

            getModel().setValue("entrywarehouse", null); // 仓库位置
            getModel().setValue("warehouse", null, rowIndex);

            getModel().setValue("isinspection", null, rowIndex);// 检验属性清空
            getModel().setValue("isconreportqty", null, rowIndex); // 是否控制汇报数
            getModel().setValue("repmaxrate", null, rowIndex); // 汇报上限比例
            getModel().setValue("repminrate", null, rowIndex); // 汇报下限比例
            getModel().setValue("configuredcode", null, rowIndex);// 配置代码清空
        }
    }


    private void propChangeQualityorg(ChangeData cd) {
        Object newValue = cd.getNewValue();
        int rowIndex = cd.getRowIndex();
        long qualityorgId = 0L;
        DynamicObject mftmaterial = null;
        Object mftmaterialObj = this.getModel().getValue("material", rowIndex);
        if (null != mftmaterialObj) {
            mftmaterial = (DynamicObject) mftmaterialObj;
        }
        if (newValue != null) {
            DynamicObject qualityorg = (DynamicObject) newValue;
            // A cleared org leaves the id at 0, so inspection is judged without a quality org.
            qualityorgId = qualityorg == null ? 0L : (Long) qualityorg.getPkValue();
        }
        // The material may be null when the row has none; the service decides the inspection flag
        // from whatever is passed.
        boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial, qualityorgId);
        this.getModel().setValue("isinspection", isinspection, rowIndex);
    }

    // 按入库上限比例计算入库数量上限
    private boolean calHighQty(int index) {
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal) this.getModel().getValue("baseqty", index);
        // The rate comes from the panel field, not the row, so this must run after the panel shows
        // the same row.
        BigDecimal highlimit = (BigDecimal) this.getModel().getValue("entryrcvinhighlimit");
        DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", index);
        if (baseunit == null) {
            // Without a base unit there is no precision to round to, so a tip names the 1-based
            // row and false is returned.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先录入第%1$s行分录的基本单位。", "MftOrderEditTpl_58", "bd-mpdm-formplugin", new Object[0]), index + 1));
            return flag;
        }
        int baseprecision = baseunit.getInt("precision");
        String baseprecisionaccount = baseunit.getString("precisionaccount");
        int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);
        // max = baseqty × (1 + rate/100), with the rate divided at 4 decimals using half-up
        // rounding (BigDecimal rounding mode 4). Example: 100 and 10 give 100 × 1.1000 = 110.0000,
        // then 110.00 at precision 2.
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(highlimit.divide(BigDecimal.valueOf(100L), 4, 4)));
        // Precision and rounding come from the base unit; getPrecisionDeal turns its
        // precisionaccount setting into a rounding mode.
        extraratioqty = extraratioqty.setScale(baseprecision, basepresisiondeal);
        this.getModel().setValue("entryinwarmax", extraratioqty);
        this.getModel().setValue("inwarmax", extraratioqty, index);
        flag = true;
        return flag;
    }

    // 按入库下限比例计算入库数量下限
    private boolean calLowQty(int index) {
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal) this.getModel().getValue("baseqty", index);
        BigDecimal highlimit = (BigDecimal) this.getModel().getValue("entryrcvinlowlimit");
        DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", index);
        if (baseunit == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先录入第%1$s行分录的基本单位。", "MftOrderEditTpl_58", "bd-mpdm-formplugin", new Object[0]), index + 1));
            return flag;
        }
        int baseprecision = baseunit.getInt("precision");
        String baseprecisionaccount = baseunit.getString("precisionaccount");
        int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);
        // min = baseqty × (1 − rate/100). Example: 100 and 5 give 95.0000, rounded to the base
        // unit's precision.
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.subtract(highlimit.divide(BigDecimal.valueOf(100L), 4, 4)));
        extraratioqty = extraratioqty.setScale(baseprecision, basepresisiondeal);
        this.getModel().setValue("entryinwarmin", extraratioqty);
        this.getModel().setValue("inwarmin", extraratioqty, index);
        flag = true;
        return flag;
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The base handling runs first; each branch below reacts to one operation key and most act
        // only after success.
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String key= e.getOperateKey();
        if ("viewstock".equals(key)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // The stock document entity depends on the current form, so the list opened and the
            // permission checked use the same entity.
            String keyEntity = StockChangeUtils.getEntityName(0, 1, this.getView().getEntityId(), "pom_mftstock");
            boolean validateOrgPermission = this.validateOrgPermission(listShowParameter, filters, keyEntity);
            if(!validateOrgPermission){
                this.getView().showMessage(ResManager.loadKDString("请联系管理员获取“组件清单”查看权限。", "MftOrderEditTpl_22", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            EntryGrid entryGrid = this.getControl("treeentryentity");
            List<Object> idList = new ArrayList<Object>();
            // With no selection all rows are queried; with a selection only selected main rows
            // count, so a selection of children alone finds nothing.
            if(entryGrid.getSelectRows().length == 0){
                DynamicObject manuBill = this.getModel().getDataEntity();
                DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
                for(int i = 0; i < entryCol.size(); i++){
                    DynamicObject entry = entryCol.get(i);
                    idList.add(entry.getPkValue());
                }
            }else{
                for(int i = 0; i < entryGrid.getSelectRows().length; i++){
                    DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", entryGrid.getSelectRows()[i]);
                    String producttype = entry.getString("producttype");
                    if(ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)){
                        idList.add(entry.getPkValue());
                    }
                }
            }
            List<Long> stockIDList = OrderOpUtils.queryStockIdByOrderEntrys(idList, keyEntity);
            if(stockIDList.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("没有下游组件清单。", "MftOrderEditTpl_4", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            // One document opens directly as a bill; several open a list filtered to their ids.
            if(stockIDList.size() == 1){
                BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(keyEntity, stockIDList.get(0));
                this.getView().showForm(showParameter);
            }else{
                ArrayList<QFilter> qfilterList = new ArrayList<QFilter>();
                QFilter qfilter = new QFilter("id", "in", stockIDList);
                qfilterList.add(qfilter);
                ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(keyEntity, qfilterList);
                this.getView().showForm(showParameter);
            }
        }
        if ("viewtechnics".equals(e.getOperateKey())) {
            EntryGrid entryGrid = this.getControl("treeentryentity");
            List<Object> idList = new ArrayList<Object>();
            if(entryGrid.getSelectRows().length == 0){
            	 DynamicObject manuBill = this.getModel().getDataEntity();
                 DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
                for(int i = 0; i < entryCol.size(); i++){
                    DynamicObject entry = entryCol.get(i);
                    idList.add(entry.getPkValue());
                }
            }else{
	            for(int i = 0; i < entryGrid.getSelectRows().length; i++){
	                DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", entryGrid.getSelectRows()[i]);
	                String producttype = entry.getString("producttype");
	                if(ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)){
	                    idList.add(entry.getPkValue());
	                }
	            }
            }
            // The process-plan entity follows the order form through getTargetTechName.
            String techicsName= MftOrderEditTpl.getTargetTechName(this.getView().getEntityId());
            List<Long> technicsIDList = OrderOpUtils.queryManuTechIdByOrderEntrys(idList,techicsName);
            if(technicsIDList.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("没有下游工序计划。", "MftOrderEditTpl_5", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            if(technicsIDList.size() == 1){
                BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(techicsName, technicsIDList.get(0));
                this.getView().showForm(showParameter);
            }else{
                ArrayList<QFilter> qfilterList = new ArrayList<QFilter>();
                QFilter qfilter = new QFilter("id", "in", technicsIDList);
                qfilterList.add(qfilter);
                ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(techicsName, qfilterList);
                this.getView().showForm(showParameter);
            }
        }
        
        if ("newentry".equals(e.getOperateKey())) {
            EntryGrid entryGrid = this.getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            } else {
                    // The first selected row gets the receiving org set from the order's org when
                    // that org is an inventory org.
                    int rowIndex = entryGrid.getSelectRows()[0];
                    if (this.getModel().getValue("org") != null) {
                        DynamicObject obj = (DynamicObject)this.getModel().getValue("org");
                        if (obj.getBoolean("fisinventory")) {
                            this.getModel().setValue("inwardept", obj, rowIndex);
                        }
                    }
                    DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
                    int index = this.getModel().getEntryCurrentRowIndex("treeentryentity");
                    // The row at the model's current index is made a main product and its type
                    // locked, then the panel is refreshed for the selected row with a yield of 1.
                    this.getModel().setValue("producttype", ManuBillProductTypeEnum.MAIN.getValue(), index);
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{"producttype"});
                    this.setYieldrate(rowIndex, BigDecimal.ONE);
                    this.showOtherInfo(entry, rowIndex);
                    this.setSomeControl(entry);
                    DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
                    this.fillEntryQualityorg(entry,mftOrg,rowIndex);
                }
        }
        if ("insertentry".equals(e.getOperateKey())) {
            EntryGrid entryGrid = this.getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            } else {
                    int rowIndex = entryGrid.getSelectRows()[0];
                    DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
                    this.setYieldrate(rowIndex, BigDecimal.ONE);
                    this.showOtherInfo(entry, rowIndex);
                    this.setSomeControl(entry);
                    // An inserted child row receives the parent's source bill, plan scope and
                    // supply rule through the parent's propagation; -1 means no parent was found.
                    int parentIndex = this.getParentRowIndex(rowIndex);
                    if (parentIndex != -1) {
                        this.autoChangeCoproduct(parentIndex, "srcbillno");
                        this.autoChangeCoproduct(parentIndex, "planscope");
                        this.autoChangeCoproduct(parentIndex, "supplyrule");
                    }
                    DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
                    this.fillEntryQualityorg(entry,mftOrg,rowIndex);
                }
        }
        if ("deleteentry".equals(e.getOperateKey())) {
            EntryGrid entryGrid = this.getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            } else {
                    // After deleting, the panel shows whichever row now sits at the first selected
                    // index.
                    int rowIndex = entryGrid.getSelectRows()[0];
                    DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
                    this.showOtherInfo(entry, rowIndex);
                    this.setSomeControl(entry);
                }
        }
        // After any successful business operation in bizOp, the panel is cleared and the data
        // reloaded so statuses changed on the server become visible.
        if( MftOrderEditTpl.isBizOperation(e.getOperateKey()) && e.getOperationResult().isSuccess()){
            this.showOtherInfo((DynamicObject)null, -1);
            this.setSomeControl((DynamicObject)null);
            this.getView().updateView();
            this.getView().invokeOperation("refresh");
            this.refreshOrderF7();
        }
        if ("save".equals(e.getOperateKey()) || "submit".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                // Main rows that already have stock documents get material and product type
                // locked, and cached entry data is evicted.
                this.lockMaterialAfterSave();
                this.refreshOrderF7();
                if ("submit".equals(e.getOperateKey())) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"bar_refresh"});
                    this.getView().invokeOperation("refresh");
                }
            }
            // The require-type update runs after save or submit whether or not the operation
            // succeeded.
            RequireTypeUtil.updateRequireType(this.getModel(),this.getView());
        }
        
        if (("audit".equals(e.getOperateKey()) || "unaudit".equals(e.getOperateKey()))
                && e.getOperationResult().isSuccess()) {
            this.refreshOrderF7();
            this.getView().invokeOperation("refresh");
        }
        if ("ordersplit".equals(e.getOperateKey())) {
            boolean isSuccess = e.getOperationResult().isSuccess();
            if (isSuccess) {
                // The split dialog opens only after the server operation succeeded; the selected
                // row ids were put into the option by ordersplit in beforeDoOperation.
                ordersplitAfterOp(operate);
            }
        }
        if ("ordersplitlog".equals(key)) {
            // The split-log entity may be overridden through an option variable; the fallback is
            // the order split log.
            String orderSplitLogEntity = operate.getOption().getVariableValue("orderSplitLogEntity", "pom_mftorder_splitlog");
            TreeEntryGrid orderEntry = this.getControl("treeentryentity");
            int[] selectRows = orderEntry.getSelectRows();
            if (selectRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            List<Object> entryPkValues = new ArrayList<>(10);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", selectRows[i]);
                entryPkValues.add(entryRowEntity.getPkValue());
            }
            if (entryPkValues.size() > 0) {
                // The log list opens only when at least one selected row has a split log; it is
                // filtered by the selected entry ids and by the order's org.
                Set<Long> result = OrderSplitValidateService.querySplitBillInSplitLogs(entryPkValues, null, orderSplitLogEntity);
                if (result.size() > 0) {
                    ListShowParameter showParam = new ListShowParameter();
                    showParam.setBillFormId(orderSplitLogEntity);
                    ArrayList<QFilter> qfilterList = new ArrayList<>();
                    qfilterList.add(new QFilter("orderentryid", "in", entryPkValues));
                    showParam.getListFilterParameter().setQFilters(qfilterList);
                    showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    DynamicObject obj = (DynamicObject) this.getModel().getValue("org");
                    List<String> orgPkValues = new ArrayList<>();
                    orgPkValues.add(obj.getPkValue().toString());
                    showParam.setCustomParam("billFormId",orderSplitLogEntity);
                    showParam.setCustomParam("useorgIdFilter", orgPkValues);
                    this.getView().showForm(showParam);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("选中行无拆分日志。", "MftOrderEditTpl_40", "bd-mpdm-formplugin", new Object[0]));
                }
            }
        }
		if (StringUtils.equals("genlotnum", e.getOperateKey())) {
			// 获取批号
			DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
			// The bill must already be saved; checkSaveBill throws otherwise, which stops the lot
			// generation before the service is called.
			checkSaveBill(dataEntity);
			Map<String,String> paramMap = new HashMap<>();
			paramMap.put("entryfield","treeentryentity");
			paramMap.put("material","material");
			paramMap.put("lotmap","batchno");
			long begin = System.currentTimeMillis();
			// The service returns a map from 1-based entry seq to either a lot number or a message
			// starting with "ERROR".
			Map<Integer, String> map = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("bd", "sbd",
					"LotCodeRuleService", "getLotCode", new Object[] { dataEntity,paramMap });
			long end = System.currentTimeMillis();
			logger.info("获取批号总时间：" + (end - begin) + "ms");
			String lotKey = paramMap.get("lotmap");
			StringBuilder sb = new StringBuilder();
			// Writes happen between beginInit and endInit so no property-change events fire; the
			// changed cells are refreshed one by one afterwards.
			this.getView().getModel().beginInit();
			List<Integer> index = new ArrayList<>(12);
			for (Map.Entry<Integer, String> entry : map.entrySet()) {
				Integer seq = entry.getKey();
				String value = entry.getValue();
				// 如果错误
				if (value.startsWith("ERROR")) {
					sb.append(value.substring("ERROR".length()));
					sb.append("\n");
				} else {
					// Example: seq 3 writes its lot number to row index 2.
					this.getView().getModel().setValue(lotKey, value, seq - 1);
					index.add(seq - 1);
				}
			}
			this.getView().getModel().endInit();
			index.forEach(p -> this.getView().updateView(lotKey, p));
			// Lot master records are created only when no row reported an error; otherwise the
			// collected messages are shown.
			if (sb.length() > 0) {
				this.getView().showMessage(ResManager.loadKDString("生成批号异常", "MftOrderEditTpl_43", "bd-mpdm-formplugin", new Object[0]),sb.toString(), MessageTypes.Commit);
			}else{
				// 获取成功的情况下，处理批号主档
				handleLotMainFile(dataEntity,dataEntity.getDynamicObjectCollection("treeentryentity"),e.getOperateKey(), "treeentryentity.lot", "batchno");
			}
		}
	// Each time-edit operation opens its dialog only after the server operation succeeded; the
	// dialog result comes back through closedCallBack.
	if(StringUtils.equals("modclosetime", e.getOperateKey())){
		boolean isSuccess = e.getOperationResult().isSuccess();
		if (isSuccess) {
			this.modclosetime();
		}
    }else if(StringUtils.equals("modtransmittime", e.getOperateKey())){
		boolean isSuccess = e.getOperationResult().isSuccess();
		if (isSuccess) {
			this.modtransmittime();
		}
    }else if(StringUtils.equals("modbookdate", e.getOperateKey())){
		boolean isSuccess = e.getOperationResult().isSuccess();
		if (isSuccess) {
			this.modBookDate();
		}
	}
    }
	
    
    private void ordersplit(FormOperate operate, BeforeDoOperationEventArgs e) {
        TreeEntryGrid orderEntry = this.getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        // Without a selection the split operation is cancelled before it reaches the server.
        if (selectRows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        } else {
            List<Long> billSelectRowList = new ArrayList<>(10);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", orderEntry.getSelectRows()[i]);
                billSelectRowList.add(entry.getLong("id"));
            }
            if (billSelectRowList.size() > 0) {
                // The selected entry ids travel as JSON in the operation option; ordersplitAfterOp
                // later reads the same variable to pass them to the dialog.
                String jsonString = SerializationUtils.toJsonString(billSelectRowList);
                operate.getOption().setVariableValue("billSelectRowList", jsonString);
                operate.getOption().setVariableValue("isFromMftOrderBill","true");
            } else {
                e.setCancel(true);
            }
        }
    }

	private void ordersplitAfterOp(FormOperate operate) {
		// The dialog is opened with the callback id "ordersplit"; closedCallBack handles no such
		// id, so nothing runs here when it closes.
		FormShowParameter shpar = OrderSpliteService.splitOrderShowForm(ResManager.loadKDString("拆分工单", "MftOrderEditTpl_41",
									"bd-mpdm-formplugin", new Object[0]), this, "ordersplit");
		shpar.setCustomParam("isFromMftOrderBill", "true");
		String billSelectRowList = (String) operate.getOption().getVariableValue("billSelectRowList");
		shpar.setCustomParam("billSelectRowList", billSelectRowList);

		DynamicObject dyorg = (DynamicObject) getModel().getValue("org");
		// The main org id is passed only when the order has an org.
		if (null != dyorg) {
			long mainOrgId = dyorg.getLong("id");
			shpar.setCustomParam("mainOrgId", mainOrgId);
		}
		getView().showForm(shpar);
	}

	private void handleLotMainFile(DynamicObject bill, DynamicObjectCollection entryEntity, String operate, String lotidField, String lotnumber) {
		// The service returns a map from 1-based seq to a lot id or a message starting with
		// "ERROR".
		Map<Integer, String> result = (Map) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "saveLotMainFileByBillOperate",
				new Object[] { operate, bill, entryEntity, lotidField });

		StringBuilder errInfo = new StringBuilder();
		Set<Map.Entry<Integer, String>> entrySet = result.entrySet();
		String lotIDKey;
		// Only the last segment of the path names the row field. Example: "treeentryentity.lot"
		// splits into two parts and "lot" is used.
		String[] paramNodes = lotidField.split("\\.");
		if (paramNodes.length > 1) {
			lotIDKey = paramNodes[(paramNodes.length - 1)];
		} else {
			lotIDKey = lotidField;
		}
		for (Map.Entry<Integer, String> entry : entrySet) {
			Integer seq = (Integer) entry.getKey();
			String msg = (String) entry.getValue();
			if (msg.startsWith("ERROR")) {
				// Messages starting with "ERRORLOTNUMBERCLEAR" also blank the row's batch number;
				// other "ERROR" messages only report.
				if (msg.startsWith("ERRORLOTNUMBERCLEAR")) {
					errInfo.append(msg.substring("ERRORLOTNUMBERCLEAR".length())).append('\n');
					getView().getModel().setValue(lotnumber, "", seq - 1);
				} else {
					errInfo.append(msg.substring("ERROR".length())).append('\n');
				}
			} else {
				// A success value is the lot id written to the row at seq minus one.
				getView().getModel().setValue(lotIDKey, msg, seq - 1);
			}
		}
		getView().getModel().endInit();
		// The whole entry grid is refreshed by its type name rather than cell by cell.
		getView().updateView(entryEntity.getDynamicObjectType().getName());
		if (errInfo.length() > 0) {
			getView().showMessage(ResManager.loadKDString("生成批号主档异常。", "MftOrderEditTpl_44",
								"bd-mpdm-formplugin",
								new Object[0]), errInfo.toString(), MessageTypes.Commit);
		}
	}

	private void checkSaveBill(DynamicObject bill) {
		boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
		Object pkValue = bill.getPkValue();
		// Passes only for a bill loaded from the database with a non-null, non-zero primary key;
		// anything else throws a business exception that aborts the calling operation.
		if ((pkValue != null) && !pkValue.equals(0L) && isFromDataBase) {
			return;
		}
		throw new KDBizException(ResManager.loadKDString("当前单据未保存，无法生成批号。", "MftOrderEditTpl_45", "bd-mpdm-formplugin",
				new Object[0]));
	}

	private void refreshOrderF7() {
		DynamicObjectCollection dyCol = getModel().getEntryEntity("treeentryentity");
		// Eviction needs an entry type, taken from the first row, so an order without rows evicts
		// nothing.
		if (!dyCol.isEmpty()) {
			DynamicObject dy = (DynamicObject) dyCol.get(0);
			IDataEntityType dataEntityType = dy.getDataEntityType();
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
			// Cached data of the entry entity type is removed so later cached reads come from the
			// database.
			cacheManager.removeByDt();
		}
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Panel fields start locked; they unlock once a row is clicked and setSomeControl runs.
		lockSomeControls();

		// A default transaction type is looked up only when none is set yet.
		setDefaultTrans();

		if (getModel().getValue("org") != null) {
			DynamicObject obj = (DynamicObject) getModel().getValue("org");
			boolean fisinventory = obj.getBoolean("fisinventory");
			if (fisinventory) {
				for (int i = 0; i < getModel().getEntryRowCount("treeentryentity"); i++) {
					getModel().setValue("inwardept", obj, i);
				}
			}
		}

		int rowcount = getModel().getEntryRowCount("treeentryentity");
		if (rowcount > 0) {
			int rowIndex = 0;
			DynamicObject entry = getModel().getEntryRowEntity("treeentryentity", rowIndex);
			// entry.set writes the data directly, so unlike setValue it raises no property-change
			// event.
			entry.set("producttype", ManuBillProductTypeEnum.MAIN.getValue());
			getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "producttype" });

			DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
			if (transactiontype != null) {
				DynamicObject producedept = transactiontype.getDynamicObject("producedept");
				// The type's department fills the first row only when it is allowed by
				// queryProducedeptList.
				if ((producedept != null) && queryProducedeptBoolean((Long) producedept.getPkValue())) {
					entry.set("producedept", producedept);
				}
			}
		}

		setEnableViseble("A");

		String entityId = getView().getEntityId();
		// Quality org and inspection are filled for each row only on the pom_mftorder and
		// om_mftorder forms, and only when the order has an org.
		if ("pom_mftorder".equals(entityId) || "om_mftorder".equals(entityId)) {
			DynamicObject mftOrg = (DynamicObject) getModel().getValue("org");
			if (null != mftOrg) {
				DynamicObjectCollection entrys = getModel().getEntryEntity("treeentryentity");

				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entryentity = entrys.get(i);

					fillEntryQualityorg(entryentity, mftOrg, i);
				}
			}
		}
	}

	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// A copied bill starts with panel fields locked just like a new one.
		lockSomeControls();

		String entityId = getView().getEntityId();
		if ("pom_mftorder".equals(entityId) || "om_mftorder".equals(entityId)) {
			DynamicObject mftOrg = (DynamicObject) getModel().getValue("org");
			if (null != mftOrg) {
				DynamicObjectCollection entrys = getModel().getEntryEntity("treeentryentity");

				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entryentity = entrys.get(i);

					DynamicObject qualityorg = entryentity.getDynamicObject("qualityorg");

					long initOrgId = 0L;
					if (null != qualityorg) {
						initOrgId = qualityorg.getLong("id");
					}
					Date preparetime = (Date) getModel().getValue("planpreparetime", i);
					Date begintime = (Date) getModel().getValue("planbegintime", i);
					// A plan preparation time later than the plan begin time is pulled back to the
					// begin time.
					if (preparetime != null && preparetime.compareTo(begintime) > 0) {
						getModel().setValue("planpreparetime", begintime, i);
					}
					// Inspection is recomputed from the copied quality org, or 0 when the row has
					// none.
					boolean isinspection = OrderQualityOrgService
							.getMaterialQCInfo(entryentity.getDynamicObject("material"), initOrgId).booleanValue();

					getModel().setValue("isinspection", Boolean.valueOf(isinspection), i);
				}
			}
		}
	}

	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		lockSomeControls();
		// After loading, main rows that already have stock documents get material and product type
		// locked.
		lockMaterialAfterSave();

		if ("D".equals(getModel().getValue("billstatus"))) {
			setEnableViseble("D");
		}

		TreeEntryGrid control = getControl("treeentryentity");
		// The tree is shown expanded so child rows are visible.
		control.setCollapse(false);
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Max and min are derived values, so the panel never lets them be typed.
		getView().setEnable(Boolean.valueOf(false), new String[] { "entryinwarmax" });
		getView().setEnable(Boolean.valueOf(false), new String[] { "entryinwarmin" });

		DynamicObjectCollection orderEntrys = getModel().getEntryEntity("treeentryentity");
		Map<String, HashSet<Long>> map;
		for (DynamicObject dynamicObject : orderEntrys) {
			 long orderEntryId  = Long.parseLong(dynamicObject.getPkValue().toString());
			 //查找源单关联
			 map = BFTrackerServiceHelper.findSourceBills(
					 this.getView().getEntityId(),
					 new Long[]{orderEntryId}
			 );
			// 如果存在关联的源单，则不允许改
			if(map != null && map.size() > 0){
				getView().setEnable(Boolean.valueOf(false), dynamicObject.getInt("seq") - 1, new String[] { "producttype" });
			}else {
				getView().setEnable(Boolean.valueOf(true), dynamicObject.getInt("seq") - 1, new String[] { "producttype" });
			}
		}
	}

	public void beforeClosed(BeforeClosedEvent e) {
		String checkDataChange = getPageCache().get("checkDataChange");
		// Unsaved-change checking is on only when this plugin marked a change and the bill status
		// is "A".
		if ("true".equals(checkDataChange)) {
			e.setCheckDataChange(true);
		} else {
			e.setCheckDataChange(false);
		}

		String billStatus = (String) getModel().getValue("billstatus");
		if (!StringUtils.equals("A", billStatus)) {
			e.setCheckDataChange(false);
		}
	}

	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();

		if ("treeentryentity".equals(entryGrid.getKey())) {
			// With a selection the panel shows the first selected row; with none the panel is
			// cleared and its controls locked.
			if (entryGrid.getSelectRows().length > 0) {
				int rowIndex = entryGrid.getSelectRows()[0];
				DynamicObject entry = getModel().getEntryRowEntity("treeentryentity", rowIndex);
				showOtherInfo(entry, rowIndex);
				setSomeControl(entry);
			} else {
				showOtherInfo(null, -1);
				setSomeControl(null);
			}
		}
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		String key = ((AbstractOperate) e.getSource()).getOperateKey();

		if ("submit".equals(key)) {
			// Submission is checked against the working calendar and may be cancelled in favour of
			// a confirm dialog.
			checkPlanDate(e);
		}

		if ("copy".equals(key)) {
			DynamicObjectCollection entry = getModel().getEntryEntity("treeentryentity");
			for (DynamicObject entryrow : entry) {
				DynamicObject bom = entryrow.getDynamicObject("bomid");
				if (bom == null) {
					continue;
				}
				bom = BusinessDataServiceHelper.loadSingleFromCache(bom.getPkValue(), "pdm_mftbom", "enable");
				String enable = bom.getString("enable");
				// Copying is cancelled when any row's BOM is disabled; a tip is shown for each
				// disabled BOM.
				if ("0".equals(enable)) {
					getView().showErrorNotification(String.format(ResManager.loadKDString("BOM“%1$s”已禁用，不允许复制。",
							"MftOrderEditTpl_60", "bd-mpdm-formplugin", new Object[0]), bom.getString("number")));
					e.setCancel(true);
				}
			}
		}

		if ("deleteentry".equals(key)) {
			List<Object> entryIds = new ArrayList(10);
			Map<Object,String> entryIdAndSeqMap = new HashMap<Object,String>(16);
			EntryGrid entryGrid = getView().getControl("treeentryentity");
			for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
				int index = entryGrid.getSelectRows()[i];
				DynamicObject orderEntryDym = getModel().getEntryRowEntity("treeentryentity", index);
				if (null != orderEntryDym) {
					entryIds.add(orderEntryDym.getPkValue());
					entryIdAndSeqMap.put(orderEntryDym.getPkValue(),orderEntryDym.getString("seq"));
				}
			}
			//过滤存在拆分工单的分录行
			if(entryIds.size() > 0){
				// Rows that already produced split orders may not be deleted; their seq numbers
				// are joined, e.g. rows 2 and 5 give "2,5", and the deletion is cancelled.
				Set<Long> result = OrderSplitValidateService.querySplitBillInSplitLogs(entryIds,null);
				StringBuilder seqInfoBuilder = new StringBuilder();
				for(Long pkValue:result){
					if(null != pkValue){
						seqInfoBuilder.append(entryIdAndSeqMap.get(pkValue));
						seqInfoBuilder.append(",");
					}
				}
				// The trailing comma left by the loop is cut off.
				String seqIn = StringUtils.isBlank(seqInfoBuilder) ? "" : seqInfoBuilder.substring(0,seqInfoBuilder.length()-1);
				if(StringUtils.isNotBlank(seqIn)){
					getView().showTipNotification(String.format(ResManager.loadKDString("删除行失败，第%1$s行分录存在拆分生产工单。","MftOrderEditTpl_61",
							"bd-mpdm-formplugin", new Object[0]),seqIn));
					e.setCancel(true);
					return;
				}
			}
		}

		FormOperate operate = (FormOperate) e.getSource();
		if ("ordersplit".equals(key)) {
			// Selection is checked and the row ids are put into the option before the split
			// operation runs on the server.
			this.ordersplit(operate, e);
		}

		StringBuilder sb = new StringBuilder();
		// For operations of type donothing, each selected row adds "billno,entryId@@@". Example:
		// bill "A1" with rows 11 and 12 gives "A1,11@@@A1,12@@@".
		if ("donothing".equalsIgnoreCase(operate.getType())) {
			IDataModel model = this.getView().getModel();
			String billno = (String) model.getValue("billno");
			EntryGrid entrygrid = this.getView().getControl("treeentryentity");
			int[] allSelectRows = entrygrid.getSelectRows();

			for (int rowIndex : allSelectRows) {
				Object entryPK = ((DynamicObject) this.getModel().getEntryEntity("treeentryentity").get(rowIndex))
						.getPkValue();
				sb.append(billno).append(',').append(entryPK).append("@@@");
			}
		}
		if (key.equalsIgnoreCase("beginwork")) {
			// Marks a begin-work started from this form.
			operate.getOption().setVariableValue("ishandbeginwork", "1");
		}

		// Both variables are set on every operation, with an empty string when nothing was
		// collected.
		operate.getOption().setVariableValue("operateOption", sb.toString());
		operate.getOption().setVariableValue("operatePageId", getView().getPageId());
	}


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String source = con.getKey();
        // Locations are limited to those listed on the panel warehouse; without a warehouse the
        // list of allowed ids is empty.
        if ("entrylocation".equals(source)) {//库位
            List<Object> locationList = new ArrayList<>();
            DynamicObject warehouse = (DynamicObject) this.getModel().getValue("entrywarehouse");
            if (warehouse != null) {
                warehouse = BusinessDataServiceHelper.loadSingleFromCache(warehouse.getPkValue(), "bd_warehouse");
                DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = col.get(i);
                    DynamicObject location = (DynamicObject) obj.get("location");
                    if (location != null) {
                        locationList.add(location.getPkValue());
                    }
                }
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
        if ("unit".equals(source)) {
            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            // Without a selected row the unit list is left unfiltered.
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];//选中行

            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                        "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
            DynamicObject material = (DynamicObject) mftmaterial.get("masterid");
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());

            DynamicObject baseunitDO = material.getDynamicObject("baseunit");
            Long mid = material.getLong("id");
            Long buid = baseunitDO == null ? 0L : baseunitDO.getLong("id");
            // Allowed units come from the platform's auxiliary-unit list for the material master
            // and its base unit, where 0 stands for no base unit.
            List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(mid, buid, "1", Boolean.FALSE);

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
            listShowParameter.getListFilterParameter().getQFilters().add(fixconFilter);
        }

        if ("bomid".equals(source)) {
            this.setBOMF7Filter(evt);
        }

        if ("entrywarehouse".equals(source)) {//仓库
            DynamicObject org = (DynamicObject) this.getModel().getValue("entryinwardept");
            // Warehouses depend on the receiving org, so the picker refuses to open without one.
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“入库组织”。",
                        "MftOrderEditTpl_10", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Null ids in the returned array are skipped before filtering.
            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
            List<Long> ids = new ArrayList<>();
            for (Long warehouseid : warehouseids) {
                if (warehouseid != null) {
                    ids.add(warehouseid);
                }
            }

            if (!ids.isEmpty()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", "in", ids);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }else {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // With no warehouse for the org, the list is filtered to id 0 instead of being
                // left unfiltered.
                QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }

        if ("material".equals(source)) {//物料
            this.setMaterialF7Filter(evt);
        }
        if ("processroute".equals(source)) {//工艺路线
            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];//选中行

            DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
            // An empty org or one with id "0" cancels the picker, as does a missing material
            // below.
            if (dept == null || "0".equals(dept.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。",
                        "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                        "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // getProcessRouteFilter limits routes to the org's audited routes that apply to the
            // material, its material groups, or all materials.
            QFilter qfilter1 = getProcessRouteFilter(mftmaterial, dept);

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (qfilter1 != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
            }

            DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs", rowIndex);
            if (wbs != null) {
                // A WBS on the row admits routes with the same WBS, with WBS 0, or with none.
                QFilter qfilter2 = (new QFilter("wbs", "=", wbs.getPkValue())).or(new QFilter("wbs", "=", 0L)).or(new QFilter("wbs", "is null", null));
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter2);
            }
        }
        if ("routereplace".equals(source)) {//工艺路线替代维护

            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];//选中行
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                        "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject material = mftmaterial.getDynamicObject("masterid");
            // Candidate routes are those of the material master; when the current route exists
            // they must also share its replacement, and a route without one adds a condition that
            // is never true, leaving no candidates.
            QFilter qfilter1 = new QFilter("material", "=", material.getPkValue());

            DynamicObject route = (DynamicObject) this.getModel().getValue("processroute");
            if (route != null) {
                DynamicObject routereplace = route.getDynamicObject("routereplace");
                if (routereplace != null) {
                    qfilter1.and(new QFilter("routereplace", "=", routereplace.getPkValue()));
                } else {
                    qfilter1.and(new QFilter("1", "!=", Long.valueOf("1")));
                }
            }
            // The replacement ids of the matching routes form the allowed list.
            DynamicObjectCollection col = QueryServiceHelper.query("pdm_route", "id,routereplace.id", new QFilter[]{qfilter1});
            Set<Long> idSet = new HashSet<>(col.size());
            for (int i = 0; i < col.size(); i++) {
                DynamicObject obj = col.get(i);
                idSet.add(Long.valueOf(obj.getString("routereplace.id")));
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
        }
        if ("manuversion".equals(source)) {//版本
            this.setManuversionF7Filter(evt);
        }

        if ("producedept".equals(source)) {//车间用

            // The allowed department list is applied only when non-empty; sub-organizations are
            // included and single selection enforced.
            Set<Long> idSet = this.queryProducedeptList();

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (!idSet.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            }
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }

        if ("org".equals(source)) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }

        //入库组织根据委托组织和生产组织进行筛选
        if ("entryinwardept".equals(source)) {

            EntryGrid entryGrid = this.getView().getControl("treeentryentity");//分录
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];//选中行
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                        "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");//生产组织
            DynamicObjectType ObjectType = this.getModel().getDataEntity().getDynamicObjectType();
            DataEntityPropertyCollection properties = ObjectType.getProperties();
            List<Long> inwareOrgFilter = new ArrayList<>(16);
            // The allowed receiving orgs combine those derived from the entrusting org (when the
            // form has that field) with those from the production org, the latter skipped when the
            // row's supply rule is "C".
            if (properties.containsKey("entrustdept")) {
                DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept");//委托组织
                if (entrustdept != null) {
                    inwareOrgFilter.addAll(getInwareOrgFilter((Long) entrustdept.getPkValue()));
                }
            }
            String supplyrule = "";
            if (properties.containsKey("supplyrule")) {
                supplyrule = (String) this.getModel().getValue("supplyrule", rowIndex);//投料类型
            }
            if (!"C".equals(supplyrule) && org != null) {
                inwareOrgFilter.addAll(getInwareOrgFilter((Long) org.getPkValue()));
            }

            //库存组织查询逻辑
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", inwareOrgFilter));
        }

        if ("entryoutputoperation".equals(source)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");//生产组织
            if (org == null) {
                return;
            }
            // Operations are limited to the org's base data that are audited and enabled; without
            // an org the list is unfiltered.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", org.getLong("id"));
            baseDataFilter.and(new QFilter("status", "=", "C"));
            baseDataFilter.and(new QFilter("enable", "=", "1"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
        }

        //设定预设结构代码条件
        if ("configuredcode".equals(source)){
            configuredCodeBeforeF7Select(evt);
        }

        //品质组织过滤
        if ("qualityorg".equals(source)){
            this.filterQualityOrg(evt);
        }

        if ("wbs".equals(source)){
            wbsBeforeF7Select(evt);
        }
    }

    /**
     * 项目任务环节
     */
    private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        // Uses the model's current row, not the grid selection, to read the row's project.
        int index = model.getEntryCurrentRowIndex("treeentryentity");
        DynamicObject entryRow = model.getEntryRowEntity("treeentryentity", index);
        DynamicObject bdProject = entryRow.getDynamicObject("bdproject");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        // Both checks run and either may cancel the picker; the filter below is still built.
        if(this.getModel().getValue("material", index) == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                    "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        }
        if(this.getModel().getValue("org") == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。",
                    "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        }
        if(bdProject != null){
            String projectNumber = (bdProject).getString("number");
            ArrayList<Long> idList = new ArrayList<>();
            try {
                // The WBS ids of the row's project come from a remote service; on failure its
                // error message is shown, and on an exception only a log entry is written.
                Map<String, Object> resultMap = (Map)DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService", "queryBdWbs", new Object[]{projectNumber, null, null, null, null});
                Boolean isSuccess = (Boolean)resultMap.get("success");
                if (isSuccess) {
                    ArrayList<Map<String, Object>> dataList = (ArrayList)resultMap.get("data");
                    for (Map<String, Object> stringObjectMap : dataList) {
                        if(stringObjectMap.get("wbsId") != null){
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                } else {
                    this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            } catch (Exception exception) {
                logger.error(ResManager.loadKDString("wbs服务调用失败。", "MftOrderEditTpl_67", "bd-mpdm-formplugin", new Object[0]));
            }
            // setFilter replaces any earlier filter; when the call failed the id list is empty.
            QFilter qFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().setFilter(qFilter);

        }
        // Single selection is enforced whether or not a project is set.
        showParameter.setMultiSelect(false);

    }

    private void setBomAndProcessRoute(int rowIndex){
        //产品类型不为C时，不带出bom和工艺路线
        Object producttype = getModel().getValue("producttype", rowIndex);
        // Only main rows get BOM and route derived here.
        if (!"C".equals(producttype)) {
            return;
        }
        DynamicObject wbs = (DynamicObject) getModel().getValue("wbs", rowIndex);
        DynamicObject entryRow = getModel().getEntryRowEntity("treeentryentity", rowIndex);
        DynamicObject requireType = null;
        if (entryRow.containsProperty("requiretype")) {
            requireType = (DynamicObject) getModel().getValue("requiretype");
        }
        Date expendbomtime = (Date) getModel().getValue("expendbomtime", rowIndex);
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        Set<Long> bomTypeIDSet = this.getBomTypeIDSet();
        String orderByStr = "";
        DynamicObject manuversion= (DynamicObject) getModel().getValue("manuversion", rowIndex);
        if (manuversion != null){
            manuversion = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
        }
        DynamicObject configcode = (DynamicObject)getModel().getValue("configuredcode", rowIndex);
        Long configcodeId = configcode == null ? 0L : Long.parseLong(configcode.getPkValue().toString());
        DynamicObject material = (DynamicObject)getModel().getValue("material", rowIndex);
        DynamicObject masterMaterial = null;
        if (material != null){
            masterMaterial = (DynamicObject)material.get("masterid");
        }
        DynamicObject auxproprtty = (DynamicObject)getModel().getValue("auxproperty", rowIndex);
        // Same lookup as setBom except the WBS and the material master are read from the row
        // itself.
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(masterMaterial, Long.valueOf(org.getLong("id")), manuversion, bomTypeIDSet, auxproprtty, configcodeId, requireType, wbs, null, null, expendbomtime, null, orderByStr);
        getModel().setValue("bomid", bom, rowIndex);
        //调用工艺路线
        if(checkProcessroute()){
            Map<Object, DynamicObject> map = MsProcessRouteQueryHelper.queryRouteMapFromCache(material, org, null, null, requireType, wbs, null, null, null);
            OrderCommonService orderCommonService = new OrderCommonService();
            DynamicObject processRouteId = orderCommonService.filterByorderBy(map);
            this.getModel().setValue("processroute", processRouteId, rowIndex);
        }
        getModel().setValue("bomid", bom, rowIndex);
    }

    private void configuredCodeBeforeF7Select(BeforeF7SelectEvent e){
        DynamicObject material = (DynamicObject)this.getModel().getValue("material");
        if(material == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“物料编码”。",
                    "MftOrderEditTpl_47", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The list shows configuration codes of the material master behind the production
        // material.
        Long materialId = (material.getDynamicObject("masterid")).getLong("id");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", materialId));
    }

    private boolean checkManuVersionBOMType(DynamicObject versionBom) {
        DynamicObject transtype = (DynamicObject)this.getModel().getValue("transactiontype");
        // The BOM type check needs the full cached type and the cached BOM, since the picked
        // references may lack bomtypes and type.
        DynamicObject transtypeload = TransactionTypeQueryHelper.getDataCacheByID(transtype.getPkValue());
        DynamicObjectCollection transbomtypes = transtypeload.getDynamicObjectCollection("bomtypes");
        // A type without BOM types rejects every version.
        if (CollectionUtils.isEmpty(transbomtypes)) {
            return false;
        }
        DynamicObject bomload = MsBomQueryHelper.getDataCacheByID(versionBom.getPkValue());
        DynamicObject bomtype = bomload.getDynamicObject("type");
        if (bomtype != null && MulBaseDataUtils.getPkValuesByMulData(transbomtypes).contains(bomtype.getPkValue())) {
            return true;
        }
        return false;
    }

    private boolean checkManuVersionRoute(DynamicObject versionRoute, QFilter routeFilter) {
        // A version without a route is accepted.
        if (versionRoute == null) {
            return true;
        }
        QFilter qFilter = new QFilter("id", "=", versionRoute.getPkValue());
        // The version's route must satisfy the same filter the route picker uses.
        return QueryServiceHelper.exists("pdm_route", new QFilter[]{qFilter, routeFilter});
    }

    public static boolean isBizOperation(String key) {
        if (bizOp.contains(key)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void showOtherInfo(DynamicObject entry, int rowIndex) {
        // Panel writes run under the flag so they do not trigger the panel-to-row copying in
        // propertyChanged.
        getPageCache().put("isIgnoreChangeListener", "true");

        if (entry == null) {
            getModel().setValue("entrymaterial", null);// 多一个属性：物料
            getModel().setValue("entryauxproperty", null);
            getModel().setValue("entryyieldrate", null);
            getModel().setValue("entryestscrapqty", null);
            getModel().setValue("entryinwardept", null);
            getModel().setValue("entrywarehouse", null);
            getModel().setValue("entrylocation", null);
            getModel().setValue("entryiscontrolqty", null);
            getModel().setValue("entryinwarmax", null);
            getModel().setValue("entryinwarmin", null);
            getModel().setValue("entryrcvinhighlimit", null);
            getModel().setValue("entryrcvinlowlimit", null);
            getModel().setValue("entryoutputoperation", null);
            getModel().setValue("entryrptqty", null);
            getModel().setValue("entryreportqty", null);
            getModel().setValue("entryworkwasteqty", null);
            getModel().setValue("entrymtlcostqty", null);
            getModel().setValue("entryqualifiedqty", null);
            getModel().setValue("entryunqualifiedqty", null);
            getModel().setValue("entryscrapqty", null);
            getModel().setValue("entryrepairqty", null);
            getModel().setValue("entryreworkqty", null);
            getModel().setValue("entrypickingpairs", null);
            getModel().setValue("entrystockqty", null);
            getModel().setValue("entryquainwaqty", null);
            getModel().setValue("entryunquainwaqty", null);
            getModel().setValue("entryscrinwaqty", null);
            getModel().setValue("entryrepinwaqty", null);
            getModel().setValue("entryplansuretime", null);
            getModel().setValue("entrytransmittime", null);
            getModel().setValue("entrystartworktime", null);
            getModel().setValue("entryendworktime", null);
            getModel().setValue("entryclosetime", null);
            getModel().setValue("entrycloser", null);
            getModel().setValue("entrycompletime", null);
            getModel().setValue("entrysourcebilltype", null);
            getModel().setValue("entrysourcebillnumber", null);
            getModel().setValue("entrysourceentryseq", null);
            getModel().setValue("entryunit", null);
            // -1 marks the panel as showing no row.
            getModel().setValue("entryseq", -1);
            getModel().setValue("entrybaseunit", null);
            getModel().setValue("entrybaseqty", null);
            getModel().setValue("entryauxptyunit", null);
            getModel().setValue("entryauxptyqty", null);
            getModel().setValue("entryacceptqty", null);
            getModel().setValue("entrysrcsplitbillnumber", null);// 源头分批次单号:srcsplitbillnumber
            getModel().setValue("entrysrcsplitbillseq", null);// 源头分批次单行:srcsplitbillseq

            return;
        }

        // 标签界面
        DynamicObject material = (DynamicObject)entry.get("material");
        DynamicObject auxproperty = (DynamicObject)entry.get("auxproperty");
        DynamicObject inwardept = (DynamicObject)entry.get("inwardept");
        DynamicObject unit = (DynamicObject)entry.get("unit");
        DynamicObject warehouse = (DynamicObject)entry.get("warehouse");
        DynamicObject location = (DynamicObject)entry.get("location");
        boolean iscontrolqty = entry.getBoolean("iscontrolqty");
        BigDecimal inwarmax = entry.getBigDecimal("inwarmax");
        BigDecimal inwarmin = entry.getBigDecimal("inwarmin");
        DynamicObject outputoperation = (DynamicObject)entry.get("outputoperation");
        BigDecimal rptqty = entry.getBigDecimal("rptqty");
        BigDecimal reportqty = entry.getBigDecimal("reportqty");
        BigDecimal workwasteqty = entry.getBigDecimal("workwasteqty");
        BigDecimal mtlcostqty = entry.getBigDecimal("mtlcostqty");
        BigDecimal qualifiedqty = entry.getBigDecimal("qualifiedqty");
        BigDecimal unqualifiedqty = entry.getBigDecimal("unqualifiedqty");
        BigDecimal scrapqty = entry.getBigDecimal("scrapqty");
        BigDecimal repairqty = entry.getBigDecimal("repairqty");
        BigDecimal reworkqty = entry.getBigDecimal("reworkqty");
        BigDecimal pickingpairs = entry.getBigDecimal("pickingpairs");
        BigDecimal stockqty = entry.getBigDecimal("stockqty");
        BigDecimal quainwaqty = entry.getBigDecimal("quainwaqty");
        BigDecimal unquainwaqty = entry.getBigDecimal("unquainwaqty");
        BigDecimal scrinwaqty = entry.getBigDecimal("scrinwaqty");
        BigDecimal repinwaqty = entry.getBigDecimal("repinwaqty");
        Date plansuretime = (Date)entry.getDate("plansuretime");
        Date transmittime = (Date)entry.getDate("transmittime");
        Date startworktime = (Date)entry.getDate("startworktime");
        Date endworktime = (Date)entry.getDate("endworktime");
        Date closetime = (Date)entry.getDate("closetime");
        DynamicObject closer = entry.getDynamicObject("closer");
        Date completetime = (Date)entry.getDate("completime");
        String sourcebilltype = entry.getString("sourcebilltype");
        String sourcebillnumber = entry.getString("sourcebillnumber");
        String sourceentryseq = entry.getString("sourceentryseq");

        // 子单据体
        BigDecimal entryrcvinhighlimit = entry.getBigDecimal("rcvinhighlimit");
        BigDecimal entryrcvinlowlimit = entry.getBigDecimal("rcvinlowlimit");
        DynamicObject baseunit = (DynamicObject)getModel().getValue("baseunit", rowIndex);
        BigDecimal baseqty = (BigDecimal)getModel().getValue("baseqty", rowIndex);
        DynamicObject auxunit = (DynamicObject)getModel().getValue("auxptyunit", rowIndex);
        BigDecimal auxqty = (BigDecimal)getModel().getValue("auxptyqty", rowIndex);
        BigDecimal estscrapqty = entry.getBigDecimal("estscrapqty");
        BigDecimal acceptqty = entry.getBigDecimal("acceptqty");
        String srcsplitbillnumber = entry.getString("srcsplitbillnumber");
        DynamicObject srcsplitbillseq = entry.getDynamicObject("srcsplitbillseq");
        DynamicObject omsrcsplitbillseq = null;
        if(entry.containsProperty("omsrcsplitbillseq")) {
            omsrcsplitbillseq = entry.getDynamicObject("omsrcsplitbillseq");
        }
        // The split source seq comes from srcsplitbillseq, falling back to omsrcsplitbillseq only
        // when the entry has that property.
        if(null != srcsplitbillseq) {
            getModel().setValue("entrysrcsplitbillseq", srcsplitbillseq.getString("entryseq"));
        }else if(null != omsrcsplitbillseq){
            getModel().setValue("entrysrcsplitbillseq", omsrcsplitbillseq.getString("entryseq"));
        }

        // ------------------------------------------------------------------------
        // 产出率：通过行
        getModel().setValue("entryyieldrate", entry.get("yieldrate"));
        // 预计报废数量：通过行
        getModel().setValue("entryestscrapqty", entry.get("scrapqty"));

        // 产品：通过行取值
        getModel().setValue("entrymaterial", material);
        // 单位：通过行取值
        getModel().setValue("entryunit", unit);
        // 辅助属性：通过行取值
        getModel().setValue("entryauxproperty", auxproperty);
        // ---
        // 报工部门：通过行
        getModel().setValue("entryinwardept", inwardept);
        //
        getPageCache().put("isIgnoreChangeListener", "true");
        // 入库仓库：通过行
        getModel().setValue("entrywarehouse", warehouse);
        // 入库仓位：通过行
        getModel().setValue("entrylocation", location);
        // 生成入库：通过行
        getModel().setValue("entryiscontrolqty", iscontrolqty);
        // 通过行
        getModel().setValue("entryinwarmax", inwarmax);// 入库上限
        getModel().setValue("entryinwarmin", inwarmin);// 入库下限
        // 产出作业：通过行
        getModel().setValue("entryoutputoperation", outputoperation);
        // 实际累计报工数量：通过行
        getModel().setValue("entryrptqty", rptqty);
        getModel().setValue("entryreportqty", reportqty);// 报工数量
        getModel().setValue("entryworkwasteqty", workwasteqty);// 机时损耗数量
        getModel().setValue("entrymtlcostqty", mtlcostqty);// 机物料损耗数量
        getModel().setValue("entryqualifiedqty", qualifiedqty);// 良品数量
        getModel().setValue("entryunqualifiedqty", unqualifiedqty);// 次品数量
        getModel().setValue("entryscrapqty", scrapqty);// 报废数量
        getModel().setValue("entryrepairqty", repairqty);// 返修数量
        getModel().setValue("entryreworkqty", reworkqty);// 返工数量
        getModel().setValue("entrypickingpairs", pickingpairs);
        getModel().setValue("entrystockqty", stockqty);// 累计入库数量
        getModel().setValue("entryquainwaqty", quainwaqty);// 良品入库数量
        getModel().setValue("entryunquainwaqty", unquainwaqty);// 次品入库数量
        getModel().setValue("entryscrinwaqty", scrinwaqty);// 报废入库数量
        getModel().setValue("entryrepinwaqty", repinwaqty);// 返修入库数量
        // ---
        getModel().setValue("entryplansuretime", plansuretime);// 计划确认时间
        getModel().setValue("entrytransmittime", transmittime);// 下达时间
        getModel().setValue("entrystartworktime", startworktime);// 最早开始工时间
        getModel().setValue("entryendworktime", endworktime);// 最晚完工时间
        getModel().setValue("entryclosetime", closetime);// 关闭日期
        getModel().setValue("entrycloser", closer);// 关闭人
        getModel().setValue("entrycompletime", completetime);// 完工时间
        // ---
        getModel().setValue("entrysourcebilltype", sourcebilltype);// 源单类型
        getModel().setValue("entrysourcebillnumber", sourcebillnumber);// 源单编号
        getModel().setValue("entrysourceentryseq", sourceentryseq);// 源单行号
        // ---
        getModel().setValue("entryseq", rowIndex);// 行号
        //
        getModel().setValue("entryrcvinhighlimit", entryrcvinhighlimit);// 收货上限
        getModel().setValue("entryrcvinlowlimit", entryrcvinlowlimit);// 收货下限
        // 基本计量单位
        getModel().setValue("entrybaseunit", baseunit);
        // 基本计量单位数量
        getModel().setValue("entrybaseqty", baseqty);
        // 辅助计量单位
        getModel().setValue("entryauxptyunit", auxunit);
        // 辅助计量单位数量
        getModel().setValue("entryauxptyqty", auxqty);
        // 预计报废数量
        getModel().setValue("entryestscrapqty", estscrapqty);
        // 批次生成数量
        getModel().setValue("entryacceptqty", acceptqty);
        // 源头分批次单号
        getModel().setValue("entrysrcsplitbillnumber", srcsplitbillnumber);
        // ---
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    // 界面控制：根据条件设置控件状态
    private void setSomeControl(DynamicObject entry) {
        getPageCache().put("isIgnoreChangeListener", "true");
        // With no row, every panel input is locked and the advconbaritemap2 control enabled.
        if (entry == null) {
            // 辅助属性：锁屏
            getView().setEnable(false, "entryauxproperty");
            // 报工部门：锁屏
            getView().setEnable(false, "entryinwardept");
            // 入库仓库：锁屏
            getView().setEnable(false, "entrywarehouse");
            // 入库仓位：锁屏
            getView().setEnable(false, "entrylocation");
            // 生成入库：锁屏
            getView().setEnable(false, "entryiscontrolqty");
            // 入库上限：锁屏
            getView().setEnable(false, "entryinwarmax");
            // 入库下限：锁屏
            getView().setEnable(false, "entryinwarmin");
            // 产出作业：锁屏
            this.getView().setEnable(false, "entryoutputoperation");
            this.getView().setEnable(true, "advconbaritemap2");
        } else {
            // 报工部门：解锁屏
            getView().setEnable(true, "entryinwardept");
            // 入库仓库：解锁屏
            getView().setEnable(true, "entrywarehouse");
            // 生成入库：解锁屏
            getView().setEnable(true, "entryiscontrolqty");
            // 获取：启用仓位
            Object warehouseObj = getModel().getValue("entrywarehouse");
            if (null != warehouseObj) {
                DynamicObject warehouse = (DynamicObject)warehouseObj;
                long warehouseId = warehouse.getLong("id");
                warehouse = BusinessDataServiceHelper.loadSingleFromCache(warehouseId, "bd_warehouse", "isopenlocation");
                boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                if (isopenlocation) {
                    // 入库仓位：解锁屏
                    getView().setEnable(true, "entrylocation");
                } else {
                    // 入库仓位：锁屏
                    getView().setEnable(false, "entrylocation");
                }
            }

            // 入库上下限：按生成入库控制
            if (entry.getBoolean("iscontrolqty")) {
                // 解锁屏
                getView().setEnable(true, "entryrcvinhighlimit", "entryrcvinlowlimit");
            } else {
                // 锁屏
                getView().setEnable(false, "entryinwarmax", "entryinwarmin", "entryrcvinhighlimit",
                    "entryrcvinlowlimit");
            }
            // 辅助属性：借助V关联的物料

            DynamicObject material = (DynamicObject)entry.get("material");
            if (material != null) {
                // The material records are loaded afresh, not from cache, to decide whether
                // auxiliary properties are editable.
                DynamicObject mftmaterial = BusinessDataServiceHelper.loadSingle(material.getPkValue(),
                    "bd_materialmftinfo");
                material = (DynamicObject)mftmaterial.get("masterid");
                material = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_material");
                setAuxpropLock(material);
            } else {
                // 锁屏
                getView().setEnable(false, "entryauxproperty");
            }
            /**
             * 若单据体分录行的产品类型为联副产，则产出作业锁屏
             */
            String producttype = (String)entry.getString("producttype");
            // Main rows lock the output operation and enable advconbaritemap2; child rows do the
            // opposite.
            if ("C".equals(producttype)) {
                // 产出作业：锁屏
                this.getView().setEnable(false, "entryoutputoperation");
                this.getView().setEnable(true, "advconbaritemap2");
            } else {
                // 产出作业：解锁屏
                this.getView().setEnable(true, "entryoutputoperation");
                this.getView().setEnable(false, "advconbaritemap2");
            }

        }
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    private void lockSomeControls() {
        // 辅助属性：锁屏
        getView().setEnable(false, "entryauxproperty");
        // 报工部门：锁屏
        getView().setEnable(false, "entryinwardept");
        // 入库仓库：锁屏
        getView().setEnable(false, "entrywarehouse");
        // 入库仓位：锁屏
        getView().setEnable(false, "entrylocation");
        // 生成入库：锁屏
        getView().setEnable(false, "entryiscontrolqty");
        // 入库上限：锁屏
        getView().setEnable(false, "entryinwarmax");
        // 入库下限：锁屏
        getView().setEnable(false, "entryinwarmin");
        // 产出作业：锁屏
        getView().setEnable(false, "entryoutputoperation");
    }

    private void setECNVersionByExpandDate(int rowIndex, DynamicObject pkmaterial, DynamicObject manuversion) {
        IDataModel model = getModel();
        DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "transactiontype");
        // 生产事务性类型
        if (null == transactype || "D".equalsIgnoreCase(transactype.getString("stockmaterials"))
            || !"A".equals(transactype.getString("stockmaterials"))) {
            getPageCache().put("isIgnoreChangeListener", "true");
            // 设置物料清单为空
            model.setValue("bomid", null, rowIndex);
            // 设置方案为空
            IDataEntityProperty programme = model.getProperty("programme");
            if (programme != null) {
                model.setValue("programme", null, rowIndex);
            }
            getPageCache().put("isIgnoreChangeListener", "false");
            return;
        }
        // 获取展开日期
        Date expendbomtime = (Date)model.getValue("expendbomtime", rowIndex);
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        // 生产组织
        DynamicObject org = (DynamicObject)model.getValue("org");
        // BOM类型
        Set<Long> bomTypeIDSet = getBomTypeIDSet();
        // 设置物料清单信息
        String selectProperties = "number,enable,id,ecn,type,version,wbs,yieldrate";
        String orderByStr = "";
        DynamicObject entryRow = getModel().getEntryRowEntity("treeentryentity", rowIndex);
        DynamicObject requireType = null;
        if (entryRow.containsProperty("requiretype")) {
            requireType = (DynamicObject)getModel().getValue("requiretype");
        }

        // Unlike setBom, this lookup passes no auxiliary property and no configuration and fixes
        // the selected fields.
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, Long.valueOf(org.getLong("id")), manuversion,
            bomTypeIDSet, null, null, requireType,
            DynamicObjDataUtil.getDataModelDynamicObjectData(model, "wbs"), null, null, expendbomtime,
            selectProperties, orderByStr);

        if (bom != null) {
            // Writing the id raises propChangeBOM; the empty case is written under the flag so no
            // BOM handling follows.
            model.setValue("bomid", bom.getPkValue(), rowIndex);
        } else {
            getPageCache().put("isIgnoreChangeListener", "true");
            model.setValue("bomid", null, rowIndex);
            getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    private void setDefaultTrans() {
        DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "transactiontype");
        // Only a new bill without a type and with an org gets a default.
        if (null != transactype) {
            return;
        }

        DynamicObject dept = (DynamicObject)getModel().getValue("org");
        if (dept == null) {
            return;
        }
        // Candidates are the org's default, audited and enabled production transaction types,
        // further narrowed per form by a fixed type id or a domain value.
        QFilter qFilter = new QFilter("isfault", "=", "1");
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", Long.valueOf(dept.getLong("id"))));
        qFilter.and(new QFilter("isfault", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        String entityId = getView().getEntityId();
        switch (entityId) {
            case "pom_mftorder":
                qFilter.and(new QFilter("transactiontype", "=", 738166303168232448L));
                break;
            case "om_mftorder":
                qFilter.and(new QFilter("transactiontype", "=", 1213802446967548928L));
                break;
            case "pom_mroorder":
                qFilter.and(new QFilter("transactiontype.domain", "=", "7"));
                break;
            case "prop_mftorder":
                qFilter.and(new QFilter("transactiontype.domain", "=", "9"));
                break;
            default:
        }

        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct",
            "number,name", new QFilter[] {qFilter});

        if (null != load) {
            DynamicObject trans = null;
            // The first non-null entry in the map's iteration order is applied by its number.
            for (Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
                trans = entry.getValue();
                if (null != trans) {
                    getModel().setItemValueByNumber("transactiontype", trans.getString("number"));
                    break;
                }
            }
        }
    }

    private void setAuxpropLock(DynamicObject material) {
        // A null material leaves the auxiliary-property field as it is; otherwise it is editable
        // exactly when the material uses auxiliary properties.
        if (material != null) {
            boolean isuseauxpty = material.getBoolean("isuseauxpty");
            if (isuseauxpty) {
                // 解锁屏
                getView().setEnable(true, "entryauxproperty");
            } else {
                // 锁屏
                getView().setEnable(false, "entryauxproperty");
            }
        }
    }

    /**
     * 生产产品控制
     * 
     * @param evt
     */
    private void setMaterialF7Filter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // Without a selected row the material list is left unfiltered; the row filtered is the
        // event's row.
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        // 判断“生产事务性类型shutdowncontrol”生产产品产品类型为主产品or联副产品
        // 生产事务性类型
        DynamicObject transactiontype = (DynamicObject)getModel().getValue("transactiontype");
        if (transactiontype == null) {
            getView().showTipNotification(ResManager.loadKDString("请先录入“生产事务类型”。", "MftOrderEditTpl_23",
                "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 生产产品—>物料主数据
        int currentrow = evt.getRow();
        String producttype = (String)getModel().getValue("producttype", currentrow);
        QFilter qFilter1 = null;
        // Main-product rows may pick only materials flagged as main products; all other rows only
        // joint products.
        if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
            qFilter1 = new QFilter("ismainproduct", "=", "1");
        } else {
            qFilter1 = new QFilter("isjointproduct", "=", "1");
        }
        // 判断“关闭控制shutdowncontrol”生产产品物料状态为启用or暂停
        QFilter qfilter2 = null;
        // 1=允许使用；2=仅允许使用暂停的；3=仅允许使用启用的
        if (!"1".equals(transactiontype.get("shutdowncontrol").toString())) {
            if ("2".equals(transactiontype.get("shutdowncontrol").toString())) {// 仅允许使用暂停的
                qfilter2 = new QFilter("suspend", "=", "1");
            } else if ("3".equals(transactiontype.get("shutdowncontrol").toString())) {// 仅允许使用启用的
                qfilter2 = new QFilter("suspend", "=", "0");
            }
        }

        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        // The suspension filter is combined with the product filter only when the type restricts
        // it.
        if (qfilter2 == null) {
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter1);
        } else {
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter1.and(qfilter2));
        }

    }

    private void setManuversionF7Filter(BeforeF7SelectEvent evt){
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        int rowIndex = entryGrid.getSelectRows()[0];
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty",rowIndex);
        Date expendbomtime = (Date)this.getModel().getValue("expendbomtime", rowIndex);
        // Versions must cover the quantity and the expand date, both ranges inclusive. Example:
        // quantity 50 admits a version with range 10 to 50 but not one from 60.
        QFilter qfilter1 = new QFilter("beginqty", "<=", qty).and(new QFilter("endqty", ">=", qty));
        qfilter1.and(new QFilter("begindate","<=",expendbomtime).and(new QFilter("enddate",">=",expendbomtime)));
        DynamicObject mftmaterial = (DynamicObject)this.getModel().getValue("material",rowIndex);
        if(mftmaterial != null){
            qfilter1.and(new QFilter("material","=", mftmaterial.getPkValue()));
            //bd物料
            DynamicObject material = (DynamicObject)this.getModel().getValue("materielmasterid",rowIndex);
            boolean isUseAuxpty = material.getBoolean("isuseauxpty");
            DynamicObject config = (DynamicObject)this.getModel().getValue("configuredcode",rowIndex);
            DynamicObject auxPro = (DynamicObject)this.getModel().getValue("auxproperty");
            Set<String> bomTypeSet = new HashSet<>(2);
            bomTypeSet.add("B");
            bomTypeSet.add("C");
            //管理属性不为空，辅助属性为空
            if(config != null && auxPro == null) {
                qfilter1.and(new QFilter("bom.type.purpose", "in", bomTypeSet));
            }else if(config == null && auxPro != null && isUseAuxpty) {
                //辅助属性不为空、管理属性为空、物料启用辅助属性
                qfilter1 = this.setAuxProFilter(rowIndex, qfilter1, mftmaterial, material, auxPro);
            }else if(config != null && auxPro != null && isUseAuxpty) {
                //辅助属性、管理属性不为空、物料启用辅助属性
                qfilter1.and(new QFilter("bom.type.purpose", "in", bomTypeSet));
                qfilter1 = this.setAuxProFilter(rowIndex, qfilter1, mftmaterial, material, auxPro);
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.setMultiSelect(false);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。","MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            // Without a material the picker is cancelled with a tip.
            evt.setCancel(true);
        }
    }

    private QFilter setAuxProFilter(int rowIndex, QFilter qfilter1, DynamicObject mftmaterial, DynamicObject material, DynamicObject auxPro) {
        Set<Object> auxProIds = new HashSet(16);
        DynamicObjectCollection auxptyEntrys = material.getDynamicObjectCollection("auxptyentry");

        for(DynamicObject auxptyEntry : auxptyEntrys) {
            // Collects the ids of the auxiliary properties defined on the material master.
            auxProIds.add(auxptyEntry.getDynamicObject("auxpty").getPkValue());
        }

        Map<Object, Object> auxProIdMap = new HashMap(16);
        QFilter qFilter = new QFilter("id", "in", auxProIds);
        // Maps each auxiliary property id to its flexfield key, which names the value in the flex
        // JSON.
        DataSet auxProperty = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_auxproperty", "id,flexfield", new QFilter[]{qFilter}, (String)null);

        try {
            for(Row row : auxProperty) {
                auxProIdMap.put(row.get("id"), row.get("flexfield"));
            }
        } finally {
            auxProperty.close();
        }

        Object auxProPkValue = auxPro.getPkValue();
        Map<Long, Map<String, Object>> flexValues = new HashMap(16);
        // The order row's auxiliary value set is loaded and its JSON parsed into a key-to-value
        // map.
        DynamicObject rsDyn = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(auxProPkValue, "bd_flexauxprop");
        if (rsDyn != null) {
            long id = rsDyn.getLong("id");
            String json = rsDyn.getString("value");
            Map<String, Object> values = (Map)JSON.parseObject(json, Map.class);
            flexValues.put(id, values);
        }
        Map<Object,Object> bomAuxProvalues = new HashMap<>(16);
        Map<Object, Object> auxProFlexAndId = new HashMap(16);
        // The row's current BOM supplies the comparison values; without it every comparison fails.
        DynamicObject bomDyn = (DynamicObject)this.getModel().getValue("bomid", rowIndex);
        if(bomDyn != null){
            bomDyn.getDynamicObject("materialid").getPkValue();
            DynamicObject bomAuxProperty = bomDyn.getDynamicObject("auxproperty");
            if(bomAuxProperty != null){
                DynamicObject auxproDyn = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(bomAuxProperty.getPkValue(), "bd_flexauxprop");
                if(auxproDyn != null){
                    String json = auxproDyn.getString("value");
                    bomAuxProvalues = (Map<Object, Object>) JSON.parseObject(json, Map.class);
                    //bom辅助属性
                    auxProFlexAndId.put(auxProperty, auxproDyn.getPkValue());
                }
            }
        }


        List<String> auxptyKeys = new ArrayList<>(16);
        // Only properties flagged isaffectplan take part in the comparison.
        for(DynamicObject auxptyEntry : auxptyEntrys){
            boolean isaffectplan = auxptyEntry.getBoolean("isaffectplan");
            if(isaffectplan){
                String flexfield = (String)auxProIdMap.get(auxptyEntry.getDynamicObject("auxpty").getPkValue());
                auxptyKeys.add(flexfield);
            }
        }
        boolean isAffectPlan=false;
        // All plan-affecting keys must match for the flag to stay true. Example: keys [color],
        // order {color: red}, BOM {color: red} gives true; BOM {color: blue} gives false and stops
        // the loop; no keys leave it false.
        for(String auxptyKey : auxptyKeys){
            if (flexValues != null && flexValues.size() != 0){
                Map<String,Object> flexBizValues = (Map)flexValues.get(auxProPkValue);
                Object bomAuxProvalue = bomAuxProvalues.get(auxptyKey);
                Object flexBizValue = flexBizValues.get(auxptyKey);
                if(bomAuxProvalue != null && bomAuxProvalue.equals(flexBizValue)){
                    isAffectPlan=true;
                }else{
                    isAffectPlan=false;
                    break;
                }
            }
        }

        // The BOM auxiliary-property condition is added only when the material requires it and all
        // compared values matched.
        boolean isBompauxattmust = mftmaterial.getBoolean("isbompauxattmust");
        if(isBompauxattmust && isAffectPlan){
            qfilter1.and(new QFilter("bom.auxproperty","=",auxProFlexAndId.get(auxProperty)));
        }
        return qfilter1;
    }

    /**
     * bom F7过滤
     * @param evt
     */
    private void setBOMF7Filter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // 未选中行，直接返回
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject mftmaterial = (DynamicObject)this.getModel().getValue("material",rowIndex);
        if(mftmaterial == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。","MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        // BOMs must belong to the row's material master and, when the type lists BOM types, be of
        // one of those types.
        QFilter qfilter = new QFilter("materialid", "=",mftmaterial.getDynamicObject("masterid").getPkValue());
        DynamicObject transactiontype = (DynamicObject)this.getModel().getValue("transactiontype");
        if(transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                List<Object> pkValues = new ArrayList<>();
                for (DynamicObject dyn : bomtypes) {
                    pkValues.add(dyn.get("fbasedataid_id"));
                }
                qfilter.and(new QFilter("type", "in", pkValues));
            }
        }
        DynamicObject configuredcode = (DynamicObject)this.getModel().getValue("configuredcode",rowIndex);
        // A configuration code admits BOMs with that code or any BOM whose type purpose is "B".
        if(null != configuredcode){
            QFilter qfilterConfig = new QFilter("configuredcode", "=", configuredcode.getPkValue());
            qfilterConfig.or(new QFilter("type.purpose","=","B"));
            qfilter.and(qfilterConfig);
        }
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

        // 获取当前行物料启用物料版本
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache("pdm_mftbom",
                "id,type,type.isversion,version",
                new QFilter[]{qfilter});
        boolean isenablematerialversion = false;
        DynamicObject bdmaterial = (DynamicObject)mftmaterial.getDynamicObject("masterid");
        if (bdmaterial != null) {
            bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
            isenablematerialversion = bdmaterial.getBoolean("isenablematerialversion");
        }

        List<Long> pkValues = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> entry : boms.entrySet()) {
            DynamicObject bom = entry.getValue();
            if(null == bom || null == bom.getDynamicObject("type")){
                continue;
            }
            // Version-controlled BOMs (material versions enabled or BOM type isversion) need an
            // expand date strictly inside the version window; a date equal to either bound is
            // excluded, as are rows without a date or BOMs without a version.
            if(isenablematerialversion || bom.getDynamicObject("type").getBoolean("isversion")){
                Object exptendtimeObj = this.getModel().getValue("expendbomtime", rowIndex);//展开物料需求计划时间
                if(null == exptendtimeObj){
                    continue;
                }
                Date expendbomtime = (Date) exptendtimeObj;
                if(bom.getDynamicObject("version") == null){
                    continue;
                }
                DynamicObject bomVersion = BomVersionQueryHelper.getDataCacheByID(bom.getDynamicObject("version").getPkValue());
                Date effectDate = bomVersion.getDate("effectdate");
                Date invalidDate = bomVersion.getDate("invaliddate");
                if(null != effectDate && null != invalidDate && expendbomtime.before(invalidDate) && expendbomtime.after(effectDate)){
                    pkValues.add(bom.getLong("id"));
                }
                continue;
            }
            // BOMs without version control are always admitted.
            pkValues.add(bom.getLong("id"));
        }
        QFilter qfilter2 = new QFilter("id", "in", pkValues);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter2);

        DynamicObject wbs=(DynamicObject)this.getModel().getValue("wbs",rowIndex);
        if(wbs != null){
            // A WBS on the row admits BOMs with that WBS, WBS 0, or none.
            QFilter qfilter3 = new QFilter("wbs", "=", wbs.getPkValue()).or(new QFilter("wbs","=",0l)).or(new QFilter("wbs","is null",null));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter3);
        }
    }
    /**
     * 单位字段值改变触发
     * @param cd 值改变触发事件参数类
     */
    private void propChangeUnit(ChangeData cd) {
        Object newValue = cd.getNewValue();
        // The panel unit mirrors the row unit before base and auxiliary units are derived.
        this.getModel().setValue("entryunit", newValue);
        int rowIndex = cd.getRowIndex();
        // 单位不为空时，带出物料的基本单位和辅助单位
        if(newValue != null){
            DynamicObject mftmaterial = (DynamicObject) getModel().getValue("material", rowIndex);
            DynamicObject bdmaterial = (DynamicObject) mftmaterial.get("masterid");
            bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
            DynamicObject baseunitDO = bdmaterial.getDynamicObject("baseunit");
            DynamicObject auxunitDO = bdmaterial.getDynamicObject("auxptyunit");
            Long desmuid = baseunitDO == null ? 0l : baseunitDO.getLong("id");
            Long auxmuid = auxunitDO == null ? 0l : auxunitDO.getLong("id");
            this.getModel().setItemValueByID("baseunit",desmuid,rowIndex);
            this.getModel().setItemValueByID("entrybaseunit",desmuid);
            this.getModel().setItemValueByID("auxptyunit",auxmuid,rowIndex);
            this.getModel().setItemValueByID("entryauxptyunit",auxmuid);
        }else{
            this.getModel().setItemValueByID("baseunit",0,rowIndex);
            this.getModel().setItemValueByID("entrybaseunit",0);
            this.getModel().setItemValueByID("auxptyunit",0,rowIndex);
            this.getModel().setItemValueByID("entryauxptyunit",0);
        }
    }

    /**
     * 数量字段值改变触发
     * @param cd 值改变触发事件参数类
     */
    private void propChangeQty(ChangeData cd) {
        // The flag is reset in finally, so an exception in the quantity logic does not leave
        // change handling switched off.
        this.getPageCache().put("isIgnoreChangeListener", "true");
        try {
        int rowIndex = cd.getRowIndex();
        // 计算超发数量
        calHighQty(rowIndex);
        // 计算少发数量
        calLowQty(rowIndex);
        // 将基本数量更新到汇总行基本数量
        Object baseqty = this.getModel().getValue("baseqty",rowIndex);
        this.getModel().setValue("entrybaseqty",baseqty);
        // 辅基数量更新
        Object auxqty = this.getModel().getValue("auxptyqty",rowIndex);
        this.getModel().setValue("entryauxptyqty",auxqty);
        // 设置产量
        setYieldrateQty(rowIndex, DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(),"qty",rowIndex), DynamicObjDataUtil.getDataModelBigDecimalData(this.getModel(),"yieldrate",rowIndex));
        // 当物料计划的提前期类型为B时重算计划完工时间
        Object materielmaster = this.getModel().getValue("materielmasterid",rowIndex);
        Long materialId = this.getDyObjId(materielmaster);
        if(materialId != null){
            // 物料计划已启用且状态为C
            QFilter qFilter = new QFilter("masterid", "=",materialId);
            qFilter.and(new QFilter("enable","=","1"));
            qFilter.and(new QFilter("status","=","C"));
            DynamicObject materialPlan = BusinessDataServiceHelper.loadSingle("mpdm_materialplan"
                    ,"id,leadtimetype"
                    , new QFilter[]{qFilter});
            if(materialPlan != null){
                String leadTimeType = materialPlan.getString("leadtimetype");
                if("B".equals(leadTimeType)){
                    calPlanEndTime(rowIndex);
                }
            }
        }
        // 改变联副产品数量
        this.autoChangeCoproduct(rowIndex,"qty");

        // Runs last so base, auxiliary and plan quantities follow the final quantity.
        this.changeQtyOrUnit("qty", cd.getNewValue(), rowIndex);
        } finally {
            this.getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    /**
     * 基本数量字段值改变触发
     * @param cd 值改变触发事件参数类
     */
    private void propChangeBaseQty(ChangeData cd) {
        this.getPageCache().put("isIgnoreChangeListener", "true");
        int rowIndex = cd.getRowIndex();
        Object baseunit = this.getModel().getValue("baseunit",rowIndex);
        // Without a base unit there is no precision, so nothing is recomputed and the flag is
        // reset before returning.
        if(baseunit == null){
            this.getPageCache().put("isIgnoreChangeListener", "false");
            return;
        }
        // 计算超发数量
        calHighQty(rowIndex);
        // 计算少发数量
        calLowQty(rowIndex);
        // 将基本数量更新到汇总行基本数量
        Object baseqty = this.getModel().getValue("baseqty",rowIndex);
        this.getModel().setValue("entrybaseqty",baseqty);
        // 辅基数量更新
        Object auxqty = this.getModel().getValue("auxptyqty",rowIndex);
        this.getModel().setValue("entryauxptyqty",auxqty);
        // 改变联副产品数量
        this.autoChangeCoproduct(rowIndex,"baseqty");
        this.changeQtyOrUnit("baseqty", cd.getNewValue(), rowIndex);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 辅助数量字段值改变触发
     * @param cd 值改变触发事件参数类
     */
    private void propChangeAuxptQty(ChangeData cd) {
        this.getPageCache().put("isIgnoreChangeListener", "true");
        int rowIndex = cd.getRowIndex();
        // The auxiliary quantity drives base and plan quantities, which are then mirrored to the
        // panel.
        this.changeQtyOrUnit("auxptyqty", cd.getNewValue(), rowIndex);
        Object baseqty = this.getModel().getValue("baseqty",rowIndex);
        this.getModel().setValue("entrybaseqty",baseqty);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * BOM字段值改变触发
     * @param cd 值改变触发事件参数类
     */
    private void propChangeBOM(ChangeData cd) {
        String typename = this.getModel().getDataEntityType().getName();
        // The maintenance-order form does not use this BOM handling.
        if("pom_mroorder".equals(typename)){
            return;
        }
        int rowIndex = cd.getRowIndex();
        Object newValue = cd.getNewValue();
        DynamicObject bom = (DynamicObject)newValue;
        DynamicObject mftmaterial = (DynamicObject)this.getModel().getValue("material", rowIndex);
        if(bom == null){
            // Clearing the BOM clears and unlocks the auxiliary property when there is no material
            // or the transaction type does not require a BOM.
            if(mftmaterial == null || (this.checkBOMMustInput(rowIndex) == false)){
                this.getModel().setValue("auxproperty", null, rowIndex);
                this.getModel().setValue("entryauxproperty", null);
                this.getView().setEnable(Boolean.TRUE,"entryauxproperty");
            }
            this.setBomVersion(rowIndex);
        }
        // 设置产量
        setYieldrateAll(rowIndex);
        // 自动生成工单行
        autoCreateEntryByBOM(rowIndex);
    }

    /**
     * 根据物料计划的提前期计算计划完工时间
     * @param rowindex，录入行
     */
    private void calPlanEndTime(int rowindex) {
        // 获取计划组织
        Object org = this.getModel().getValue("org");
        Long orgId = this.getDyObjId(org);
        DynamicObject mftmaterial = (DynamicObject)this.getModel().getValue("material", rowindex);
        // Without a material nothing is computed.
        if(mftmaterial == null){return;}
        Date value = (Date)this.getModel().getValue("planbegintime",rowindex);
        // 当计划开始时间不为空使用计划开始时间，否则使用当前时间
        Date begindate = value==null? new Date():value;
        // 物料计划-提前期类型
        Date planEndDate = null;
        DynamicObject planInfo= getMaterialPlanInfo(rowindex);
        if(planInfo != null){
            String leadtimetype = planInfo.getString("leadtimetype");
            int fixedleadtime = planInfo.getInt("fixedleadtime");//固定固定提前期
            int changeleadtime = planInfo.getInt("changeleadtime");//变动时间
            int changebatch = planInfo.getInt("changebatch");//变动批量
            // Type "A" adds the fixed lead time in working days of the org's calendar.
            if("A".equals(leadtimetype)){
                Date endDate = this.getToWorkDateToDate(fixedleadtime, begindate, orgId);
                planEndDate = endDate;
            }else if("B".equals(leadtimetype)){
                BigDecimal qty = (BigDecimal)this.getModel().getValue("qty",rowindex);
                BigDecimal decChangebatch = new BigDecimal(changebatch);
                BigDecimal decChangeleadtime = new BigDecimal(changeleadtime);
                // Type "B" uses ceil(qty × change lead time / change batch) working days. Example:
                // 25 × 2 / 10 gives 5; 26 × 2 / 10 = 5.2 gives 6. A batch of 0 leaves the end time
                // unchanged.
                if(changebatch != 0){
                    BigDecimal preTime = qty.multiply(decChangeleadtime).divide(decChangebatch,0,BigDecimal.ROUND_UP);
                    int preDays = preTime.setScale(0, BigDecimal.ROUND_UP).intValue();
                    Date endDate = this.getToWorkDateToDate(preDays, begindate, orgId);
                    planEndDate = endDate;
                }
            }
        }else{
            // Without a material plan the end time equals the begin time; other lead-time types
            // leave it unchanged.
            planEndDate = begindate;
        }

        if(planEndDate != null){
            this.getModel().setValue("planendtime", planEndDate, rowindex);
        }
    }

    public static Date getToWorkDateToDate(int toDays,Date startDate,Long orgId){
        return CalendarUtils.getToWorkDateToDate(toDays, startDate, orgId);
    }

    //判断obj是long 还是DynamicObject
    public static Long getDyObjId(Object dyObj){
        // Returns the id for a DynamicObject or a Long as is, and null for anything else. Example:
        // Long 42 gives 42; a String gives null.
        if(dyObj == null){
            return null;
        }
        if(dyObj instanceof DynamicObject){
            return ((DynamicObject)dyObj).getLong("id");
        }else if(dyObj instanceof Long){
            return (Long)dyObj;
        }else{
            return null;
        }
    }

    private void checkPlanDate(BeforeDoOperationEventArgs e) {
        DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
        Map<Integer, Date> mapStart = new HashMap<>();
        Map<Integer, Date> mapEnd = new HashMap<>();
        List<Integer> startlist = new ArrayList<>(16);
        List<Integer> startDateNulllist = new ArrayList<>(16);
        List<Integer> endlist = new ArrayList<>(16);
        List<Integer> endDateNulllist = new ArrayList<>(16);
        boolean isShowMessage = false;
        Date workDate;
        // 缓存生产日历查询结果，供各分录行复用
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        for (int i = 0; i < this.getModel().getEntryRowCount("treeentryentity"); ++i) {
            Date planBeginTime = (Date) this.getModel().getValue("planbegintime", i);
            Date planEndTime = (Date) this.getModel().getValue("planendtime", i);
            // Only rows with both times are checked; the maps keep 0-based row indexes while the
            // message lists use 1-based row numbers.
            if (planBeginTime != null && planEndTime != null) {
                workDate = CalendarUtils.getRecentleWorkDateNew(dept, planBeginTime, calendarInfoMap);
                // A null working date means no calendar or a date outside its validity; a non-null
                // date on another day means the time is not a working day.
                if (null == workDate) {
                    startDateNulllist.add(i + 1);
                    mapStart.put(i, workDate);
                    isShowMessage = true;
                } else if (!CalendarUtils.compateDateAccurateDay(planBeginTime, workDate)) {
                    startlist.add(i + 1);
                    mapStart.put(i, workDate);
                    isShowMessage = true;
                }

                workDate = CalendarUtils.getRecentleWorkDateNew(dept, planEndTime, calendarInfoMap);
                if (null == workDate) {
                    endDateNulllist.add(i + 1);
                    mapEnd.put(i, workDate);
                    isShowMessage = true;
                } else if (!CalendarUtils.compateDateAccurateDay(planEndTime, workDate)) {
                    // 如果计划完工时间 非工作日，取计划完工时间最近的工作日
                    endlist.add(i + 1);
                    mapEnd.put(i, workDate);
                    isShowMessage = true;
                }
            }
        }
        if (isShowMessage) {
            StringBuilder errMsg = new StringBuilder();
            if (startlist.size() > 0) {
                StringJoiner stringJoiner = new StringJoiner("、");
                startlist.forEach(t -> {
                    stringJoiner.add(String.valueOf(t));
                });
                errMsg.append(String.format(ResManager.loadKDString("第%1$s行分录的计划开工时间不在工作日。",
                        "MftOrderEditTpl_62", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                errMsg.append("\n");
            }

            if (endlist.size() > 0) {
                StringJoiner stringJoiner = new StringJoiner("、");
                endlist.forEach(t -> {
                    stringJoiner.add(String.valueOf(t));
                });
                errMsg.append(String.format(ResManager.loadKDString("第%1$s行分录的计划完工时间不在工作日。",
                        "MftOrderEditTpl_63", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                errMsg.append("\n");
            }

            if (startDateNulllist.size() > 0) {
                StringJoiner stringJoiner = new StringJoiner("、");
                startDateNulllist.forEach(t -> {
                    stringJoiner.add(String.valueOf(t));
                });
                errMsg.append(String.format(ResManager.loadKDString(
                                "第%1$s行分录未找到生产组织设置的生产日历或计划开工时间不在日历设置中日历的有效期范围内。",
                        "MftOrderEditTpl_64", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                errMsg.append("\n");
            }

            if (endDateNulllist.size() > 0) {
                StringJoiner stringJoiner = new StringJoiner("、");
                endDateNulllist.forEach(t -> {
                    stringJoiner.add(String.valueOf(t));
                });
                errMsg.append(String.format(ResManager.loadKDString(
                                "第%1$s行分录未找到生产组织设置的生产日历或计划完工时间不在日历设置中日历的有效期范围内。",
                        "MftOrderEditTpl_65", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                errMsg.append("\n");
            }

            errMsg.append(ResManager.loadKDString("是否按当前日期继续提交？", "MftOrderEditTpl_17",
                "bd-mpdm-formplugin", new Object[0]));

            // Suggested working dates are stored as JSON so confirmCallBack can apply them.
            this.getPageCache().put("mapStart", JSON.toJSONString(mapStart));
            this.getPageCache().put("mapEnd", JSON.toJSONString(mapEnd));
            FormOperate source = (FormOperate) e.getSource();
            RefObject<String> afterConfirm = new RefObject();
            // The confirm dialog appears only on the first try; the resubmit from confirmCallBack
            // carries "afterconfirm" and so passes.
            if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("checkPlanDate", this);
                this.getView().showConfirm(errMsg.toString(), MessageBoxOptions.YesNo, listener);
                // The current submit is cancelled; confirmCallBack submits again.
                e.setCancel(true);
                return;
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("checkPlanDate".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // fastjson writes the map keys as strings and the dates as epoch milliseconds, so both
            // are converted back here.
            Map<String, Long> mapStart = (Map) JSON.parse(this.getPageCache().get("mapStart"));
            Map<String, Long> mapEnd = (Map) JSON.parse(this.getPageCache().get("mapEnd"));
            List<Integer> entrySeqList = new ArrayList<>(10);
            for (Map.Entry<String, Long> start : mapStart.entrySet()) {
                int intValue = Integer.parseInt(start.getKey());
                entrySeqList.add(intValue);
            }
            if (CollectionUtils.isNotEmpty(entrySeqList)) {
                // The start-time rows are stored so propertyChanged, seeing no selection,
                // recomputes end times and child rows for them.
                getView().getPageCache().put("planbegintimeentrySeqList", Joiner.on(",").join(entrySeqList));
            }
            // Answering No replaces the times with the suggested working dates; Yes keeps them.
            if (MessageBoxResult.No.equals(result)) {
                for (Map.Entry<String, Long> start : mapStart.entrySet()) {
                    Date startDate = new Date(start.getValue());
                    int intValue = Integer.parseInt(start.getKey());
                    this.getModel().setValue("planbegintime", startDate, intValue);
                }

                for (Map.Entry<String, Long> end : mapEnd.entrySet()) {
                    Date endDate = new Date(end.getValue());
                    int intValue = Integer.parseInt(end.getKey());
                    this.getModel().setValue("planendtime", endDate, intValue);
                }
            }

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            // Both answers resubmit with "afterconfirm" set so checkPlanDate does not ask again.
            this.getView().invokeOperation("submit", operateOption);
        }
    }

    private DynamicObject getMaterialPlanInfo(int rowindex) {
        DynamicObject mftMaterial = (DynamicObject) this.getModel().getValue("material");
        if (mftMaterial != null) {
            DynamicObject bdmaterial = mftMaterial.getDynamicObject("masterid");
            DynamicObject mftorg = (DynamicObject) this.getModel().getValue("org");
            // The plan record is looked up by material master and org; null when either has none.
            DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(bdmaterial, mftorg);
            if (planInfo != null) {
                return planInfo;
            }
        }
        return null;
    }

    // 领料BOM必录
    private boolean checkBOMMustInput(int rowIndex) {
        boolean bomMust = false;
        DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
        if (transactiontype != null) {
            String productType = (String) this.getModel().getValue("producttype", rowIndex);
            // A BOM is mandatory only on main rows whose type has stockmaterials "A"; the type is
            // reloaded when the reference lacks that field.
            if ("C".equals(productType)) {
                long transId = (Long) transactiontype.getPkValue();
                if (!transactiontype.containsProperty("stockmaterials")) {
                    transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
                }

                String stockmaterials = transactiontype.getString("stockmaterials");
                if ("A".equals(stockmaterials)) {
                    bomMust = true;
                }
            }
        }

        return bomMust;
    }

    private void autoCreateEntryByBOM(int rowIndex) {
        this.getPageCache().put("isIgnoreChangeListener", "true");
        // Existing child rows are deleted first so regeneration never duplicates them.
        this.autoChangeCoproduct(rowIndex, "deleteentry");
        String productType = this.getModel().getValue("producttype", rowIndex).toString();
        // 成品类型才能自动获取副产品
        if (!StringUtils.equals("C", productType)) {
            return;
        }
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
        this.setBomVersion(rowIndex);
        DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject
                dyntransactiontype =
                (DynamicObject) this.getModel().getValue("transactiontype");
        String stockMaterials = dyntransactiontype.getString("stockmaterials");
        // Child rows are generated only for a co-product BOM and a type whose stockmaterials is
        // "A".
        if (bom != null && bom.getBoolean("iscoproduct")) {
            if ("A".equals(stockMaterials)) {
                BigDecimal mainBaseQty = (BigDecimal) this.getModel().getValue("baseqty", rowIndex);
                DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry");

                for (DynamicObject coproduct : bomentry) {
                    DynamicObject dymftmaterial = (DynamicObject) coproduct.get("copentrymaterial");
                    DynamicObject
                            mftmaterial =
                            MaterialMftQueryHelper.getDataCacheByID(dymftmaterial.getPkValue());
                    // Only co-product entries whose material is a joint product, and whose
                    // validity window includes the expand date (both ends inclusive), produce
                    // rows.
                    if (mftmaterial.getBoolean("isjointproduct")) {
                        Date expendbomtime = (Date) this.getModel().getValue("expendbomtime", rowIndex);
                        if (null == expendbomtime) {
                            expendbomtime = new Date();
                        }

                        Date copentryvaliddate = coproduct.getDate("copentryvaliddate");
                        Date copentryinvaliddate = coproduct.getDate("copentryinvaliddate");
                        if (!expendbomtime.before(copentryvaliddate) && !expendbomtime.after(copentryinvaliddate)) {
                            int insertRowIndex = this.getModel().insertEntryRow("treeentryentity", rowIndex);
                            // The co-product entry type decides whether the new row is an "A" or a
                            // "B" row.
                            this.getModel().setValue("producttype", "10720".equals(coproduct.getString(
                                    "copentrytype")) ? "A" : "B", insertRowIndex);
                            this.getModel().setValue("material", coproduct.get("copentrymaterial"), insertRowIndex);
                            // The supply-rule copy is bracketed by the separate page-cache flag
                            // "isIgnoreChangeListenerPlan".
                            this.getPageCache().put("isIgnoreChangeListenerPlan", "true");
                            this.getModel().setValue("supplyrule", this.getModel().getValue("supplyrule", rowIndex),
                                    insertRowIndex);
                            this.getPageCache().put("isIgnoreChangeListenerPlan", "false");
                            DynamicObject material = (DynamicObject) mftmaterial.get("masterid");
                            this.getModel().setValue("materielmasterid", material, insertRowIndex);
                            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());

                            this.setAuxpropLock(material);
                            DynamicObject unitDO = mftmaterial.getDynamicObject("mftunit");
                            this.getModel().setValue("unit", unitDO, insertRowIndex);
                            DynamicObject baseunitDO = material.getDynamicObject("baseunit");
                            DynamicObject auxunitDO = material.getDynamicObject("auxptyunit");
                            int precision = baseunitDO.getInt("precision");
                            String precisionAccount = baseunitDO.getString("precisionaccount");
                            // Child base quantity = entry ratio × main base quantity, rounded by
                            // the base unit. Example: ratio 0.5, main 200, precision 0 gives 100.
                            BigDecimal
                                    baseQty =
                                    coproduct.getBigDecimal("copentryqty").multiply(mainBaseQty).setScale(precision,
                                            PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                            // The base quantity is converted to the child's production unit.
                            BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, baseQty, unitDO);
                            this.getModel().setValue("baseunit", baseunitDO, insertRowIndex);
                            this.getModel().setValue("auxptyunit", auxunitDO, insertRowIndex);
                            this.getModel()
                                    .setValue("producedept", this.getModel().getValue("producedept", rowIndex),
                                            insertRowIndex);
                            this.getModel()
                                    .setValue("tracknumber", this.getModel().getValue("tracknumber", rowIndex),
                                            insertRowIndex);
                            this.getModel().setValue("qty", qty, insertRowIndex);
                            this.getModel().setValue("planqty", qty, insertRowIndex);
                            this.getModel()
                                    .setValue("planbegintime", this.getModel().getValue("planbegintime", rowIndex),
                                            insertRowIndex);
                            this.getModel()
                                    .setValue("planendtime", this.getModel().getValue("planendtime", rowIndex),
                                            insertRowIndex);
                            this.getModel()
                                    .setValue("expendbomtime", this.getModel().getValue("expendbomtime", rowIndex),
                                            insertRowIndex);
                            this.getModel()
                                    .setValue("inwardept", this.getModel().getValue("inwardept", rowIndex),
                                            insertRowIndex);
                            DomainIgnoreValSeUtil.setValue(this.getModel(), "processroute",
                                    this.getModel().getValue("processroute", rowIndex), insertRowIndex,
                                    new String[]{DomainEnum.PROP.getName()});
                            this.getModel()
                                    .setValue("routereplace", this.getModel().getValue("routereplace", rowIndex),
                                            insertRowIndex);
                            this.getModel().setValue("wbs", this.getModel().getValue("wbs", rowIndex), insertRowIndex);
                            this.getModel().setValue("outputoperation", coproduct.get("copentryoperation"),
                                    insertRowIndex);
                            // The child row refers to the parent's BOM and cannot change it.
                            this.getModel().setItemValueByNumber("bomid", bom.getString("number"), insertRowIndex);
                            this.setBomVersion(insertRowIndex);
                            this.setYieldrateAll(insertRowIndex);
                            this.setMaterialInvInfo(insertRowIndex);
                            this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"bomid"});
                            // 展开产生的行锁住源单号
                            String entitytype = this.getModel().getDataEntityType().getName();
                            // On the change-order forms the child's source fields follow the
                            // parent and are locked.
                            if ("pom_xmftorder".equals(entitytype)) {
                                this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"srcbillno"});
                                this.getModel()
                                        .setValue("srcbillno", this.getModel().getValue("srcbillno", rowIndex),
                                                insertRowIndex);
                            }
                            if ("prop_xmftorder".equals(entitytype)) {
                                this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"mftorder"});
                            }
                            DynamicObject entryentity = this.getModel().getEntryRowEntity("treeentryentity",
                                    insertRowIndex);
                            this.fillEntryQualityorg(entryentity, mftOrg, insertRowIndex);
                            if (null != entryentity) {
                                // The auxiliary quantity is derived from the base quantity and
                                // shown for the new row.
                                AuxQtyAndUnitHelper.changeUntAndQty(entryentity, material, auxunitDO, "baseqty",
                                        "baseunit", "auxptyqty");
                                this.getView().updateView("auxptyqty", insertRowIndex);
                            }
                        }
                    }
                }

                TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
                // The parent is expanded so its new child rows are visible.
                treeEntryGrid.expand(rowIndex);
            }
        }

        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    // 设置版本号
    private void setBomVersion(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject bom = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "bomid",
                rowIndex);
        DataEntityPropertyCollection properties = model.getEntryEntity("treeentryentity").getDynamicObjectType()
                .getProperties();
        // Only forms whose entry has a versionid field get the BOM version copied.
        boolean hasVersionId = properties.stream().anyMatch(x -> "versionid".equals(x.getName()));
        if (hasVersionId) {
            model.setValue("versionid", null == bom ? null : bom.get("version"), rowIndex);
        }
    }

    private void autoChangeCoproduct(int rowIndex, String changekey) {
        // Children are rows that are not main products and whose pid equals this row's id; a
        // missing pid counts as 0.
        long rowid = (long) getModel().getValue("treeentryentity.id", rowIndex);
        int rowCount = getModel().getEntryRowCount("treeentryentity");
        Map<String, Map> mMap = initBatchQueryMap(getModel().getEntryEntity("treeentryentity"));
        Map<Object, DynamicObject> mftMap = mMap == null ? null : mMap.get("mftMap");
        Map<Object, DynamicObject> materialMap = mMap == null ? null : mMap.get("materialMap");
        // Rows are walked from last to first so deleting a child does not shift rows not yet
        // visited.
        for (int i = rowCount - 1; i >= 0; i--) {
            String producttype = (String) getModel().getValue("producttype", i);
            if (!"C".equals(producttype)) {
                long pid = null == getModel().getValue("pid", i) ? 0 : (long) getModel().getValue("pid", i);
                if (rowid == pid) {
                    switch (changekey) {
                        case "planbegintime":
                            // 联产品计划开始时间
                            Object begintime = getModel().getValue("planbegintime", rowIndex);
                            getModel().setValue("planbegintime", begintime, i);
                            break;
                        case "planendtime":
                            // 联产品计划结束时间
                            Object endtime = getModel().getValue("planendtime", rowIndex);
                            getModel().setValue("planendtime", endtime, i);
                            break;
                        case "expendbomtime":
                            // 联产品展开bom时间
                            Object expandbomtime = getModel().getValue("expendbomtime", rowIndex);
                            getModel().setValue("expendbomtime", expandbomtime, i);
                            break;
                        case "processroute":
                            // 联产品工艺路线
                            Object process = getModel().getValue("processroute", rowIndex);
                            DomainIgnoreValSeUtil.setValue(getModel(), "processroute", process, i, new String[]{DomainEnum.PROP.getName()});
                            // Route and replacement on child rows follow the parent and are
                            // locked.
                            getView().setEnable(false, i, new String[]{"processroute"});
                            break;
                        case "routereplace":
                            // 工艺路线替代
                            Object routereplace = getModel().getValue("routereplace", rowIndex);
                            getModel().setValue("routereplace", routereplace, i);
                            getView().setEnable(false, i, new String[]{"routereplace"});
                            break;
                        case "producedept":
                            // 生产部门
                            Object producedetp = getModel().getValue("producedept", rowIndex);
                            getModel().setValue("producedept", producedetp, i);
                            break;
                        case "inwardept":
                            // 入库部门
                            Object inwardept = getModel().getValue("inwardept", rowIndex);
                            getModel().setValue("inwardept", inwardept, i);
                            break;
                        case "srcbillno":
                            // 源单编号
                            String entitytype = getModel().getDataEntityType().getName();
                            // Source-bill fields flow to children only on the change-order forms;
                            // prop_xmftorder copies its order and product line instead of the
                            // number.
                            if ("pom_xmftorder".equals(entitytype)
                                    || StringUtils.equals("om_xmftorder", entitytype)
                                    || "prop_xmftorder".equals(entitytype)) {
                                Object srcbillno = getModel().getValue("srcbillno", rowIndex);
                                Object srcbillid = getModel().getValue("srcbillid", rowIndex);
                                getModel().setValue("srcbillid", srcbillid, i);
                                if(!"prop_xmftorder".equals(entitytype)){
                                    getModel().setValue("srcbillno", srcbillno, i);
                                }else {
                                    DynamicObject productline = (DynamicObject)getModel().getValue("productline", rowIndex);
                                    getModel().setItemValueByID("mftorder", srcbillid, i);
                                    if(productline!=null){
                                        getModel().setItemValueByID("productline", productline.getPkValue(), i);
                                    }
                                }
                                Object planstatus = getModel().getValue("planstatus", rowIndex);
                                Object plantime = getModel().getValue("plansuretime", rowIndex);
                                getModel().setValue("planstatus", planstatus, i);
                                getModel().setValue("plansuretime", plantime, i);
                                Object taskstatus = getModel().getValue("taskstatus", rowIndex);
                                getModel().setValue("taskstatus", taskstatus, i);
                                Object transmittime = getModel().getValue("transmittime", rowIndex);
                                getModel().setValue("transmittime", transmittime, i);
                                Object startworktime = getModel().getValue("startworktime", rowIndex);
                                getModel().setValue("startworktime", startworktime, i);
                            }
                            break;
                        case "workcenter":
                            // 同步生产工作中心到联产品行
                            Object workcenter = getModel().getValue("workcenter", rowIndex);
                            getModel().setValue("workcenter", workcenter, i);
                            break;
                        case "tracknumber":
                            // 同步生产跟踪号到联产品行
                            Object tracknumber = getModel().getValue("tracknumber", rowIndex);
                            getModel().setValue("tracknumber", tracknumber, i);
                            break;
                        case "bdproject":
                            // 同步项目到联产品行
                            Object bdProject = getModel().getValue("bdproject", rowIndex);
                            getModel().setValue("bdproject", bdProject, i);
                            break;
                        case "planscope":
                            // 同步计划范围到联产品行
                            Object planscope = getModel().getValue("planscope", rowIndex);
                            getModel().setValue("planscope", planscope, i);
                            break;
                        case "supplyrule":
                            // 同步生产供应手段到联产品行
                            Object supplyrule = getModel().getValue("supplyrule", rowIndex);
                            getModel().setValue("supplyrule", supplyrule, i);
                            break;
                        // A child's base quantity = its co-product ratio in the parent's BOM × the
                        // parent's base quantity. Example: 40 × 0.25 gives 10. Children without
                        // material, or with no matching BOM entry, are skipped.
                        case "qty":
                            BigDecimal mainBaseQty = (BigDecimal) getModel().getValue("baseqty",rowIndex);
                            DynamicObject bom = (DynamicObject) getModel().getValue("bomid", rowIndex);
                            DynamicObject copmaterial = (DynamicObject) getModel().getValue("material", i);
                            if(copmaterial==null||bom==null){
                                break;
                            }
                            QFilter qFilter = new QFilter("id", "=",bom.getLong("id"));
                            qFilter.and(new QFilter("copentry.copentrymaterial", "=", copmaterial.getPkValue()));
                            DynamicObjectCollection coproduct = QueryServiceHelper.query(
                                    "pdm_mftbom", "copentry.copentryqty", new QFilter[]{qFilter});
                            if(coproduct==null||coproduct.isEmpty()){
                                break;
                            }
                            DynamicObject entryentity = getModel().getEntryRowEntity("treeentryentity", i);
                            DynamicObject mftmaterial = entryentity.getDynamicObject("material");
                            DynamicObject material = mftmaterial.getDynamicObject("masterid");
                            DynamicObject baseunitDO = entryentity.getDynamicObject("baseunit");
                            DynamicObject unitDO = entryentity.getDynamicObject("unit");
                            //按物料单位精度对基本数量进行小数点精度处理
                            int precision = baseunitDO.getInt("precision");
                            String precisionAccount = baseunitDO.getString("precisionaccount");
                            mainBaseQty = ((DynamicObject) coproduct.get(0)).getBigDecimal("copentry.copentryqty")
                                    .multiply(mainBaseQty)
                                    .setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                            getModel().setValue("baseqty",mainBaseQty,i);
                            BigDecimal mainQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, mainBaseQty, unitDO);
                            getModel().setValue("qty", mainQty, i);

                            //同步辅助数量
                            if(null != entryentity){
                                AuxQtyAndUnitHelper.changeUntAndQty(entryentity, null == entryentity.getDynamicObject("material")
                                        ? null : entryentity.getDynamicObject("material").getDynamicObject("masterid"),
                                        entryentity.getDynamicObject("auxptyunit"), "baseqty", "baseunit", "auxptyqty");
                                this.getView().updateView("auxptyqty",i);
                            }
                            String entityType = getModel().getDataEntityType().getName();
                            // Plan quantity follows on the order forms, and on the change forms
                            // only when the parent row's changetype is "A".
                            if (StringUtils.equals("pom_mftorder", entityType)
                                    || StringUtils.equals("om_mftorder", entityType)
                                    || StringUtils.equals("prop_mftorder", entityType)
                                    || (StringUtils.equals("pom_xmftorder", entityType)
                                    && StringUtils.equals("A", getModel().getValue("changetype", rowIndex).toString()))
                                    || (StringUtils.equals("prop_xmftorder", entityType)
                                    && StringUtils.equals("A", getModel().getValue("changetype", rowIndex).toString()))
                                    || (StringUtils.equals("om_xmftorder", entityType)
                                    && StringUtils.equals("A", getModel().getValue("changetype", rowIndex).toString()))) {
                                getModel().setValue("planqty", mainQty, i);
                            }
                            break;
                        case "deleteentry" :
                            // Used by autoCreateEntryByBOM to remove all existing children before
                            // regenerating them.
                            getModel().deleteEntryRow("treeentryentity", i);
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * 保存后锁定物料和生产类型
     */
    private void lockMaterialAfterSave() {

        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount > 0) {
            Set<Long> entryidSet = new HashSet<Long>(16);

            // Only main rows are checked for stock documents.
            for (int i = 0; i < entryRowCount; i++) {
                String producttype = (String) this.getModel().getValue("producttype", i);
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    Object entryPK = this.getModel().getValue("treeentryentity.id", i);
                    entryidSet.add((Long) entryPK);
                }
            }

            Map<Long, Long> stockMap = new HashMap<Long, Long>(16);
            if (!entryidSet.isEmpty()) {

                String orderName = this.getModel().getDataEntityType().getName();
                // The prop_mftorder form keeps stock documents in its own entity.
                String stockName = "pom_mftstock";
                if ("prop_mftorder".equals(orderName)) {
                    stockName = "prop_mftstock";
                }

                QFilter qFilter = new QFilter("orderentryid", "in", entryidSet);
                DataSet dataSet = QueryServiceHelper.queryDataSet("queryStockData", stockName, "id,orderentryid",
                        new QFilter[]{qFilter}, "");
                try {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        Long id = row.getLong("id");
                        Long orderentryid = row.getLong("orderentryid");
                        stockMap.put(orderentryid, id);
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            }

            for (int i = 0; i < entryRowCount; i++) {
                String producttype = (String) this.getModel().getValue("producttype", i);
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    Long entryPK = (Long) this.getModel().getValue("treeentryentity.id", i);
                    // A main row with a stock document gets material and product type locked; the
                    // others are unlocked.
                    if (stockMap.containsKey(entryPK)) {
                        // 锁定
                        getView().setEnable(false, i, new String[] {"material","producttype"});
                    } else {
                        getView().setEnable(true, i, new String[] {"material","producttype"});
                    }
                }
            }
        }
    }

    /**
     * 清空分录不匹配的Bom
     *
     * @param newbomtype 新的BOM类型
     */
    private void clearEntryBOM(DynamicObjectCollection newbomtype) {

        List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(newbomtype);

        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount > 0) {
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", i);
                // Each row whose BOM type is not in the new type's list has its BOM cleared under
                // the flag.
                if (null != bom && !pkValues.contains(bom.getDynamicObject("type").getPkValue())) {
                    clearEntryField("bomid", i);
                }
            }
        }
    }

    /**
     * 清空实体字段
     */
    private void clearEntryField(String colName, int rowIndex) {
        getPageCache().put("isIgnoreChangeListener", "true");
        // The write runs under the flag so it raises no cascade.
        this.getModel().setValue(colName, null, rowIndex);
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 得到当前明细行所属主产品的序号
     *
     * @param childIndex 子产品序号
     * @return 所属主产品序号
     */
    private int getParentRowIndex(int childIndex) {
        // Returns the index of the main row whose id equals this row's pid, searched from the end,
        // or -1 when there is none.
        long pid = null == getModel().getValue("pid", childIndex) ? 0 : (long) getModel().getValue("pid", childIndex);
        // 倒序查找所属主产品行
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        for (int i = rowCount - 1; i >= 0; i--) {
            String producttype = (String) getModel().getValue("producttype", i);
            // 如果是主产品
            if ("C".equals(producttype)) {
                long rowid = (long) getModel().getValue("treeentryentity.id", i);
                if (rowid == pid) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 获得该生产单所在生产组织的委外协同组织或者生产组织的下游组织
     *
     * @param mftOrg 生产组织
     */
    private List<Long> getInwareOrgFilter(Long mftOrg){
        List<Long> filterList = new ArrayList<>();

        // The allowed receiving orgs are the downstream orgs of the given org if it is an
        // accounting org, otherwise of its first upstream accounting org, otherwise of its
        // company; the relation codes are fixed.
        if(checkOrgIsAccount(mftOrg)){
            //如果生产组织是核算组织
            //获得所有下游模式组织
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg(
                    "10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        }else{
            //如果生产组织不是核算组织，获得所有核算上游模式组织
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                //如果没有上游组织,就查询其公司的所有下游模式组织
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                // Without a company the org id falls back to 0.
                Object fromOrg = (map != null && !map.isEmpty())?map.get("id"):0L;
                Long longFromOrg = (Long) fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg(
                        "10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }else{
                //存在上游组织，就获得上游组织(多上游时，取第一个)的所有下游模式组织
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg(
                        "10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }
        return filterList;
    }

    /**
     * 组织是否是核算组织
     *
     * @param orgid 组织
     * @return *
     * true：是核算组织
     * false：不是核算组织
     */
    private boolean checkOrgIsAccount(Long orgid) {
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        // Reads the org's accounting flag from cache.
        return dyOrg.getBoolean("fisaccounting");
    }

    /**
     * 生产工艺路线过滤
     */
    private QFilter getProcessRouteFilter(DynamicObject mftmaterial, DynamicObject org) {

        // Routes must be the org's audited base data and be either type "A" for this material,
        // type "B" for one of its material groups (only when it has groups), or type "C".
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue());
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");

        // 缓存过滤
        mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");

        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());

        DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
        List<Long> grouplist = new ArrayList<>();
        for (DynamicObject group : materialgroup) {
            grouplist.add((Long) group.getDynamicObject("materialcontrol").getPkValue());

        }

        QFilter result = orgqFilter.and(new QFilter("status", "=", "C"));
        QFilter statusFilter = typeA.and(materialFilter);
        if (grouplist.size() > 0) {
            statusFilter.or(typeB.and(new QFilter("materialgroup", "in", grouplist)));
        }
        statusFilter.or(typeC);
        result.and(statusFilter);
        return result;
    }

    /**
     * 生产工艺路线带出
     */
    private DynamicObject getProcessRoute(DynamicObject mftmaterial, DynamicObject org) {

        // 只查取生产路线，及字段
        String selectProperties = "id,routeversion.effectdate";
        Object invokeBizService = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, org, selectProperties);
        if (invokeBizService != null) {
            Map<Object, DynamicObject> processrouteMap = (Map<Object, DynamicObject>) invokeBizService;
            OrderCommonService orderCommonService = new OrderCommonService();
            return orderCommonService.filterByorderBy(processrouteMap);
        }
        return null;
    }

    /**
     * 判断是否为主子表字段
     */
    private boolean isHeadField(String fieldname) {
        List<String> headfields = Arrays.asList(HEADFIELDS);
        // Returns true only for the names listed in HEADFIELDS.
        if (headfields.contains(fieldname)) {
            return true;
        }
        return false;
    }

    /**
     * 数量或单位变更时同步辅助数量与计划数量
     */
    private void changeQtyOrUnit(String propName,  Object newValue, int rowIndex) {
        if (StringUtils.equals("unit", propName)) {
            // Only a "unit" change toggles quantity editing, enabled exactly when a unit is set.
            getView().setEnable(newValue != null, rowIndex, new String[]{"qty"});
        }
        IDataModel bill = this.getModel();

        Object material = bill.getValue("material", rowIndex);
        // A row without material stops with a business exception, since unit conversion needs it.
        if (StringUtils.isBlank(material)) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择“物料信息”。", "MftOrderEditTpl_37", "bd-mpdm-formplugin", new Object[0]));
        }

        // The helper derives the other quantities from the changed one; plan quantity then follows
        // the new quantity and the three cells are redrawn.
        AuxQtyAndUnitHelper.setAucBizQtyAndUnit(bill, rowIndex, propName, newValue);
        assignPlanQty(this.getView().getModel().getValue("qty", rowIndex), rowIndex);
        this.getView().updateView("qty", rowIndex);
        this.getView().updateView("baseqty", rowIndex);
        this.getView().updateView("auxptyqty", rowIndex);

    }

    /**
     * 检查组织权限
     */
    private boolean validateOrgPermission(ListShowParameter listShowParameter, List<QFilter> filters, String keyEntity) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object orgPkValue = org.getPkValue();
        Long userId = RequestContext.get().getCurrUserId();
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        String permItemId = "47150e89000000ac";
        long produceOrgId = Long.parseLong(orgPkValue.toString());
        // A result of 1 counts as permission for the current user in the order's org on the given
        // entity.
        int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, keyEntity, permItemId);
        if (checkPermission != 1) {
            return false;
        }
        return true;
    }

    /**
     * 赋值计划数量
     */
    private void assignPlanQty(Object newValue, int rowIndex) {
        String entityType = getModel().getDataEntityType().getName();
        // Plan quantity follows the quantity on the order forms, and on the change forms only when
        // the row's changetype is "A".
        if (StringUtils.equals("pom_mftorder", entityType) || StringUtils.equals("om_mftorder", entityType) || (StringUtils.equals("pom_xmftorder", entityType) && StringUtils.equals("A", getModel().getValue("changetype", rowIndex).toString())) || (StringUtils.equals("om_xmftorder", entityType) && StringUtils.equals("A", getModel().getValue("changetype", rowIndex).toString()))) {
            getModel().setValue("planqty", newValue, rowIndex);
        }
    }

    private void propChangeManuVersion(final ChangeData cd) {
        int rowIndex = cd.getRowIndex();
        Object newValue = cd.getNewValue();
        if (newValue != null) {
        	String type = (String)this.getModel().getValue("producttype", rowIndex);
        	// Only main rows react to a version change.
        	if(!StringUtils.equals("C", type)) {
        		return;
        	}

        	DynamicObject manuversion = (DynamicObject)newValue;
            DynamicObject loadSingle = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
            DynamicObject versionBom = (DynamicObject)loadSingle.get("bom");
            DynamicObject versionProcessroute = (DynamicObject)loadSingle.get("processroute");
            DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");

            // A version whose BOM type is not allowed by the transaction type is rejected,
            // clearing the version and, except on prop_mftorder, the work center.
            boolean isRight = this.checkManuVersionBOMType(versionBom);
            if(!isRight) {
                this.getView().showTipNotification(ResManager.loadKDString("生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。", "MftOrderEditTpl_12", "bd-mpdm-formplugin", new Object[0]));
                this.getModel().setValue("manuversion", null);
                if(!this.getView().getEntityId().equals("prop_mftorder")) {
                    this.getModel().setValue("workcenter", null);
                }
                return;
            }

            QFilter routeQfilter = getProcessRouteFilter(material, org);
            // A version whose route fails the route filter is rejected as well.
            boolean isRightroute = this.checkManuVersionRoute(versionProcessroute, routeQfilter);
            if(!isRightroute) {
                this.getView().showTipNotification(ResManager.loadKDString("生产版本中的工艺路线不符合物料过滤条件，请重新选择。", "MftOrderEditTpl_13", "bd-mpdm-formplugin", new Object[0]));
                this.getModel().setValue("manuversion", null);
                return;
            }
            // 物料清单
            DynamicObject bom = MsBomQueryHelper.getDataCacheByID(versionBom.getLong("id"));
            if (null != bom) {
                String bomEnable = bom.getString("enable");
                // An enabled version BOM replaces the row's BOM; a disabled one clears it.
                if (StringUtils.equals("1", bomEnable)) {
                    this.getModel().setValue("bomid", bom.getPkValue(), rowIndex);
                } else {
                    this.getModel().setValue("bomid", null, rowIndex);
                }
            }
            // 工艺路线
            if (versionProcessroute != null) {
                DynamicObject processroute = MsProcessRouteQueryHelper.getDataCacheByID(versionProcessroute.get("id"));
                if (null != processroute) {
                    String processrouteEnable = processroute.getString("enable");
                    // An enabled version route replaces the row's route; a disabled one clears it.
                    if (versionProcessroute != null && StringUtils.equals("1", processrouteEnable)) {
                        getModel().setItemValueByID("processroute", versionProcessroute.getPkValue(), rowIndex);
                    } else {
                        DomainIgnoreValSeUtil.setValue(this.getModel(), "processroute", null, rowIndex, new String[]{DomainEnum.PROP.getName()});
                    }
                }
            }
            DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            DynamicObject pkmaterial = mftmaterial.getDynamicObject("masterid");
            // The BOM is then looked up with the new version, and child rows are regenerated when
            // the version had a BOM.
            setECNVersionByExpandDate(rowIndex, pkmaterial, loadSingle);
            if(null != bom) {
                autoCreateEntryByBOM(rowIndex);
            }
        }
    }

    private void setMaterialInvInfo(int rowIndex) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("inwardept", rowIndex);
        DynamicObject master = (DynamicObject) this.getModel().getValue("materielmasterid", rowIndex);
        // Inventory information is looked up by the row's receiving org and material master.
        DynamicObject materialInvInfo = MaterialInvInfoHelper.getMaterialInvInfo(org, master);
        this.getModel().setValue("materielinv", materialInvInfo, rowIndex);
    }

    /**
     * 设置工厂和该质检组织下物料是否检验
     * @param entryentity 分录数据
     * @param mftOrg 组织
     * @param i 分录行
     */
    private void fillEntryQualityorg(DynamicObject entryentity, DynamicObject mftOrg, int i) {
        // Nothing is filled without a row or an org.
        if (null == entryentity || null == mftOrg) {
            return;
        }

        // 质检组织
        DynamicObject qualityorg = entryentity.getDynamicObject("qualityorg");

        long initOrgId = 0;

        if (null == qualityorg) {
            // 根据组织获取质检组织
            long mftOrgId = mftOrg.getLong("id");
            // A row without a quality org gets one derived from the production org with fixed type
            // codes; an existing one is kept.
            initOrgId = OrderQualityOrgService.queryFisqcInitOrgId(mftOrgId,
                    "fisqc", "06");
        } else {
            // 不为空
            initOrgId = qualityorg.getLong("id");
        }
        getModel().setValue("qualityorg", initOrgId, i);
        // 是否检验(组织+物料来确定根据这2个字段取物料的质检组织)
        boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(
                entryentity.getDynamicObject("material"), initOrgId);
        // Inspection is decided by the row's material together with the quality org.
        getModel().setValue("isinspection", isinspection, i);
    }

    private void filterQualityOrg(BeforeF7SelectEvent evt) {
        ListShowParameter  listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // 带出下级组织
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);

        listShowParameter.setMultiSelect(false);

        // 获取生产工单明细行
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // Without a selected row only sub-org inclusion and single selection apply.
        if (entryGrid.getSelectRows().length==0){
            return;
        }
        // 获取生产工单
        DynamicObject mftOrderReportBill = this.getModel().getDataEntity();

        // 获取生产工单的生产组织
        DynamicObject mftOrg = (DynamicObject) mftOrderReportBill.get("org");
        // 生产组织为空时，不做任何处理
        if (null == mftOrg){
            return;
        }

        // 获取生产组织主数据id用于查询质检组织
        Long mftOrgId = mftOrg.getLong("masterid");

        // 符合过滤条件并有效的组织列表
        List<Long> rangeList = OrderQualityOrgService.queryFisqcRangeList(mftOrgId,"fisqc", "06");
        if(null != rangeList && rangeList.size()>0){
            QFilter qfilter = new QFilter("id", "in", rangeList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }

    }

    /**
     * 修改关闭时间
     */
    private void modclosetime() {

        TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        if(selectRows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        // 生产工单
        DynamicObject mftOrderBill = this.getModel().getDataEntity();
        // Row information is built from the selected rows; nothing opens when none qualify.
        List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);
        if (rowInfos.size()>0){
            String formId = "mpdm_ordermodetime";

            String jsonString = SerializationUtils.toJsonString(rowInfos);
            // The payload is cached for closedCallBack, which sends it with the close-time
            // operation.
            getPageCache().put("billAndSelectRowMapList",jsonString);

            FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(ResManager.loadKDString("修改关闭时间", "MftOrderEditTpl_49", "bd-mpdm-formplugin", new Object[0]), this, "modCloseTime", formId);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 修改下达时间
     */
    private void modtransmittime() {
        // 未选中行时提示并返回
        TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        if(selectRows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        // 生产工单
        DynamicObject mftOrderBill = this.getModel().getDataEntity();
        // Same flow as the close time, with the "modTransmitTime" callback.
        List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);
        if (rowInfos.size()>0){
            String formId = "mpdm_ordermodetime";

            String jsonString = SerializationUtils.toJsonString(rowInfos);
            getPageCache().put("billAndSelectRowMapList",jsonString);

            FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(ResManager.loadKDString("修改下达时间", "MftOrderEditTpl_50", "bd-mpdm-formplugin", new Object[0]), this, "modTransmitTime", formId);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * 修改记账日期
     */
    private void modBookDate() {
        // 未选中行时提示并返回
        TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        if(selectRows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        // 生产工单
        DynamicObject mftOrderBill = this.getModel().getDataEntity();
        // Uses a different dialog form and the "modBookDate" callback, whose result picks the
        // begin or close book-date operation.
        List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);
        if (rowInfos.size()>0){
            String formId = "mpdm_ordermodedate";

            String jsonString = SerializationUtils.toJsonString(rowInfos);
            getPageCache().put("billAndSelectRowMapList",jsonString);

            FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(ResManager.loadKDString("修改记账日期", "MftOrderEditTpl_56", "bd-mpdm-formplugin", new Object[0]), this, "modBookDate", formId);
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityName = e.getEntryProp().getName();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("treeentryentity");
        // Only rows added to the tree entry are handled.
        if (StringUtils.equals("treeentryentity", entityName)) {
            DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
            DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
            if(transactiontype != null){
                DynamicObject producedept = transactiontype.getDynamicObject("producedept");
                if (producedept != null && queryProducedeptBoolean((Long) producedept.getPkValue())){
                    // The type's department goes only to the first added row, and only when
                    // allowed.
                    this.getModel().setValue("producedept", producedept, e.getRowDataEntities()[0].getRowIndex());
                }

            }

            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                DynamicObject entryDyObj = rowDataEntity.getDataEntity();

                long pid = entryDyObj.getLong("pid");
                // A new row with a parent becomes an "A" child and inherits track number, project
                // and WBS from the parent; a new top-level row becomes a main product.
                if (pid != 0) {
                    getModel().setValue("producttype", "A", rowIndex);
                    for (DynamicObject entry : entrys) {
                        long entryId = entry.getLong("id");
                        if (entryId == pid) {
                            getModel().setValue("tracknumber", entry.get("tracknumber"), rowIndex);
                            getModel().setValue("bdproject", entry.get("bdproject"), rowIndex);
                            getModel().setValue("wbs", entry.get("wbs"), rowIndex);
                            break;
                        }
                    }
                } else {
                    getModel().setValue("producttype", "C", rowIndex);
                }
                this.getView().updateView("producttype", rowIndex);
                // 子单据体质检组织填充
                fillEntryQualityorg(entryDyObj, mftOrg, rowIndex);
            }
        }
    }

    private void queryBomAndSet(int rowIndex) {
        DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
        DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
        DynamicObject pkmaterial = mftmaterial.getDynamicObject("masterid");
        DynamicObject manuversion = (DynamicObject)this.getModel().getValue("manuversion", rowIndex);
        Date expendbomtime = (Date)this.getModel().getValue("expendbomtime", rowIndex);
        if(expendbomtime == null) {
            expendbomtime = new Date();
        }

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Set<Long> bomTypeIDSet = this.getBomTypeIDSet();
        DynamicObject auxproprtty = (DynamicObject) this.getModel().getValue("auxproperty", rowIndex);
        String selectProperties = "auxproperty,number,enable,id,ecn,type,version,yieldrate";
        String orderByStr = "";
        // Unlike setBom, this lookup uses the row's auxiliary property as its last argument.
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, org.getLong("id"), manuversion, bomTypeIDSet, expendbomtime, selectProperties, orderByStr, auxproprtty);

        if(bom != null) {
            this.getModel().setValue("bomid", bom.getPkValue(), rowIndex);
        } else {
            this.getPageCache().put("isIgnoreChangeListener", "true");
            // Without a match the BOM falls back to the version's BOM, or none, written under the
            // flag.
            DynamicObject manuVersion = (DynamicObject)this.getModel().getValue("manuversion");
            if(manuVersion != null) {
                this.getModel().setValue("bomid", manuVersion.get("bom"), rowIndex);
            } else {
                this.getModel().setValue("bomid", null, rowIndex);
            }
            this.getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    private Map<String, Map> initBatchQueryMap(DynamicObjectCollection orderEntryEntitys) {
        Map<String, Map> returnMap = new HashMap(16);
        Set<Object> mftIDSet = new HashSet(16);
        Set<Object> mIDSet = new HashSet(16);

        for(DynamicObject orderEntry : orderEntryEntitys) {
            String productType = orderEntry.getString("producttype");
            // Only main rows with a co-product BOM contribute co-product materials.
            if(!StringUtils.equals("C", productType)) {
                continue;
            }
            DynamicObject bom = orderEntry.getDynamicObject("bomid");
            // 仅取联副产品bom
            if(bom != null && bom.getBoolean("iscoproduct")) {
                DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry");

                for(DynamicObject coproduct : bomentry) {
                    DynamicObject dymftmaterial = (DynamicObject) coproduct.get("copentrymaterial");
                    mftIDSet.add(dymftmaterial.getPkValue());
                }
            }
        }

        // Production materials are fetched in one cached batch, then their material masters in a
        // second.
        Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheBySet(mftIDSet);
        if(null != mftMap) {
            for(Map.Entry<Object, DynamicObject> entry : mftMap.entrySet()) {
                DynamicObject mftMaterialInfo = entry.getValue();
                DynamicObject material = (DynamicObject)mftMaterialInfo.get("masterid");
                mIDSet.add(material.getPkValue());
            }
        }

        Map<Object, DynamicObject> materialMap = MaterialQueryHelper.getDataCacheBySet(mIDSet);
        returnMap.put("materialMap", materialMap);
        returnMap.put("mftMap", mftMap);
        return returnMap;

    }

    private Set<Long> queryProducedeptList(){
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = 0l;
        if (org != null){
            orgId = (Long)org.getPkValue();
        }
        Set<Long> idSet = new HashSet<>(16);
        // The allowed departments are orgs reached from the order's org through the fixed relation
        // codes; org 0 is used when the order has none.
        idSet = Sets.newHashSet(OrgUnitServiceHelper.getAllToOrg("15", "01", orgId));
        return idSet;
    }

    private boolean queryProducedeptBoolean(Long producedeptId){
        Set<Long> idSets = queryProducedeptList();
        // An empty allowed set accepts any department.
        return  idSets.isEmpty() ? true : idSets.contains(producedeptId);
    }

    /**
     * 计算产出率与产出数量
     * @param rowIndex
     */
    private void setYieldrateAll(int rowIndex) {
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
        BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
        BigDecimal yieldrate = BigDecimal.ONE;
        // A row with a BOM uses the BOM's yield; without one it uses the material plan's yield,
        // and without a plan the quantity counts as zero so no scrap is estimated.
        if (bom == null) {
            DynamicObject planinfo = getMaterialPlanInfo(rowIndex);
            if (planinfo != null) {
                yieldrate = (BigDecimal) planinfo.get("yield");
            } else {
                qty = BigDecimal.ZERO;
            }
        } else {
            yieldrate = (BigDecimal) bom.get("yieldrate");
        }
        // 设置产出率
        setYieldrate(rowIndex, yieldrate);
        // 设置产出数量
        setYieldrateQty(rowIndex, qty, yieldrate);
    }

    /**
     * 产出率
     *
     * @param rowIndex
     * @param yieldrate
     */
    private void setYieldrate(int rowIndex, BigDecimal yieldrate) {
        // A missing yield counts as zero.
        if (null == yieldrate) {
            yieldrate = BigDecimal.ZERO;
        }
        // 产出率
        IDataModel model = this.getModel();
        // Writes inside beginInit/endInit raise no change events, so the panel field is redrawn
        // explicitly.
        model.beginInit();
        model.setValue("entryyieldrate", yieldrate);
        model.setValue("yieldrate", yieldrate, rowIndex);
        model.endInit();
        IFormView view = this.getView();
        view.updateView("entryyieldrate");
    }

    /**
     * 产出率数量 折损数量
     * 折损数量 = 主产品数量 * (1 - 产出率)
     *
     * @param rowIndex
     * @param qty
     * @param yieldrate
     */
    private void setYieldrateQty(int rowIndex, BigDecimal qty, BigDecimal yieldrate) {
        if (null == yieldrate) {
            yieldrate = BigDecimal.ZERO;
        }
        if (null == qty) {
            qty = BigDecimal.ZERO;
        }

        // 产出率
        IDataModel model = this.getModel();
        model.beginInit();

        // 主产品数量*(1-产出率)
        BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO : qty.multiply(
            BigDecimal.valueOf(1).subtract(new BigDecimal(yieldrate.toString())));
        model.setValue("estscrapqty", estscrapqty, rowIndex);
        model.setValue("entryestscrapqty", estscrapqty);
        model.endInit();
        IFormView view = this.getView();
        view.updateView("entryestscrapqty");
    }

    /**
     * 辅助属性单位变更-动态
     * 当辅助属性单位为空时辅助属性数量清空
     * @param changeData
     */
    private void auxPtyUnitChange(ChangeData changeData) {
         Object auxptyUnit =  changeData.getNewValue();
         // A cleared auxiliary unit, or one with an id of 0 or less, resets the auxiliary quantity
         // to 0.
         if (null == auxptyUnit){
             getModel().setValue("auxptyqty",0,changeData.getRowIndex());
         }else {
             long auxptyId = getId(auxptyUnit);
             if (auxptyId <= 0){
                 getModel().setValue("auxptyqty",0,changeData.getRowIndex());
             }
         }
    }

    private long getId(Object newValue){
        // Returns 0 for null and the "id" of a DynamicObject otherwise.
        return null == newValue? 0l :((DynamicObject) newValue).getLong("id");
    }

    public static String getTargetTechName(String orderName) {
        String techName;
        // om_mftorder and prop_mftorder have their own process-plan entities; every other form
        // uses sfc_manftech.
        switch (orderName) {
            case "om_mftorder":
                techName = "om_mfttechnics";
                break;
            case "prop_mftorder":
                techName = "prop_manftech";
                break;
            default:
                techName = "sfc_manftech";
        }
        return techName;
    }
}
