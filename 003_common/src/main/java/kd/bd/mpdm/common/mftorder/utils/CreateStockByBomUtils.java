/*
 * Expands work order BOMs into component list entries. For each component list, the linked work
 * order entry and its BOM are looked up, and production and planning data for the BOM children is
 * loaded into the shared OrderBaseData. Each child valid on the expansion date becomes a new stock
 * entry, filled with material, unit, quantity rules, demand date, warehouse data, loss formula and
 * over-issue limits. Errors are recorded per order entry through CreateStockUtils.setErr.
 * Afterwards the step flag, replacement parent IDs and parent entry links are corrected across the
 * whole batch.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 按BOM展开组件清单：工单分录的BOM的每个有效子项生成一条组件分录，带出物料生产信息、BOM子项信息、用量、需求日期与超发控制
 */
public class CreateStockByBomUtils {

    /**
     * Entry collection of a component list; it also forms the entity path stockName.stockentry
     * used to create new entries.
     */
    private static final String STOCKENTRY = "stockentry";

    /**
     * Child entry collection of a BOM.
     */
    private static final String BOMENTRY = "entry";

    /**
     * 需求日期：计划开工日期（无则计划完工日期、当前日期）加上分录的提前期（天）
     */
    public static Date getDemandDate(DynamicObject org, Date planbegintime, DynamicObject stockEntry, Date planendtime) {
        // The base date falls back from planned start to planned finish and then to now; a null
        // start with a set finish uses the finish.
        Date date = planbegintime != null ? planbegintime : (planendtime != null ? planendtime : new Date());
        // A null entry, an entry without a leadtime property, or a zero lead time returns the base
        // date unchanged.
        BigDecimal leadtime = stockEntry == null || !stockEntry.containsProperty("leadtime") ? null : stockEntry.getBigDecimal("leadtime");
        if (leadtime == null || leadtime.signum() == 0) {
            return date;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Lead time is truncated to whole days, so 2.7 adds 2 and -1.5 subtracts 1; negative
        // values move the date earlier.
        calendar.add(Calendar.DAY_OF_MONTH, leadtime.intValue());
        return calendar.getTime();
    }

    /**
     * 供应组织的货主
     */
    public static Object getSupplyByBaseData(OrderBaseData baseData, Long supplyOrgId) {
        return baseData.getSupply(supplyOrgId);
    }

    /**
     * 组件清单对应的工单分录ID
     */
    public static Long getOrderEntryIdByStock(DynamicObject stock) {
        Object orderEntry = stock.get("orderentryid");
        // The order entry reference may be a loaded object or a raw ID; an object is reduced to
        // its primary key.
        if (orderEntry instanceof DynamicObject) {
            orderEntry = ((DynamicObject) orderEntry).getPkValue();
        }
        // A missing reference maps to 0, which no order entry is expected to match.
        return orderEntry == null ? 0L : Long.valueOf(orderEntry.toString());
    }

    /**
     * 多层BOM查询（BOM应用的服务），返回结果JSON数组文本
     */
    public static String getQueryDataResMulType(String conditionStr) {
        // Calls the BOM query service in the mmc cloud's pdm application; a null reply becomes an
        // empty JSON array text.
        Object result = DispatchServiceHelper.invokeBizService("mmc", "pdm", "BomQueryService", "getQueryDataResMulType",
                new Object[] {conditionStr});
        return result == null ? "[]" : result.toString();
    }

    /**
     * 按BOM展开：每个组件清单按其工单分录的BOM在展开日期有效的子项生成分录
     */
    public static void expandBomStocks(List<DynamicObject> saveBomStocks, OrderBaseData baseData) {
        ORM orm = ORM.create();
        for (DynamicObject stock : saveBomStocks.toArray(new DynamicObject[0])) {
            Long orderEntryId = getOrderEntryIdByStock(stock);
            DynamicObject orderEntry = baseData.getOrderEntry(orderEntryId);
            // The BOM is read only when an order entry exists; a component list with no matching
            // order entry is skipped without recording an error.
            DynamicObject bom = orderEntry == null ? null : loadBom(orderEntry.getDynamicObject("bomid"));
            if (orderEntry == null) {
                continue;
            }
            if (bom == null) {
                // Without a BOM, the error is recorded against the order entry and the component
                // list receives no new entries.
                CreateStockUtils.setErr(orderEntryId, baseData, ResManager.loadKDString("工单分录没有BOM，不能按BOM展开组件清单。",
                        "CreateStockByBomUtils_0", "bd-mpdm-common"), stock);
                continue;
            }
            DynamicObject org = stock.getDynamicObject("org");
            // The organisation ID is parsed from the primary key text, so the component list needs
            // an organisation set; a null org throws here.
            Long orgId = Long.valueOf(org.getPkValue().toString());
            // Expansion date priority: first the batch-wide date in baseData, then the order
            // entry's expendbomtime, then now.
            Date expendTime = baseData.getExpendBomTime() != null ? baseData.getExpendBomTime()
                    : (orderEntry.getDate("expendbomtime") != null ? orderEntry.getDate("expendbomtime") : new Date());
            DynamicObjectCollection bomEntries = bom.getDynamicObjectCollection(BOMENTRY);
            // Production and planning data for all BOM children is loaded into baseData once per
            // component list, before the loop reads it.
            loadMaterialInfo(bomEntries, orgId, baseData);
            DynamicObject tran = stock.getDynamicObject("transactiontypeid");
            // Loss is considered only when the transaction type exists and has isconsiderloss set.
            boolean isconsiderloss = tran != null && tran.getBoolean("isconsiderloss");
            String stockName = stock.getDataEntityType().getName();
            DynamicObjectCollection stockEntries = stock.getDynamicObjectCollection(STOCKENTRY);
            // Collects the material numbers of children that lack production info, so each
            // component list raises one combined error; materials M1 and M2 give M1,M2.
            StringBuilder err = new StringBuilder();
            for (DynamicObject bomEntry : bomEntries) {
                if (!isValid(bomEntry, expendTime)) {
                    continue;
                }
                // Children are keyed by material master, falling back to the material itself when
                // it has no masterid.
                DynamicObject master = getMaster(bomEntry.getDynamicObject("entrymaterial"));
                if (master == null) {
                    continue;
                }
                Long masterId = Long.valueOf(master.getPkValue().toString());
                DynamicObject mftInfo = baseData.getOrgMaterialMftInfo(orgId, masterId);
                if (mftInfo == null) {
                    err.append(err.length() > 0 ? "," : "").append(master.getString("number"));
                    continue;
                }
                // New entries are created from the entity path and appended before being filled,
                // so they follow the order of the BOM children.
                DynamicObject stockEntry = CreateStockUtils.getNewDynamicObject(stockName + "." + STOCKENTRY, orm);
                stockEntries.add(stockEntry);
                // Material source defaults to A when there is no transaction type, which selects
                // the BOM-child branch in fillStockEntry.
                fillStockEntry(stockEntry, bomEntry, mftInfo, master, orderEntry, org, baseData, isconsiderloss,
                        tran == null ? "A" : tran.getString("materialsource"));
            }
            if (err.length() > 0) {
                CreateStockUtils.setErr(orderEntryId, baseData, String.format(ResManager.loadKDString(
                        "不存在物料（编码：%s）可用的物料生产信息。", "CreateStockUtils_7", "bd-mpdm-common"), err), stock);
            }
        }
        // These three batch-wide corrections run once after all component lists are processed,
        // including lists that were skipped above.
        CreateStockUtils.setIsStep(saveBomStocks);
        MPDMMftGenStocksUtils.updateRepPid(saveBomStocks);
        setPStockEntryId(saveBomStocks);
    }

    /**
     * Fills one new stock entry from a BOM child, the material's production info and the order
     * entry. Later steps read fields set by earlier ones, so the order of the set calls matters.
     */
    private static void fillStockEntry(DynamicObject stockEntry, DynamicObject bomEntry, DynamicObject mftInfo, DynamicObject master,
                                       DynamicObject orderEntry, DynamicObject org, OrderBaseData baseData, boolean isconsiderloss,
                                       String materialsource) {
        Long orgId = Long.valueOf(org.getPkValue().toString());
        stockEntry.set("bomentryid", bomEntry.getPkValue());
        stockEntry.set("materialid", mftInfo);
        stockEntry.set("materielmasterid", master);
        DynamicObject unit = bomEntry.getDynamicObject("entryunit");
        // The BOM child's unit takes priority; without one, the production info's manufacturing
        // unit is used.
        stockEntry.set("materialunitid", unit != null ? unit : mftInfo.getDynamicObject("mftunit"));
        stockEntry.set("isbomextend", true);
        stockEntry.set("sourcetype", "A");
        stockEntry.set("qtytype", bomEntry.getString("entryqtytype"));
        stockEntry.set("qtynumerator", bomEntry.get("entryqtynumerator"));
        stockEntry.set("qtydenominator", bomEntry.get("entryqtydenominator"));
        stockEntry.set("scraprate", bomEntry.get("entryscraprate"));
        stockEntry.set("fixscrap", bomEntry.get("entryfixscrap"));
        stockEntry.set("isjumplevel", bomEntry.get("entryisjumplevel"));
        stockEntry.set("bomreversion", bomEntry.get("entryversion"));
        stockEntry.set("entryisreplace", bomEntry.get("entryisreplace"));
        boolean isReplace = bomEntry.getBoolean("entryisreplace");
        // A replacement child starts with use ratio 0 and pid 1; a normal child starts with use
        // ratio 100 and pid 0.
        stockEntry.set("useratio", isReplace ? 0 : 100);
        stockEntry.set("pid", isReplace ? 1L : 0L);
        stockEntry.set("leadtime", bomEntry.get("entryleadtime"));
        // The demand date must be set after leadtime, because getDemandDate reads the lead time
        // from this entry.
        stockEntry.set("demanddate", getDemandDate(org, orderEntry.getDate("planbegintime"), stockEntry, orderEntry.getDate("planendtime")));
        // 物料来源为 B 时取物料生产信息，否则取BOM子项
        if ("B".equals(materialsource)) {
            CreateStockUtils.setStockEntryByMftInfoExPandWarehouse(stockEntry, mftInfo, orderEntry, baseData, orgId);
        } else {
            CreateStockUtils.setStockEntryByBomInfoExPandWarehouse(stockEntry, bomEntry, orderEntry, baseData, orgId);
        }
        String orgMasterWast = baseData.getOrgMasterWast(orgId, Long.valueOf(master.getPkValue().toString()));
        // Loss formula priority: the organisation's per-material value, else B when the
        // transaction type considers loss, else empty.
        String wastagerateformula = orgMasterWast != null ? orgMasterWast : (isconsiderloss ? "B" : "");
        stockEntry.set("wastagerateformula", wastagerateformula);
        // Converts the use ratio to a fraction with four decimals: 100 gives 1.0000 and 0 gives
        // 0.0000, so a replacement child's standard quantity is computed with a zero ratio.
        BigDecimal useratio = BigDecimal.valueOf(stockEntry.getInt("useratio")).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        DynamicObject entryUnit = stockEntry.getDynamicObject("materialunitid");
        // The standard quantity uses the unit chosen above, the order entry's base quantity, and
        // the numerator and denominator copied from the BOM child.
        BigDecimal standqty = MPDMMftGenStocksUtils.calculateStandQty(entryUnit, stockEntry.getString("qtytype"), useratio,
                orderEntry.getBigDecimal("baseqty"), stockEntry.getBigDecimal("qtynumerator"), stockEntry.getBigDecimal("qtydenominator"));
        stockEntry.set("standqty", standqty);
        // 阶梯用量（C）：按工单数量所在的批量区间取用量
        if ("C".equals(bomEntry.getString("entryqtytype"))) {
            // Runs before the demand calculation so that the stepped quantity can replace the
            // values that demandqty reads.
            MPDMMftGenStocksUtils.setQtyByType(stockEntry, null, orderEntry);
        }
        // Demand quantity reads standqty, scrap rate and fixed scrap from the entry as they stand
        // after any stepped adjustment, rounded to the unit's precision.
        stockEntry.set("demandqty", MPDMMftGenStocksUtils.calculateDemadQty(MPDMMftGenStocksUtils.getPrecision(entryUnit), isconsiderloss,
                stockEntry.getBigDecimal("standqty"), stockEntry.getBigDecimal("scraprate"), stockEntry.getBigDecimal("fixscrap"), wastagerateformula));
        boolean isquotacontrol = mftInfo.get("isquotacontrol") != null && mftInfo.getBoolean("isquotacontrol");
        // Over-issue control B is set only when the production info has quota control enabled;
        // otherwise the value is A and the limit fields stay unset.
        stockEntry.set("overissuecontrl", isquotacontrol ? "B" : "A");
        if (isquotacontrol) {
            stockEntry.set("issinhighlimit", mftInfo.get("issinhighlimit"));
            stockEntry.set("issinlowlimit", mftInfo.get("issinlowlimit"));
        }
        BigDecimal demandqty = stockEntry.getBigDecimal("demandqty");
        // The upper bound is demand times one plus the high limit percentage; a demand of 200 with
        // limit 10 gives 200 x 1.1000 = 220.
        stockEntry.set("extraratioqty", isquotacontrol ? demandqty.multiply(BigDecimal.ONE.add(
                nvl(mftInfo.getBigDecimal("issinhighlimit")).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))) : demandqty);
        // The lower bound is demand times one minus the low limit percentage; 200 with limit 5
        // gives 190. Without quota control, both bounds equal the demand.
        stockEntry.set("lackraitioqty", isquotacontrol ? demandqty.multiply(BigDecimal.ONE.subtract(
                nvl(mftInfo.getBigDecimal("issinlowlimit")).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP))) : demandqty);
        // Sendable and unsent quantities are computed from the entry as filled so far, so these
        // two lines must stay after every field above.
        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
    }

    /**
     * Treats a missing limit percentage as zero, so the corresponding bound equals the demand
     * quantity.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 工单分录上的BOM不带子项时按ID读取完整BOM
     */
    private static DynamicObject loadBom(DynamicObject bom) {
        if (bom == null) {
            return null;
        }
        // The order entry's BOM reference may lack the child collection; in that case the full BOM
        // is read by primary key.
        if (bom.containsProperty(BOMENTRY) && bom.getDynamicObjectCollection(BOMENTRY) != null) {
            return bom;
        }
        return BusinessDataServiceHelper.loadSingle(bom.getPkValue(), "pdm_mftbom");
    }

    private static DynamicObject getMaster(DynamicObject material) {
        if (material == null) {
            return null;
        }
        DynamicObject master = material.containsProperty("masterid") ? material.getDynamicObject("masterid") : null;
        // A material without a master reference is treated as its own master.
        return master != null ? master : material;
    }

    /**
     * 子项在展开日期有效：生效日期不晚于、失效日期晚于展开日期
     */
    private static boolean isValid(DynamicObject bomEntry, Date expendTime) {
        Date valid = bomEntry.getDate("entryvaliddate");
        Date invalid = bomEntry.getDate("entryinvaliddate");
        // The valid date is inclusive and the invalid date exclusive. With validity from day 1 to
        // day 10, day 1 is included and day 10 excluded; a null on either side leaves that side
        // open.
        return (valid == null || !valid.after(expendTime)) && (invalid == null || invalid.after(expendTime));
    }

    /**
     * 读取BOM子项物料在组织下的生产信息、计划信息（损耗率公式）
     */
    private static void loadMaterialInfo(DynamicObjectCollection bomEntries, Long orgId, OrderBaseData baseData) {
        // Collects only the masters present in this BOM, deduplicated by ID.
        Set<Long> masterSet = new HashSet<>(16);
        for (DynamicObject bomEntry : bomEntries) {
            DynamicObject master = getMaster(bomEntry.getDynamicObject("entrymaterial"));
            if (master != null) {
                masterSet.add(Long.valueOf(master.getPkValue().toString()));
            }
        }
        // A BOM whose children have no materials skips both lookups.
        if (masterSet.isEmpty()) {
            return;
        }
        Map<Long, Set<Long>> orgMasterMap = new HashMap<>(1);
        orgMasterMap.put(orgId, masterSet);
        Set<Long> supplyOrgIdSet = new HashSet<>(16);
        // Passes baseData's loss, production and planning maps together with an empty supply
        // organisation set; getSupplyMap then receives that set along with baseData's supply map.
        CreateStockUtils.getInfoByMaster(orgId, baseData.getOrgMasterWastMap(), baseData.getOrgMaterialMftInfoMap(),
                baseData.getOrgMaterialPlanInfoMap(), orgMasterMap, supplyOrgIdSet, baseData);
        CreateStockUtils.getSupplyMap(baseData.getSupplyMap(), supplyOrgIdSet);
    }

    /**
     * 校正上级组件分录：上级分录ID不在本组件清单中的置为0
     */
    public static void setPStockEntryId(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            // Each component list is checked only against its own entries.
            setPStockEntryId(stock, stock.getDynamicObjectCollection(STOCKENTRY));
        }
    }

    /**
     * 校正上级组件分录：entries 中上级分录ID不在组件清单 stock 的分录中的置为0
     */
    public static void setPStockEntryId(DynamicObject stock, List<DynamicObject> entries) {
        // The primary keys of all entries in the list form the set of allowed parent IDs.
        Set<Object> entryIds = new HashSet<>(16);
        for (DynamicObject entry : stock.getDynamicObjectCollection(STOCKENTRY)) {
            entryIds.add(entry.getPkValue());
        }
        for (DynamicObject entry : entries) {
            // Entries whose type has no pstockentryid field are skipped.
            if (!entry.containsProperty("pstockentryid")) {
                continue;
            }
            long pStockEntryId = entry.getLong("pstockentryid");
            // Zero already means no parent; any other ID not found among the list's entries is
            // reset to 0.
            if (pStockEntryId != 0L && !entryIds.contains(pStockEntryId)) {
                entry.set("pstockentryid", 0L);
            }
        }
    }
}
