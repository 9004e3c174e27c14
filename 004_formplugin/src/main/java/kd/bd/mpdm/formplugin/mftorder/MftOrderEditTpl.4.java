package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.business.RequireTypeUtil;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Edit plugin for the manufacturing order bill and its product tree entry "treeentryentity".
 * afterDoOperation tests the operation key in separate blocks; only the last three form an else-if
 * chain.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(MftOrderEditTpl.class);

    /**
     * Recomputes the row's inspection flag when its quality org changes. A cleared org is passed
     * as id 0 and a row without material as null, so the service is still called for empty input.
     */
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
            qualityorgId = qualityorg == null ? 0L : (Long) qualityorg.getPkValue();
        }
        boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial, qualityorgId);
        this.getModel().setValue("isinspection", isinspection, rowIndex);
    }

    // 按入库上限比例计算入库数量上限
    private boolean calHighQty(int index) {
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal) this.getModel().getValue("baseqty", index);
        BigDecimal highlimit = (BigDecimal) this.getModel().getValue("entryrcvinhighlimit");
        DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", index);
        // Without a base unit there is no precision to round to. The tip shows a 1-based row
        // number, and the method returns false without setting either limit field.
        if (baseunit == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先录入第%1$s行分录的基本单位。", "MftOrderEditTpl_58", "bd-mpdm-formplugin", new Object[0]), index + 1));
            return flag;
        }
        int baseprecision = baseunit.getInt("precision");
        String baseprecisionaccount = baseunit.getString("precisionaccount");
        int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);
        // The percentage is divided by 100 to 4 decimals with rounding mode 4 (half up), then
        // added to 1. Example: base qty 200 and upper limit 2.5 give 0.0250, a factor of 1.0250
        // and 205.0000 before unit rounding.
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(highlimit.divide(BigDecimal.valueOf(100L), 4, 4)));
        // Rounds to the base unit's precision using the rounding rule derived from its precision
        // account. With precision 0, the example above gives 205.
        extraratioqty = extraratioqty.setScale(baseprecision, basepresisiondeal);
        // The result goes both to the header field and to the row field. The header field
        // therefore holds only the value of the last row computed.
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
        // Same as the upper limit but subtracted. Base qty 200 and lower limit 2.5 give a factor
        // of 0.9750 and 195.0000 before unit rounding.
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.subtract(highlimit.divide(BigDecimal.valueOf(100L), 4, 4)));
        extraratioqty = extraratioqty.setScale(baseprecision, basepresisiondeal);
        this.getModel().setValue("entryinwarmin", extraratioqty);
        this.getModel().setValue("inwarmin", extraratioqty, index);
        flag = true;
        return flag;
    }
    
    /**
     * Runs after every operation on the form. Blocks that depend on success check
     * getOperationResult themselves.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String key= e.getOperateKey();
        if ("viewstock".equals(key)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            String keyEntity = StockChangeUtils.getEntityName(0, 1, this.getView().getEntityId(), "pom_mftstock");
            // Permission on the stock list entity is checked before any query. Without it the
            // operation ends with a message and nothing opens.
            boolean validateOrgPermission = this.validateOrgPermission(listShowParameter, filters, keyEntity);
            if(!validateOrgPermission){
                this.getView().showMessage(ResManager.loadKDString("请联系管理员获取“组件清单”查看权限。", "MftOrderEditTpl_22", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            EntryGrid entryGrid = this.getControl("treeentryentity");
            List<Object> idList = new ArrayList<Object>();
            // With no selection, every entry row is collected whatever its product type. With a
            // selection, only main-product rows count, so selecting only co-products yields an
            // empty id list.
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
            // One hit opens that bill directly. Several hits open a list filtered to those ids.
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
            // The target process plan entity name is derived from this form's entity id, so the
            // lookup follows the current order type.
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
                    // The first selected row gets the org, yield rate and quality org defaults.
                    // The product type is forced to main and locked on the model's current row
                    // index instead.
                    int rowIndex = entryGrid.getSelectRows()[0];
                    if (this.getModel().getValue("org") != null) {
                        DynamicObject obj = (DynamicObject)this.getModel().getValue("org");
                        // The order org becomes the row's inward department only when the org is
                        // flagged as an inventory org.
                        if (obj.getBoolean("fisinventory")) {
                            this.getModel().setValue("inwardept", obj, rowIndex);
                        }
                    }
                    DynamicObject entry = (DynamicObject)this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
                    int index = this.getModel().getEntryCurrentRowIndex("treeentryentity");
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
                    DynamicObject entry = (DynamicObject)this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
                    this.setYieldrate(rowIndex, BigDecimal.ONE);
                    this.showOtherInfo(entry, rowIndex);
                    this.setSomeControl(entry);
                    // -1 means the inserted row has no parent. Otherwise autoChangeCoproduct is
                    // called on the parent row for source bill number, plan scope and supply rule.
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
                    int rowIndex = entryGrid.getSelectRows()[0];
                    DynamicObject entry = (DynamicObject)this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
                    this.showOtherInfo(entry, rowIndex);
                    this.setSomeControl(entry);
                }
        }
        // After a successful business operation, the extra info and control state are reset with
        // no row context. The view is then redrawn and the bill reloaded.
        if( MftOrderEditTpl.isBizOperation(e.getOperateKey()) && e.getOperationResult().isSuccess()){
            this.showOtherInfo((DynamicObject)null, -1);
            this.setSomeControl((DynamicObject)null);
            this.getView().updateView();
            this.getView().invokeOperation("refresh");
            this.refreshOrderF7();
        }
        if ("save".equals(e.getOperateKey()) || "submit".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                this.lockMaterialAfterSave();
                this.refreshOrderF7();
                // Only submit shows the refresh button and reloads the bill.
                if ("submit".equals(e.getOperateKey())) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"bar_refresh"});
                    this.getView().invokeOperation("refresh");
                }
            }
            // Runs after save and submit whether or not the operation succeeded.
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
                ordersplitAfterOp(operate);
            }
        }
        if ("ordersplitlog".equals(key)) {
            // The split log entity comes from the operation option and falls back to
            // pom_mftorder_splitlog.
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
                // The log list opens only when at least one selected entry has split records. It
                // is then filtered by the selected entry ids and limited to the order's org
                // through custom params.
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
			// The bill is checked before the lot service is called.
			checkSaveBill(dataEntity);
			Map<String,String> paramMap = new HashMap<>();
			paramMap.put("entryfield","treeentryentity");
			paramMap.put("material","material");
			paramMap.put("lotmap","batchno");
			long begin = System.currentTimeMillis();
			// The returned map is keyed by 1-based entry sequence. A value starting with ERROR
			// carries an error text instead of a lot number.
			Map<Integer, String> map = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("bd", "sbd",
					"LotCodeRuleService", "getLotCode", new Object[] { dataEntity,paramMap });
			long end = System.currentTimeMillis();
			logger.info("获取批号总时间：" + (end - begin) + "ms");
			String lotKey = paramMap.get("lotmap");
			StringBuilder sb = new StringBuilder();
			// The lot numbers are written in init mode so no change events fire. Because the view
			// isn't refreshed meanwhile, each written row is updated afterwards.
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
					// Converts sequence to row index, so seq 3 writes row 2.
					this.getView().getModel().setValue(lotKey, value, seq - 1);
					index.add(seq - 1);
				}
			}
			this.getView().getModel().endInit();
			index.forEach(p -> this.getView().updateView(lotKey, p));
			// Any single error shows all collected messages and skips the lot master handling.
			// Lots already written to the other rows stay in the model.
			if (sb.length() > 0) {
				this.getView().showMessage(ResManager.loadKDString("生成批号异常", "MftOrderEditTpl_43", "bd-mpdm-formplugin", new Object[0]),sb.toString(), MessageTypes.Commit);
			}else{
				// 获取成功的情况下，处理批号主档
				handleLotMainFile(dataEntity,dataEntity.getDynamicObjectCollection("treeentryentity"),e.getOperateKey(), "treeentryentity.lot", "batchno");
			}
		}
	// Each of these updates runs only when its operation succeeded.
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
	
    
    /**
     * Prepares the split operation. With no selected row it is cancelled. Otherwise the selected
     * entry ids go to the operation as a JSON list, with a flag marking the call as coming from
     * the order bill.
     */
    private void ordersplit(FormOperate operate, BeforeDoOperationEventArgs e) {
        TreeEntryGrid orderEntry = this.getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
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
                String jsonString = SerializationUtils.toJsonString(billSelectRowList);
                operate.getOption().setVariableValue("billSelectRowList", jsonString);
                operate.getOption().setVariableValue("isFromMftOrderBill","true");
            } else {
                e.setCancel(true);
            }
        }
    }

}
