package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;

import org.apache.commons.lang3.math.NumberUtils;

public class CreateStockUtils {

	/**
	 * Quota control sets the allowed issue range around demandqty from percentage limits, e.g.
	 * demand 200 with high limit 5 and low limit 3 gives extraratioqty 210 and lackraitioqty 194.
	 * Each percentage is divided to a fraction at scale 4, rounding half up. A null isquotacontrol
	 * counts as off, and then both bounds equal demandqty.
	 */
	private static void setPlanQty(final DynamicObject stockEntry, final DynamicObject orgMaterialMftInfo) {
		final Boolean isquotacontrol = orgMaterialMftInfo.get("isquotacontrol") != null
				&& orgMaterialMftInfo.getBoolean("isquotacontrol");
		if (isquotacontrol) {
			stockEntry.set("overissuecontrl", (Object) "B");
			stockEntry.set("issinhighlimit", orgMaterialMftInfo.get("issinhighlimit"));
			stockEntry.set("extraratioqty", (Object) stockEntry.getBigDecimal("demandqty")
					.multiply(BigDecimal.ONE.add(orgMaterialMftInfo.getBigDecimal("issinhighlimit")
							.divide(BigDecimal.valueOf(100L), 4, 4))));

			stockEntry.set("issinlowlimit", orgMaterialMftInfo.get("issinlowlimit"));
			stockEntry.set("lackraitioqty", (Object) stockEntry.getBigDecimal("demandqty")
					.multiply(BigDecimal.ONE.subtract(orgMaterialMftInfo.getBigDecimal("issinlowlimit")
							.divide(BigDecimal.valueOf(100L), 4, 4))));

		} else {
			stockEntry.set("overissuecontrl", (Object) "A");
			stockEntry.set("extraratioqty", (Object) stockEntry.get("demandqty"));
			stockEntry.set("lackraitioqty", (Object) stockEntry.get("demandqty"));
		}

		// These run only after the limit quantities above are set on the entry they are given.
		stockEntry.set("cansendqty", (Object) MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
		stockEntry.set("unissueqty", (Object) MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
	}

	public static DynamicObject getTran(final DynamicObject saveStock, final String stockname,
			final OrderBaseData baseData) {
		// component lists only carry the transaction type id, resolved through the base data
		if ("om_componentlist".equals(stockname)) {
			return baseData.getWwTranMapById(saveStock.get("transactiontypeid"));
		}
		return saveStock.getDynamicObject("transactiontypeid");
	}

	/**
	 * Marks each stock entry as stepped when its BOM entry has quantity type "C". Entries whose
	 * BOM entry is not returned by the cache get false. If the cache returns nothing at all,
	 * isstep is left untouched on every entry.
	 */
	public static void setIsStep(final List<DynamicObject> saveBomStocks) {
		final Set<Long> bomEntryIdSet = new HashSet<Long>(16);
		for (final DynamicObject saveBomStock : saveBomStocks) {
			final DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
			for (final DynamicObject stockEntry : stockEntrys) {
				bomEntryIdSet.add(stockEntry.getLong("bomentryid"));
			}
		}
		if (bomEntryIdSet != null && !bomEntryIdSet.isEmpty()) {
			final Map<Long, DynamicObject> bomentryMap = MsBomQueryHelper.getBomEntryFromCache(bomEntryIdSet);
			final Map<Long, Boolean> stepMap = new HashMap<Long, Boolean>(16);
			if (bomentryMap != null && bomentryMap.size() >= 1) {
				// BOM entries with quantity type "C" are stepped
				for (final Map.Entry<Long, DynamicObject> entry : bomentryMap.entrySet()) {
					final DynamicObject query = entry.getValue();
					if ("C".equals(query.getString("entryqtytype"))) {
						// Keyed by the loaded entry's own id, which must match the bomentryid
						// stored on the stock entries.
						stepMap.put(query.getLong("id"), Boolean.TRUE);
					}
				}
				for (final DynamicObject saveBomStock : saveBomStocks) {
					final DynamicObjectCollection stockEntrys = saveBomStock.getDynamicObjectCollection("stockentry");
					for (final DynamicObject stockEntry : stockEntrys) {
						if (stepMap != null && stepMap.containsKey(stockEntry.getLong("bomentryid"))) {
							stockEntry.set("isstep", (Object) Boolean.TRUE);
							continue;
						}
						stockEntry.set("isstep", (Object) Boolean.FALSE);
					}
				}
				return;
			}
			return;
		}
	}

	/**
	 * Groups product master ids by org so each org is queried once. Supply orgs found in the
	 * manufacturing info are collected and resolved in one pass at the end.
	 */
	private static void getMainStocksBaseData(final List<DynamicObject> saveMainStocks, final OrderBaseData baseData) {
		final Set<Long> orgIdSet = new HashSet<Long>(16);
		final Map<Long, Set<Long>> orgMasterMap = new HashMap<Long, Set<Long>>(16);
		final Set<Long> supplyOrgIdSet = new HashSet<Long>(16);
		for (final DynamicObject saveMainStock : saveMainStocks) {
			final DynamicObject org = saveMainStock.getDynamicObject("org");
			final Long orgId = (Long) org.getPkValue();
			orgIdSet.add(orgId);
			Set<Long> masterSet = orgMasterMap.get(orgId);
			if (masterSet == null) {
				masterSet = new HashSet<Long>(16);
			}
			masterSet.add((Long) saveMainStock.getDynamicObject("productmasterid").getPkValue());
			orgMasterMap.put(orgId, masterSet);
		}
		final Map<Long, Object> orgMasterWastMap = new HashMap<Long, Object>(orgIdSet.size());
		final Map<Long, Object> orgMaterialMftInfoMap = new HashMap<Long, Object>(orgIdSet.size());
		final Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap = baseData.getOrgMaterialPlanInfoMap();
		for (final Long orgId : orgIdSet) {
			getInfoByMaster(orgId, orgMasterWastMap, orgMaterialMftInfoMap, orgMaterialPlanInfoMap, orgMasterMap,
					supplyOrgIdSet, baseData);
		}
		final Map<Long, Object> supplyMap = new HashMap<Long, Object>(16);
		getSupplyMap(supplyMap, supplyOrgIdSet);
		baseData.setOrgMasterWastMap(orgMasterWastMap);
		baseData.setOrgMaterialMftInfoMap(orgMaterialMftInfoMap);
		baseData.setSupplyMap(supplyMap);
	}

	/**
	 * Loads plan info (wastage formula) and manufacturing info for one org's masters from cache.
	 * It merges into any maps already stored for that org rather than replacing them. Both result
	 * maps are keyed by the loaded record's master id, and null records are skipped.
	 */
	public static void getInfoByMaster(final Long orgId, final Map<Long, Object> orgMasterWastMap,
			final Map<Long, Object> orgMaterialMftInfoMap, final Map<Long, Set<Long>> orgMasterMap,
			final Set<Long> supplyOrgIdSet) {
		final Set<Long> masterSet = orgMasterMap.get(orgId);
		final Map<Object, DynamicObject> planMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterSet, orgId);
		Map<Long, String> masterWastagerateformulaMap = (Map<Long, String>) orgMasterWastMap.get(orgId);
		if (masterWastagerateformulaMap == null) {
			masterWastagerateformulaMap = new HashMap<Long, String>(16);
		}
		for (final Map.Entry<Object, DynamicObject> entry : planMap.entrySet()) {
			final DynamicObject load = entry.getValue();
			if (load == null) {
				continue;
			}
			masterWastagerateformulaMap.put((Long) load.getDynamicObject("masterid").getPkValue(),
					load.getString("wastagerateformula"));
		}
		final Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterSet,
				orgId);
		Map<Long, DynamicObject> materialMftInfoMap = (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(orgId);
		if (materialMftInfoMap == null) {
			materialMftInfoMap = new HashMap<Long, DynamicObject>(16);
		}
		for (final Map.Entry<Object, DynamicObject> entry : mftMap.entrySet()) {
			final DynamicObject load = entry.getValue();
			if (load == null) {
				continue;
			}
			materialMftInfoMap.put((Long) load.getDynamicObject("masterid").getPkValue(),
					load);
			final DynamicObject supply = load.getDynamicObject("supplyorgunitid");
			if (supply != null) {
				supplyOrgIdSet.add((Long) supply.getPkValue());
			}
		}
		orgMasterWastMap.put(orgId, masterWastagerateformulaMap);
		orgMaterialMftInfoMap.put(orgId, materialMftInfoMap);
	}

	public static void getInfoByMaster(final Long orgId, final Map<Long, Object> orgMasterWastMap,
			final Map<Long, Object> orgMaterialMftInfoMap,
			final Map<Long, Map<Long, DynamicObject>> orgMaterialPlanInfoMap, final Map<Long, Set<Long>> orgMasterMap,
			final Set<Long> supplyOrgIdSet, final OrderBaseData baseData) {
		getMaterialPlanInfoByMaster(orgId, orgMasterWastMap, orgMaterialPlanInfoMap, orgMasterMap, baseData);
		getMaterialMftInfoByMaster(orgId, orgMaterialMftInfoMap, orgMasterMap, supplyOrgIdSet);
	}

	/**
	 * Adds one stock entry per main stock for the order entry's own product. Warehouses are filled
	 * for the whole list afterwards. An empty list returns before an ORM is created.
	 */
	private static void expandMainStocks(final List<DynamicObject> saveMainStocks, final OrderBaseData baseData,
			final String stockname) {
		if (saveMainStocks.isEmpty()) {
			return;
		}
		final ORM orm = ORM.create();
		final Map<Long, DynamicObject> orderEntryMap = baseData.getOrderEntryMap();
		for (final DynamicObject saveMainStock : saveMainStocks) {
			final DynamicObjectCollection stockEntrys = saveMainStock
					.getDynamicObjectCollection("stockentry");
			final Long orderEntryId = saveMainStock.getLong("orderentryid");
			final DynamicObject stockEntry = getNewDynamicObject(stockname + ".stockentry", orm);
			final DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
			// The entry joins the collection before it is filled, so it stays attached even if
			// expansion records an error.
			stockEntrys.add(stockEntry);
			expandMainStockentry(stockEntry, saveMainStock, orderEntry, baseData, stockname);
			stockEntry.set("sourcetype", "B");
			setStockEntryFieldByOrderEntry(stockEntry, orderEntry, saveMainStock.getDataEntityType().getName());
		}
		setStockWareHouse(saveMainStocks, baseData);
	}

	/**
	 * Yields 0 for null, for unsupported types and for strings that do not parse as a long.
	 */
	private static Long getPkid(final Object obj) {
		Long objId = 0L;
		if (obj instanceof DynamicObject) {
			objId = ((DynamicObject) obj).getLong("id");
		} else if (obj instanceof Long) {
			objId = (Long) obj;
		} else if (obj instanceof String) {
			objId = NumberUtils.toLong(obj.toString());
		}
		return objId;
	}

	public static DynamicObject getNewDynamicObject(final String name, final ORM orm) {
		return (DynamicObject) orm.newDynamicObject(name);
	}

	/**
	 * Only enabled manufacturing info with status "C" produces a filled entry. Otherwise an error
	 * is recorded for the order and the stock is dropped from the save list.
	 */
	private static void expandMainStockentry(final DynamicObject stockEntry, final DynamicObject saveMainStock,
			final DynamicObject orderEntry, final OrderBaseData baseData, final String stockname) {
		final DynamicObject mtfOrg = saveMainStock.getDynamicObject("org");
		final Long orgId = (Long) mtfOrg.getPkValue();
		final DynamicObject tran = getTran(saveMainStock, stockname, baseData);
		final DynamicObject master = saveMainStock.getDynamicObject("productmasterid");
		final DynamicObject entryunit = orderEntry.getDynamicObject("baseunit");
		final Long masterId = (Long) master.getPkValue();

		// Component lists take delivery date and auxpty from the order entry. Other stocks derive
		// demand date from the planned times and carry the BOM version and lot.
		if ("om_componentlist".equals(stockname)) {
			stockEntry.set("demanddate", (Object) orderEntry.get("deliverdate"));
			stockEntry.set("childauxpropertyid", (Object) orderEntry.get("auxpty"));
		} else {
			final Date planbegintime = orderEntry.getDate("planbegintime");
			final Date planendtime = orderEntry.getDate("planendtime");
			stockEntry.set("demanddate", (Object) MPDMMftGenStocksUtils.getDemandDate(mtfOrg, planbegintime, stockEntry, planendtime));
			if (orderEntry.getDynamicObject("bomid") == null) {
				stockEntry.set("bomreversion", (Object) null);
			} else {
				stockEntry.set("bomreversion", (Object) orderEntry.getDynamicObject("bomid").get("version"));
			}
			stockEntry.set("childauxpropertyid", (Object) orderEntry.get("auxproperty"));

			stockEntry.set("lot", (Object) orderEntry.get("lot"));
		}
		stockEntry.set("batchno", (Object) orderEntry.get("batchno"));
		final String orgMasterWast = baseData.getOrgMasterWast(orgId, masterId);
		final DynamicObject orgMaterialMftInfo = baseData.getOrgMaterialMftInfo(orgId, masterId);
		if (orgMaterialMftInfo != null && orgMaterialMftInfo.getBoolean("enable")
				&& "C".equalsIgnoreCase(orgMaterialMftInfo.getString("status"))) {
			boolean isconsiderloss = false;
			if (tran != null) {
				isconsiderloss = tran.getBoolean("isconsiderloss");
			}
			// The org's plan wastage formula wins whenever one exists. Without it, "B" applies
			// only if the transaction type considers loss, else an empty formula.
			String wastagerateformula = "B";
			if (orgMasterWast != null) {
				wastagerateformula = orgMasterWast;
			} else if (!isconsiderloss) {
				wastagerateformula = "";
			}

			setStockEntryByMftInfoExPandWarehouse(stockEntry, orgMaterialMftInfo, orderEntry, baseData, orgId);
			stockEntry.set("entryconfiguredcode", (Object) orderEntry.get("configuredcode"));

			stockEntry.set("supplymode", (Object) "bos_org");
			stockEntry.set("materielmasterid", (Object) master);
			stockEntry.set("materialunitid", (Object) entryunit);
			// Must run before setMainQty, which reads qtytype, useratio, numerator, denominator
			// and scrap fields back from the entry.
			setMainDefault(stockEntry);
			// Also set before setMainQty, which reads the formula from the entry.
			stockEntry.set("wastagerateformula", (Object) wastagerateformula);
			Object backflushtime = null;
			if (tran != null) {
				backflushtime = tran.get("backflushtime");
			}
			// The transaction type's backflush time is kept only for materials whose isbackflush
			// is "B".
			if ("B".equals(orgMaterialMftInfo.get("isbackflush"))) {
				stockEntry.set("backflushtime", backflushtime);
			} else {
				stockEntry.set("backflushtime", (Object) null);
			}
			setMainQty(stockEntry, orderEntry, orgMaterialMftInfo, isconsiderloss);
			return;
		}

		final Long orderEntryId = (Long) orderEntry.getPkValue();
		setErr(orderEntryId, baseData,
				String.format(
						ResManager.loadKDString("不存在物料（编码：%s）可用的物料生产信息。", "CreateStockUtils_7", "bd-mpdm-common", new Object[0]),
						master.getString("number")), saveMainStock);
	}

	/**
	 * Messages for the same order are joined with a comma, keyed by the order's id rather than the
	 * entry's. The stock is then removed from the save list so it is not saved.
	 */
	public static void setErr(final Long orderEntryId, final OrderBaseData baseData, final String format,
			final DynamicObject saveBomStock) {
		final DynamicObject order = baseData.getOrderByEntryId(orderEntryId);
		final Map<Long, String> orderErrInfoMap = baseData.getOrderErrInfoMap();
		String err = orderErrInfoMap.get(order.getPkValue());
		if (err == null) {
			err = format;
		} else {
			err = String.format("%s,%s", err, format);
		}
		orderErrInfoMap.put((Long) order.getPkValue(), err);
		baseData.setOrderErrInfoMap(orderErrInfoMap);
		final List<DynamicObject> saveStocks = baseData.getSaveStocks();
		saveStocks.remove(saveBomStock);
	}

	/**
	 * Defaults for the product line itself: first sequence, 100 percent use ratio, ratio 1/1 and
	 * no scrap.
	 */
	private static void setMainDefault(final DynamicObject stockEntry) {
		stockEntry.set("seq", (Object) 1);
		stockEntry.set("isbomextend", (Object) false);
		stockEntry.set("rework", (Object) true);
		stockEntry.set("qtytype", (Object) "A");
		stockEntry.set("useratio", (Object) 100);
		stockEntry.set("qtynumerator", (Object) BigDecimal.ONE);
		stockEntry.set("qtydenominator", (Object) BigDecimal.ONE);
		stockEntry.set("fixscrap", (Object) BigDecimal.ZERO);
		stockEntry.set("scraprate", (Object) BigDecimal.ZERO);
	}

	/**
	 * Derives standard and demand quantity from the order entry's base quantity, rounded to the
	 * base unit's precision. It then applies the same quota limits as setPlanQty.
	 */
	public static void setMainQty(final DynamicObject stockEntry, final DynamicObject orderEntry,
			final DynamicObject orgMaterialMftInfo, final boolean isconsiderloss) {
		final DynamicObject entryunit = orderEntry.getDynamicObject("baseunit");
		final String wastagerateformula = stockEntry.getString("wastagerateformula");
		final int precision = MPDMMftGenStocksUtils.getPrecision(entryunit);
		final String qtyType = stockEntry.getString("qtytype");
		// Percentage to fraction at scale 4, e.g. 100 becomes 1.0000.
		final BigDecimal useratio = stockEntry.getBigDecimal("useratio").divide(BigDecimal.valueOf(100L), 4, 4);
		final BigDecimal qtynumerator = stockEntry.getBigDecimal("qtynumerator");
		final BigDecimal qtydenominator = stockEntry.getBigDecimal("qtydenominator");
		final BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
		final BigDecimal standqty = MPDMMftGenStocksUtils.calculateStandQty(entryunit, qtyType, useratio, baseqty,
 qtynumerator, qtydenominator);
		final BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
		final BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
		final BigDecimal demandQty = MPDMMftGenStocksUtils.calculateDemadQty(precision, isconsiderloss, standqty, scraprate,
 fixscrap, wastagerateformula);
		stockEntry.set("standqty", (Object) standqty);
		stockEntry.set("demandqty", (Object) demandQty);
		final Boolean isquotacontrol = orgMaterialMftInfo.get("isquotacontrol") != null
				&& orgMaterialMftInfo.getBoolean("isquotacontrol");
		if (isquotacontrol) {
			stockEntry.set("overissuecontrl", (Object) "B");
			stockEntry.set("issinhighlimit", orgMaterialMftInfo.get("issinhighlimit"));
			stockEntry.set("extraratioqty", (Object) stockEntry.getBigDecimal("demandqty")
					.multiply(BigDecimal.ONE.add(orgMaterialMftInfo.getBigDecimal("issinhighlimit")
							.divide(BigDecimal.valueOf(100L), 4, 4))));

			stockEntry.set("issinlowlimit", orgMaterialMftInfo.get("issinlowlimit"));
			stockEntry.set("lackraitioqty", (Object) stockEntry.getBigDecimal("demandqty")
					.multiply(BigDecimal.ONE.subtract(orgMaterialMftInfo.getBigDecimal("issinlowlimit")
							.divide(BigDecimal.valueOf(100L), 4, 4))));

		} else {
			stockEntry.set("overissuecontrl", (Object) "A");
			stockEntry.set("extraratioqty", (Object) stockEntry.get("demandqty"));
			stockEntry.set("lackraitioqty", (Object) stockEntry.get("demandqty"));
		}

		stockEntry.set("cansendqty", (Object) MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
		stockEntry.set("unissueqty", (Object) MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
	}

	public static void setStockEntryByMftInfo(final DynamicObject stockEntry, final DynamicObject orgMaterialMftInfo) {
		stockEntry.set("materialid", (Object) orgMaterialMftInfo);
		stockEntry.set("iskeypart", orgMaterialMftInfo.get("iskeypart"));
		stockEntry.set("considerminbatch", orgMaterialMftInfo.get("considerminbatch"));
		final String issuemodestr = MPDMMftGenStocksUtils.getIssuemode(orgMaterialMftInfo.get("issuemode"));
		stockEntry.set("issuemode", (Object) issuemodestr);
		stockEntry.set("supplyorgid", (Object) orgMaterialMftInfo.getDynamicObject("supplyorgunitid"));
		stockEntry.set("warehouseid", orgMaterialMftInfo.get("warehouse"));
		stockEntry.set("location", orgMaterialMftInfo.get("location"));
		stockEntry.set("isbulkmaterial", orgMaterialMftInfo.get("isbulkmaterial"));
		stockEntry.set("isstockallot", orgMaterialMftInfo.get("isstockallot"));
		stockEntry.set("isbackflush", orgMaterialMftInfo.get("isbackflush"));
		stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
		stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));
		stockEntry.set("outorgunitid", orgMaterialMftInfo.get("outstorageunit"));
		stockEntry.set("outwarehouseid", orgMaterialMftInfo.get("outwarehouse"));
		stockEntry.set("outlocation", orgMaterialMftInfo.get("outwarelocation"));
		// Process sequence and operation number are written only when the entry type defines
		// processseq.
		final DataEntityPropertyCollection properties = stockEntry.getDataEntityType().getProperties();
		if (properties.containsKey("processseq")) {
			stockEntry.set("processseq", (Object) "1");
			stockEntry.set("oprno", (Object) "10");
		}
	}

}
