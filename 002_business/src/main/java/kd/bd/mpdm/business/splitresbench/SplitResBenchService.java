/*
 * Helper routines for the split/restructure bench forms. They convert a base quantity into the
 * material's second unit and write it to an entry row, and open the lot master selection form for
 * the current entry row when the lot master parameter is on. They also map logical field keys to
 * the field names of the split side or the "beforesegmentrestruc" side, and decide whether a
 * transaction type allows a process route. The rest check a department against an organization's
 * production departments and create an auxiliary-property flex value for a material. All methods
 * are static and share only the two constants; queryProduceDeptBoolean builds on
 * queryProduceDeptList.
 */
package kd.bd.mpdm.business.splitresbench;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.SystemCallParamHelper;
import kd.bd.mpdm.common.enums.UnitConvertDirEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.property.FlexProp;
import kd.bos.flex.FlexService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class SplitResBenchService {

	private static final String ENABLE_LOT_MAIN_FILE = "INV0003"; // 是否启用批号主档
	private static final String SELECTLOT = "mpdm_selectlot"; // 选择批号主档界面标识

	/**
	 * 按物料的单位换算方向计算辅助单位数量并回写到分录
	 */
	public static BigDecimal changeUntAndQty(DynamicObject entry, DynamicObject material, DynamicObject auxptyUnit,
			String baseQtyFiledName, String baseUnitFiledName, String qtyUnit2ndFiledName) {
		// Stays null when material is null or when its conversion direction is neither of the two
		// converting values. In that case the entry is not written and null is returned.
		BigDecimal qtyUnit2nd = null;
		if(null != material) {
			StringBuilder spBuilder = new StringBuilder();
			// The passed material may be a partial object. If it lacks auxptyunit or
			// unitconvertdir, the full material is reloaded from the cache by its primary key
			// before those fields are read.
			if (!material.containsProperty("auxptyunit")) {
				spBuilder.append("auxptyunit");
			}
			if (!material.containsProperty("unitconvertdir")) {
				if (spBuilder.length() > 0) {
					spBuilder.append(",");
				}
				spBuilder.append("unitconvertdir");
			}
			if (spBuilder.length() > 0) {
				material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
			}
			String unitConvertDir = material.getString("unitconvertdir");
			boolean isConvert = UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
					|| UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
			if (isConvert) {
				BigDecimal baseQty = entry.getBigDecimal(baseQtyFiledName);
				DynamicObject baseUnit = entry.getDynamicObject(baseUnitFiledName);
				// A zero base quantity short-circuits: the second-unit field is set to zero and
				// zero is returned without calling the converter.
				if (BigDecimal.ZERO.compareTo(baseQty) == 0) {
					entry.set(qtyUnit2ndFiledName, BigDecimal.ZERO);
					return BigDecimal.ZERO;
				}
				// The entry's base unit and quantity, together with the auxptyUnit argument, go to
				// the converter. Its result is both written to the entry and returned.
				qtyUnit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, auxptyUnit);
				entry.set(qtyUnit2ndFiledName, qtyUnit2nd);
			}
		}
		return qtyUnit2nd;
	}

	/**
	 * 跳转批号主档
	 */
	public static void showPageLotMainfileList(IFormPlugin form, IFormView view, IDataModel model, String entityNum,
			String batchNo) {

		// When the parameter is off, only a tip notification is shown.
		if (isUseLotMainFile()) {
			DynamicObject bill = model.getDataEntity();
			int rowIndex = model.getEntryCurrentRowIndex(entityNum);
			DynamicObject selectEntry = model.getEntryRowEntity(entityNum, rowIndex);
			// Field path in "entry.field" form; for example, entityNum "entryentity" and batchNo
			// "lot" give "entryentity.lot". It is used for the config lookup, the filter lookup
			// and as a form parameter.
			String lotnumField = entityNum + "." + batchNo;

			String billtype = bill.getDataEntityType().getName();

			// 获取模型的单据映射配置
			Set<DynamicObject> cfgDynamicObject = (Set<DynamicObject>) DispatchServiceHelper.invokeBizService("mpscmm",
					"mscommon", "LotMainFileService", "getLotMainFileBillConfigByBillAndLotNum",
					new Object[] { billtype, selectEntry.getDataEntityType().getName(), bill, lotnumField });

			// With no mapping for this bill type and entry, nothing is opened and no message is
			// shown.
			if (cfgDynamicObject == null || cfgDynamicObject.size() == 0) {
				return;
			}

			// 获取批号ID对应的字段,只取第一条配置
			String lotidfield = new ArrayList<DynamicObject>(cfgDynamicObject).get(0).getString("lotidfield");

			// 只显示用户有权限的物料对应的批号主档
			QFilter filter = (QFilter) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
					"LotMainFileService", "getLotMainfFileFilterByLotnum", new Object[] { bill, selectEntry, lotnumField });

			// The selection form gets its form id, the lot id field taken from the first
			// configuration in the set's iteration order, the field path, and the filter as a
			// serialized string (null when the service returned no filter).
			Map<String, Object> paramMap = new HashMap<String, Object>(16);

			paramMap.put("formId", SELECTLOT);
			paramMap.put("lotidfield", lotidfield);
			paramMap.put("lotnumField", lotnumField);
			paramMap.put("filter", filter != null ? filter.toSerializedString() : null);
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("showdata", "1");
			// The callback is keyed by SELECTLOT, so the calling plugin can recognise this form's
			// close event when the modal form returns.
			showParameter.setCloseCallBack(new CloseCallBack(form, SELECTLOT));
			view.showForm(showParameter);

		} else {
			view.showTipNotification(ResManager.loadKDString("未启用批号主档。", "MftOrderSelectLotMain_0", "bd-mpdm-business"));
		}

	}

	/**
	 * 判断是否启用批号主档
	 */
	public static boolean isUseLotMainFile() {
		// Reads the application-level parameter identified by ENABLE_LOT_MAIN_FILE from
		// "sbs_scmcapplevelparam".
		return SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", ENABLE_LOT_MAIN_FILE);
	}

	/**
	 * 根据类型获取要更改的字段集合
	 * 
	 * @param entityName entityName
	 * @return 要更改的字段集合
	 */
	public static Map<String, String> getChangeFields(String entityName) {
		// The same sixteen logical keys are always returned. By default each names a split-side
		// field with the "split" prefix.
		Map<String, String> changeFields = new HashMap<String, String>(16);

		changeFields.put("orgKey", "org");
		changeFields.put("masteridKey", "splitmftmaster");
		changeFields.put("materialKey", "splitmaterial");
		changeFields.put("unitKey", "splitunit");
		changeFields.put("baseunitKey", "splitbaseunit");
		changeFields.put("auxptyunitKey", "splitauxptyunit");
		changeFields.put("auxpropertyKey", "splitauxproperty");
		changeFields.put("producedeptKey", "splitproducedept");
		changeFields.put("transactiontypeKey", "splittransactiontype");
		changeFields.put("requiretypeKey", "splitrequiretype");
		changeFields.put("wbsKey", "splitwbs");
		changeFields.put("processRouteKey", "splitprocessroute");
		changeFields.put("bomKey", "splitbomid");
		changeFields.put("bomtimeKey", "splitexpendbomtime");
		changeFields.put("manuversionKey", "splitmanuversion");

		changeFields.put("configuredcodeKey", "splitconfiguredcode");
		// For "beforesegmentrestruc", every key except orgKey is overwritten with the unprefixed
		// order field; for example, bomKey becomes "bomid" instead of "splitbomid". Any other
		// entityName, including null, gets the split-side names.
		if ("beforesegmentrestruc".equals(entityName)) {
			changeFields.put("masteridKey", "material");
			changeFields.put("materialKey", "mftmaterial");
			changeFields.put("unitKey", "unit");
			changeFields.put("baseunitKey", "baseunit");
			changeFields.put("auxptyunitKey", "auxptyunit");
			changeFields.put("auxpropertyKey", "auxproperty");
			changeFields.put("producedeptKey", "orderproducedept");
			changeFields.put("transactiontypeKey", "transactiontype");
			changeFields.put("requiretypeKey", "requiretype");
			changeFields.put("wbsKey", "wbs");
			changeFields.put("processRouteKey", "processroute");
			changeFields.put("bomKey", "bomid");
			changeFields.put("bomtimeKey", "expendbomtime");
			changeFields.put("manuversionKey", "manuversion");
			changeFields.put("configuredcodeKey", "configuredcode");
		}

		return changeFields;
	}

	/**
	 * 校验工艺路线是否可启用
	 * 
	 * @param transactiontype 业务类型
	 * @return 工艺路线是否可以启用 true可启用,false不可启用
	 */
	public static boolean checkProcessRoute(DynamicObject transactiontype) {
		// A null transaction type yields false. isproceduremust is read only when the object
		// carries that property, so objects loaded without it are judged by isprocedure alone.
		if (transactiontype != null) {
			boolean isprocedure = transactiontype.getBoolean("isprocedure");
			boolean isproceduremust = transactiontype.containsProperty("isproceduremust")
					&& transactiontype.getBoolean("isproceduremust");

			if (isprocedure || isproceduremust) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 校验部门是否在组织的生产部门范围内
	 * 
	 * @param depId
	 *            部门id
	 * @param org
	 *            组织
	 * @return true在范围内, false不在范围内
	 */
	public static boolean queryProduceDeptBoolean(Long depId, DynamicObject org) {
		Long orgId = 0L;
		if (org != null) {
			orgId = (Long) org.getPkValue();
		}
		Set<Long> idSet = queryProduceDeptList(org);

		// An empty scope gives false outright; otherwise the result is plain membership of depId
		// in the scope.
		if (idSet.isEmpty()) {
			return false;
		}
		return idSet.contains(depId);
	}

	/**
	 * 查询生产部门范围
	 * 
	 * @param org
	 *            组织
	 * @return set生产部门范围
	 */
	public static Set<Long> queryProduceDeptList(DynamicObject org) {
		Long orgId = 0L;
		if (org != null) {
			// Without an organization, the id 0 is passed to the lookup.
			orgId = (Long) org.getPkValue();
		}
		Set<Long> idSet = new HashSet<Long>(16);

		// The organizations returned by OrgUnitServiceHelper.getAllToOrg for orgId and the two
		// codes shown are copied into a new HashSet, which is returned.
		idSet = Sets.newHashSet(
				OrgUnitServiceHelper.getAllToOrg("15", "01", orgId));
		return idSet;
	}

	/**
	 * propertyName must name a FlexProp on entityType, or the cast fails. Its flex type id and the
	 * flex properties the material may use select the flex entity type under pom_mftorder's
	 * auxproperty. A new dimension object of that type is saved through FlexService, and the saved
	 * id plus the values serialized to JSON are set on a fresh instance of the property's complex
	 * type.
	 */
	public static DynamicObject getAuxProperty(MainEntityType entityType,
			DynamicObject material, String propertyName) {
		FlexProp flexFieldProperty = (FlexProp) entityType.findProperty(propertyName);
		// 根据辅助属性扩展表头,找出对应的辅助属性类型ID
		int flexTypeId = flexFieldProperty.getFlexTypeId();
		// 获取物料可用的辅助属性id列表
		List<Long> flexPropertyIds = FlexService.getBaseUseFlexProperties("bd_material",
				material.getPkValue(), "auxpty");

		// 获取基础辅助属性数据类型
		FlexEntityType flexFieldEntityType = FlexEntityMetaUtils
				.getBasedataPropFlexEntityType("pom_mftorder", "auxproperty", flexTypeId, flexPropertyIds);
		// The dimension object is created new, and none of its fields are set before it is saved.
		DynamicObject flexFieldVal = new DynamicObject(flexFieldEntityType);
		FlexEntireData flexEntireData = new FlexEntireData();
		// 设置维度数据
		flexEntireData.setFlexData(flexFieldEntityType, flexFieldVal);
		// The id returned by the save is what links the returned flexObject to the stored
		// dimension data.
		long id = FlexService.saveFlexData(flexFieldEntityType, flexEntireData);
		// 创建弹性字段类型实例
		DynamicObject flexObject = (DynamicObject) flexFieldProperty.getComplexType().createInstance();
		// 设置flexObject 中的id与保存的维度数据id一致
		flexObject.set("id", id);
		// 获取维度数据中的辅助属性值
		Map<String, Object> values = flexEntireData.getFlexValue();
		// 设置flexObject 中的辅助属性值
		flexObject.set("value", SerializationUtils.toJsonString(values));
		// The object is returned without being attached to any entry or bill.
		return flexObject;
	}
}
