/*
 * Works out which trace dimensions a manufacturing strategy controls and applies them, either by
 * copying trace fields between entries or by refreshing configured form fields. getTraceWay reads
 * the strategy's traceway multi-select from the cache and maps three base-data numbers to flags
 * for track number, project and WBS. A missing strategy or configuration counts as controlling all
 * three. setTraceInfo uses those flags to choose which fields to copy, and updateRequireType
 * refreshes the view fields listed in bd_manustrconfig for the current bill.
 */
package kd.bd.mpdm.common.business;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class RequireTypeUtil {

	private static final Log log = LogFactory.getLog(RequireTypeUtil.class);

	public static final String BD_REQUIRETYPE = "bd_requiretype";

	public static final String TRACEWAY = "traceway";

	/**
	 * 根据制造策略 查询需求追溯跟踪 控制维度
	 *
	 * @param requireType:制造策略 entrytracknumber:是否输出跟踪号 entrybdproject:是否输出项目 entrywbs:是否输出WBS
	 *                                                  若前面三者为true 说明配置中有该追溯跟踪
	 */
	public static Map<String, Boolean> getTraceWay(Object requireType) {
		// Always returns the three keys entrytracknumber, entrybdproject and entrywbs, so
		// setTraceInfo can unbox them directly.
		Map<String, Boolean> result = new HashMap<>(16);
		// 默认全部为true
		if (requireType == null) {
			result.put("entrytracknumber", Boolean.TRUE);
			result.put("entrybdproject", Boolean.TRUE);
			result.put("entrywbs", Boolean.TRUE);
			return result;
		}
		// 默认全部为false
		result.put("entrytracknumber", Boolean.FALSE);
		result.put("entrybdproject", Boolean.FALSE);
		result.put("entrywbs", Boolean.FALSE);
		// Stays null for any argument type other than DynamicObject or Long, which falls into the
		// all-true branch below.
		DynamicObject newRequireType = null;
		if (requireType instanceof DynamicObject) {
			DynamicObject requireTypeObj = (DynamicObject) requireType;
			// Loaded from the cache with only the traceway property selected.
			newRequireType = BusinessDataServiceHelper.loadSingleFromCache(requireTypeObj.getPkValue(), BD_REQUIRETYPE,
					TRACEWAY);
		} else if (requireType instanceof Long) {
			newRequireType = BusinessDataServiceHelper.loadSingleFromCache(requireType, BD_REQUIRETYPE, TRACEWAY);
		}
		// 基础资料为空的话，按都控制处理
		if (null == newRequireType || null == newRequireType.get(TRACEWAY)) {
			result.put("entrytracknumber", Boolean.TRUE);
			result.put("entrybdproject", Boolean.TRUE);
			result.put("entrywbs", Boolean.TRUE);
		} else {
			Object sourceData = newRequireType.get(TRACEWAY);
			// A traceway value that is not a multi-select collection, or an empty one, leaves all
			// three flags false.
			if (sourceData instanceof MulBasedataDynamicObjectCollection) {
				MulBasedataDynamicObjectCollection sourceColl = (MulBasedataDynamicObjectCollection) sourceData;
				if (!sourceColl.isEmpty()) {
					for (int i = 0; i < sourceColl.size(); i++) {
						DynamicObject dy = sourceColl.get(i);
						DynamicObject basedata = dy.getDynamicObject("fbasedataid");
						String number = basedata.getString("number");
						// Numbers outside the three listed codes are ignored, and each listed code
						// switches on exactly one flag.
						switch (number) {
							case "GZ001":
								result.put("entrytracknumber", Boolean.TRUE);
								break;
							case "GZ002":
								result.put("entrybdproject", Boolean.TRUE);
								break;
							case "GZ008":
								result.put("entrywbs", Boolean.TRUE);
								break;
							default:
								break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 按追溯跟踪维度复制跟踪号、项目、WBS
	 */
	public static void setTraceInfo(DynamicObject stockEntry, DynamicObject orderEntry) {
		// 获取控制的信息项
		Map<String, Boolean> traceWay = getTraceWay(stockEntry.get("entryrequiretype"));
		if (traceWay.get("entrytracknumber")) {
			CommonUtils.copyPropValue(stockEntry, orderEntry, "entrytracknumber", "tracknumber");
		}
		if (traceWay.get("entrybdproject")) {
			// The project flag fills both bdproject and project on the order entry.
			CommonUtils.copyPropValue(stockEntry, orderEntry, "entrybdproject", "bdproject");
			CommonUtils.copyPropValue(stockEntry, orderEntry, "entrybdproject", "project");
		}
		if (traceWay.get("entrywbs")) {
			CommonUtils.copyPropValue(stockEntry, orderEntry, "entrywbs", "wbs");
		}
	}

	/**
	 * 根据bd_manustrconfig 控制信息项 控制界面
	 *
	 * @param model 模型
	 * @param view  界面
	 */
	public static void updateRequireType(IDataModel model, IFormView view) {
		if(model == null || view ==null){
			return;
		}
		// Exceptions are logged at info level with the bill entity name and swallowed, so a bad
		// configuration does not break the form.
		try {
			updateViewRequireType(model, view);
		} catch (Exception e) {
			log.info("请检查制造策略维度配置：" + model.getDataEntityType().getName());
		}

	}


	private static void updateViewRequireType(IDataModel model, IFormView view) {
		String billEntityName = model.getDataEntityType().getName();
		DynamicObject dataEntity = model.getDataEntity();
		// Only enabled configurations in status C for this bill entity and the fixed dimension id
		// are read, and each result row is one configured field path.
		QFilter qFilter = new QFilter("enable", "=", "1");
		qFilter.and("status", "=", "C");
		qFilter.and("entryentity.billentity", "=", billEntityName);
		qFilter.and("entryentity.subentryentity.dimension", "=", 2071880066375110656L);
		DynamicObjectCollection manuStrConfigs = QueryServiceHelper.query("bd_manustrconfig", "entryentity.subentryentity.field", qFilter.toArray());
		for (DynamicObject manuStrConfig : manuStrConfigs) {
			String updateFiled = manuStrConfig.getString("entryentity.subentryentity.field");
			// The number of dotted segments sets the refresh scope. With two, the first segment is
			// refreshed as one field. With three, the first names an entry and the second is
			// refreshed on every row, so x.y.z over 3 rows makes 3 calls. With four, the third is
			// refreshed on every sub-entry row j of every entry row i. Other lengths are ignored.
			String[] split = updateFiled.split("\\.");
			switch (split.length) {
				case 2:
					view.updateView(split[0]);
					break;
				case 3:
					DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(split[0]);
					for (int i = 0; i < entryEntity.size(); i++) {
						view.updateView(split[1], i);
					}
					break;
				case 4:
					DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection(split[0]);
					for (int i = 0; i < entryEntities.size(); i++) {
						DynamicObject entryentity = entryEntities.get(i);
						DynamicObjectCollection subEntryEntities = entryentity.getDynamicObjectCollection(split[1]);
						for (int j = 0; j < subEntryEntities.size(); j++) {
							view.updateView(split[2], j, i);
						}
					}
					break;
				default:
					break;
			}
		}
	}

}
