/*
 * Prepares and starts a kitting calculation through the remote mrp service and converts its result
 * rows for write-back. getKittingCaculateLogId checks the licence, resolves the calculation plan
 * for the analysis's organisation and groups the order entries by bill type. It then assembles a
 * nested parameter map from the analysis header, its supply scope, inventory scope, inventory type
 * and status selections, and the plan's org entries with their stock supply policies. The returned
 * log id is what callers poll. getOrderKeyAndValues later builds the lookup that matches result
 * rows back to analysis entries by order id and entry id.
 */
package kd.bd.mpdm.common.kitting.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * Helpers for the kitting analysis calculation.
 */
public class KittingCaculateUtil {
	
	
	private static Log logger = LogFactory.getLog(KittingCaculateUtil.class);
	
	/**
	 * Keys under which each result row's values are stored; KittingCaculateTask reads the same
	 * names.
	 */
	private static final String E_CANCPSQTY = "e_cancpsqty";

	private static final String E_CPSQTY = "e_cpsqty";

	private static final String E_CPSDATE = "e_cpsdate";

	private static final String E_REQUIREDATE = "e_requiredate";

	private static final String E_STATUS = "e_status";	
	
	/**
	 * Starts the kitting calculation and returns the id of its calculation log.
	 * @param kittingId
	 * @return
	 */
	public static Long getKittingCaculateLogId(Long kittingId) {
		Long logId = 0L;
		// Checked first, so nothing is loaded or started without the licence.
		checkLicense();
		DynamicObject kittinganalysisDyn = BusinessDataServiceHelper.loadSingle(kittingId, "mpdm_kittinganalysis");
		DynamicObject planproDynamicObject = getPlanproDynamicObject(kittinganalysisDyn);
		// The plan may be one built by GenDynamicObjectForKiting when no stored plan matches. Its
		// id goes both to the remote start and to the org entry builder.
		Long planproId = planproDynamicObject.getLong("id");
		// order id, entry id and priority grouped by bill type
		Map<String, List<Long[]>> idEntryidValues = getIdEntryidValuesMap(kittinganalysisDyn);
		Map<String, Object> updateParamsMap = getUpdateParamsMap(kittinganalysisDyn, planproId);
		logger.info("planproId:" + planproId);
		logger.info("idEntryidValues:" + idEntryidValues.toString());
		logger.info("updateParamsMap:" + updateParamsMap.toString());
		// Any failure of the remote start is rethrown as KDBizException with the localised message
		// plus the full stack trace text, so callers see a single exception type.
		try {
			logId = (Long)DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService", "startCPSMutitype", new Object[]{planproId, idEntryidValues, updateParamsMap, false});
		} catch (Exception e) {
			String msg = String.format(ResManager.loadKDString("齐套计算失败:%1$s。", "KittingCaculateUtil_3", "bd-mpdm-common", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e));
			throw new KDBizException(msg);
		}
		return logId;
	}


	/**
	 * Groups order id, order entry id and priority of the entries by bill type.
	 * @param kittinganalysisDyn
	 * @return
	 */
	private static Map<String, List<Long[]>> getIdEntryidValuesMap(DynamicObject kittinganalysisDyn) {
		Map<String, List<Long[]>> idEntryidValues = new HashMap<>();
		DynamicObjectCollection entryentities = kittinganalysisDyn.getDynamicObjectCollection("entryentity");
		for (DynamicObject entryentity : entryentities) {
			String billtype = entryentity.getString("billtype.id");
			// Each entry adds one array of order id, entry id and priority to its bill type's
			// list. For example, two entries of bill type 7 give key 7 with a two-element list.
			idEntryidValues
				.computeIfAbsent(billtype, (k)-> new ArrayList<>())
				.add(new Long[]{entryentity.getLong("orderid"), 
								entryentity.getLong("orderentryid"), 
								Long.parseLong(entryentity.getInt("priority") + "")});
		}
		return idEntryidValues;
	}


	/**
	 * Returns the stored plan for the analysis's organisation that has status C, is enabled and
	 * has mftorderdefault set. When no such plan exists, it returns one built by
	 * GenDynamicObjectForKiting from the org id and a generated stock supply policy. Throws
	 * KDBizException when the organisation id reads as 0.
	 */
	public static DynamicObject getPlanproDynamicObject(DynamicObject kittinganalysisDyn) {
		Long orgId = kittinganalysisDyn.getLong("org.id");
		if (orgId == 0) {
			throw new KDBizException(ResManager.loadKDString("请先录入生产组织。", "KittingCaculateUtil_1", "bd-mpdm-common", new Object[0]));
		}
		List<QFilter> qfilters = new ArrayList<>(4);
		qfilters.add(new QFilter("createorg.id", "=", orgId));
		qfilters.add(new QFilter("status", "=", "C"));
		qfilters.add(new QFilter("enable", "=", "1"));
		qfilters.add(new QFilter("mftorderdefault", "=", "1"));
		DynamicObject planproDynamicObject = BusinessDataServiceHelper.loadSingle("mrp_cps_planpro", qfilters.toArray(new QFilter[4]));
		if (null == planproDynamicObject) {
			DynamicObject stockSupplyPolicyDyn = GenDynamicObjectForKiting.genStockSupplyPolicyDyn(orgId);
			planproDynamicObject = GenDynamicObjectForKiting.genCpsPlanProDyn(orgId, stockSupplyPolicyDyn);
		}
		return planproDynamicObject;
	}
	
	/**
	 * Lists the order id and entry id of every analysis entry in entry order, without bill type or
	 * priority.
	 */
	public static List<Long[]> getIdEntryidValuesList(DynamicObject kittinganalysisDyn) {
		List<Long[]> idEntryidValuesList = new ArrayList<>();
		DynamicObjectCollection entryentities = kittinganalysisDyn.getDynamicObjectCollection("entryentity");
		for (DynamicObject entryentity : entryentities) {
			idEntryidValuesList.add(
				new Long[]{entryentity.getLong("orderid"), entryentity.getLong("orderentryid")});
		}
		return idEntryidValuesList;
	}
	
	
	/**
	 * Copies the header options as read and adds the supply scope rows and the org entries with
	 * their strategy data. getKittingCaculateLogId sends this map to startCPSMutitype.
	 */
	public static Map<String, Object> getUpdateParamsMap(DynamicObject kittinganalysisDyn, Long planproId) {
		Map<String, Object> updateParamsMap = new HashMap<>();
		updateParamsMap.put("cpstype", kittinganalysisDyn.getString("cpstype"));
		updateParamsMap.put("isyield", kittinganalysisDyn.getBoolean("isyield"));
		updateParamsMap.put("islossrate", kittinganalysisDyn.getBoolean("islossrate"));
		updateParamsMap.put("islet", kittinganalysisDyn.getBoolean("islet"));
		updateParamsMap.put("iskeypart", kittinganalysisDyn.getBoolean("iskeypart"));
		updateParamsMap.put("isreserve", kittinganalysisDyn.getBoolean("isreserve"));
		updateParamsMap.put("releasemode", kittinganalysisDyn.getString("releasemode"));
		updateParamsMap.put("resultreserve", kittinganalysisDyn.getString("resultreserve"));
		updateParamsMap.put("scentryentity", genScentryentityMap(kittinganalysisDyn));
		updateParamsMap.put("orgentryentity", genOrgEntryentityMapList(kittinganalysisDyn ,planproId));
		return updateParamsMap;
	}


	/**
	 * Builds the org entry rows together with their inventory supply strategy data.
	 * @param kittinganalysisDyn
	 * @param planproId
	 * @return
	 */
	private static List<Map<String, Object>> genOrgEntryentityMapList(DynamicObject kittinganalysisDyn, Long planproId) {
		List<Map<String, Object>> orgEntryentityMapList = new ArrayList<>();
		DynamicObject planproDynamicObject = BusinessDataServiceHelper.loadSingle(planproId, "mrp_cps_planpro");
		DynamicObjectCollection orgentryentities = planproDynamicObject.getDynamicObjectCollection("orgentryentity");
		// Loads every referenced stock supply policy in one batch instead of once per org entry.
		Map<Long, DynamicObject> idAndInvstrategyMap = getIdAndInvstrategyMapList(orgentryentities);
		for (DynamicObject orgentryentity : orgentryentities) {
			Map<String, Object> orgEntryentityMap = new HashMap<>();
			orgEntryentityMap.put("Id", orgentryentity.getLong("id"));
			Long entryinvstrategyId = orgentryentity.getLong("entryinvstrategy.id");
			// Org entries without a strategy are left out of the list entirely; the map already
			// holding their Id is discarded.
			if (entryinvstrategyId == 0) {
				continue;
			}
			orgEntryentityMap
					.put("entryinvstrategy", getEntryInvstrategyMap(kittinganalysisDyn, idAndInvstrategyMap.get(entryinvstrategyId)));
			orgEntryentityMapList.add(orgEntryentityMap);
		}
		return orgEntryentityMapList;
	}


	/**
	 * Combines the status rows and type rows filtered from this policy with the stock scope rows.
	 * The stock scope rows come from the analysis alone, so they are the same for every org entry.
	 */
	private static Map<String, Object> getEntryInvstrategyMap(DynamicObject kittinganalysisDyn, DynamicObject dynamicObject) {
		Map<String , Object> entryInvstrategyMap = new HashMap<>();
		entryInvstrategyMap.put("entryentity2", getEntryentity2MapList(kittinganalysisDyn, dynamicObject));
		entryInvstrategyMap.put("stockstypeentity", getStocksTypeEntityMapList(kittinganalysisDyn, dynamicObject));
		entryInvstrategyMap.put("stocksetupentry", getStockSetupEntryMapList(kittinganalysisDyn));
		return entryInvstrategyMap;
	}

	/**
	 * Builds the stock scope rows from the inventory scope entries.
	 * @param kittinganalysisDyn
	 * @return
	 */
	private static List<Map<String, Object>> getStockSetupEntryMapList(DynamicObject kittinganalysisDyn) {
		List<Map<String, Object>> stockSetupEntryMapList = new ArrayList<>();
		DynamicObjectCollection invscopeentityCollection = kittinganalysisDyn.getDynamicObjectCollection("invscopeentity");
		// Builds one row per inventory scope entry, in order, carrying the org, warehouse and
		// location ids and the entry's priority.
		for (DynamicObject invscopeentity : invscopeentityCollection) {
			Map<String, Object> stockSetupEntryMap = new HashMap<>();
			stockSetupEntryMap.put("stockorg", invscopeentity.getLong("inventoryorg.id"));
			stockSetupEntryMap.put("stocknumber", invscopeentity.getLong("warehouse.id"));
			stockSetupEntryMap.put("stockindex", invscopeentity.getLong("location.id"));
			stockSetupEntryMap.put("supplypriority", invscopeentity.getInt("epriority"));
			stockSetupEntryMapList.add(stockSetupEntryMap);
		}
		return stockSetupEntryMapList;
	}


	/**
	 * Keeps only the policy's stock type rows whose type is among the analysis's selected
	 * inventory types, so with nothing selected the list is empty. Each kept row carries its row
	 * id and type id.
	 */
	private static List<Map<String, Object>> getStocksTypeEntityMapList(DynamicObject kittinganalysisDyn, DynamicObject dynamicObject) {
		List<Map<String, Object>> stocksTypeEntityMapList = new ArrayList<>();
 		Set<Long> invTypeIds =  new HashSet<>();
		DynamicObjectCollection invTypeCollections = kittinganalysisDyn.getDynamicObjectCollection("invtype");
		for (DynamicObject invType : invTypeCollections) {
			invTypeIds.add(invType.getLong("fbasedataid_id"));
		}
		DynamicObjectCollection stockstypeentityCollection = dynamicObject.getDynamicObjectCollection("stockstypeentity");
		for (DynamicObject stockstypeentity : stockstypeentityCollection) {
			Long invTypeId = stockstypeentity.getLong("stocktype.id");
			if (invTypeIds.contains(invTypeId)) {
				Map<String, Object> stocksTypeEntityMap = new HashMap<>();
				stocksTypeEntityMap.put("Id", stockstypeentity.getLong("id"));
				stocksTypeEntityMap.put("stocktype", invTypeId);
				stocksTypeEntityMapList.add(stocksTypeEntityMap);
			}
		}
		return stocksTypeEntityMapList;
	}


	/**
	 * Applies the same filtering as for stock types: the policy's entryentity2 rows are matched on
	 * stocktype1 against the selected inventory statuses.
	 */
	private static List<Map<String, Object>> getEntryentity2MapList(DynamicObject kittinganalysisDyn, DynamicObject dynamicObject) {
		List<Map<String, Object>> entryentity2MapList = new ArrayList<>();
		Set<Long> invStatusIds =  new HashSet<>();
		DynamicObjectCollection invStatusCollections = kittinganalysisDyn.getDynamicObjectCollection("invstatus");
		for (DynamicObject invStatus : invStatusCollections) {
			invStatusIds.add(invStatus.getLong("fbasedataid_id"));
		}
		DynamicObjectCollection entryentity2Collection = dynamicObject.getDynamicObjectCollection("entryentity2");
		for (DynamicObject entryentity : entryentity2Collection) {
			Long invstatusId = entryentity.getLong("stocktype1.id");
			if (invStatusIds.contains(invstatusId)) {
				Map<String, Object> entryentity2Map = new HashMap<>();
				entryentity2Map.put("Id", entryentity.getLong("id"));
				entryentity2Map.put("stocktype1", invstatusId);
				entryentity2MapList.add(entryentity2Map);
			}
		}

		return entryentity2MapList;
	}


	/**
	 * Maps policy id to policy object for all strategy ids the org entries reference.
	 * loadFromCache returns its keys as objects, so each key is converted through its text to Long
	 * so the map can be looked up with getLong values.
	 */
	private static Map<Long, DynamicObject> getIdAndInvstrategyMapList(DynamicObjectCollection orgentryentities) {
		Map<Long, DynamicObject> idAndInvstrategyMap = new HashMap<>(16);
		Set<Long> invstrategyIds = new HashSet<>(orgentryentities.size());
		for (DynamicObject orgentryentity : orgentryentities) {
			invstrategyIds.add(orgentryentity.getLong("entryinvstrategy.id"));
		}
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("mrp_stocksupply_policy", new QFilter("id", "in", invstrategyIds).toArray());
		for(Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
			idAndInvstrategyMap.put(Long.parseLong(entry.getKey().toString()), entry.getValue());
		}
		return idAndInvstrategyMap;
	}

	/**
	 * Builds the supply scope rows from the supply scope entries of the analysis.
	 * @param kittinganalysisDyn
	 * @return
	 */
	private static List<Map<String, Object>> genScentryentityMap(DynamicObject kittinganalysisDyn) {
		List<Map<String, Object>> scentryentityMapList = new ArrayList<>();
		DynamicObjectCollection supplyscopeentries = kittinganalysisDyn.getDynamicObjectCollection("supplyscopeentry");
		for (DynamicObject supplyscopeentry : supplyscopeentries) {
			// Builds one row per supply scope entry from its data source id and its
			// kittingoperation flag.
			Map<String, Object> scentryentityMap = new HashMap<>(4);
			scentryentityMap.put("resourceregisters", supplyscopeentry.getLong("datasourceid"));
			scentryentityMap.put("entryisscmrpoperat", supplyscopeentry.getBoolean("kittingoperation"));
			scentryentityMapList.add(scentryentityMap);
		}
		return scentryentityMapList;
	}

	/**
	 * Throws KDBizException unless the licence covers performance group PRO_MMC_MRPAP.
	 */
	public static void checkLicense() {
		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_MMC_MRPAP");
		if(!checkResult.getHasLicense()) {
			throw new KDBizException(ResManager.loadKDString("您没有购买高级计划的特性许可，不能进行齐套分析。", "KittingCaculateUtil_2", "bd-mpdm-common", new Object[0]));
		}
	}


	/**
	 * Converts the result rows into a map keyed by bill id and bill entry id.
	 * @param dataSet
	 * @return
	 */
	public static Map<String, Map<String, Object>> getOrderKeyAndValues(DataSet dataSet) {
		Map<String, Map<String, Object>> orderKeyAndValues = new HashMap<>();
		// A later row with the same bill id and entry id replaces the earlier one, so each key
		// keeps only its last row.
		for (Row row : dataSet) {
			// Bill id 1001 with entry id 5 gives the key 1001-5.
			String key = row.getLong("e_billid") + "-" + row.getLong("e_billentryid");
			Map<String, Object> map = new HashMap<>();
			map.put(E_CANCPSQTY, row.get("e_cancpsqty"));
			map.put(E_CPSQTY, row.get("e_cpsqty"));
			map.put(E_CPSDATE, row.get("e_cpsdate"));
			map.put(E_REQUIREDATE,row.get("e_requiredate"));
			map.put(E_STATUS, row.get("e_status"));
			orderKeyAndValues.put(key, map);
		}
		return orderKeyAndValues;
	}

	
}
