package kd.bd.mpdm.common.mftorder.utils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CreateStockUtils {
	
	private static final Log logger = LogFactory.getLog(CreateStockUtils.class);
	
	

	private static void setStockEntryWareHousePlanScopeAll(DynamicObject stockEntry, OrderBaseData baseData, DynamicObject orderEntry, DynamicObject org, String materialsource,
			String stockName) {
		Long masterid = getPkid(stockEntry.get("materielmasterid"));
		Long orgId = getPkid(org);
		
		DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
		Long bomEntryId = getPkid(stockEntry.get("bomentryid"));
		
		Map<Long, DynamicObject> bomEntryMap = baseData.getBomEntryMap();
		DynamicObject bomOrProgRow = bomEntryMap.get(bomEntryId);
		
		if(null==bomOrProgRow && "prop_mfstock".equals(stockName)) {
			Long progentryid = getPkid(stockEntry.get("progentryid"));
			bomOrProgRow = (DynamicObject) baseData.getProgEntryMap().get(progentryid);
		}

		// With no mft info for the order org the entry is left untouched, even if a BOM or program
		// row was found.
		if (materialmftInfo == null) {
			return ;
		}
		
		DynamicObject innerOrg = getinnerOrg(baseData, orgId, masterid);
		if(innerOrg==null) {
			if (stockEntry.getBoolean("isstockallot")) {
				if("om_mftstock".equals(stockName)) {
					PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, materialmftInfo, bomOrProgRow);
				}else {
					setWareHouseByMaterialSource(materialmftInfo, bomOrProgRow, materialsource, stockEntry);
				}
				
				// This runs after the material-source assignment, so any field it sets replaces
				// the value just assigned.
				if("pom_mftstock".equals(stockName) || "om_mftstock".equals(stockName) || "prop_mftstock".equals(stockName)) {
					setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
				}
				PlanScopeHelper.setStockEntryOutWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, materialmftInfo, bomOrProgRow );
			}else {
				PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, materialmftInfo, bomOrProgRow );
			}
		}else {
			DynamicObject innerMaterialmftInfo = baseData.getOrgMaterialMftInfo(getPkid(innerOrg), masterid);
			if(innerMaterialmftInfo!=null) {
				if (stockEntry.getBoolean("isstockallot")) {
					if("om_mftstock".equals(stockName)) {
						PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, innerMaterialmftInfo, bomOrProgRow);
					}else {
						setWareHouseByMaterialSource(innerMaterialmftInfo, bomOrProgRow, materialsource, stockEntry);
					}
					if("pom_mftstock".equals(stockName) || "om_mftstock".equals(stockName) || "prop_mftstock".equals(stockName)) {
						setStockEntryWarehouse(org, stockEntry, orderEntry, baseData);
					}
					PlanScopeHelper.setStockEntryOutWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, innerMaterialmftInfo, bomOrProgRow);
				}else {
					PlanScopeHelper.setStockEntryWarehouseByPlanScopeSer(baseData, stockEntry, orderEntry, org, innerMaterialmftInfo, bomOrProgRow);
				}
			}else {
				stockEntry.set("supplyorgid", innerOrg);
				stockEntry.set("warehouseid", null);
				stockEntry.set("location", null);
				if (stockEntry.getBoolean("isstockallot")) {
					stockEntry.set("outorgunitid", innerOrg);
					stockEntry.set("outwarehouseid", null);
					stockEntry.set("outlocation", null);
				}
			}
		}
	}

	
	/**
	 * Merges into any map already held for the org rather than replacing it. Rows are keyed by
	 * material master id, and a later row for the same master overwrites an earlier one. The
	 * master number is copied onto the loaded row.
	 */
	private static void setBaseDataMftInfo(Map<Long, Set<Long>> orgMasterSet, OrderBaseData baseData) {
		for(Iterator<Entry<Long, Set<Long>>> m = orgMasterSet.entrySet().iterator();m.hasNext();) {
			Entry<Long, Set<Long>> next = m.next();
			Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(next.getValue(), next.getKey());
			
			Map<Long, Object> orgMaterialMftInfoMap = baseData.getOrgMaterialMftInfoMap();
			Map<Long, DynamicObject> materialMftInfoMap = (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(next.getKey());
			if(materialMftInfoMap == null) {
				materialMftInfoMap = new HashMap<Long, DynamicObject>(16);
			}
			for(Iterator<Entry<Object, DynamicObject>> loadMaps = mftMap.entrySet().iterator();loadMaps.hasNext();) {
				Entry<Object, DynamicObject> loadMap = loadMaps.next();
				DynamicObject load = loadMap.getValue();
				if(load==null) {
					continue;
				}
				DynamicObject master = load.getDynamicObject("masterid");
				load.set("number", master.get("number"));
				materialMftInfoMap.put((Long)master.getPkValue(), load);
			}
			orgMaterialMftInfoMap.put(next.getKey(), materialMftInfoMap);
		}
	}
	
	
	/**
	 * Two passes over the same entries: the first collects every org, warehouse and material id so
	 * that plan scopes are read in two queries in total rather than per entry; the second decides,
	 * per entry, whether to switch the supply side to the out side.
	 */
	private static void updateWareHouseFromPlanScope(List<DynamicObject> saveBomStocks) {
		Set<Long> masteridSet = new HashSet<Long>(16);
		Set<Long> outorgidSet = new HashSet<Long>(16);
		Set<Long> warehouseIdSet = new HashSet<Long>(16);
		Set<Long> warehouseOrgIdSet = new HashSet<Long>(16);
		for(Iterator<DynamicObject> datas = saveBomStocks.iterator();datas.hasNext();) {
			DynamicObject data = datas.next();
			DynamicObjectCollection stockentrys = data.getDynamicObjectCollection("stockentry");
			for(Iterator<DynamicObject> itor = stockentrys.iterator();itor.hasNext();) {
				DynamicObject stockentry = itor.next();
				DynamicObject material = stockentry.getDynamicObject("materialid");
				if(!stockentry.getBoolean("isstockallot") || material == null) {
					continue;
				}
				masteridSet.add((Long) material.getDynamicObject("masterid").getPkValue());
				addSetValue(outorgidSet, warehouseIdSet, warehouseOrgIdSet, stockentry);
			}
		}
		Map<Long, Map<Long, Set<Long>>> orgMasterIdPlanscopeMap = getOrgMasterIdPlanscopeMap(outorgidSet, masteridSet);
		Map<String, Long> orgWarehousePlanscopeMap = getOrgWarehousePlanscopeMap(warehouseIdSet,
				warehouseOrgIdSet);
		
		for(Iterator<DynamicObject> datas = saveBomStocks.iterator();datas.hasNext();) {
			DynamicObject data = datas.next();
			DynamicObjectCollection stockentrys = data.getDynamicObjectCollection("stockentry");
			for(Iterator<DynamicObject> itor = stockentrys.iterator();itor.hasNext();) {
				DynamicObject stockentry = itor.next();
				DynamicObject material = stockentry.getDynamicObject("materialid");
				if(!stockentry.getBoolean("isstockallot") || material == null) {
					continue;
				}
				Long masterid = (Long) material.getDynamicObject("masterid").getPkValue();
				Object outorgunit = stockentry.get("outorgunitid");
				// An out org of null or id "0" counts as unset, and the entry keeps its supply
				// side.
				if(outorgunit == null || "0".equals(outorgunit.toString())) {
					continue;
				}
				Long outorgunitId = getPkid(outorgunit);
				Map<Long, Set<Long>> masterIdPlanscopeMap = orgMasterIdPlanscopeMap.get(outorgunitId);
				if(masterIdPlanscopeMap==null) {
					continue;
				}
				Set<Long> planscopeSet = masterIdPlanscopeMap.get(masterid);
				if(planscopeSet==null) {
					continue;
				}
				if(!getIsNeedChange(stockentry, outorgunitId, orgWarehousePlanscopeMap, planscopeSet)) continue;
				stockentry.set("supplyorgid", stockentry.get("outorgunitid"));
				stockentry.set("warehouseid", stockentry.get("outwarehouseid"));
				stockentry.set("location", stockentry.get("outlocation"));
				// When the out warehouse is held as a raw id rather than an object, the "_id"
				// fields are set as well.
				if(stockentry.get("outwarehouseid") instanceof Long) {
					stockentry.set("warehouseid_id", stockentry.get("outwarehouseid"));
					stockentry.set("location_id", stockentry.get("outlocation"));
				}
			}
		}
	}

	/**
	 * Answers true when the out and supply warehouses fall under different plan scopes and at
	 * least one of them is an enabled scope for this material, or when only one side has a scope
	 * and it is enabled. Any zero id on either side gives false.
	 */
	private static Boolean getIsNeedChange(DynamicObject stockentry, Long outorgunitId,
			Map<String, Long> orgWarehousePlanscopeMap, Set<Long> planscopeSet) {
		Boolean isneedChange = false;
		Long outwarehouseId = getPkid(stockentry.get("outwarehouseid"));
		Long warehouseid = getPkid(stockentry.get("warehouseid"));
		Long supplyorgid = getPkid(stockentry.get("supplyorgid"));
		if("0".equals(Long.toString(outwarehouseId)) || "0".equals(Long.toString(warehouseid)) ||"0".equals(Long.toString(supplyorgid)) ) {
			return false;
		}
		// The key is the decimal org id followed directly by the warehouse id with no separator,
		// e.g. org 12 and warehouse 345 give "12345"; it must match the key built in
		// getOrgWarehousePlanscopeMap.
		Long outPlanId = orgWarehousePlanscopeMap.get(Long.toString(outorgunitId)+Long.toString(outwarehouseId));
		Long planId = orgWarehousePlanscopeMap.get(Long.toString(supplyorgid)+Long.toString(warehouseid));
		if(outPlanId != null && planId != null 
			&& !Long.toString(outPlanId).equals(Long.toString(planId))
			&& (planscopeSet.contains(outPlanId) || planscopeSet.contains(planId)) ){
			isneedChange = true;
		}
		if(outPlanId == null && planId != null && planscopeSet.contains(planId)) {
			isneedChange = true;
		}
		if(planId == null && outPlanId != null && planscopeSet.contains(outPlanId)) {
			isneedChange = true;
		}
		return isneedChange;
	}

	/**
	 * One plan scope per org-and-warehouse key; if several rows share a key, the last row read
	 * wins.
	 */
	private static Map<String, Long> getOrgWarehousePlanscopeMap(Set<Long> warehouseIdSet,
			Set<Long> warehouseOrgIdSet) {
		Map<String, Long> orgWarehousePlanscopeMap = new HashMap<String, Long>(16);
		QFilter qFilter = new QFilter("createorg", "in", warehouseOrgIdSet);
		qFilter.and("warehouse", "in", warehouseIdSet);
		DynamicObjectCollection matplanscopDym = QueryServiceHelper.query("msplan_planscope_whs",
				"createorg.id,warehouse.id,planscope.id", new QFilter[] { qFilter });
		for(Iterator<DynamicObject> matplanscopDyms = matplanscopDym.iterator();matplanscopDyms.hasNext();) {
			DynamicObject matplanscop = matplanscopDyms.next();
			Long orgId = matplanscop.getLong("createorg.id");
			Long warehouseId = matplanscop.getLong("warehouse.id");
			Long planscopeId = matplanscop.getLong("planscope.id");
			orgWarehousePlanscopeMap.put(Long.toString(orgId)+Long.toString(warehouseId), planscopeId);
		}
		return orgWarehousePlanscopeMap;
	}

	/**
	 * The out org goes into both sets because the out warehouse is looked up under the out org.
	 * Null and "0" ids are skipped.
	 */
	private static void addSetValue(Set<Long> outorgidSet, Set<Long> warehouseIdSet, Set<Long> warehouseOrgIdSet,
			DynamicObject stockentry) {
		Object outorgunitid = stockentry.get("outorgunitid");
		if(outorgunitid != null && !"0".equals(outorgunitid.toString())) {
			outorgidSet.add(getPkid(outorgunitid));
			warehouseOrgIdSet.add(getPkid(outorgunitid));
		}
		Object outwarehouseid = stockentry.get("outwarehouseid");
		if(outwarehouseid != null&& !"0".equals(outwarehouseid.toString())) {
			warehouseIdSet.add(getPkid(outwarehouseid));
		}
		Object warehouseid = stockentry.get("warehouseid");
		if(warehouseid != null&& !"0".equals(warehouseid.toString())) {
			warehouseIdSet.add(getPkid(warehouseid));
		}
		Object supplyorgid = stockentry.get("supplyorgid");
		if(supplyorgid != null && !"0".equals(supplyorgid.toString())) {
			warehouseOrgIdSet.add(getPkid(supplyorgid));
		}
	}

	
	/**
	 * Only plan scope rows marked as in use are read. The result is indexed by supplier org, then
	 * by material master, and holds the set of plan scope ids.
	 */
	private static Map<Long, Map<Long, Set<Long>>> getOrgMasterIdPlanscopeMap(Set<Long> outorgidSet, Set<Long> masteridSet) {
		Map<Long, Map<Long, Set<Long>>> orgMasterIdPlanscopeMap = new HashMap<Long, Map<Long, Set<Long>>>(16);
		QFilter qFilter = new QFilter("entrymatplanscop.supplier_org", "in", outorgidSet);
		qFilter.and("material", "in", masteridSet);
		qFilter.and("entrymatplanscop.start_useing", "=", true);
		DynamicObjectCollection matplanscopDym = QueryServiceHelper.query("msplan_matplanscop", "material.id,entrymatplanscop.planscope.id,entrymatplanscop.supplier_org.id", new QFilter[] {qFilter});
		for(Iterator<DynamicObject> matplanscopDyms = matplanscopDym.iterator();matplanscopDyms.hasNext();) {
			DynamicObject matplanscop = matplanscopDyms.next();
			Long supplierorgId = matplanscop.getLong("entrymatplanscop.supplier_org.id");
			Long masterId = matplanscop.getLong("material.id");
			Long planscopeId = matplanscop.getLong("entrymatplanscop.planscope.id");
			Map<Long, Set<Long>> masterIdPlanscopeMap = orgMasterIdPlanscopeMap.get(supplierorgId);
			if(masterIdPlanscopeMap==null) {
				masterIdPlanscopeMap = new HashMap<Long, Set<Long>>(16);
			}
			Set<Long> planscopeSet = masterIdPlanscopeMap.get(masterId);
			if(planscopeSet == null) {
				planscopeSet = new HashSet<Long>(16);
			}
			planscopeSet.add(planscopeId);
			masterIdPlanscopeMap.put(masterId, planscopeSet);
			orgMasterIdPlanscopeMap.put(supplierorgId, masterIdPlanscopeMap);
		}
		return orgMasterIdPlanscopeMap;
	}
	

	/**
	 * Only for stock-allot entries. The BOM or program row takes precedence unless the material
	 * source is "B" or there is no row. If neither source is present, the out fields keep their
	 * values.
	 */
	private static void setOutWareHouseByMaterialSource(DynamicObject orgMaterialMftInfo, DynamicObject bomOrProgRow, String materialsource,
			DynamicObject stockEntry) {
		if (stockEntry.getBoolean("isstockallot")) {
			if (!"B".equals(materialsource) && (bomOrProgRow != null)) {
				// 从BOM获取出库仓库信息
				//设置出库工厂、出库仓库、出库仓位
					stockEntry.set("outorgunitid", bomOrProgRow.get("entryoutorg"));
					stockEntry.set("outwarehouseid", bomOrProgRow.get("entryoutwarehouse"));
					stockEntry.set("outlocation", bomOrProgRow.get("entryoutlocation"));
			} else if (orgMaterialMftInfo != null ){
				// 按物料生产信息设置出库工厂、出库仓库、出库仓位
				stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
				stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));
				stockEntry.set("outlocation", orgMaterialMftInfo.get("outwarelocation"));
			}
		}

	}
	
	/**
	 * Same precedence as the out side, but applied whether or not the entry is a stock allotment.
	 */
	private static void setWareHouseByMaterialSource(DynamicObject innerMaterialmftInfo, DynamicObject bomOrProgEntry, String materialsource,
			DynamicObject stockEntry) {
			if (!"B".equals(materialsource) && (bomOrProgEntry != null)) {
				// 从BOM获取供货组织、仓库、仓位
					stockEntry.set("supplyorgid", bomOrProgEntry.get("entrysupplyorg"));
					stockEntry.set("warehouseid", bomOrProgEntry.get("entrywarehouse"));
					stockEntry.set("location", bomOrProgEntry.get("entrylocation"));
			} else if (innerMaterialmftInfo != null ){
				// 按物料生产信息设置供货组织、仓库、仓位
				stockEntry.set("supplyorgid", innerMaterialmftInfo.getDynamicObject("supplyorgunitid"));
				stockEntry.set("warehouseid", innerMaterialmftInfo.get("warehouse"));
				stockEntry.set("location", innerMaterialmftInfo.get("location"));
			}
	}
	
	
	/**
	 * Returns the supply org of the first network row whose supply org type equals the network's
	 * default type and whose rule is "A". Returns null when the plan info, its attribute or its
	 * network do not match.
	 */
	private static DynamicObject getinnerOrg(OrderBaseData baseData, Long orgId, Long masterid) {
		DynamicObject orgMaterialPlanInfo = baseData.getOrgMaterialPlanInfo(orgId, masterid);
		if(orgMaterialPlanInfo!=null && "10060".equals(orgMaterialPlanInfo.getString("materialattr"))
				&& orgMaterialPlanInfo.getDynamicObject("supplynetwork") != null) {
			DynamicObject supplynetwork = orgMaterialPlanInfo.getDynamicObject("supplynetwork");
			if(supplynetwork != null) {
				Map<Object, DynamicObject> supplynetworkMap = baseData.getSupplynetworkMap();
				DynamicObject supplynetworkNew = supplynetworkMap.get(supplynetwork.getPkValue());
				// On a cache miss the network is loaded and stored into the shared map, so later
				// entries for the same network reuse it.
				if(supplynetworkNew == null) {
					DynamicObject supplynetworkQuery = BusinessDataServiceHelper.loadSingleFromCache("mrp_definitionsupply", "number,defsupplytype,orgentry.supplyorg,orgentry.supplyproportion,orgentry.supplyrule,orgentry.supplyorgtype", 
						new QFilter[] {new QFilter("id","=",supplynetwork.getPkValue())});
					if(supplynetworkQuery != null) {
						logger.info("供应网络未做数据准备请检查。");
						supplynetworkNew = supplynetworkQuery;
						supplynetworkMap.put(supplynetworkQuery.getPkValue(), supplynetworkQuery);
					}
					
				}
				if(supplynetworkNew != null) {
					DynamicObject defsupplytype = supplynetworkNew.getDynamicObject("defsupplytype");
					DynamicObjectCollection orgentrys = supplynetworkNew.getDynamicObjectCollection("orgentry");
					for(Iterator<DynamicObject> itor = orgentrys.iterator();itor.hasNext();) {
						DynamicObject orgentry = itor.next();
						DynamicObject supplyorgtype = orgentry.getDynamicObject("supplyorgtype");
						DynamicObject supplyorg = orgentry.getDynamicObject("supplyorg");
						String supplyrule = orgentry.getString("supplyrule");
						if(defsupplytype != null && supplyorgtype!= null
							&& defsupplytype.getPkValue().toString().equals(supplyorgtype.getPkValue().toString()) &&  "A".equals(supplyrule)) {
							return supplyorg;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Each call appends five values to the list for its key, in this order: bomEntry, mft info,
	 * org, manufacturing version, inner org. Readers depend on that order. Entries that build the
	 * same key share one list.
	 */
	private static void getSupplyParams(DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org,
			OrderBaseData baseData, Map<String, LinkedList<Object>> params) {
		DynamicObject manuVersiontInfo = orderEntry.getDynamicObject("manuversion");
		Long orgId = (Long) org.getPkValue();
		Long masterid = getPkid(stockEntry.get("materielmasterid"));
		DynamicObject materialmftInfo = baseData.getOrgMaterialMftInfo(orgId, masterid);
		Long bomEntryId = getPkid(stockEntry.get("bomentryid"));
		
		DynamicObject bomEntry= null;
		DynamicObject innerOrg = getinnerOrg(baseData, orgId, masterid);
		if(innerOrg != null) {
			 // When a supply-network org is found, its mft info replaces the order org's, even
			 // when it is null, and then entrymaterialId becomes 0.
			 materialmftInfo = baseData.getOrgMaterialMftInfo(getPkid(innerOrg), masterid);
		}
		Long entrymaterialId =  materialmftInfo == null ? 0L : materialmftInfo.getLong("id");
		Long manuVersionId = manuVersiontInfo==null?0L:manuVersiontInfo.getLong("id");
		StringBuilder keystr = new StringBuilder(150);
		// Ids are concatenated with no separator, e.g. 7, 12, 0, 345 become "7120345".
		keystr.append(entrymaterialId).append(org.getPkValue()).append(manuVersionId).append(bomEntryId);
		LinkedList<Object> param = params.computeIfAbsent(keystr.toString(), k -> new LinkedList<Object>());
		param.add(bomEntry);
		param.add(materialmftInfo);
		param.add(org);
		param.add(manuVersiontInfo);
		param.add(innerOrg);
	}
	


}
