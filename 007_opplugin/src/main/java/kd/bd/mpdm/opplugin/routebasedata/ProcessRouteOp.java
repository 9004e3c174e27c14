/*
 * Operation plug-in for process routes that declares the header, entry, sub-entry and activity
 * fields to load and registers two validators around the base ones. In beginOperationTransaction
 * it stamps or clears audit and cancel info, fills default row validity dates and renumbers rows.
 * The current user is loaded once per batch and reused for every bill. Save and submit fill dates
 * before sorting, and audit also copies each row's own id into an empty srcopentryid.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.util.Date;

import kd.bd.mpdm.common.bomcache.BomUtils;
import kd.bd.mpdm.common.route.ProcessRouteComparatorImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProcessRouteOp extends AbstractOperationServicePlugIn {

	/**
	 * The keys listed here are the properties loaded onto the bills that the later events receive.
	 * The dotted keys reach rows of the processentry, entryentity, subentryentity and
	 * actentryentity collections.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("audittime");
		e.getFieldKeys().add("canceler");
		e.getFieldKeys().add("canceltime");

		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("processtype");
		e.getFieldKeys().add("ismainprocess");
		e.getFieldKeys().add("bomversion");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("auxproperty");
		e.getFieldKeys().add("materialgroup");
		e.getFieldKeys().add("unit");
		e.getFieldKeys().add("group");
		e.getFieldKeys().add("version");
		e.getFieldKeys().add("routeversion");
		e.getFieldKeys().add("routereplace");
		e.getFieldKeys().add("configcode");
		e.getFieldKeys().add("wbs");

		e.getFieldKeys().add("routereplaceentity");
		e.getFieldKeys().add("routereplaceid");
		e.getFieldKeys().add("routereplacenum");
		e.getFieldKeys().add("routereplacename");

		e.getFieldKeys().add("entryentity.processseq");
		e.getFieldKeys().add("entryentity.processseqname");
		e.getFieldKeys().add("entryentity.processseqtype");
		e.getFieldKeys().add("entryentity.reference");
		e.getFieldKeys().add("entryentity.output");
		e.getFieldKeys().add("entryentity.input");
		e.getFieldKeys().add("entryentity.relation");

		e.getFieldKeys().add("processentry");
		e.getFieldKeys().add("processentry.seq");
		e.getFieldKeys().add("processentry.parent");
		e.getFieldKeys().add("processentry.operationno");
		
		e.getFieldKeys().add("processentry.machiningtype");
		
		e.getFieldKeys().add("processentry.purchaseorg");	
		e.getFieldKeys().add("processentry.productionorg");
		e.getFieldKeys().add("processentry.workcenter");
		e.getFieldKeys().add("processentry.productionworkshop");
		e.getFieldKeys().add("processentry.operation");
		e.getFieldKeys().add("processentry.operationdesc");
		e.getFieldKeys().add("processentry.oprctrlstrategy");
		e.getFieldKeys().add("processentry.upperratio");
		e.getFieldKeys().add("processentry.floorratio");
		e.getFieldKeys().add("processentry.basebatchqty");
		e.getFieldKeys().add("processentry.headqty");
		e.getFieldKeys().add("processentry.headunit");
		e.getFieldKeys().add("processentry.operationqty");
		e.getFieldKeys().add("processentry.operationunit");
		e.getFieldKeys().add("processentry.issplit");
		e.getFieldKeys().add("processentry.splitqty");
		e.getFieldKeys().add("processentry.minworktime");
		e.getFieldKeys().add("processentry.isprocessoverlap");
		e.getFieldKeys().add("processentry.minoverlaptime");
		e.getFieldKeys().add("processentry.overlapqty");
		
		e.getFieldKeys().add("processentry.settlementunit");
		e.getFieldKeys().add("processentry.settlementcoefficient");
		e.getFieldKeys().add("processentry.supplier");
		e.getFieldKeys().add("processentry.entrymaterial");
		e.getFieldKeys().add("processentry.entryvaliddate");
		e.getFieldKeys().add("processentry.entryinvaliddate");
		
		e.getFieldKeys().add("subentryentity");
		e.getFieldKeys().add("subentryentity.resource");
		
		e.getFieldKeys().add("actentryentity");
		e.getFieldKeys().add("actentryentity.processstage");
		e.getFieldKeys().add("actentryentity.standardformula");
		e.getFieldKeys().add("actentryentity.standardformula1");
		e.getFieldKeys().add("actentryentity.baseqty");
		e.getFieldKeys().add("actentryentity.activity");
		
		//重叠数量单位
		e.getFieldKeys().add("processentry.overlapunit");
		e.getFieldKeys().add("processentry.srcopentryid");
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataArray = e.getDataEntities();
		// The request user id is parsed to a long and loaded as a bos_user object once, outside
		// the loop, so every bill in the batch gets the same auditor or canceler.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		DynamicObject userObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(userId), "bos_user");

		for (int i = 0; i < dataArray.length; i++) {
			DynamicObject obj = dataArray[i];
			// The operation key is re-read for each bill, and unmatched keys leave the bill as it
			// is. Unaudit and enable only null out the fields that audit and disable set.
			switch (e.getOperationKey()) {
			case "audit":
				obj.set("auditor", userObj);
				obj.set("audittime", new Date());
				setSrcOpEntryidValue(obj);
				break;
			case "unaudit":
				obj.set("auditor", null);
				obj.set("audittime", null);
				break;
			case "enable":
				obj.set("canceler", null);
				obj.set("canceltime", null);
				break;
			case "disable":
				obj.set("canceler", userObj);
				obj.set("canceltime", new Date());
				break;
			case "save":
			case "submit":
				// Defaults are filled before sorting. sort returns early for eco routes but
				// setValidDateValue does not, so eco routes still get default dates.
				setValidDateValue(obj);			
				sort(obj);
				break;
			default:
				break;
			}
		}
	}
	// 对工序行工序序号重新排序
	private void sort(DynamicObject obj) {
		// Routes of the pdm_ecoroute entity keep their row order and seq values unchanged.
		if (isEcoRoute(obj)) {
			return;
		}
		final DynamicObjectCollection objCol = obj.getDynamicObjectCollection("processentry");
		objCol.sort(new ProcessRouteComparatorImpl());
		// After sorting with ProcessRouteComparatorImpl, seq is rewritten 1..n by position; for
		// example, three rows become seq 1, 2 and 3 whatever their previous values.
		for (int i = 0; i < objCol.size(); i++) {
			objCol.get(i).set("seq", i + 1);
		}
	}
	
	public boolean isEcoRoute( final DynamicObject route ) {
		// The check uses the entity type name of the object, not any field value.
		return "pdm_ecoroute".equals(route.getDataEntityType().getName());
	}
	
	public void setValidDateValue(final DynamicObject obj) {
		final DynamicObjectCollection processentry =obj.getDynamicObjectCollection("processentry");
		final Date currentDate = new Date();
        // All rows filled in this call share the one currentDate and the end date from BomUtils,
        // and dates already present are kept.
        final Date endDate = BomUtils.getEndDate();
 		for (final DynamicObject processEntryDO : processentry) {
			if (processEntryDO.get("entryvaliddate") == null) {
				processEntryDO.set("entryvaliddate", currentDate);

			}
			if (processEntryDO.get("entryinvaliddate")==null) {
				processEntryDO.set("entryinvaliddate", endDate);
			
			}
		}
	}
	
	public void setSrcOpEntryidValue(final DynamicObject obj) {
		final DynamicObjectCollection processentry =obj.getDynamicObjectCollection("processentry");
		
 		for (final DynamicObject processEntryDO : processentry) {
 			// The check is made per row, but a row lacking the property ends the whole method, so
 			// later rows are not visited.
 			if(!processEntryDO.containsProperty("srcopentryid")) {
 				return;
 			}else {
 				Long srcOpEntryId = processEntryDO.getLong("srcopentryid");
 				// Both null and 0 count as unset, and such a row gets its own primary key.
 				// Example: row id 5 with srcopentryid 0 ends with srcopentryid 5.
 				if(srcOpEntryId == null || srcOpEntryId.equals(0L)) {
 					processEntryDO.set("srcopentryid", processEntryDO.getPkValue());
 				}
 			}
		}
	}

	public void onAddValidators( final AddValidatorsEventArgs e) {
		// Order matters here: ProcessRouteSetVersionValueValidator is registered before the base
		// plug-in's validators, and ProcessRouteValidator after them.
		e.addValidator( new ProcessRouteSetVersionValueValidator() );
		super.onAddValidators( e );
		e.addValidator( new ProcessRouteValidator() );
	}
	
}
