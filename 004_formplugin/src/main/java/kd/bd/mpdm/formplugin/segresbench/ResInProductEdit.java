/*
 * Drives the edit page for restructuring production orders, shared by the pom_restructure_product
 * and pom_restructure_invent entities. Before the dorestruc, routecompareimport, diffstockimport
 * and diffbomimport operations it checks the endrestrucorder rows and can cancel the operation.
 * For the import operations it opens a modal stock list or a BOM-compare form. The close callbacks
 * then write the returned rows into endrestrucreturn. Routes are loaded into the endrestrucroute
 * sub-rows of the selected order row, and new route rows are numbered automatically. The route tab
 * is turned on or off by the isprocedure flag of the transaction type. Most handlers re-read the
 * current endrestrucorder row, so that selection must not change between an operation and its
 * callback.
 */
package kd.bd.mpdm.formplugin.segresbench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.business.splitandrestruct.util.RestructurManftechRouteForEntryUtils;
import kd.bd.mpdm.business.splitandrestruct.util.RestructurManftechRouteUtils;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.utils.BomCompareUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 * 生产工单改制编辑页面
 * </p>
 */
public class ResInProductEdit extends AfterSplitResTplEdit implements RowClickEventListener {
    /**
     * Fields whose F7 selection is routed to this plugin's beforeF7Select. registerListener skips
     * any key whose control is not on the form, so one list serves both entities. Only
     * tooprworkcenter, which is not in this list, gets its own filtering here; the rest reach the
     * parent handler only.
     */
    public static final String[] afterF7Key = {"splitbilltype", "splittransactiontype", "splitmaterial",
            "splitoprno", "splitcostorg", "splitcostwarehouse", "splitcostlocation",
            "splitcostmaterial", "splitconfiguredcode", "splitproducedept",
            "splitmanuversion", "splitbomid", "splitprocessroute", "splitinwardept",
            "splitwarehouse", "splitlocation"};

	@Override
	public void registerListener(EventObject e) {
		// The parent registers its listeners first. The loop below then adds this plugin as an F7
		// listener for each field in afterF7Key that the view returns.
		super.registerListener(e);
		for (String Key:afterF7Key) {
			BasedataEdit edit = this.getView().getControl(Key);
			if (edit != null) {
				edit.addBeforeF7SelectListener(this);
			}
		}
        // Row clicks on the order grid go to entryRowClick, which syncs the route tab with the
        // clicked row's transaction type.
        EntryGrid grid = this.getView().getControl("endrestrucorder");
        grid.addRowClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		// On the product form, the columns of the imported route rows are made read-only. On the
		// invent form, only the route toolbar buttons start out disabled; endrestrucrouteLock
		// re-enables them when a row's transaction type allows routes.
		if (this.getView().getEntityId().equals("pom_restructure_product")) {
			 this.getView().setEnable(Boolean.FALSE, new String[]{"tooprparent"});
             this.getView().setEnable(Boolean.FALSE, new String[]{"tooprno"});
             this.getView().setEnable(Boolean.FALSE, new String[]{"tooproperation"});
             this.getView().setEnable(Boolean.FALSE, new String[]{"toprocessseqname"});
             this.getView().setEnable(Boolean.FALSE, new String[]{"tooprdescription"});
             this.getView().setEnable(Boolean.FALSE, new String[]{"tooprnoutil"});
             this.getView().setEnable(Boolean.FALSE, new String[]{"toprocessorg"});
             this.getView().setEnable(Boolean.FALSE, new String[]{"tooprworkcenter"});
             this.getView().setEnable(Boolean.FALSE, new String[]{"tooprworkshop"});
             this.getView().setEnable(Boolean.FALSE, new String[]{"tomachiningtype"});
             this.getView().setEnable(Boolean.FALSE, new String[]{"tooprctrlstrategy"});
             this.getView().setEnable(Boolean.FALSE, new String[]{"toinspectiontype"});
		}else if (this.getView().getEntityId().equals("pom_restructure_invent")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"routenewentry"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"routedeleteentry"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"routecompareimport"});
		}
	}

	/**
	 * Public hook so the parent's beforeDoOperation checks run before this class's own checks.
	 * beforeDoOperation always calls it first.
	 */
	public void doSuperDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		doSuperDoOperation(e);
		DynamicObject org =	(DynamicObject)this.getView().getModel().getValue("org");
		// The operate key selects one validation branch. Any branch may cancel the event, which
		// stops the operation and, with it, the afterDoOperation work for that key.
		String key= ((AbstractOperate)e.getSource()).getOperateKey();
		String entityName = this.getView().getEntityId();
        if("dorestruc".equals(key)){
        	// getSegResType comes from the parent and is given the entity id. Only a "res" result
        	// runs the row checks below. Failing rows are collected by seq into four lists, so
        	// each problem is reported once for all rows instead of once per row.
        	if ("res".equals(getSegResType(entityName))) {
	        	DynamicObjectCollection splitDc = this.getView().getModel().getEntryEntity("endrestrucorder");
	        	 List<String>  rows =new ArrayList<>();
	        	 List<String>  configCodeRows =new ArrayList<>();
	        	 List<String>  locationRows =new ArrayList<>();
	        	 List<String>  costLocationRows =new ArrayList<>();
	    		for (DynamicObject split :splitDc) {
	    			DynamicObject  splitmaterial= split.getDynamicObject("splitmaterial");
	    			if(splitmaterial !=null){
	    				// The material is looked up from the cache by its master id, not by the
	    				// row's own material id. The configuration, auxiliary-property and
	    				// planning flags are read from that master record.
	    				DynamicObject material= MaterialQueryHelper.getDataCacheByID(splitmaterial.getDynamicObject("masterid").getPkValue());
	    				if(material !=null){
	    	    			//如果是多配置，则必须要录入配置号
	    	    			if("2".equals(material.getString("configproperties")) && split.getDynamicObject("splitconfiguredcode")==null){
	    	    				configCodeRows.add(split.getInt("seq")+"");
	    	    			}
	    	    			// A row is listed when three things hold: the row's material demands
	    	    			// auxiliary attributes for the BOM, the master uses auxiliary
	    	    			// properties, and at least one auxiliary entry affects planning.
	    	    			if (splitmaterial.getBoolean("isbompauxattmust")) {
	        					if(material.getBoolean("isuseauxpty")){
	            					DynamicObjectCollection dc= material.getDynamicObjectCollection("auxptyentry");
	                				boolean isaffact =dc.stream().anyMatch(d -> d.getBoolean("isaffectplan"));
	                				if(isaffact){
	                					rows.add(split.getInt("seq")+"");
	                				}
	        					}
	    	    			}
	    				}
	    			}else{
	    				// The operation is cancelled, but the loop goes on. The warehouse checks
	    				// below still run for the same row, and later rows are still checked.
	    				this.getView().showTipNotification(ResManager.loadKDString("请录入分割后或改制后的物料编码。",
	    						"ResInProductEdit_6", "bd-mpdm-formplugin"));
	    				e.setCancel(true);
	    			}
	    			//如果仓库启用仓位，则必须录入仓位
	    			if(split.getDynamicObject("splitwarehouse")!=null){
		    			if(split.getDynamicObject("splitlocation")==null){
		    				DynamicObject warehouse =	split.getDynamicObject("splitwarehouse");
		    				if(warehouse.getBoolean("isopenlocation")){
			    				locationRows.add(split.getInt("seq")+"");
		    				}
		    			}
	    			}
	    			//如果成本结转仓库启用仓位，则必须录入成本结转仓位
	    			if(split.getDynamicObject("splitcostwarehouse")!=null){
		    			if(split.getDynamicObject("splitcostlocation")==null){
		    				DynamicObject warehouse =	split.getDynamicObject("splitcostwarehouse");
		    				if(warehouse.getBoolean("isopenlocation")){
			    				costLocationRows.add(split.getInt("seq")+"");
		    				}
		    			}
	    			}
	    		}
	    		// Each non-empty list gives its own tip and cancels. For example, rows with seq 2
	    		// and 5 missing a configured code give "2,5" in one message. Several tips can
	    		// appear for one click.
	    		if(!rows.isEmpty()){
		    		String billRes= String.join(",",rows);
					this.getView().showTipNotification(String.format(ResManager.loadKDString("改制后工单信息第%1$s行需录入影响计划的“辅助属性”。","ResInProductEdit_1", "bd-mpdm-formplugin"),billRes));
					e.setCancel(true);
	    		}
	    		if(!configCodeRows.isEmpty()){
		    		String billRes= String.join(",",configCodeRows);
					this.getView().showTipNotification(String.format(ResManager.loadKDString("改制后工单信息第%1$s行需录入“配置号”。","ResInProductEdit_2", "bd-mpdm-formplugin"), billRes));
					e.setCancel(true);
	    		}
	    		if(!locationRows.isEmpty()){
	    			String billRes= String.join(",",locationRows);
	    			this.getView().showTipNotification(String.format(ResManager.loadKDString("改制后工单信息第%1$s行需录入“仓位”。","ResInProductEdit_3", "bd-mpdm-formplugin"), billRes));
	    			e.setCancel(true);
	    		}
	    		if(!costLocationRows.isEmpty()){
	    			String billRes= String.join(",",costLocationRows);
	    			this.getView().showTipNotification(String.format(ResManager.loadKDString("改制后工单信息第%1$s行需录入“成本结转仓位”。","ResInProductEdit_4", "bd-mpdm-formplugin"), billRes));
	    			e.setCancel(true);
	    		}
	    		// The parent's checkCostFieldMustInput returns an empty string when nothing is
	    		// missing. Any other result is put into the message as is.
	    		String res=super.checkCostFieldMustInput(splitDc);
	    		if(!"".equals(res)){
		    		this.getView().showTipNotification(String.format(ResManager.loadKDString("改制前生产工单“%1$s”分录行存在下游单据，请录入成本结转业务相关的字段。","ResInProductEdit_5", "bd-mpdm-formplugin"),res));
		    		e.setCancel(true);
		    	}
			}
        }else if ("routecompareimport".equalsIgnoreCase(key)) {
            // 获取单据体行
        	int rowIndex=this.getModel().getEntryCurrentRowIndex("endrestrucorder");
        	if(rowIndex<0){
        		this.getView().showTipNotification(ResManager.loadKDString("请先选中一行生产工单信息。", "ResInProductEdit_7", "bd-mpdm-formplugin"));
        		e.setCancel(true);
        		return;
        	}
        	// The route is passed as null here. Because the event is non-null, importRouteEntry
        	// then takes the route from the row's splitprocessroute.
        	String parestructuroprno = getParesTructurOprno(rowIndex);
        	doImporttoentryentity(e, null, parestructuroprno,rowIndex);
		}else if("diffstockimport".equals(key)){
			// chooseStock either cancels or opens the stock list in this step. The picked entries
			// arrive later in closedCallBack under the same key.
			chooseStock(e,key);
		}else if("diffbomimport".equals(key)){
        	//先选中对比的对象。
        	int rowIndex=this.getModel().getEntryCurrentRowIndex("beforesegmentrestruc");
        	if(rowIndex<0 || getModel().getEntryEntity("beforesegmentrestruc").isEmpty()){
        		this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行改制前的生产工单信息。", "ResInProductEdit_10", "bd-mpdm-formplugin"));
    			e.setCancel(true);
        		return;
        	}
        	// 获取当前行
        	DynamicObject pbOrderEntry = (DynamicObject)this.getModel().getDataEntity().getDynamicObjectCollection("beforesegmentrestruc").get(rowIndex);
        	if(pbOrderEntry ==null){
        		this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行生产工单信息。", "ResInProductEdit_7", "bd-mpdm-formplugin"));
    			e.setCancel(true);
        		return;
        	}
    		DynamicObject mftmaterial =	pbOrderEntry.getDynamicObject("mftmaterial");
    		if(mftmaterial ==null){
        		this.getView().showErrorNotification(ResManager.loadKDString("请录入改制前的物料编码。", "ResInProductEdit_11", "bd-mpdm-formplugin"));
    			e.setCancel(true);
        		return;
        	}
    		DynamicObject bom =	pbOrderEntry.getDynamicObject("bomid");
    		if(bom ==null){
        		this.getView().showErrorNotification(ResManager.loadKDString("请录入改制前的BOM。", "ResInProductEdit_12", "bd-mpdm-formplugin"));
    			e.setCancel(true);
        		return;
        	}
    		//选中被对比的
        	rowIndex=this.getModel().getEntryCurrentRowIndex("endrestrucorder");
        	if(rowIndex<0 || getModel().getEntryEntity("endrestrucorder").isEmpty()){
        		this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行改制后的生产工单信息。", "ResInProductEdit_13", "bd-mpdm-formplugin"));
    			e.setCancel(true);
        		return;
        	}
        	// 获取当前行
        	DynamicObject paOrderEntry = (DynamicObject)this.getModel().getDataEntity().getDynamicObjectCollection("endrestrucorder").get(rowIndex);
        	if(paOrderEntry ==null){
        		this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行改制后的生产工单信息。", "ResInProductEdit_13", "bd-mpdm-formplugin"));
    			e.setCancel(true);
        		return;
        	}
    		DynamicObject  splitmaterial = paOrderEntry.getDynamicObject("splitmaterial");
    		if(splitmaterial ==null){
        		this.getView().showErrorNotification(ResManager.loadKDString("请录入改制后的“物料编码”。", "ResInProductEdit_14", "bd-mpdm-formplugin"));
    			e.setCancel(true);
        		return;
        	}
    		DynamicObject splitbom = paOrderEntry.getDynamicObject("splitbomid");
    		if(splitbom ==null){
        		this.getView().showErrorNotification(ResManager.loadKDString("请录入改制后的BOM。", "ResInProductEdit_15", "bd-mpdm-formplugin"));
    			e.setCancel(true);
        		return;
        	}
    		BigDecimal splitqty =paOrderEntry.getBigDecimal("splitqty");
    		// compareTo is used instead of equals, so a scale such as 0.00 also counts as zero.
    		if(splitqty ==null || BigDecimal.ZERO.compareTo(splitqty)==0){
        		this.getView().showErrorNotification(ResManager.loadKDString("请录入“本次改制数量”。", "ResInProductEdit_16", "bd-mpdm-formplugin"));
    			e.setCancel(true);
        		return;
        	}
    		DynamicObject splittransactiontype =paOrderEntry.getDynamicObject("splittransactiontype");
    		if(splittransactiontype ==null){
        		this.getView().showErrorNotification(ResManager.loadKDString("改制后生产事务类型不能为空。", "ResInProductEdit_18", "bd-mpdm-formplugin"));
    			e.setCancel(true);
        		return;
        	}
		}
	}

	/**
	 * When diffbomimport succeeds, this builds the parameters for the BOM-compare form. After
	 * orderdeleteentry, it resets the cumulative quantities for each remaining row in
	 * beforesegmentrestruc.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
        String entityName = this.getView().getEntityId();
		String key = ((AbstractOperate)afterDoOperationEventArgs.getSource()).getOperateKey();
		if("diffbomimport".equals(key)){
			//封装动态表单的参数。
			Map<String,Object> map=new HashMap<>();
			String formId = this.getView().getFormShowParameter().getFormId();
			int rowIndex=this.getModel().getEntryCurrentRowIndex("beforesegmentrestruc");
        	// The row indexes are read again instead of passed along. The beforeDoOperation checks
        	// ensured both current rows exist and have a material, a BOM, a quantity and a
        	// transaction type.
        	DynamicObject pbOrderEntry = (DynamicObject)this.getModel().getDataEntity().getDynamicObjectCollection("beforesegmentrestruc").get(rowIndex);
        	map.put("pbmftmaterial", pbOrderEntry.getString("mftmaterial.id"));
        	map.put("pbbom", pbOrderEntry.getString("bomid.id"));
			rowIndex=this.getModel().getEntryCurrentRowIndex("endrestrucorder");
			DynamicObject paOrderEntry = (DynamicObject)this.getModel().getDataEntity().getDynamicObjectCollection("endrestrucorder").get(rowIndex);
        	map.put("pamftmaterial",paOrderEntry.getString("splitmaterial.id"));
        	map.put("pabom",paOrderEntry.getString("splitbomid.id"));
        	//数量
        	map.put("qty",paOrderEntry.getBigDecimal("splitqty").toString());
        	map.put("bomexpandconfig",paOrderEntry.getString("splittransactiontype.bomexpandconfig.id"));
        	String picksqtyMapStr="";
        	// Only the product form sends picked quantities, built by BomCompareUtils from the
        	// source order entry id. The invent form sends an empty string.
        	if("pom_restructure_product".equalsIgnoreCase(formId)){
				Long pborderentryid = paOrderEntry.getLong("splitorderseq.id");
				picksqtyMapStr = BomCompareUtils.getPicksqtyMapStr(pborderentryid);
			}
			map.put("picksqty",picksqtyMapStr);
			importBom(key,map);
		}else if("orderdeleteentry".equals(key)){
			DynamicObjectCollection beforeDc = this.getView().getModel().getEntryEntity("beforesegmentrestruc");
			if(beforeDc == null || beforeDc.size() <= 0){
				return;
			}
			// On the invent form, totals are reset once per material with an empty bill number. On
			// the other entity, they are reset once per source bill number with no material. For
			// example, two remaining rows give two updateTotalResSegQty calls.
			if("pom_restructure_invent".equals(entityName)){
				DynamicObject[] materials = (DynamicObject[]) beforeDc.stream().map(d -> d.getDynamicObject("mftmaterial")).toArray(DynamicObject[]::new);
				for (DynamicObject material : materials) {
					// 重置分割数量累计值
					updateTotalResSegQty("", material, "endrestrucorder");
				}
			}else {
				String[] billNos = beforeDc.stream().map(d -> d.getString("srcbillno")).toArray(String[]::new);
				// 重置分割数量累计值
				for (String billno : billNos) {
					updateTotalResSegQty(billno, null, "endrestrucorder");
				}
			}

		}
	}

    /**
     * Opens mpdm_bomcompare as a modal with the given parameters. The close callback carries the
     * action key, so closedCallBack's diffbomimport branch receives the returned rows. Nothing
     * opens when the action is blank or the map is empty.
     */
    private void importBom(String action, Map<String,Object> map){
        if(StringUtils.isNotBlank(action) && !map.isEmpty()){
        	String formId = "mpdm_bomcompare";
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(formId);
            showParameter.setCaption(ResManager.loadKDString("BOM差异对比", "ResInProductEdit_17", "bd-mpdm-formplugin"));
            showParameter.setCloseCallBack(new CloseCallBack(this, action));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getCustomParams().putAll(map);
            this.getView().showForm(showParameter);
        }
    }

	/**
	 * 通过生产工单选择物料库存
	 * 
	 * @param args
	 * @param key
	 */
	private void chooseStock(BeforeDoOperationEventArgs args, String key) {
		// Three guards come first: the order grid must have rows, a row must have focus, and that
		// row must name its source order entry in splitorderseq. Each failure shows an error and
		// cancels the operation.
		if (getModel().getEntryEntity("endrestrucorder").isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行改制后的生产工单信息。", "ResInProductEdit_13", "bd-mpdm-formplugin"));
			args.setCancel(true);
			return;
		}
		int rowIndex = getModel().getEntryCurrentRowIndex("endrestrucorder");
		if (rowIndex < 0 || getModel().getEntryEntity("endrestrucorder").get(rowIndex) == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行改制后的生产工单信息。", "ResInProductEdit_13", "bd-mpdm-formplugin"));
			args.setCancel(true);
			return;
		}
		DynamicObject endrestrucorder = (DynamicObject) getModel().getEntryEntity("endrestrucorder").get(rowIndex);
		DynamicObject srcOrderEntryDyn = endrestrucorder.getDynamicObject("splitorderseq");
		if (srcOrderEntryDyn == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选中一行改制后的生产工单信息。", "ResInProductEdit_13", "bd-mpdm-formplugin"));
			args.setCancel(true);
			return;
		}

		// The pom_mftstock list is opened for multi-select. Its filters come from BomCompareUtils,
		// based on the source order entry of the focused row.
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("pom_mftstock", false);
		BomCompareUtils.genShowFiltersForDiffStockImport(showParameter, srcOrderEntryDyn);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setMultiSelect(Boolean.TRUE);

		// 通过回调带入所选库存分录
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if("diffstockimport".equals(actionId)){
			ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
			if (rows == null || rows.isEmpty()) {
				return;
			}
			// Selected rows with no entry key are skipped. The set also removes duplicate entry
			// ids before loading.
			Set<Long> stockEntryIds = new HashSet<>(10);
			for (ListSelectedRow listSelectedRow : rows) {
				Object pkValue = listSelectedRow.getEntryPrimaryKeyValue();
				if (null == pkValue) {
					continue;
				}
				stockEntryIds.add(Long.parseLong(pkValue.toString()));
			}
			String stockEntityId = "pom_mftstock";
			// loadSingle yields one stock bill. The loop below keeps only those entries of that
			// bill whose ids were selected.
			DynamicObject stockBill = BusinessDataServiceHelper
					.loadSingle(stockEntityId, StockCulUtils.selectStockProperties(stockEntityId),
							new QFilter[] { new QFilter("stockentry.id", "in", stockEntryIds)});
			if (null == stockBill) {
				return;
			}
			Map<String, DynamicObject> stockEntryMap = new HashMap<>(16);
			DynamicObjectCollection stockentrys = stockBill.getDynamicObjectCollection("stockentry");
			for (DynamicObject stockentry : stockentrys) {
				if (stockEntryIds.contains(stockentry.getLong("id"))) {
					// The map is a HashMap, so the new return rows follow hash order, not the
					// order in which they were selected.
					stockEntryMap.put("importFromStock:" + stockentry.getString("id"), stockentry);
				}
			}
			// The rows are filled between beginInit and endInit. The endrestrucreturn grid is then
			// refreshed explicitly with updateView.
			getModel().beginInit();
			addDiffStockentryFromStock(getModel(), stockEntryMap);
			getModel().endInit();
			getView().updateView("endrestrucreturn");
		}else if("diffbomimport".equalsIgnoreCase(actionId)){
			Map<String,DynamicObject> returnDataMap = (Map<String,DynamicObject> )closedCallBackEvent.getReturnData();
			IDataModel model = this.getModel();
			model.beginInit();
			if(returnDataMap!=null){
				for (Map.Entry<String, DynamicObject> entryMap : returnDataMap.entrySet()) {
					// Each returned BOM row becomes a new return row. The denominator for every
					// one is the splitqty of the order row that currently has focus.
					int rowNumber = model.createNewEntryRow("endrestrucreturn");
					int rowIndex=this.getModel().getEntryCurrentRowIndex("endrestrucorder");
					DynamicObject paOrderEntry = this.getModel().getEntryRowEntity("endrestrucorder", rowIndex);
					BigDecimal splitqty = paOrderEntry.getBigDecimal("splitqty");
					setDIffStockEntry(model,rowNumber,entryMap.getValue(),splitqty);
				}
			}
			model.endInit();
			this.getView().updateView("endrestrucreturn");
		}
	}
	

    /**
     * Fills one return row from a BOM-compare result. The quantity type is "A", the numerator is
     * zero, the denominator is the restructured quantity, and the planned return quantity comes
     * from planrejectedqty. A null result adds nothing.
     */
    private void setDIffStockEntry(IDataModel model,int rowNumber ,	DynamicObject returnDataMap,BigDecimal splitqty){
    	if(null == returnDataMap){
    		return;
    	}
    	model.setValue("retmftmaterial", returnDataMap.get("entrymaterial"), rowNumber);
        model.setValue("retmftmaster", returnDataMap.get("entrymaterialid"), rowNumber);
        //改制数量，默认0
        model.setValue("retqtynumerator", BigDecimal.ZERO, rowNumber);
        //默认本次转入数量。
        model.setValue("retqtydenominator", splitqty, rowNumber);
        String qtytype="A";
        model.setValue("retqtytype", qtytype, rowNumber);
        model.setValue("retmaterialunitid", returnDataMap.get("baseunit"), rowNumber);
        model.setValue("retplanreturnbaseqty", returnDataMap.get("planrejectedqty"), rowNumber);
        model.setValue("sourcetype", "C");//1.改制退料表体上源单来源「SourceType」字段：A.模板；B.辅料清单；C.PBOM
    }

	/**
     * 所选库存分录带入改制退料行
     * @param model
     * @param stockEntryMap
     */
    private void addDiffStockentryFromStock(IDataModel model, Map<String, DynamicObject> stockEntryMap) {
        // Reads the focused order row once. Its splitqty becomes the denominator of every return
        // row created below.
        int rowIndex = getModel().getEntryCurrentRowIndex("endrestrucorder");
        DynamicObject srcOrderEntryDyn =(DynamicObject) getModel().getEntryEntity("endrestrucorder").get(rowIndex);
        for (Map.Entry<String, DynamicObject> entryMap : stockEntryMap.entrySet()) {
        	// The row is created before the null check on the stock entry.
        	int rowNumber = model.createNewEntryRow("endrestrucreturn");
            DynamicObject stockEntry = entryMap.getValue();
            if(null==stockEntry){
            	continue;
            }
            // Copies the stock entry's material, auxiliary property, quantity type, ratio, supply
            // org, warehouse, location, project, tracking, configuration, process and unit fields
            // into the same-purpose return columns.
            model.setValue("retmftmaterial", stockEntry.get("materialid"), rowNumber);
            model.setValue("retmftmaster", stockEntry.get("materielmasterid"), rowNumber);
            model.setValue("retauxpropertyid", stockEntry.get("childauxpropertyid"), rowNumber);
            model.setValue("retqtytype", stockEntry.get("qtytype"), rowNumber);
            //改制数量，默认0
            model.setValue("retqtynumerator", BigDecimal.ZERO, rowNumber);
            //默认本次转入数量。
            model.setValue("retqtydenominator", srcOrderEntryDyn.get("splitqty"), rowNumber);
            model.setValue("retuseratio", stockEntry.get("useratio"), rowNumber);
            model.setValue("retsupplyorgid", stockEntry.get("supplyorgid"), rowNumber);
            model.setValue("retwarehouse", stockEntry.get("warehouseid"), rowNumber);
            model.setValue("retlocation", stockEntry.get("location"), rowNumber);
            model.setValue("retwbs", stockEntry.get("entrywbs"), rowNumber);
            model.setValue("retbdproject", stockEntry.get("entrybdproject"), rowNumber);
            model.setValue("rettracknumber", stockEntry.get("entrytracknumber"), rowNumber);
            model.setValue("retconfiguredcode", stockEntry.get("entryconfiguredcode"), rowNumber);
            model.setValue("retmanftech", stockEntry.get("manftechentryid"), rowNumber);
            model.setValue("retoprparent", stockEntry.get("processseq"), rowNumber);
            model.setValue("retoprno", stockEntry.get("oprno"), rowNumber);
            model.setValue("retmaterialunitid", stockEntry.get("materialunitid"), rowNumber);
            model.setValue("retrequiretype", stockEntry.get("entryrequiretype"), rowNumber);
            model.setValue("retbatchno", stockEntry.get("batchno"), rowNumber);
            BigDecimal actissueqty = stockEntry.getBigDecimal("actissueqty");
            BigDecimal rejectedqty = stockEntry.getBigDecimal("rejectedqty");
            BigDecimal feedingqty = stockEntry.getBigDecimal("feedingqty");
            // For example, 10 issued minus 2 rejected plus 1 fed gives a planned return of 9.
            model.setValue("retplanreturnbaseqty", actissueqty.subtract(rejectedqty).add(feedingqty), rowNumber);//仓退数量=领料数量-退料数量+补料数量
            model.setValue("sourcetype", "B");//1.改制退料表体上源单来源「SourceType」字段：A.模板；B.辅料清单；C.PBOM
        }
    }
	
    /**
     * Fills the route rows of one order row. If that row already has route rows, it only asks for
     * confirmation and returns. The rows are replaced later in confirmCallBack, and only if the
     * user answers Yes.
     */
    private void doImporttoentryentity(BeforeDoOperationEventArgs e, Object object, String parestructuroprno,int rowIndex) {
    	if(getModel().getEntryEntity("endrestrucorder").isEmpty()){
    		return;
    	}
		if(getModel().getEntryEntity("endrestrucorder").get(rowIndex) ==null){
			return;
		}
    	DynamicObject endrestrucorder = (DynamicObject)getModel().getEntryEntity("endrestrucorder").get(rowIndex);
    	DynamicObjectCollection endrestrucroute= endrestrucorder.getDynamicObjectCollection("endrestrucroute");
    	// The confirm dialog is not blocking. When it is shown, the current operation is not
    	// cancelled, and the import waits for the callback.
    	if(!endrestrucroute.isEmpty()){
    		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("routecompareimport", this);
    		String tipMsg = String.format(ResManager.loadKDString("改制后工艺已存在数据，是否重新引入？", "ResInProductEdit_8", "bd-mpdm-formplugin"));
    		this.getView().showConfirm(tipMsg,MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks);
    	}else{
    		importRouteEntry(e,object,parestructuroprno,rowIndex);
    	}
	}
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    	super.confirmCallBack(e);
    	String callBackId = e.getCallBackId();
    	// After a Yes, the route rows of the focused order row are cleared first, so
    	// importRouteEntry writes into an empty sub-entry. The operation number is recomputed from
    	// that row.
    	if("routecompareimport".equalsIgnoreCase(callBackId) && MessageBoxResult.Yes == e.getResult()){
			//确认后清空并重新引入工艺路线
			int rowIndex=this.getModel().getEntryCurrentRowIndex("endrestrucorder");
			getModel().deleteEntryData("endrestrucroute");
			String parestructuroprno = getParesTructurOprno(rowIndex);
			importRouteEntry(null,getModel().getValue("splitprocessroute"),parestructuroprno,rowIndex);
    	}
    }


	/**
	 * The route comes from the row when an operation calls this or newValue is empty, and from newValue otherwise. On a
	 * splitoprno change, newValue is the operation-number object, not a route. If that value does
	 * not load from cache as a pdm_route, the fallback reloads the route from the row's
	 * splitprocessroute. If both give nothing, the method returns without importing or notifying.
	 */
	private void importRouteEntry(BeforeDoOperationEventArgs args, Object newValue, String parestructuroprno,int rowIndex){
		// A row without splitprocessroute cannot be imported. When an operation called this
		// method, the operation is cancelled too.
		if(getModel().getValue("splitprocessroute", rowIndex)==null){
			this.getView().showErrorNotification(ResManager.loadKDString("工艺路线为空。", "ResInProductEdit_9", "bd-mpdm-formplugin"));
			if(args!=null){
				args.setCancel(true);
			}
			return;
		}
		DynamicObject paprocessroute =null;
		if(args!=null){
	    	 paprocessroute =(DynamicObject)getModel().getValue("splitprocessroute", rowIndex);
		}else{
			paprocessroute = newValue != null ? (DynamicObject) newValue : (DynamicObject)getModel().getValue("splitprocessroute", rowIndex);
		}
    	// The route is reloaded as a full pdm_route from cache by its primary key, so the helper
    	// sees all route fields, not just the reference.
    	paprocessroute = BusinessDataServiceHelper.loadSingleFromCache(paprocessroute.getPkValue(), "pdm_route");
		if(paprocessroute ==null){
			paprocessroute =(DynamicObject)getModel().getValue("splitprocessroute", rowIndex);
			if(paprocessroute!=null){
				paprocessroute = BusinessDataServiceHelper.loadSingleFromCache(paprocessroute.getPkValue(), "pdm_route");
			}
		}
		if(paprocessroute ==null){
			return;
		}
		// Zero means the row has no orderseq. In that case no process record is fetched, and the
		// helper receives null for manftech.
		Long orderEntryId = 0L;
		if(getModel().getValue("orderseq", rowIndex) !=null){
			DynamicObject  pborderentryidDyn = (DynamicObject)getModel().getValue("orderseq", rowIndex);
			orderEntryId = (Long)pborderentryidDyn.getPkValue();
		}
		DynamicObject manftech= null;
		if (Long.compare(orderEntryId, 0) != 0) {
			 manftech = RestructurManftechRouteUtils.getManftechByOrderEntryId(orderEntryId);
		}		
	    // The helper writes the route rows under the given order row. It receives the order's
	    // process record, the loaded route and the operation number that the import starts from.
	    RestructurManftechRouteForEntryUtils.setToEntryentity(getModel(),manftech,paprocessroute,parestructuroprno,rowIndex);
	}
	

	/**
	 * Returns "0" when the row has no splitoprno. Otherwise it returns that operation's oprno; for
	 * example, a selected operation numbered "20" gives "20".
	 */
	private String getParesTructurOprno(int rowIndex) {
		String parestructuroprno="0";
		if(getModel().getValue("splitoprno", rowIndex)!=null){
        	DynamicObject parestructuroprnoDyn= (DynamicObject)getModel().getValue("splitoprno", rowIndex);
        	parestructuroprno = parestructuroprnoDyn.getString("oprno");
		}
		return parestructuroprno;
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		String entityName = this.getView().getEntityId();
		RowDataEntity[] rowDataEntities= e.getRowDataEntities();
		if ("endrestrucroute".equals(entryName) && "pom_restructure_invent".equals(entityName)) {
			// 批量新增工艺路线行时，不设置工序序号与工序号
			if(this.getPageCache().get("isbatchAdd")!=null&&"1".equals(this.getPageCache().get("isbatchAdd"))) {
				return;
			}
			IDataModel model= this.getView().getModel();
			for (RowDataEntity rowDataEntity:rowDataEntities) {
				DynamicObjectCollection endrestrucroute = this.getView().getModel().getEntryEntity("endrestrucroute");
				int rowIndex = rowDataEntity.getRowIndex();
				if (rowIndex == 0) {
					// The first route row always starts with sequence 1, level type A and
					// operation number 10.
					this.getView().getModel().setValue("tooprparent", 1, 0);// 工序序号
					this.getView().getModel().setValue("toprocessseqtype","A", 0);// 工序层次类型
					this.getView().getModel().setValue("tooprno", "10", 0);// 工序号
				} else {
					// getMaxProcessSeq scans every route row, including the new one, whose empty
					// value counts as 0.
					int maxProcessSeq = getMaxProcessSeq(endrestrucroute);
					Object seqType = this.getView().getModel().getValue("toprocessseqtype", rowIndex);
					// A row of level type A keeps sequence "1". Any other type gets the highest
					// sequence plus one; for example, a highest value of 3 gives "4".
					this.getView().getModel().setValue("tooprparent", "A".equals(seqType) ? "1": ( maxProcessSeq + 1 + ""), rowIndex);// 工序序号
					int maxTooprno = 0;
					// Only earlier rows are scanned, and non-numeric values are ignored. For
					// example, earlier numbers 10, 20 and "X" give 20 + 10 = "30".
					for (int i = 0; i < rowIndex; i++) {
						String tooprno = this.getView().getModel().getValue("tooprno", i).toString();
						if (StringUtils.isNotEmpty(tooprno) && tooprno.matches("\\d+")) {
							maxTooprno = Math.max(maxTooprno, Integer.parseInt(tooprno));
						}
					}
					// The number is written between beginInit and endInit, then pushed to that one
					// cell with updateView.
					getModel().beginInit();
					this.getView().getModel().setValue("tooprno", maxTooprno + 10 + "", rowIndex);// 工序号
					getModel().endInit();
					this.getView().updateView("tooprno", rowIndex);
				}
				DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
				this.getView().getModel().setValue("toprocessorg",org, rowIndex);// 生产组织
				this.getView().getModel().setValue("toroutesourcetype", "B",rowIndex);// 源单来源类型
			}				
		}else if("endrestrucorder".equals(entryName) && "pom_restructure_invent".equals(entityName)) {
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex= rowDataEntity.getRowIndex();
				// Negative indexes are skipped because they do not point to a real row.
				if(rowIndex<0) {
					continue;
				}
				DynamicObject entry = this.getView().getModel().getEntryRowEntity("endrestrucorder", rowIndex);
				endrestrucrouteLock(entry.getDynamicObject("splittransactiontype"),this.getView().getEntityId());
			}
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		super.entryRowClick(evt);
		Control sourceField = (Control)evt.getSource();
		String key = sourceField.getKey();
		if(StringUtils.equals(key, "endrestrucorder")) {
			// The route toolbar acts on the selected order row, so clicking a row brings the route
			// tab state in line with that row's transaction type.
			int rowIndex= super.getSelectEntryRowIndex("endrestrucorder");
			if(rowIndex<0) {
				return;
			}
			DynamicObject entry = this.getView().getModel().getEntryRowEntity("endrestrucorder", rowIndex);
			endrestrucrouteLock(entry.getDynamicObject("splittransactiontype"),this.getView().getEntityId());
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		Object row =e.getRow();
		String fieldKey = e.getProperty().getName();
        // The work center list is limited to centers whose createorg matches the header org. With
        // no org, the lookup is cancelled.
        if (StringUtils.equals(fieldKey, "tooprworkcenter")) {
        	DynamicObject org =	(DynamicObject)this.getView().getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("createorg", "=", org.getLong("id")));
        }
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        String entityName = this.getView().getModel().getDataEntityType().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            @SuppressWarnings("unused")
            String changeKey  = e.getProperty().getParent().getName();
            switch (propertyName) {
				case "splittransactiontype":
	    			DynamicObject transactionType = (DynamicObject)newValue;
	    			// A transaction type without isprocedure disables the route tab and deletes
	    			// the route rows as well.
	    			endrestrucrouteLock(transactionType,entityName);
					continue;
				case "tooprparent":
				    break;
	            case "tooproperation":// 工序
	            	if("pom_restructure_invent".equals(entityName)) {
	            		DynamicObject operation =(DynamicObject)newValue;
	            		if(operation!=null) {
	            			this.getView().getModel().setValue("toprocessseqname", operation.getString("name"), rowIndex);
	            			this.getView().getModel().setValue("tooprdescription", operation.getString("name"), rowIndex);
	            			// Route rows sit under an order row, so the parent of the changed row
	            			// is the order row. The operation unit comes from its route, or from
	            			// splitunit when the order row has no route.
	            			DynamicObject endrestrucorder = (DynamicObject)changeData.getDataEntity().getParent();
	            			DynamicObject splitprocessroute = endrestrucorder.getDynamicObject("splitprocessroute");
	            			if(splitprocessroute == null) {
	            				 this.getView().getModel().setValue("tooprnoutil", endrestrucorder.getDynamicObject("splitunit"), rowIndex);
	            			} else {
	            				this.getView().getModel().setValue("tooprnoutil", splitprocessroute.getDynamicObject("unit"), rowIndex);
	            			}
	            		}
	            	}
	                continue;
	            case "tooprworkcenter":// 工作中心
	            	if("pom_restructure_invent".equals(entityName)) {
	            		DynamicObject workcenter =(DynamicObject)newValue;
	            		if(workcenter!= null) {
	            			// Picking a work center also fills the workshop and the process
	            			// control strategy. Filling the strategy triggers the
	            			// tooprctrlstrategy case below.
	            			this.getView().getModel().setValue("tooprworkshop", workcenter.getDynamicObject("workshop"), rowIndex);// 车间
		                    this.getView().getModel().setValue("tooprctrlstrategy", workcenter.getDynamicObject ("processstrategy"), rowIndex);//工序控制策略
	            		}
	            	}
	                continue;
	            case "tooprno":// 工序号
	            	if ("pom_restructure_invent".equals(entityName)) {
	                	String newTooprNo= newValue.toString();
	                	if(StringUtils.isNotEmpty(newTooprNo) && newTooprNo.matches("\\d+")) {
	                		int newTooprNoo  = Integer.parseInt(newTooprNo);
	                		// The new number must be greater than the value getMaxTooprno returns
	                		// for this row. For example, with 30 returned, entering 20 brings back
	                		// the old value and shows a tip. Non-numeric input is also reverted.
	                		int maxTooprno = getMaxTooprno(rowIndex, "tooprno");
	                        if (newTooprNoo <= maxTooprno) {
	                        	this.getView().getModel().setValue("tooprno", oldValue,rowIndex);
	                            this.getView().showTipNotification(ResManager.loadKDString("请根据当前已有工序号填写正确顺序排列的工序号。","ResInProductEdit_0", "bd-mpdm-formplugin"));
	                            continue;
	                        }
	                	}else {
	                    	this.getView().getModel().setValue("tooprno", oldValue,rowIndex);
	                        this.getView().showTipNotification(ResManager.loadKDString("请根据当前已有工序号填写正确顺序排列的工序号。", "ResInProductEdit_0", "bd-mpdm-formplugin"));
	                        continue;
	                	}
	            	}
	                break;
	            case "splitprocessroute":
	            	if(newValue!=null) {
	            		//引入工艺路线
	            		String parestructuroprno=getParesTructurOprno(rowIndex);
	                	// The chosen route is passed as newValue, so importRouteEntry uses it
	                	// instead of the row's stored value.
	                	doImporttoentryentity(null, newValue, parestructuroprno,rowIndex);
	            	}
	            	continue;
				case "splitoprno":
					// Clearing splitoprno imports from operation "0". A set value passes the
					// operation object as newValue, which importRouteEntry handles through its
					// fallback.
					String parestructuroprno="0";
					if(newValue!=null){
						DynamicObject parestructuroprnoDyn=	(DynamicObject)newValue;
						parestructuroprno=parestructuroprnoDyn.getString("oprno");
					}
					doImporttoentryentity(null, newValue, parestructuroprno,rowIndex);
					continue;
				case "tooprctrlstrategy":
					if (newValue != null) {
						DynamicObject oprCtrlStrategy = (DynamicObject) newValue;
						// The strategy supplies both the machining type (promode) and the
						// inspection type (checkmethod). Clearing the strategy resets only the
						// machining type.
						getModel().setValue("tomachiningtype", oprCtrlStrategy.get("promode"), rowIndex);
						this.getView().getModel().setValue("toinspectiontype", oprCtrlStrategy.get("checkmethod"), rowIndex);
					} else {
						getModel().setValue("tomachiningtype", null, rowIndex);
					}
					continue;
	            default:
	                continue;
            }
            // 工序序号、工序号须为整数
            if (!isInteger(newValue)) {
                Object val = newValue;
                if (isInteger(oldValue)) {
                    val = oldValue;
                } else {
                    if ("tooprno".equals(propertyName)) {
                        val = "10";
                    } else {
                        val = "1";
                    }
                }
                // The check compares references, so setValue runs only when a replacement value
                // was chosen.
                if (val != newValue) {
                    this.getView().getModel().setValue(propertyName, val);
                }
            }
        }
	}
	
	/**
	 * Acts only on the two restructure entities. A null transaction type counts as not allowing
	 * routes. The tab and its three route buttons are enabled or disabled together, and disabling
	 * also deletes the route rows.
	 */
	public void endrestrucrouteLock(DynamicObject transactionType, String entityName) {
		if("pom_restructure_product".equals(entityName) || "pom_restructure_invent".equals(entityName)) {
			if (transactionType != null && transactionType.getBoolean("isprocedure")) {
        		this.getView().setEnable(Boolean.TRUE, new String[] { "tabpageap1" });
        		this.getView().setEnable(Boolean.TRUE, new String[] { "routenewentry" });
                this.getView().setEnable(Boolean.TRUE, new String[]{"routedeleteentry"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"routecompareimport"});
        	}else {
        		this.getView().setEnable(Boolean.FALSE, new String[]{"tabpageap1"});
        		this.getView().setEnable(Boolean.FALSE, new String[]{"routenewentry"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"routedeleteentry"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"routecompareimport"});
                this.getView().getModel().deleteEntryData("endrestrucroute");
        	}
		}		
	}
	
	/**
	 * Returns the highest numeric tooprparent. Empty or non-numeric values count as 0, and an
	 * empty collection gives 0. For example, "1", "3" and "A1" give 3.
	 */
	public int getMaxProcessSeq(DynamicObjectCollection entrys) {
		 OptionalInt maxProcessSeq=entrys.stream().mapToInt(proEntry ->{
			 String value=proEntry.getString("tooprparent");
			 if(StringUtils.isNotEmpty(value) && value.matches("\\d+")) {
				 return Integer.parseInt(value);
			 }else {
				 return 0;
			 }
		 }).max();
		 return maxProcessSeq.isPresent() ? maxProcessSeq.getAsInt() : 0;
	 }
	
}
