package kd.bd.mpdm.formplugin.mftorder;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
		BeforeF7SelectListener {

	/**
	 * The split form gets the caller's selected rows, plus the main org id only when the bill has
	 * an org.
	 */
	private void ordersplitAfterOp(FormOperate operate) {
		FormShowParameter shpar = OrderSpliteService.splitOrderShowForm(ResManager.loadKDString("拆分工单", "MftOrderEditTpl_41",
									"bd-mpdm-formplugin", new Object[0]), this, "ordersplit");
		shpar.setCustomParam("isFromMftOrderBill", "true");
		String billSelectRowList = (String) operate.getOption().getVariableValue("billSelectRowList");
		shpar.setCustomParam("billSelectRowList", billSelectRowList);

		DynamicObject dyorg = (DynamicObject) getModel().getValue("org");
		if (null != dyorg) {
			long mainOrgId = dyorg.getLong("id");
			shpar.setCustomParam("mainOrgId", mainOrgId);
		}
		getView().showForm(shpar);
	}

	private void handleLotMainFile(DynamicObject bill, DynamicObjectCollection entryEntity, String operate, String lotidField, String lotnumber) {
		Map<Integer, String> result = (Map) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "saveLotMainFileByBillOperate",
				new Object[] { operate, bill, entryEntity, lotidField });

		// Errors collect one per line and are shown together after the grid is refreshed, not per
		// row.
		StringBuilder errInfo = new StringBuilder();
		Set<Map.Entry<Integer, String>> entrySet = result.entrySet();
		String lotIDKey;
		// Only the last path segment is the field key on the row, e.g. "entry.lotid" gives
		// "lotid".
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
				// "ERRORLOTNUMBERCLEAR" also starts with "ERROR", so it must be tested first or
				// its prefix would be stripped as a plain error and the lot number left in place.
				if (msg.startsWith("ERRORLOTNUMBERCLEAR")) {
					errInfo.append(msg.substring("ERRORLOTNUMBERCLEAR".length())).append('\n');
					// Keys are 1-based entry seq values, so seq - 1 is the grid row index.
					getView().getModel().setValue(lotnumber, "", seq - 1);
				} else {
					errInfo.append(msg.substring("ERROR".length())).append('\n');
				}
			} else {
				// A message without the ERROR prefix is the lot id to write back to that row.
				getView().getModel().setValue(lotIDKey, msg, seq - 1);
			}
		}
		// Ends the model's init state before the entry grid is redrawn so the written values reach
		// the view.
		getView().getModel().endInit();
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
		// Passes only for a bill that was loaded from the database and has a non-zero key; new or
		// unsaved bills throw.
		if ((pkValue != null) && !pkValue.equals(0L) && isFromDataBase) {
			return;
		}
		throw new KDBizException(ResManager.loadKDString("当前单据未保存，无法生成批号。", "MftOrderEditTpl_45", "bd-mpdm-formplugin",
				new Object[0]));
	}

	private void refreshOrderF7() {
		DynamicObjectCollection dyCol = getModel().getEntryEntity("treeentryentity");
		// The entity type comes from the first row, so an empty entry leaves the cache untouched.
		if (!dyCol.isEmpty()) {
			DynamicObject dy = (DynamicObject) dyCol.get(0);
			IDataEntityType dataEntityType = dy.getDataEntityType();
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
			cacheManager.removeByDt();
		}
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		lockSomeControls();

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
			// Row 0 is always forced to the main product type and locked.
			DynamicObject entry = getModel().getEntryRowEntity("treeentryentity", rowIndex);
			entry.set("producttype", ManuBillProductTypeEnum.MAIN.getValue());
			getView().setEnable(Boolean.valueOf(false), rowIndex, new String[] { "producttype" });

			DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
			if (transactiontype != null) {
				DynamicObject producedept = transactiontype.getDynamicObject("producedept");
				// The transaction type's produce department is copied only when
				// queryProducedeptBoolean accepts its id.
				if ((producedept != null) && queryProducedeptBoolean((Long) producedept.getPkValue())) {
					entry.set("producedept", producedept);
				}
			}
		}

		setEnableViseble("A");

		String entityId = getView().getEntityId();
		// Quality org is filled only for these two bill entities; other entities keep it as is.
		if ("pom_mftorder".equals(entityId) || "om_mftorder".equals(entityId)) {
			DynamicObject mftOrg = (DynamicObject) getModel().getValue("org");
			if (null != mftOrg) {
				DynamicObjectCollection entrys = getModel().getEntryEntity("treeentryentity");

				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entryentity = (DynamicObject) entrys.get(i);

					fillEntryQualityorg(entryentity, mftOrg, i);
				}
			}
		}
	}

	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		lockSomeControls();

		String entityId = getView().getEntityId();
		if ("pom_mftorder".equals(entityId) || "om_mftorder".equals(entityId)) {
			DynamicObject mftOrg = (DynamicObject) getModel().getValue("org");
			if (null != mftOrg) {
				DynamicObjectCollection entrys = getModel().getEntryEntity("treeentryentity");

				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entryentity = (DynamicObject) entrys.get(i);

					DynamicObject qualityorg = entryentity.getDynamicObject("qualityorg");

					// With no quality org, 0 is passed as the org id for the QC lookup.
					long initOrgId = 0L;
					if (null != qualityorg) {
						initOrgId = qualityorg.getLong("id");
					}
					// After a copy, the plan prepare time is pulled back so it never falls after
					// the plan begin time.
					Date preparetime = (Date) getModel().getValue("planpreparetime", i);
					Date begintime = (Date) getModel().getValue("planbegintime", i);
					if (preparetime.compareTo(begintime) > 0) {
						getModel().setValue("planpreparetime", begintime, i);
					}
					// Inspection is recomputed per row from the material and the copied quality
					// org rather than kept from the source.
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
		lockMaterialAfterSave();

		if ("D".equals(getModel().getValue("billstatus"))) {
			setEnableViseble("D");
		}

		TreeEntryGrid control = (TreeEntryGrid) getControl("treeentryentity");
		control.setCollapse(false);
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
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
				// Rows linked to a source bill keep their product type locked. seq is 1-based,
				// hence seq - 1.
				getView().setEnable(Boolean.valueOf(false), dynamicObject.getInt("seq") - 1, new String[] { "producttype" });
			}else {
				getView().setEnable(Boolean.valueOf(true), dynamicObject.getInt("seq") - 1, new String[] { "producttype" });
			}
		}
	}

	public void beforeClosed(BeforeClosedEvent e) {
		String checkDataChange = getPageCache().get("checkDataChange");
		// Change checking on close is on only when the page cache flag is exactly "true".
		if ("true".equals(checkDataChange)) {
			e.setCheckDataChange(true);
		} else {
			e.setCheckDataChange(false);
		}

		String billStatus = (String) getModel().getValue("billstatus");
		// Any status other than "A" turns the change check off, even if the cache flag asked for
		// it.
		if (!StringUtils.equals("A", billStatus)) {
			e.setCheckDataChange(false);
		}
	}

	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();

		if ("treeentryentity".equals(entryGrid.getKey())) {
			if (entryGrid.getSelectRows().length > 0) {
				// Only the first selected row drives the detail panels. With no selection they are
				// cleared with null and -1.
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
			checkPlanDate(e);
		}

		if ("copy".equals(key)) {
			DynamicObjectCollection entry = getModel().getEntryEntity("treeentryentity");
			for (DynamicObject entryrow : entry) {
				DynamicObject bom = entryrow.getDynamicObject("bomid");
				// Rows without a BOM are skipped. Every disabled BOM raises its own notification,
				// and any one of them cancels the copy.
				if (bom == null) {
					continue;
				}
				bom = BusinessDataServiceHelper.loadSingleFromCache(bom.getPkValue(), "pdm_mftbom", "enable");
				String enable = bom.getString("enable");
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
			EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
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
				Set<Long> result = OrderSplitValidateService.querySplitBillInSplitLogs(entryIds,null);
				StringBuilder seqInfoBuilder = new StringBuilder();
				for(Long pkValue:result){
					if(null != pkValue){
						seqInfoBuilder.append(entryIdAndSeqMap.get(pkValue));
						seqInfoBuilder.append(",");
					}
				}
				// Drops the trailing comma, e.g. seqs 2 and 5 build "2,5," and show "2,5".
				String seqIn = StringUtils.isBlank(seqInfoBuilder) ? "" : seqInfoBuilder.substring(0,seqInfoBuilder.length()-1);
				if(StringUtils.isNotBlank(seqIn)){
					getView().showTipNotification(String.format(ResManager.loadKDString("删除行失败，第%1$s行分录存在拆分生产工单。","MftOrderEditTpl_61",
							"bd-mpdm-formplugin", new Object[0]),seqIn));
					e.setCancel(true);
					// Returns at once so none of the operation variables below are set for a
					// cancelled delete.
					return;
				}
			}
		}

		FormOperate operate = (FormOperate) e.getSource();
		if ("ordersplit".equals(key)) {
			this.ordersplit(operate, e);
		}

		// Stays empty unless the operation type is donothing, and is passed on as an empty string
		// in that case.
		StringBuilder sb = new StringBuilder();
		if ("donothing".equalsIgnoreCase(operate.getType())) {
			IDataModel model = this.getView().getModel();
			String billno = (String) model.getValue("billno");
			EntryGrid entrygrid = (EntryGrid) this.getView().getControl("treeentryentity");
			int[] allSelectRows = entrygrid.getSelectRows();

			for (int rowIndex : allSelectRows) {
				Object entryPK = ((DynamicObject) this.getModel().getEntryEntity("treeentryentity").get(rowIndex))
						.getPkValue();
				// One "billno,entryPK@@@" token per selected row, e.g. two rows give
				// "B1,11@@@B1,12@@@".
				sb.append(billno).append(',').append(entryPK).append("@@@");
			}
		}
		if (key.equalsIgnoreCase("beginwork")) {
			operate.getOption().setVariableValue("ishandbeginwork", "1");
		}

		operate.getOption().setVariableValue("operateOption", sb.toString());
		// Both variables are set on every operation that reaches this point, not only on
		// donothing.
		operate.getOption().setVariableValue("operatePageId", getView().getPageId());
	}
}
