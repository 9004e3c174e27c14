/*
 * Merged-order bill plugin that narrows the selection lists of four basedata fields by the values
 * already on the bill. It also removes an unsaved bill when the form closes. The plugin registers
 * itself as the F7 listener on location, warehouse, inbound org and production org. beforeF7Select
 * dispatches on the control key and builds dependent filters: material, then inbound org, then
 * warehouse, then location. Changing the warehouse clears the location. A page-cache flag
 * "isSaved" is set after a successful save or submit. beforeClosed reads that flag to decide
 * whether to delete a record in status "A" that was opened from a conversion in the parent view.
 */
package kd.bd.mpdm.formplugin.ordermerge;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 
 *	合并主订单单据插件
 */
public class OrderMergeFromPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	@Override
	 public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate)e.getSource();
		op.getOperateKey();	 
	 }
		
	/**
	 * Hooks the same beforeF7Select handler onto all four controls; the handler tells them apart
	 * by control key.
	 */
	@Override
	public void registerListener(EventObject e) {	
		super.registerListener(e);
		// 仓位	
		BasedataEdit locationmg = (BasedataEdit) getView().getControl("locationmg");	
		locationmg.addBeforeF7SelectListener(this);
		// 仓库	
		BasedataEdit warehousemg = (BasedataEdit) getView().getControl("warehousemerge");	
		warehousemg.addBeforeF7SelectListener(this);	
		//入库组织
		BasedataEdit inwardeptmerge = (BasedataEdit) getView().getControl("inwardeptmerge");
		inwardeptmerge.addBeforeF7SelectListener(this);
		//生产组织
		BasedataEdit proddeptmerge = (BasedataEdit) getView().getControl("proddeptmerge");
		proddeptmerge.addBeforeF7SelectListener(this);

	}	
		/**
		 * 
		 * 按字段过滤 F7 可选范围
		 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control con = (Control) evt.getSource();
		String source = con.getKey();
		if("locationmg".equals(source)) {
			List<Object> locationList = new ArrayList<Object>();
			DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehousemerge");
			if(warehouse != null) {
				// Location choices are the location values of the chosen warehouse's entry rows.
				QFilter idFilter = new QFilter("id", "=", warehouse.getPkValue());
				DataSet wareHosedataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_warehouse", "id,entryentity,entryentity.location", idFilter.toArray(), null);
				try {
					for (Row row : wareHosedataSet) {
						Long aLong = row.getLong("entryentity.location");
						locationList.add(aLong);
					}
				} finally {
					// Closing in finally releases the DataSet even when reading a row throws.
					wareHosedataSet.close();
				}
			}
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// The "in" filter is added even when no warehouse is chosen, in which case its id list
			// is empty.
			QFilter qfilter = new QFilter("id", "in", locationList);
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		}
	
		if("warehousemerge".equals(source)) {
			//入库组织过滤
			DynamicObject org = (DynamicObject) this.getModel().getValue("inwardeptmerge");
			if(org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先录入“入库组织”。", "OrderMergeFromPlugin_0", "bd-mpdm-formplugin",new Object[0]));
				evt.setCancel(true);
				return;
			}
			// Gets every warehouse id for the inbound org and drops null entries before filtering.
			Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs(Long.parseLong(org.getPkValue().toString()));	
			List<Long> ids = new ArrayList<Long>();
			for(Long warehouseid:warehouseids) {
				if(warehouseid !=null) ids.add(warehouseid);
			}
			// When no warehouse id is found, the list is narrowed to a single fixed id instead of
			// being left unfiltered.
			if(!ids.isEmpty()) {
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				QFilter qfilter = new QFilter("id", "in", ids);
				listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
			}else {
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
				listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
			}
		}
		if("inwardeptmerge".equals(source)) {//入库组织过滤
			DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("productmerge");
			// A material whose primary key prints as "0" counts as not entered.
			if(mftmaterial ==null ||"0".equals(mftmaterial.getPkValue().toString())){
				this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "OrderMergeFromPlugin_1", "bd-mpdm-formplugin",new Object[0]));
				evt.setCancel(true);
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.setCustomParam("isIncludeAllSub", Boolean.valueOf(true));//主业务组织是否允许解析到所有子集下级组织，包括委外加工组织
			listShowParameter.setMultiSelect(false);
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept");				
			// Inbound-org candidates from the entrusting department come first, followed by those
			// from the org. Duplicates are not removed.
			List<Long> inwareOrgFilter = new ArrayList<Long>(16);
			if(entrustdept !=null) {
				inwareOrgFilter.addAll(getInwareOrgFilter((Long) entrustdept.getPkValue()));
			}
			if(org !=null) {
				inwareOrgFilter.addAll(getInwareOrgFilter((Long) org.getPkValue()));
			}
			listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", inwareOrgFilter));
		}
		//生产组织
		if("proddeptmerge".equals(source)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			// Falls back to 0L when no org is set, so the org service is still called.
			Long orgId = Long.valueOf(0L);
			if (org != null) {
				orgId = (Long) org.getPkValue();
			}
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
			// Unlike the warehouse case, an empty result here adds no filter, so the list stays
			// unfiltered.
			if(!toOrg.isEmpty()) {
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", toOrg));
			}
			listShowParameter.setCustomParam("isIncludeAllSub", Boolean.valueOf(true));//主业务组织是否允许解析到所有子集下级组织，包括委外加工组织
			listShowParameter.setMultiSelect(false);
		}
	}
		
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		if("warehousemerge".equals(propertyName)) {	
			// The location list depends on the warehouse, so a new warehouse clears any location
			// chosen under the old one.
			this.getModel().setValue("locationmg", null);	
		} 	
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		IFormView parentView = this.getView().getParentView();
		// Cleanup only happens when the parent view's page cache holds a non-blank
		// "ConvertOperationResult".
		if(parentView != null && StringUtils.isNotBlank(parentView.getPageCache().get("ConvertOperationResult"))) {
			Object billstatusObj = this.getModel().getValue("billstatus");
			String billStatus = billstatusObj==null?"":billstatusObj.toString();
			// A missing flag counts as not saved.
			String isSaved = this.getPageCache().get("isSaved")==null?"false":this.getPageCache().get("isSaved");
			if(parentView!=null && StringUtils.equals("A",billStatus) && StringUtils.equals("false", isSaved)) {
				HashSet<Object> idSet = new HashSet<Object>();
				idSet.add(this.getModel().getValue("id"));
				// Delete is called only when a "pom_ordermerge" record with this id exists.
				boolean isExists = QueryServiceHelper.exists("pom_ordermerge",this.getModel().getValue("id"));
				if(isExists) OrderMergeHelper.callBillOperation("pom_ordermerge", idSet, "delete");
			}
		}
	}
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		if((StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey)) 
				&& e.getOperationResult().isSuccess()) {
			// Marks the bill as saved so that beforeClosed keeps it.
			getPageCache().put("isSaved", "true");	
		}
	}
		
	/**
	 * Collects the inbound-org ids allowed for a manufacturing org. For an accounting org,
	 * getAllToOrg runs on that org directly. Otherwise the lookup starts from the first org
	 * returned by getFromOrgs. If getFromOrgs returns nothing, it starts from the org's company
	 * instead. The result may be empty.
	 */
	private List<Long> getInwareOrgFilter(Long mftOrg) {
		List<Long> filterList = new ArrayList<Long>();
		List<Long> allToOrg ;
		if(checkOrgIsAccount(mftOrg)) {
			allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
			if(!allToOrg.isEmpty()) filterList.addAll(allToOrg);
		}else {
			List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
			if(fromOrgs.isEmpty()) {
				Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, false, true);
				// Stays 0L when the company lookup returns null or an empty map.
				Object fromOrg = 0L;
				if( map != null && !map.isEmpty()) fromOrg = map.get("id");
				Long longFromOrg = (Long)fromOrg;
				allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
				if(!allToOrg.isEmpty()) filterList.addAll(allToOrg);
			}else {
				Long fromOrg = fromOrgs.get(0);
				allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
				if(!allToOrg.isEmpty()) filterList.addAll(allToOrg);
			}
		}
		return filterList;
	}
	
	/**
	 * Loads the org from cache and returns its "fisaccounting" flag, which picks the branch in
	 * getInwareOrgFilter.
	 */
	private boolean checkOrgIsAccount(Long orgid) {
		 DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
		 return  dyOrg.getBoolean("fisaccounting");
	}
}
