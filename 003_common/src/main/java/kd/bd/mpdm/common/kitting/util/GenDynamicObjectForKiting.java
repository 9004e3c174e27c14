/*
 * Builds the preset kitting-analysis records: a condition template copied from a page model, a
 * stock supply policy and a production kitting plan scheme. genkittingAnalysisconDyn copies header
 * fields, multi-select basedata and two entry tables from the model into a new template, gives it
 * a code-rule number and returns it without saving. genStockSupplyPolicyDyn fills a policy for one
 * organization with related storage orgs and all enabled inventory types and statuses, then saves
 * it. genCpsPlanProDyn takes that saved policy, links it in its org entry, and fills demand and
 * supply parameters from resource registration models and data configs found by fixed numbers. It
 * then saves through the save operation and throws KDBizException with the joined messages if the
 * save fails.
 */
package kd.bd.mpdm.common.kitting.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Holds only static helpers and constants, so calls share no state except what they read from and
 * write to the database.
 */
@SuppressWarnings({"rawtypes"})
public class GenDynamicObjectForKiting {

	// 基础资料相关字段
	private static final String CREATEORG = "createorg";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String STATUS = "status";
	private static final String ENABLE = "enable";
	private static final String CTRLSTRATEGY = "ctrlstrategy";
	private static final String CREATOR = "creator";
	private static final String MODIFIER = "modifier";
	private static final String CREATETIME = "createtime";
	private static final String MODIFYTIME = "modifytime";
	private static final String _ID = "_id";
	private static final String MRP_STOCKSUPPLY_POLICY = "mrp_stocksupply_policy";
	private static final String MRP_CPS_PLANPRO = "mrp_cps_planpro";
	private static final String MRP_RESOURCEREGISTER_CF = "mrp_resourceregister_cf";
	private static final String MRP_BILLFIELDTRANSFER = "mrp_billfieldtransfer";
	private static final String MPDM_KITTINGANALYSISCON = "mpdm_kittinganalysiscon";
	private static final String POM_MFTSTOCK = "pom_mftstock";
	private static final String OM_MFTSTOCK = "om_mftstock";
	private static final String PROP_MFTSTOCK = "prop_mftstock";
	// Resource project key passed to every ResManager.loadKDString call in this class, so all
	// localized messages resolve from the same bundle.
	private static final String PROJECT_NAME = "bd-mpdm-common";

	/**
	 * 根据页面数据模型生成齐套分析条件模板动态实体单据对象
	 *
	 * @param model 页面数据模型
	 * @return DynamicObject
	 */
	public static DynamicObject genkittingAnalysisconDyn(IDataModel model) {
		//设置单据状态
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(MPDM_KITTINGANALYSISCON);
		// Status, enable flag and the default flag are fixed constants, not values read from the
		// model; creator, modifier and the two timestamps are copied from the page.
		dyn.set(STATUS, "C");
		dyn.set(CREATOR, model.getValue(CREATOR));
		dyn.set(MODIFIER, model.getValue(MODIFIER));
		dyn.set(ENABLE, "1");
		dyn.set(CREATETIME, model.getValue(CREATETIME));
		dyn.set(MODIFYTIME, model.getValue(MODIFYTIME));
		dyn.set("org", model.getValue("org"));
		dyn.set("cpstype", model.getValue("cpstype"));
		dyn.set("productiondomain", model.getValue("productiondomain"));
		dyn.set("islossrate", model.getValue("islossrate"));
		dyn.set("iskeypart", model.getValue("iskeypart"));
		dyn.set("isreplace", model.getValue("isreplace"));
		dyn.set("isyield", model.getValue("isyield"));
		dyn.set("isreserve", model.getValue("isreserve"));
		dyn.set("releasemode", model.getValue("releasemode"));
		dyn.set("resultreserve", model.getValue("resultreserve"));
		dyn.set("islet", model.getValue("islet"));
		dyn.set("isdefault", "1");
		dyn.set("invstatus", model.getValue("invstatus"));

		dyn.set("invtype", model.getValue("invtype"));
		dyn.set("stocksetup", model.getValue("stocksetup"));
		// Multi-select basedata rows belong to the source entity's type, so each selected value is
		// wrapped in a new row built from the target collection's own type. The list assigned
		// after each loop replaces the direct copy of the same field made above.
		DynamicObjectCollection invstatus = model.getDataEntity().getDynamicObjectCollection("invstatus");
		DynamicObjectCollection invstatusDyns = dyn.getDynamicObjectCollection("invstatus");
		List<DynamicObject> invstatusList = new ArrayList<>(invstatus.size());
		for (DynamicObject invstatu : invstatus) {
			DynamicObject invstatusDyn = new DynamicObject(invstatusDyns.getDynamicObjectType());
			invstatusDyn.set("fbasedataId", invstatu.getDynamicObject("fbasedataid"));
			invstatusList.add(invstatusDyn);
		}
		dyn.set("invstatus", invstatusList);

		DynamicObjectCollection invtypes = model.getDataEntity().getDynamicObjectCollection("invtype");
		DynamicObjectCollection invtypeDyns = dyn.getDynamicObjectCollection("invtype");
		List<DynamicObject> invtypList = new ArrayList<>(invstatus.size());
		for (DynamicObject invtype : invtypes) {
			DynamicObject invtypeDyn = new DynamicObject(invtypeDyns.getDynamicObjectType());
			invtypeDyn.set("fbasedataId", invtype.getDynamicObject("fbasedataid"));
			invtypList.add(invtypeDyn);
		}
		dyn.set("invtype", invtypList);

		// The code rule is resolved per organization, using the model's org id turned into a
		// string by concatenation.
		CodeRuleInfo coderuleinfo = CodeRuleServiceHelper.getCodeRule("mpdm_kittinganalysiscon", dyn, model.getValue("org_id") + "");
		String number = CodeRuleServiceHelper.getNumber(coderuleinfo, dyn);
		// An empty number stops the build with a localized error, so a template is never returned
		// without a number.
		if (StringUtils.isEmpty(number)) {
			throw new KDBizException(ResManager.loadKDString("找不到齐套分析条件模板的编码规则，生成齐套分析条件模板失败。", "GenDynamicObjectForKiting_11", PROJECT_NAME));
		}
		dyn.set(NUMBER, number);

		// The name reuses the generated number.
		dyn.set(NAME, number);
		DynamicObjectCollection supplyscopeentry = model.getEntryEntity("supplyscopeentry");
		// Rows are appended to the new object in source order and renumbered from 1, whatever seq
		// the source rows had; three source rows become seq 1, 2 and 3.
		for (int i = 0; i < supplyscopeentry.size(); i++) {
			DynamicObject entryObj = (DynamicObject) supplyscopeentry.get(i);
			DynamicObject newEntryObj = dyn.getDynamicObjectCollection("supplyscopeentry").addNew();
			newEntryObj.set("kittingoperation", entryObj.get("kittingoperation"));
			newEntryObj.set("datasourceid", entryObj.get("datasourceid"));
			newEntryObj.set("datasourcenumber", entryObj.get("datasourcenumber"));
			newEntryObj.set("supplytype", entryObj.get("supplytype"));
			newEntryObj.set("seq", i + 1);
		}

		DynamicObjectCollection invscopeentity = model.getEntryEntity("invscopeentity");
		for (int i = 0; i < invscopeentity.size(); i++) {
			DynamicObject entryObj = (DynamicObject) invscopeentity.get(i);
			DynamicObject newEntryObj = dyn.getDynamicObjectCollection("invscopeentity").addNew();
			newEntryObj.set("inventoryorg", entryObj.get("inventoryorg"));
			newEntryObj.set("warehouse", entryObj.get("warehouse"));
			newEntryObj.set("location", entryObj.get("location"));
			// The source entry keeps the value in "epriority", but the target entry names the
			// field "priority".
			newEntryObj.set("priority", entryObj.get("epriority"));
			newEntryObj.set("seq", i + 1);
		}
		// The object is returned unsaved; persisting it is left to the caller.
		return dyn;
	}

	/**
	 * 生成库存供应策略动态实体单据对象
	 *
	 * @param orgId 组织id
	 * @return DynamicObject
	 */
	public static DynamicObject genStockSupplyPolicyDyn(Long orgId) {
		// The same org id fills the create org, the use org and the source create org.
		DynamicObject stockSupplyPolicyDyn = BusinessDataServiceHelper.newDynamicObject(MRP_STOCKSUPPLY_POLICY);
		stockSupplyPolicyDyn.set("createorg_id", orgId);
		stockSupplyPolicyDyn.set("org_id", orgId);
		stockSupplyPolicyDyn.set("srccreateorg_id", orgId);
		// The number is fixed, so every call builds a policy with the same number.
		stockSupplyPolicyDyn.set(NUMBER, "YS_QTFX-001");
		stockSupplyPolicyDyn.set(NAME, getStockSupplyPolicyDynName());
		stockSupplyPolicyDyn.set(STATUS, BillStatus.C);
		stockSupplyPolicyDyn.set(ENABLE, "1");
		stockSupplyPolicyDyn.set(CTRLSTRATEGY, "7");
		// One user id and one Date instance serve both the creator and the modifier pairs, so the
		// create and modify times are identical.
		Long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();
		stockSupplyPolicyDyn.set(CREATOR, userId);
		stockSupplyPolicyDyn.set(CREATETIME, date);
		stockSupplyPolicyDyn.set(MODIFIER, userId);
		stockSupplyPolicyDyn.set(MODIFYTIME, date);
		// Each filler only appends rows; an org with no related storage orgs, or no enabled types
		// or statuses, leaves that entry empty rather than failing.
		setValueForOrgSettingEntry(stockSupplyPolicyDyn, orgId);
		setValueForStocksTypeEntry(stockSupplyPolicyDyn);
		setValueForStocksStatusEntry(stockSupplyPolicyDyn);
		stockSupplyPolicyDyn.set("stocksetup",1);
		// 保存
		SaveServiceHelper.save(new DynamicObject[]{stockSupplyPolicyDyn});
		return stockSupplyPolicyDyn;
	}

	/**
	 * 生成齐套分析方案动态实体单据对象
	 *
	 * @param orgId               组织id
	 * @param stockSupplyPolicyDyn 库存供应策略单据对象
	 * @return DynamicObject
	 */
	public static DynamicObject genCpsPlanProDyn(Long orgId, DynamicObject stockSupplyPolicyDyn) {
		DynamicObject cpsPlanproDyn = BusinessDataServiceHelper.newDynamicObject(MRP_CPS_PLANPRO);
		// Create org is set as a loaded bos_org object, while the policy above sets the same role
		// through its id field.
		cpsPlanproDyn.set("createorg", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
		cpsPlanproDyn.set("planoutlook", 999);
		cpsPlanproDyn.set(STATUS, BillStatus.C);
		cpsPlanproDyn.set(ENABLE, "1");
		cpsPlanproDyn.set(CTRLSTRATEGY, "7");
		cpsPlanproDyn.set("cpstype", "B");
		cpsPlanproDyn.set("mftorderdefault", "1");
		// A single org entry links the demand org to the given policy object, so the policy is
		// expected to carry its id from an earlier save.
		DynamicObject orgEntity = cpsPlanproDyn.getDynamicObjectCollection("orgentryentity").addNew();
		orgEntity.set("entrydemandorg", orgId);
		orgEntity.set("entryinvstrategy", stockSupplyPolicyDyn);
		// The demand and supply helpers throw KDBizException when the QT-REQRES or QT-SUPRES model
		// is missing, so a failure there happens before any save.
		setValueForBaseParameter(cpsPlanproDyn);
		setValueForDemandParameter(cpsPlanproDyn);
		setValueForSupplyParameter(cpsPlanproDyn);
		cpsPlanproDyn.set("adjusteffectset", "A");
		cpsPlanproDyn.set("allowleadtime", 999);
		cpsPlanproDyn.set("allowdelaytime", 999);
		cpsPlanproDyn.set("appmode", "A");
		cpsPlanproDyn.set("computemode", "A");
		cpsPlanproDyn.set(NUMBER, "YS_POM_QTFX-001");
		cpsPlanproDyn.set(NAME, ResManager.loadKDString("生产齐套分析方案", "GenDynamicObjectForKiting_5", PROJECT_NAME));
		Long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();
		cpsPlanproDyn.set(CREATOR, userId);
		cpsPlanproDyn.set(CREATETIME, date);
		cpsPlanproDyn.set(MODIFIER, userId);
		cpsPlanproDyn.set(MODIFYTIME, date);
		// 保存
		OperationResult result = SaveServiceHelper.saveOperate(MRP_CPS_PLANPRO, new DynamicObject[] { cpsPlanproDyn },
				OperateOption.create());
		if (!result.isSuccess()) {
			// Every error or validation message is joined with newlines into the %1$s placeholder;
			// two messages "x" and "y" become "x\ny".
			String errMsg = (String) result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
			throw new KDBizException(
					String.format(ResManager.loadKDString("保存齐套分析方案失败：%1$s。", "GenDynamicObjectForKiting_8", PROJECT_NAME),
							errMsg));
		}
		return cpsPlanproDyn;
	}

	/**
	 * 获取库存供应策略单据名称
	 *
	 * @return String
	 */
	private static String getStockSupplyPolicyDynName() {
		return ResManager.loadKDString("预置生产齐套-库存供应策略。", "GenDynamicObjectForKiting_1", PROJECT_NAME);
	}

	/**
	 * 设置库存供应策略单据 统计组织、发料库存单据体字段值
	 *
	 * @param stockSupplyPolicyDyn 库存供应策略单据对象
	 * @param orgId 组织id
	 */
	@SuppressWarnings("unchecked")
	private static void setValueForOrgSettingEntry(DynamicObject stockSupplyPolicyDyn, Long orgId) {
		// Finds the organizations tied to the given org through the named business relation and
		// view types; each one becomes a storage-org row with priority 0 and stock scale 1.
		OrgRelationParam orgRelationParam = new OrgRelationParam();
		orgRelationParam.setOrgId(orgId);
		orgRelationParam.setFromViewType("04");
		orgRelationParam.setDirectViewType("toorg");
		orgRelationParam.setToViewType("05");
		orgRelationParam.setNumber("Production_TO_Inventory_S");

		List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(orgRelationParam);
		for (Long bizRelationOrgId : bizRelationOrgIds) {
			DynamicObject orgEntity = stockSupplyPolicyDyn.getDynamicObjectCollection("entryentity").addNew();
			orgEntity.set("storageorg_id", bizRelationOrgId);
			orgEntity.set("priority", 0);
			orgEntity.set("stockscale", BigDecimal.ONE);
		}
	}

	/**
	 * 设置库存供应策略单据   存货类型 单据体字段值
	 *
	 * @param stockSupplyPolicyDyn 库存供应策略单据对象
	 */
	private static void setValueForStocksTypeEntry(DynamicObject stockSupplyPolicyDyn) {
		// Only the ids of enabled inventory types are queried; each result row is set directly as
		// the basedata value, and every row is marked "1".
		DynamicObjectCollection invtypes = QueryServiceHelper.query("bd_invtype", "id",
				new QFilter(ENABLE, "=", "1").toArray());
		for (DynamicObject invtype : invtypes) {
			DynamicObject stockstypeEntity = stockSupplyPolicyDyn.getDynamicObjectCollection("stockstypeentity").addNew();
			stockstypeEntity.set("stocktype", invtype);
			stockstypeEntity.set("ismrp", "1");
		}
	}

	/**
	 * 设置库存供应策略单据   存货状态 单据体字段值
	 *
	 * @param stockSupplyPolicyDyn 库存供应策略单据对象
	 */
	private static void setValueForStocksStatusEntry(DynamicObject stockSupplyPolicyDyn) {
		// Same pattern for enabled inventory statuses, written into the second entry with its own
		// field names.
		DynamicObjectCollection invstatus = QueryServiceHelper.query("bd_invstatus", "id",
				new QFilter(ENABLE, "=", "1").toArray());
		for (DynamicObject invstatu : invstatus) {
			DynamicObject invstatusEntity = stockSupplyPolicyDyn.getDynamicObjectCollection("entryentity2").addNew();
			invstatusEntity.set("stocktype1", invstatu);
			invstatusEntity.set("ismrp1", "1");
		}
	}

	/**
	 * 设置齐套分析方案单据  基础参数页签字段值
	 *
	 * @param cpsPlanproDyn 齐套分析方案单据对象
	 */
	private static void setValueForBaseParameter(DynamicObject cpsPlanproDyn) {
		cpsPlanproDyn.set("iskeypart", "1");
		cpsPlanproDyn.set("islossrate", "1");
		cpsPlanproDyn.set("isyield", "1");
		cpsPlanproDyn.set("isreplace", "0");
		cpsPlanproDyn.set("islet", "0");
		cpsPlanproDyn.set("isreserve", "0");
		cpsPlanproDyn.set("releasemode", "0");
		cpsPlanproDyn.set("resultreserve", "B");
	}

	/**
	 * 设置齐套分析方案单据  需求基础页签字段值
	 *
	 * @param cpsPlanproDyn 齐套分析方案单据对象
	 */
	private static void setValueForDemandParameter(DynamicObject cpsPlanproDyn) {
		// Only the demand model is checked for null; the two field-transfer lookups below are set
		// as returned, so a missing record leaves those fields unfilled.
		DynamicObject demandmodelDyn = getDynamicObjectByNumber(MRP_RESOURCEREGISTER_CF, "QT-REQRES");
		if (demandmodelDyn == null) {
			throw new KDBizException(ResManager.loadKDString("不存在编码为QT-REQRES的资源注册模型。", "GenDynamicObjectForKiting_6", PROJECT_NAME));
		}
		cpsPlanproDyn.set("demandmodel", demandmodelDyn);
		cpsPlanproDyn.set("relativetransfer", getDynamicObjectByNumber(MRP_BILLFIELDTRANSFER, "QT-REQ-SUP"));
		cpsPlanproDyn.set("wipbillfields", getDynamicObjectByNumber("mrp_billfieldtransfer", "QT-SUP-REQ"));
		cpsPlanproDyn.set("outofdate", "1");
		setValueForDemandEntry(cpsPlanproDyn);
	}

	/**
	 * 设置齐套分析方案单据  需求基础页签分录字段值
	 *
	 * @param cpsPlanproDyn 齐套分析方案单据对象
	 */
	private static void setValueForDemandEntry(DynamicObject cpsPlanproDyn) {
		// One demand entry row is added per data config in the QT-REQRES group, in number order.
		DynamicObjectCollection resourceDataConfigs = getResourceDataConfigsByNumber("QT-REQRES");
		for (DynamicObject resourceDataConfig : resourceDataConfigs) {
			DynamicObject newEntryObj = cpsPlanproDyn.getDynamicObjectCollection("entryentity").addNew();
			newEntryObj.set("resourceregister", resourceDataConfig.get("id"));
			String srcbillid = resourceDataConfig.getString("srcbillid");
			newEntryObj.set("entrydemandsrc", srcbillid);
			// The flag is "1" only when the source bill id matches one of the three manufacturing
			// stock entities, ignoring case. For example "POM_MFTSTOCK" gives "1", any other id
			// gives "0", and a null id also gives "0" because equalsIgnoreCase returns false for
			// null.
			if (!POM_MFTSTOCK.equalsIgnoreCase(srcbillid) && !OM_MFTSTOCK.equalsIgnoreCase(srcbillid)
					&& !PROP_MFTSTOCK.equalsIgnoreCase(srcbillid)) {
				newEntryObj.set("entryismrpoperat", "0");
			} else {
				newEntryObj.set("entryismrpoperat", "1");
			}
		}
	}

	/**
	 * 设置齐套分析方案单据  供应基础页签字段值
	 *
	 * @param cpsPlanproDyn 齐套分析方案单据对象
	 */
	private static void setValueForSupplyParameter(DynamicObject cpsPlanproDyn) {
		DynamicObject demandmodelDyn = getDynamicObjectByNumber(MRP_RESOURCEREGISTER_CF, "QT-SUPRES");
		if (demandmodelDyn == null) {
			throw new KDBizException(ResManager.loadKDString("不存在编码为QT-SUPRES的资源注册模型。", "GenDynamicObjectForKiting_7", PROJECT_NAME));
		}
		cpsPlanproDyn.set("supplymodel", demandmodelDyn);
		cpsPlanproDyn.set("scoutofdate", "1");
		setValueForSupplyEntry(cpsPlanproDyn);
	}

	/**
	 * 设置齐套分析方案单据  供应基础页签分录字段值
	 *
	 * @param cpsPlanproDyn 齐套分析方案单据对象
	 */
	private static void setValueForSupplyEntry(DynamicObject cpsPlanproDyn) {
		// Every supply source row is flagged "1", with no filtering by source bill.
		DynamicObjectCollection resourceDataConfigs = getResourceDataConfigsByNumber("QT-SUPRES");
		for (DynamicObject resourceDataConfig : resourceDataConfigs) {
			DynamicObject newEntryObj = cpsPlanproDyn.getDynamicObjectCollection("scentryentity").addNew();
			newEntryObj.set("resourceregisters", resourceDataConfig.get("id"));
			newEntryObj.set("entrysupplyres", resourceDataConfig.getString("srcbillid"));
			newEntryObj.set("entryisscmrpoperat", "1");
		}
	}

	/**
	 * 根据编码获取资源数据配置单据集合
	 *
	 * @param number 编码
	 * @return DynamicObjectCollection
	 */
	private static DynamicObjectCollection getResourceDataConfigsByNumber(String number) {
		// Selects each config's id and its field transfer's source bill id, aliased srcbillid,
		// filtered by config group number and ordered by number so entry order is stable.
		return QueryServiceHelper.query("mrp_resource_dataconfig",
				"id,billfieldtransfer.srcbill.id srcbillid", new QFilter("cgnumber.number", "=", number)
						.toArray(),
				NUMBER);
	}

	/**
	 * 根据编码获取指定动态单据对象
	 *
	 * @param entityName  单据实体标识
	 * @param number 编码
	 * @return DynamicObject
	 */
	private static DynamicObject getDynamicObjectByNumber(String entityName, String number) {
		// Returns the single record with this number, or null when none is found; callers decide
		// whether null is fatal.
		return BusinessDataServiceHelper.loadSingle(entityName, new QFilter(NUMBER, "=", number).toArray());
	}

}
