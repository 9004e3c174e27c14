/*
 * Blocks unauditing of a production or outsourcing process route when its accounting organization
 * has process costing enabled and any of its operation entries is already referenced by an issue,
 * return, supplement, receipt or return-to-stock bill. validate sends each route to
 * checkIsProcessCost. That method resolves the accounting organization through
 * getSettleOrgIdByMftOrg and asks the cost accounting service "macc"/"cad" for that organization's
 * settings as of now. It then runs one existence query per bill kind. preparePropertys makes sure
 * the organization and operation entries are loaded first, and all hits for one route are joined
 * into a single error message.
 */
package kd.bd.mpdm.opplugin.manuftech.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ProcessCostValidator extends AbstractValidator {
	/**
	 * The two arrays are parallel: index 0 to 4 hold issue, return, supplement, receipt and
	 * return-to-stock bills in that order, so checkIsProcessCost picks one array and pairs each
	 * index with a fixed message.
	 */
	private static final String [] mftBills = {"im_mdc_mftproorder","im_mdc_mftreturnorder","im_mdc_mftfeedorder","im_mdc_mftmanuinbill","im_mdc_mftreturnbill"};
	private static final String [] propBills = {"im_mdc_propproorder","im_mdc_propmftreturnorder","im_mdc_propfeedorder","im_mdc_propmanuinbill","im_mdc_propreturnbill"};
	/**
	 * Maps each bill entity to the one bill type number the existence query filters on; bills of
	 * that entity with any other bill type are not counted as references.
	 */
	private static final Map<String, String> entityTypeKeyMap = new HashMap(16);
	
	static{
		entityTypeKeyMap.put("im_mdc_mftmanuinbill", "im_mdc_mftmanuinbill_BT_S");
		entityTypeKeyMap.put("im_mdc_mftreturnbill", "im_mdc_mftreturnbill_BT_S");
		entityTypeKeyMap.put("im_mdc_mftproorder", "im_mdc_mftproorder_BT_S");
		entityTypeKeyMap.put("im_mdc_mftfeedorder", "im_mdc_mftfeedorder_BT_R");
		entityTypeKeyMap.put("im_mdc_mftreturnorder", "im_mdc_mftreturnorder_BT_S_R");
		entityTypeKeyMap.put("im_mdc_propmanuinbill", "im_mdc_propmanuinbill_BT_S");
		entityTypeKeyMap.put("im_mdc_propreturnbill", "im_mdc_propreturnbill_BT_S");
		entityTypeKeyMap.put("im_mdc_propproorder", "im_mdc_propmftproorder_BT_S");
		entityTypeKeyMap.put("im_mdc_propfeedorder", "im_mdc_mftfeedorder_BT_P");
		entityTypeKeyMap.put("im_mdc_propmftreturnorder", "im_mdc_propmftreturnorder_BT_S");
	}
	@Override
	public Set<String> preparePropertys(){
		Set<String> selectors = new HashSet(4);
		String entityName = getValidateContext().getBillEntityType().getName();
		// Only the two route entities need extra fields; any other entity gets an empty set.
		switch (entityName) {
		case "prop_manftech":
		case "sfc_manftech":
			selectors.add("org");
			selectors.add("oprentryentity");
			selectors.add("oprentryentity.entrybillno");
			break;

		default:
			break;
		}
		
		
		return selectors;
	}
	
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String entityName = dataEntity.getDataEntityType().getName();
			// Other entity types pass without any check.
			switch (entityName) {
			case "prop_manftech":
			case "sfc_manftech":
				this.checkIsProcessCost(entityName,extendedDataEntity);
				break;
			default:
				break;
			}
		}
		
	}
	
	
	/**
	 * 是否是工序成本
	 * @param entityType
	 */
	private void checkIsProcessCost(String entityType,ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		Long settleOrgId = this.getSettleOrgIdByMftOrg(org.getLong("id"));
		Map<String, Date> bizDateParam = new HashMap<>(4);
		// The current time is used as the business date, so the process-costing setting is read as
		// of today rather than the route's own dates.
		Date date = new Date();
		bizDateParam.put("bizdate", date);
		Map<String,Object> resultInfo= (Map<String,Object>) DispatchServiceHelper.invokeBizService("macc", "cad","BaseInfoService","getBaseInfo", new Object[]{settleOrgId,bizDateParam});
		// Any result other than "success" skips the check, so the route passes.
		if("success".equals(resultInfo.get("msg"))) {
			boolean isProcessCost = (boolean) resultInfo.get("curOrgStartProcess");
			if(isProcessCost && ("sfc_manftech".equals(entityType) || "prop_manftech".equals(entityType))) {
				/*
				 * 核算组织启用“核算工序成本”参数时，工序分录已被领料、退料、补料、入库、退库单据引用的工艺路线不允许反审核
				 */
				DynamicObjectCollection oprs = dataEntity.getDynamicObjectCollection("oprentryentity");
				// Ids of every operation entry on the route; each query matches bill entries whose
				// manftechentryid is among them.
				long [] ids = oprs.stream().mapToLong(oprEntry -> oprEntry.getLong("id")).toArray();
				StringBuilder sb = new StringBuilder();
				String [] billTypes;
				if("sfc_manftech".equals(entityType)) {	
					//生产工艺路线
					billTypes = mftBills;
				}else {
					//委外工艺路线
					billTypes = propBills;
				}
				// Example: for sfc_manftech, qFilter1 requires bill type im_mdc_mftproorder_BT_S
				// and is queried against im_mdc_mftproorder at the first existence check.
				QFilter qFilter1 = new QFilter("billentry.manftechentryid","in",ids).and(new QFilter("billtype.number","=",entityTypeKeyMap.get(billTypes[0])));
				QFilter qFilter2 = new QFilter("billentry.manftechentryid","in",ids).and(new QFilter("billtype.number","=",entityTypeKeyMap.get(billTypes[1])));
				QFilter qFilter3 = new QFilter("billentry.manftechentryid","in",ids).and(new QFilter("billtype.number","=",entityTypeKeyMap.get(billTypes[2])));
				QFilter qFilter4 = new QFilter("billentry.manftechentryid","in",ids).and(new QFilter("billtype.number","=",entityTypeKeyMap.get(billTypes[3])));
				QFilter qFilter5 = new QFilter("billentry.manftechentryid","in",ids).and(new QFilter("billtype.number","=",entityTypeKeyMap.get(billTypes[4])));
				
				// The five checks run independently instead of stopping at the first hit, so one
				// message can name several bill kinds, each on its own line.
				if(QueryServiceHelper.exists(billTypes[0], qFilter1.toArray())) {
					sb.append(ResManager.loadKDString("当前核算组织已启用“核算工序成本”参数，工序计划分录行已发生领料，不允许反审核。",
							"ProcessCostValidator_0", "bd-mpdm-opplugin"))
							.append('\n');
				}
				if(QueryServiceHelper.exists(billTypes[1], qFilter2.toArray())) {
					sb.append(ResManager.loadKDString("当前核算组织已启用“核算工序成本”参数，工序计划分录行已发生退料，不允许反审核。",
							"ProcessCostValidator_1", "bd-mpdm-opplugin"))
							.append('\n');
				}
				if(QueryServiceHelper.exists(billTypes[2], qFilter3.toArray())) {
					sb.append(ResManager.loadKDString("当前核算组织已启用“核算工序成本”参数，工序计划分录行已发生补料，不允许反审核。",
							"ProcessCostValidator_2", "bd-mpdm-opplugin"))
							.append('\n');
				}
				if(QueryServiceHelper.exists(billTypes[3], qFilter4.toArray())) {
					sb.append(ResManager.loadKDString("当前核算组织已启用“核算工序成本”参数，工序计划分录行已发生入库，不允许反审核。",
							"ProcessCostValidator_3", "bd-mpdm-opplugin"))
							.append('\n');
				}
				if(QueryServiceHelper.exists(billTypes[4], qFilter5.toArray())) {
					sb.append(ResManager.loadKDString("当前核算组织已启用“核算工序成本”参数，工序计划分录行已发生退库，不允许反审核。",
							"ProcessCostValidator_4", "bd-mpdm-opplugin"))
							.append('\n');
				}
				
				// When no referencing bill is found, nothing is recorded and the unaudit goes
				// ahead.
				if(sb.length()>0) {
					addErrorMessage(extendedDataEntity, sb.toString());
				}
			}
		}
	}
	
	@Override
	public void addErrorMessage(ExtendedDataEntity extendedDataEntity, String message) {
		super.addErrorMessage(extendedDataEntity, message);
	}
	
	/**
	 * Returns the organization itself when it is flagged fisaccounting, otherwise the company that
	 * OrgUnitServiceHelper reports for it, or 0 when no company is found; e.g. a non-accounting
	 * org whose company has id 1 yields 1.
	 */
	public Long getSettleOrgIdByMftOrg(long mftOrg) {
		// 获取生产组织
		DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(mftOrg,
				"bos_org");

		// 获取核算使用组织
		Long settleOrgId = 0L;

		// 若生产组织是核算组织，则把生产组织带入核算使用组织
		if (dyOrg.getBoolean("fisaccounting")) {
			settleOrgId = dyOrg.getLong("id");
		} else {
			// 否则取该组织对应的公司
			Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, false, true);
			settleOrgId = (Long) (map == null || map.isEmpty() ? 0L : map.get("id"));
		}
		return settleOrgId;
	}

}
