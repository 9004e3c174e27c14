/*
 * Computes and maintains the quantities on component-list entries, and keeps the component-list
 * form in step when quantity fields change. Standard quantity feeds demand quantity, and demand
 * feeds the upper and lower issue limits. The upper limit, together with issued, returned and
 * replenished quantities, gives the can-send and unissued figures, so chained steps run in that
 * order. Batch methods load component lists by order-entry id, recompute the entries in memory
 * and, where asked, save them through SaveServiceHelper. Form methods read each row entity from
 * the data model, write results with setValue and, for the current row only, mirror them onto head
 * fields.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 组件清单（用料清单）的数量计算与维护：标准用量、需求数量、可发/未发/在制/耗用数量，货主、发料方式、
 * 替代关系，以及组件清单界面上随数量字段联动的计算。
 */
public class MPDMMftGenStocksUtils {

    /**
     * Only genStocksNew uses this logger, and it hands the logger on to the stock handling step.
     */
    private static final Log logger = LogFactory.getLog(MPDMMftGenStocksUtils.class);

    /**
     * Property name of the entry collection on a component list; setStockEntryWarehouse also uses
     * it as the default entry.
     */
    private static final String STOCKENTRY = "stockentry";

    /**
     * Divisor that turns percentage fields such as useratio, scraprate and the two issue limits
     * into fractions.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * 标准用量：变动用量（A，阶梯C先按变动算）= 基本数量 × 分子 ÷ 分母 × 使用比例；固定用量（B）= 分子 ÷ 分母 × 使用比例
     *
     * @param unit 物料单位，取其精度与舍入方式
     * @param useratio 使用比例（已换算为小数）
     */
    public static BigDecimal calculateStandQty(DynamicObject unit, String qtyType, BigDecimal useratio, BigDecimal baseqty,
                                               BigDecimal qtynumerator, BigDecimal qtydenominator) {
        // A missing or zero denominator, or a missing numerator, yields zero instead of a division
        // by zero.
        if (qtydenominator == null || qtydenominator.signum() == 0 || qtynumerator == null) {
            return BigDecimal.ZERO;
        }
        // A missing use ratio means full use. Example: numerator 2, ratio 0.5 and denominator 4
        // give 2 × 0.5 ÷ 4 = 0.25, kept at ten places so that rounding to the unit happens only
        // once, at the end.
        BigDecimal ratio = useratio == null ? BigDecimal.ONE : useratio;
        BigDecimal qty = qtynumerator.multiply(ratio).divide(qtydenominator, 10, RoundingMode.HALF_UP);
        // Every type other than B scales by base quantity, so with base quantity 10 the 0.25 above
        // becomes 2.5, then 2.50 at unit precision 2. A missing base quantity makes it zero. Type
        // B stays 0.25 whatever the base quantity is.
        if (!"B".equals(qtyType)) {
            qty = qty.multiply(baseqty == null ? BigDecimal.ZERO : baseqty);
        }
        // Rounds to the unit's precision and rounding mode; with no unit, ten places and HALF_UP.
        return qty.setScale(getPrecision(unit), getRoundingMode(unit));
    }

    /**
     * 需求数量：不考虑损耗或无损耗公式时等于标准用量；公式A：标准用量 ×（1+损耗率）+ 固定损耗；公式B：标准用量 ÷（1-损耗率）+ 固定损耗
     */
    public static BigDecimal calculateDemadQty(int precision, boolean isconsiderloss, BigDecimal standqty, BigDecimal scraprate,
                                               BigDecimal fixscrap, String wastagerateformula) {
        // Without loss, or with a blank formula, the result is just the standard quantity rounded
        // with HALF_UP to the given precision.
        BigDecimal qty = standqty == null ? BigDecimal.ZERO : standqty;
        if (isconsiderloss && StringUtils.isNotBlank(wastagerateformula)) {
            // scraprate is a percentage, so 5 becomes 0.05 here; a missing rate counts as zero.
            BigDecimal rate = scraprate == null ? BigDecimal.ZERO : scraprate.divide(HUNDRED, 10, RoundingMode.HALF_UP);
            // Formula A: standard 100 at 5% gives 105. Any other formula takes the divide branch:
            // 100 ÷ 0.95 = 105.2631578947. That branch runs only while the rate stays below one,
            // so a rate of 100% or more leaves the quantity undivided.
            if ("A".equals(wastagerateformula)) {
                qty = qty.multiply(BigDecimal.ONE.add(rate));
            } else if (BigDecimal.ONE.compareTo(rate) > 0) {
                qty = qty.divide(BigDecimal.ONE.subtract(rate), 10, RoundingMode.HALF_UP);
            }
            // Fixed scrap is added after the rate is applied, so with fixscrap 2 the formula-B
            // example becomes 107.2631578947, then 107.26 at precision 2.
            if (fixscrap != null) {
                qty = qty.add(fixscrap);
            }
        }
        return qty.setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * Same calculation, taking the precision from the unit, or ten places when the unit is null.
     */
    public static BigDecimal calculateDemadQty(DynamicObject unit, boolean isconsiderloss, BigDecimal standqty, BigDecimal scraprate,
                                               BigDecimal fixscrap, String wastagerateformula) {
        return calculateDemadQty(getPrecision(unit), isconsiderloss, standqty, scraprate, fixscrap, wastagerateformula);
    }

    /**
     * 单位精度，未设置单位时保留10位
     */
    public static int getPrecision(DynamicObject unit) {
        return unit == null ? 10 : unit.getInt("precision");
    }

    /**
     * The helper's result is used as an index into RoundingMode.values(), so it must be a valid
     * ordinal or the array access throws. With no unit, HALF_UP's own ordinal is used.
     */
    private static RoundingMode getRoundingMode(DynamicObject unit) {
        int mode = unit == null ? RoundingMode.HALF_UP.ordinal() : UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount"));
        return RoundingMode.values()[mode];
    }

    /**
     * Treats a missing decimal as zero so that the quantity formulas never meet null.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** 净领用数量 = 实发 − 退料 + 补料 */
    private static BigDecimal netIssueQty(DynamicObject stockEntry) {
        // Example: issued 10, returned 2 and replenished 1 give a net of 9.
        return nvl(stockEntry.getBigDecimal("actissueqty")).subtract(nvl(stockEntry.getBigDecimal("rejectedqty")))
                .add(nvl(stockEntry.getBigDecimal("feedingqty")));
    }

    /** 累计实发数量 */
    public static BigDecimal aculActissueQty(DynamicObject stockEntry) {
        return nvl(stockEntry.getBigDecimal("actissueqty"));
    }

    /** 可发数量 = 上限超发量 − 净领用，不小于0 */
    public static BigDecimal aculCanSendQty(DynamicObject stockEntry) {
        // With an upper limit of 12 and the net of 9 above, 3 can still be sent. An overdrawn
        // entry reports zero instead of a negative value.
        BigDecimal qty = nvl(stockEntry.getBigDecimal("extraratioqty")).subtract(netIssueQty(stockEntry));
        return qty.signum() < 0 ? BigDecimal.ZERO : qty;
    }

    /** 未发数量 = 需求数量 − 净领用 */
    public static BigDecimal aculUnSendQty(DynamicObject stockEntry) {
        // Unlike the can-send quantity, this one is not clamped, so over-issue shows up as a
        // negative unissued quantity.
        return nvl(stockEntry.getBigDecimal("demandqty")).subtract(netIssueQty(stockEntry));
    }

    /** 在制数量 = 净领用 − 耗用数量 */
    public static BigDecimal aculWIPQty(DynamicObject stockEntry) {
        // Depends on useqty, so useqty must be recomputed first, as culUseQtyByOrder does.
        return netIssueQty(stockEntry).subtract(nvl(stockEntry.getBigDecimal("useqty")));
    }

    /**
     * 耗用数量 = 工单分录已完工数量（入库数量）× 单位标准用量（标准用量 ÷ 工单基本数量）
     */
    public static BigDecimal aculUseQty(DynamicObject stockEntry, Object orderEntryId, DynamicObject transactiontype, String orderName) {
        // Without an entry id or an order entity name there is nothing to load, so consumption is
        // zero.
        if (orderEntryId == null || StringUtils.isBlank(orderName)) {
            return BigDecimal.ZERO;
        }
        // Loads only the entry id, base quantity and stock quantity of the order that holds this
        // entry; the entry itself is then picked out by id.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(orderName,
                "treeentryentity.id,treeentryentity.baseqty,treeentryentity.stockqty",
                new QFilter[] {new QFilter("treeentryentity.id", "=", orderEntryId)});
        DynamicObject orderEntry = order == null ? null : getManuEntryByEntryID(order, orderEntryId.toString());
        if (orderEntry == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal baseqty = nvl(orderEntry.getBigDecimal("baseqty"));
        // A zero base quantity would divide by zero, so consumption is zero instead.
        if (baseqty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
        // Multiplies before dividing so the per-unit usage is never rounded on its own. Example:
        // standard 50 and stocked 4 give 200, and 200 ÷ base 10 = 20, rounded to the unit's
        // precision.
        return nvl(stockEntry.getBigDecimal("standqty")).multiply(nvl(orderEntry.getBigDecimal("stockqty")))
                .divide(baseqty, getPrecision(unit), RoundingMode.HALF_UP);
    }

    /**
     * 按工单分录重算组件清单的耗用数量与在制数量并保存
     */
    public static void aculUseQtyByOrderEntryId(List<Long> orderEntryIdList, String productiondomain) {
        if (orderEntryIdList == null || orderEntryIdList.isEmpty()) {
            return;
        }
        // Production domain E maps to one order entity; any other value, null included, maps to
        // the other.
        culUseQtyByOrder(orderEntryIdList, "E".equals(productiondomain) ? "prop_mftorder" : "pom_mftorder");
    }

    static void culUseQtyByOrder(List<Long> orderEntryIdList, String orderName) {
        if (orderEntryIdList == null || orderEntryIdList.isEmpty()) {
            return;
        }
        // Resolves the component-list entity for the order entity; EntityNameUtilsHolder falls
        // back to the given name.
        String stockName = EntityNameUtilsHolder.stockOf(orderName);
        // Loads every field of every component list tied to the given order entries.
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockName, selectStockProperties(stockName),
                new QFilter[] {new QFilter("orderentryid", "in", orderEntryIdList)});
        for (DynamicObject stock : stocks) {
            DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
            Object orderEntryId = orderEntry == null ? null : orderEntry.getPkValue();
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection(STOCKENTRY)) {
                // useqty is set before wipqty because the work-in-process quantity subtracts it.
                stockEntry.set("useqty", aculUseQty(stockEntry, orderEntryId, stock.getDynamicObject("transactiontypeid"), orderName));
                stockEntry.set("wipqty", aculWIPQty(stockEntry));
            }
        }
        // Saves every loaded bill in one call, including bills whose values did not change.
        SaveServiceHelper.save(stocks);
    }

    /**
     * 按工单分录ID查组件清单，以工单分录ID为键
     */
    public static Map<Long, DynamicObject> findStockDynByOrderId(String orderName, String stockName, Set<Long> orderEntryIdSet) {
        // No ids means an empty map, and the query is skipped.
        Map<Long, DynamicObject> stockMap = new HashMap<>(16);
        if (orderEntryIdSet == null || orderEntryIdSet.isEmpty()) {
            return stockMap;
        }
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockName, selectStockProperties(stockName),
                new QFilter[] {new QFilter("orderentryid", "in", orderEntryIdSet)});
        for (DynamicObject stock : stocks) {
            // orderentryid may come back as a referenced object or as a raw id, so both forms are
            // reduced to the id used as the key.
            Object orderEntryId = stock.get("orderentryid");
            if (orderEntryId instanceof DynamicObject) {
                orderEntryId = ((DynamicObject) orderEntryId).getPkValue();
            }
            if (orderEntryId != null) {
                // If several component lists point at one order entry, the last one loaded
                // replaces the earlier ones in the map.
                stockMap.put(Long.valueOf(orderEntryId.toString()), stock);
            }
        }
        return stockMap;
    }

    /**
     * 按工单数量重算组件清单分录数量
     *
     * @return 工单分录ID - 错误信息
     */
    public static Map<Long, String> updateStockQtyByOrderId(String orderName, String stockName, List<Long> orderEntryIdList, boolean isSave) {
        Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
        // Loads the whole orders that contain any requested entry, so the map also holds their
        // other entries. Only entries that have a matching component list are used.
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderName, selectStockProperties(orderName),
                new QFilter[] {new QFilter("treeentryentity.id", "in", orderEntryIdList)});
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                orderEntryMap.put(Long.valueOf(entry.getPkValue().toString()), entry);
            }
        }
        // Component lists come from the map built per order entry, so at most one per order entry
        // is updated.
        List<DynamicObject> stocks = new ArrayList<>(findStockDynByOrderId(orderName, stockName, new java.util.HashSet<>(orderEntryIdList)).values());
        return updateStockEntryQty(orderName, stocks, orderEntryMap, isSave);
    }

    public static Map<Long, String> updateStockEntryQty(String orderName, List<DynamicObject> stockDynList,
                                                        Map<Long, DynamicObject> orderEntryDataMap, boolean isSave) {
        // Errors are keyed by order-entry id, and the bills reported there are skipped and not
        // saved.
        Map<Long, String> errMap = new HashMap<>(16);
        List<DynamicObject> updated = new ArrayList<>(stockDynList.size());
        for (DynamicObject stock : stockDynList) {
            Object orderEntryId = stock.get("orderentryid");
            if (orderEntryId instanceof DynamicObject) {
                orderEntryId = ((DynamicObject) orderEntryId).getPkValue();
            }
            // A component list without an order-entry id is keyed as 0. Several such bills
            // therefore share one error slot, and only the last message survives.
            Long entryId = orderEntryId == null ? 0L : Long.valueOf(orderEntryId.toString());
            DynamicObject orderEntry = orderEntryDataMap.get(entryId);
            if (orderEntry == null) {
                errMap.put(entryId, String.format("组件清单%s没有对应的工单分录。", stock.getString("billno")));
                continue;
            }
            updateStockEntryQty(orderName, orderEntry, stock);
            updated.add(stock);
        }
        // When isSave is false, the recalculated values stay only on the passed objects, for the
        // caller to save.
        if (isSave && !updated.isEmpty()) {
            SaveServiceHelper.save(updated.toArray(new DynamicObject[0]));
        }
        return errMap;
    }

    /**
     * 按工单分录的基本数量重算组件清单各分录的标准用量、需求数量、超发/欠发量、可发与未发数量
     */
    public static void updateStockEntryQty(String orderName, DynamicObject orderEntry, DynamicObject stock) {
        // Copies quantity and base quantity from the order entry onto the head; the entries are
        // then recalculated from that base quantity.
        BigDecimal baseqty = orderEntry.getBigDecimal("baseqty");
        stock.set("qty", orderEntry.get("qty"));
        stock.set("baseqty", baseqty);
        DynamicObject transactiontype = stock.getDynamicObject("transactiontypeid");
        // Loss is considered only when a transaction type is set and its isconsiderloss flag is
        // on.
        boolean isconsiderloss = transactiontype != null && transactiontype.getBoolean("isconsiderloss");
        for (DynamicObject stockEntry : stock.getDynamicObjectCollection(STOCKENTRY)) {
            DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
            // useratio is stored as a percentage, so 50 becomes 0.5000.
            BigDecimal useratio = nvl(stockEntry.getBigDecimal("useratio")).divide(HUNDRED, 4, RoundingMode.HALF_UP);
            BigDecimal standqty = calculateStandQty(unit, stockEntry.getString("qtytype"), useratio, baseqty,
                    stockEntry.getBigDecimal("qtynumerator"), stockEntry.getBigDecimal("qtydenominator"));
            stockEntry.set("standqty", standqty);
            // Uses the standard quantity just computed, then the limits from demand, then can-send
            // and unissued from the limits. Changing this order would make each step read stale
            // values.
            stockEntry.set("demandqty", calculateDemadQty(getPrecision(unit), isconsiderloss, standqty,
                    stockEntry.getBigDecimal("scraprate"), stockEntry.getBigDecimal("fixscrap"), stockEntry.getString("wastagerateformula")));
            setLimitQty(stockEntry);
            stockEntry.set("cansendqty", aculCanSendQty(stockEntry));
            stockEntry.set("unissueqty", aculUnSendQty(stockEntry));
        }
    }

    /**
     * Sets the upper and lower issue limits from the demand quantity, without rounding the
     * products.
     */
    private static void setLimitQty(DynamicObject stockEntry) {
        BigDecimal demandqty = nvl(stockEntry.getBigDecimal("demandqty"));
        // Only control mode B applies the percentage limits: demand 100 with upper 10 and lower 5
        // gives 110 and 95. Any other mode sets both limits to the demand itself.
        if ("B".equals(stockEntry.getString("overissuecontrl"))) {
            stockEntry.set("extraratioqty", demandqty.multiply(BigDecimal.ONE.add(nvl(stockEntry.getBigDecimal("issinhighlimit"))
                    .divide(HUNDRED, 4, RoundingMode.HALF_UP))));
            stockEntry.set("lackraitioqty", demandqty.multiply(BigDecimal.ONE.subtract(nvl(stockEntry.getBigDecimal("issinlowlimit"))
                    .divide(HUNDRED, 4, RoundingMode.HALF_UP))));
        } else {
            stockEntry.set("extraratioqty", demandqty);
            stockEntry.set("lackraitioqty", demandqty);
        }
    }

    /**
     * 阶梯用量：按工单基本数量落在BOM分录用量分录的批量区间取分子、分母、损耗，重算标准用量
     */
    public static void setQtyByType(DynamicObject stockEntry, DynamicObject stock, DynamicObject orderEntry) {
        // Reads the BOM entry from the BOM cache. A missing entry, or one without step rows,
        // leaves the component entry unchanged.
        Long bomEntryId = stockEntry.getLong("bomentryid");
        Map<Long, DynamicObject> bomEntryMap = MsBomQueryHelper.getBomEntryFromCache(Collections.singleton(bomEntryId));
        DynamicObject bomEntry = bomEntryMap == null ? null : bomEntryMap.get(bomEntryId);
        if (bomEntry == null || !bomEntry.containsProperty("qtyentry")) {
            return;
        }
        // A missing base quantity is treated as zero when matching batch ranges.
        BigDecimal baseqty = nvl(orderEntry.getBigDecimal("baseqty"));
        for (DynamicObject step : bomEntry.getDynamicObjectCollection("qtyentry")) {
            BigDecimal start = nvl(step.getBigDecimal("qtyentrybatchstartqty"));
            BigDecimal end = step.getBigDecimal("qtyentrybatchendqty");
            // Ranges are inclusive at both ends, and an empty or zero end means there is no upper
            // bound. The first matching row wins, so with rows 0–100 and 100–open a base quantity
            // of 100 takes the first. With no match, the entry is left as it was.
            if (baseqty.compareTo(start) >= 0 && (end == null || end.signum() == 0 || baseqty.compareTo(end) <= 0)) {
                stockEntry.set("qtynumerator", step.get("qtyentryqtynumerator"));
                stockEntry.set("qtydenominator", step.get("qtyentryqtydenominator"));
                // Scrap values are copied onto the entry, but demand quantity is not recalculated
                // here; a later demand calculation picks them up.
                stockEntry.set("fixscrap", step.get("qtyentryfixscrap"));
                stockEntry.set("scraprate", step.get("qtyentryscraprate"));
                // A step row marked fixed uses type B, so its quantity does not scale with base
                // quantity; any other step row uses type A.
                String qtyType = step.getBoolean("qtyentryisstepfix") ? "B" : "A";
                BigDecimal useratio = nvl(stockEntry.getBigDecimal("useratio")).divide(HUNDRED, 4, RoundingMode.HALF_UP);
                stockEntry.set("standqty", calculateStandQty(stockEntry.getDynamicObject("materialunitid"), qtyType, useratio,
                        baseqty, step.getBigDecimal("qtyentryqtynumerator"), step.getBigDecimal("qtyentryqtydenominator")));
                return;
            }
        }
    }

    /**
     * 配方展开的标准用量
     */
    public static BigDecimal getStandQty(DynamicObject programmeRow, DynamicObject orderEntry, DynamicObject stockEntry) {
        // Same standard-quantity formula as the batch update, using the order entry's base
        // quantity and the entry's own numerator, denominator and type.
        BigDecimal useratio = nvl(stockEntry.getBigDecimal("useratio")).divide(HUNDRED, 4, RoundingMode.HALF_UP);
        return calculateStandQty(stockEntry.getDynamicObject("materialunitid"), stockEntry.getString("qtytype"), useratio,
                orderEntry.getBigDecimal("baseqty"), stockEntry.getBigDecimal("qtynumerator"), stockEntry.getBigDecimal("qtydenominator"));
    }

    /**
     * 配方展开的需求数量
     */
    public static BigDecimal getDemandQty(DynamicObject programmeRow, boolean isconsiderloss, DynamicObject stockEntry, String wastagerateformula) {
        // Reads the standqty already on the entry, so getStandQty's result must be set there
        // first.
        return calculateDemadQty(stockEntry.getDynamicObject("materialunitid"), isconsiderloss, stockEntry.getBigDecimal("standqty"),
                stockEntry.getBigDecimal("scraprate"), stockEntry.getBigDecimal("fixscrap"), wastagerateformula);
    }

    /**
     * 组件单位：配方行的单位，未设置时取物料生产信息的生产单位
     */
    public static DynamicObject getEntryUnit(DynamicObject programmeRow, DynamicObject materialmftInfo) {
        // containsProperty guards rows whose type has no entryunit field. The production unit is
        // used only when the row gives no unit.
        DynamicObject unit = programmeRow.containsProperty("entryunit") ? programmeRow.getDynamicObject("entryunit") : null;
        if (unit == null && materialmftInfo != null) {
            unit = materialmftInfo.getDynamicObject("mftunit");
        }
        return unit;
    }

    /**
     * 需求日期，同按BOM展开的需求日期
     */
    public static Date getDemandDate(DynamicObject org, Date planbegintime, DynamicObject stockEntry, Date planendtime) {
        // Delegates unchanged to CreateStockByBomUtils.
        return CreateStockByBomUtils.getDemandDate(org, planbegintime, stockEntry, planendtime);
    }

    /**
     * 组织的货主：该组织委托的核算组织
     */
    public static List<Object> getOwners(Long orgId) {
        // Returns an empty list for a null org or when the org service returns null; otherwise it
        // returns the ids that service gives.
        List<Object> owners = new ArrayList<>(4);
        if (orgId == null) {
            return owners;
        }
        List<Long> toOrgs = OrgUnitServiceHelper.getAllToOrg("05", "10", orgId);
        if (toOrgs != null) {
            owners.addAll(toOrgs);
        }
        return owners;
    }

    /**
     * 替代关系：分录按顺序排列，替代料的 pid 指向它前面最近的主料分录
     */
    public static void updateRepPid(List<DynamicObject> stocks) {
        for (DynamicObject stock : stocks) {
            // mainId holds the primary key of the most recent main-material row, so replacement
            // rows that come before any main row get 0.
            Object mainId = 0L;
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection(STOCKENTRY)) {
                // Uses the entryisreplace flag when the entry type has it; otherwise any nonzero
                // pid marks a replacement.
                boolean isReplace = stockEntry.containsProperty("entryisreplace") ? stockEntry.getBoolean("entryisreplace")
                        : stockEntry.getLong("pid") != 0L;
                // Example: rows M1, R, R, M2, R end with pid 0, M1, M1, 0, M2, and main rows are
                // reset to 0.
                if (isReplace) {
                    stockEntry.set("pid", mainId);
                } else {
                    mainId = stockEntry.getPkValue();
                    stockEntry.set("pid", 0L);
                }
            }
        }
    }

    /**
     * 发料方式的值：基础资料取编码，其余取文本
     */
    public static String getIssuemode(Object issuemode) {
        // A base-data reference yields its number, a plain value yields its string form, and null
        // stays null.
        if (issuemode instanceof DynamicObject) {
            return ((DynamicObject) issuemode).getString("number");
        }
        return issuemode == null ? null : issuemode.toString();
    }

    /**
     * 下推失败的原因：结果信息与各源单的失败信息
     */
    public static String getErrByRes(ConvertOperationResult result) {
        StringBuilder err = new StringBuilder();
        // Starts with the overall message, then appends the message of each failed source bill,
        // separated by single spaces. An empty result means no message was found.
        if (StringUtils.isNotBlank(result.getMessage())) {
            err.append(result.getMessage());
        }
        for (SourceBillReport report : result.getBillReports()) {
            if (!report.isSuccess() && StringUtils.isNotBlank(report.getFailMessage())) {
                if (err.length() > 0) {
                    err.append(' ');
                }
                err.append(report.getFailMessage());
            }
        }
        return err.toString();
    }

    /**
     * 组织的应用参数（仓库来源 fwarehousesource），应用取组件清单实体标识的前缀
     */
    public static Map<String, Object> getPmAppParameterMap(Long orgId, String stockName) {
        Map<String, Object> paramMap = new HashMap<>(4);
        // The application number is the part of the entity name before the first underscore, so
        // abc_xyz gives abc; a null name gives an empty number.
        String appNumber = stockName == null ? "" : StringUtils.substringBefore(stockName, "_");
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        // An unknown application or a null org returns an empty map instead of failing.
        if (appInfo == null || orgId == null) {
            return paramMap;
        }
        AppParam appParam = new AppParam(String.valueOf(appInfo.getId()), orgId);
        // Only fwarehousesource is read, and it is read from the parameter cache.
        paramMap.put("fwarehousesource", SystemParamServiceHelper.loadAppParameterFromCache(appParam, "fwarehousesource"));
        return paramMap;
    }

    /**
     * 实体的全部字段（含分录字段，形如 stockentry.materialid）
     */
    public static String selectStockProperties(String entityName) {
        // The list starts with id, and the top-level id property is skipped below so it is not
        // listed twice.
        StringBuilder sb = new StringBuilder("id");
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (prop instanceof ICollectionProperty) {
                // Entry fields are prefixed with the entry name, as in stockentry.materialid.
                // Collections nested inside an entry are skipped.
                for (IDataEntityProperty entryProp : ((ICollectionProperty) prop).getItemType().getProperties()) {
                    if (!(entryProp instanceof ICollectionProperty)) {
                        sb.append(',').append(prop.getName()).append('.').append(entryProp.getName());
                    }
                }
            } else if (!"id".equals(prop.getName())) {
                sb.append(',').append(prop.getName());
            }
        }
        return sb.toString();
    }

    /**
     * 组件清单表头查询字段
     */
    public static String selectStockHeadProp(String stockName) {
        return "id,billno,billstatus,orderentryid,orderid,org,transactiontypeid,modifytime";
    }

    /**
     * 工序计划查询字段
     */
    public static StringBuilder manftechSelectProperties() {
        // Returns a fresh builder on each call, so a caller can append more fields without
        // affecting other callers.
        return new StringBuilder("id,billno,org,orderentryid,oprentryentity.id,oprentryentity.oprno,oprentryentity.processseq,"
                + "oprentryentity.workcenter,oprentryentity.oprworkcenter,oprentryentity.oprstatus");
    }

    /**
     * 按工单与工单分录取组件清单
     */
    public static DynamicObject getOrderStockBySelectProperties(Object orderId, Object orderEntryId, String stockName,
                                                                String selectProperties) {
        // Both ids go through toId, so a digit string such as 123 is compared as the Long 123.
        QFilter filter = new QFilter("orderentryid", "=", toId(orderEntryId));
        // Without an order id, the filter uses the order entry alone.
        if (orderId != null) {
            filter.and(new QFilter("orderid", "=", toId(orderId)));
        }
        return BusinessDataServiceHelper.loadSingle(stockName, selectProperties, new QFilter[] {filter});
    }

    private static Object toId(Object id) {
        // Only all-digit strings are converted; other strings and non-string values pass through
        // unchanged.
        return id instanceof String && NumberUtils.isDigits((String) id) ? Long.valueOf((String) id) : id;
    }

    public static DynamicObject getOrderStockBySelectProperties(Object orderId, Object orderEntryId, String stockName,
                                                                String orderName, String selectProperties) {
        // Ignores orderName and delegates to the four-argument overload.
        return getOrderStockBySelectProperties(orderId, orderEntryId, stockName, selectProperties);
    }

    public static void deleteOrderStock(Set<Long> stockIds, String stockName) {
        // Deletes the component lists with the given ids from the named entity.
        DeleteServiceHelper.delete(stockName, new QFilter[] {new QFilter("id", "in", stockIds)});
    }

    /**
     * 工单中指定ID的分录
     */
    public static DynamicObject getManuEntryByEntryID(DynamicObject order, String entryId) {
        for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
            // Matches on the string form of the primary key, and returns null when no entry
            // matches.
            if (entry.getPkValue() != null && entryId.equals(entry.getPkValue().toString())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 物料在两个计量单位间的换算率（1个源单位 = ? 个目标单位）；两单位间没有换算关系时为0
     */
    public static BigDecimal getUnitRateConvert(Long materialId, Long srcUnitId, Long desUnitId) {
        // The same unit, or a missing unit id, means a rate of 1 without any lookup.
        if (srcUnitId == null || desUnitId == null || srcUnitId.equals(desUnitId)) {
            return BigDecimal.ONE;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        // No conversion record, or a zero denominator, gives 0, so any quantity multiplied by the
        // rate also becomes 0.
        if (conv == null || nvl(conv.getBigDecimal("denominator")).signum() == 0) {
            return BigDecimal.ZERO;
        }
        // Example: numerator 12 and denominator 1 give 12, meaning one source unit equals twelve
        // target units; the rate is kept at ten places.
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }

    /**
     * 组件清单分录的工序信息取工序计划中同工序号的工序
     */
    public static void updateMftStockEntry(DynamicObject stockEntry, DynamicObject manftech) {
        String oprNo = stockEntry.getString("oprno");
        // A blank operation number leaves the entry unchanged.
        if (StringUtils.isBlank(oprNo)) {
            return;
        }
        for (DynamicObject opr : manftech.getDynamicObjectCollection("oprentryentity")) {
            if (oprNo.equals(opr.getString("oprno"))) {
                stockEntry.set("processseq", opr.get("processseq"));
                // The first operation with the same number wins. Its oprworkcenter is preferred,
                // with workcenter as the fallback.
                stockEntry.set("oprworkcenter", opr.get("oprworkcenter") != null ? opr.get("oprworkcenter") : opr.get("workcenter"));
                return;
            }
        }
    }

    /**
     * 按工单生成组件清单
     */
    public static void genStocksNew(DynamicObject order, String operation, String entityType) {
        String stockName = EntityNameUtilsHolder.stockOf(entityType);
        // Builds the component-list changes for this one order, then passes the lists to save and
        // update, and the order-entry ids to delete, to OrderOpUtils.handleStock.
        OrderBaseData baseData = CreateStockUtils.getStocks(Collections.singletonList(order), operation, stockName);
        OrderOpUtils.handleStock(stockName, baseData.getSaveStocks(), baseData.getUpdateStocks(),
                baseData.getDeleteOrderEntryIds(), logger);
    }

    // ---------- 组件清单界面联动 ----------

    private static void showOnHead(IDataModel model, boolean isShow, String field, Object value) {
        // Writes only when isShow is set and the head's type actually has the field.
        if (isShow && model.getDataEntityType().getProperties().containsKey(field)) {
            Object old = model.getValue(field);
            // A null-safe comparison, so an unchanged value is not written again.
            if (old == null ? value != null : !old.equals(value)) {
                model.setValue(field, value);
            }
        }
    }

    /**
     * 倒冲设置：非倒冲时清除倒冲时机
     */
    public static void setbackflush(Object isbackflush, int row, IDataModel model, IFormView view, boolean isShow) {
        model.setValue("isbackflush", isbackflush, row);
        // Any value other than B clears the backflush time on that row.
        if (!"B".equals(isbackflush)) {
            model.setValue("backflushtime", null, row);
        }
        // Mirrors the new value onto the head field backflushfield when isShow is set.
        showOnHead(model, isShow, "backflushfield", isbackflush);
    }

    /**
     * 分子、分母、使用比例、损耗等变化后重算该行的标准用量、需求数量、超发/欠发量与可发数量
     */
    public static void change4qtyRes(String key, BigDecimal newValue, IDataModel model, int changeIndex, int currentIndex, IFormView view) {
        // Reads the row entity after the change has been applied, so every input is the row's
        // current value.
        DynamicObject stockEntry = model.getEntryRowEntity(STOCKENTRY, changeIndex);
        if (stockEntry == null) {
            return;
        }
        BigDecimal baseqty = model.getDataEntity().getBigDecimal("baseqty");
        DynamicObject unit = stockEntry.getDynamicObject("materialunitid");
        BigDecimal useratio = nvl(stockEntry.getBigDecimal("useratio")).divide(HUNDRED, 4, RoundingMode.HALF_UP);
        BigDecimal standqty = calculateStandQty(unit, stockEntry.getString("qtytype"), useratio, baseqty,
                stockEntry.getBigDecimal("qtynumerator"), stockEntry.getBigDecimal("qtydenominator"));
        DynamicObject transactiontype = model.getDataEntity().getDynamicObject("transactiontypeid");
        // Unlike the batch update, a missing transaction type here counts as considering loss.
        boolean isconsiderloss = transactiontype == null || transactiontype.getBoolean("isconsiderloss");
        BigDecimal demandqty = calculateDemadQty(getPrecision(unit), isconsiderloss, standqty, stockEntry.getBigDecimal("scraprate"),
                stockEntry.getBigDecimal("fixscrap"), stockEntry.getString("wastagerateformula"));
        // standqty and demandqty are written first because the limit calculations read demandqty
        // back from the row entity.
        model.setValue("standqty", standqty, changeIndex);
        model.setValue("demandqty", demandqty, changeIndex);
        // Head mirrors are updated only when the changed row is the current row.
        boolean isShow = changeIndex == currentIndex;
        calHighQty(changeIndex, model, view, isShow);
        calLowQty(changeIndex, model, view, isShow);
        aculCanSendQty(changeIndex, model, isShow);
    }

    /** 上限超发量 = 需求数量 ×（1+超发上限比例） */
    public static void calHighQty(int row, IDataModel model, IFormView view, boolean isShow) {
        DynamicObject stockEntry = model.getEntryRowEntity(STOCKENTRY, row);
        BigDecimal demandqty = nvl(stockEntry.getBigDecimal("demandqty"));
        // Same rule as setLimitQty: control mode B gives demand × (1 + upper ÷ 100), and any other
        // mode gives the demand itself.
        BigDecimal qty = "B".equals(stockEntry.getString("overissuecontrl")) ? demandqty.multiply(BigDecimal.ONE
                .add(nvl(stockEntry.getBigDecimal("issinhighlimit")).divide(HUNDRED, 4, RoundingMode.HALF_UP))) : demandqty;
        model.setValue("extraratioqty", qty, row);
        showOnHead(model, isShow, "extraratioqtyfield", qty);
    }

    /** 下限欠发量 = 需求数量 ×（1-欠发下限比例） */
    public static void calLowQty(int row, IDataModel model, IFormView view, boolean isShow) {
        DynamicObject stockEntry = model.getEntryRowEntity(STOCKENTRY, row);
        BigDecimal demandqty = nvl(stockEntry.getBigDecimal("demandqty"));
        // Example: demand 100 with a lower limit of 5 under mode B gives 95.
        BigDecimal qty = "B".equals(stockEntry.getString("overissuecontrl")) ? demandqty.multiply(BigDecimal.ONE
                .subtract(nvl(stockEntry.getBigDecimal("issinlowlimit")).divide(HUNDRED, 4, RoundingMode.HALF_UP))) : demandqty;
        model.setValue("lackraitioqty", qty, row);
        showOnHead(model, isShow, "lackraitioqtyfield", qty);
    }

    /** 由上限超发量反算超发上限比例 */
    public static void calHighLimit(int row, IDataModel model, IFormView view) {
        DynamicObject stockEntry = model.getEntryRowEntity(STOCKENTRY, row);
        BigDecimal demandqty = nvl(stockEntry.getBigDecimal("demandqty"));
        // Zero demand leaves the ratio as it was, avoiding a division by zero. Example: an upper
        // quantity of 110 on demand 100 gives 10.0000.
        if (demandqty.signum() != 0) {
            model.setValue("issinhighlimit", nvl(stockEntry.getBigDecimal("extraratioqty")).subtract(demandqty)
                    .multiply(HUNDRED).divide(demandqty, 4, RoundingMode.HALF_UP), row);
        }
    }

    /** 由下限欠发量反算欠发下限比例 */
    public static void calLowLimit(int row, IDataModel model, IFormView view) {
        DynamicObject stockEntry = model.getEntryRowEntity(STOCKENTRY, row);
        BigDecimal demandqty = nvl(stockEntry.getBigDecimal("demandqty"));
        // Example: a lower quantity of 95 on demand 100 gives 5.0000; zero demand leaves the ratio
        // unchanged.
        if (demandqty.signum() != 0) {
            model.setValue("issinlowlimit", demandqty.subtract(nvl(stockEntry.getBigDecimal("lackraitioqty")))
                    .multiply(HUNDRED).divide(demandqty, 4, RoundingMode.HALF_UP), row);
        }
    }

    /** 重算该行的可发数量与未发数量 */
    public static void aculCanSendQty(int row, IDataModel model, boolean isShow) {
        DynamicObject stockEntry = model.getEntryRowEntity(STOCKENTRY, row);
        // Reads extraratioqty from the row, so the limits must be recomputed before this runs.
        BigDecimal cansend = aculCanSendQty(stockEntry);
        BigDecimal unissue = aculUnSendQty(stockEntry);
        model.setValue("cansendqty", cansend, row);
        model.setValue("unissueqty", unissue, row);
        showOnHead(model, isShow, "cansendqtyfield", cansend);
        showOnHead(model, isShow, "unissueqtyfield", unissue);
    }

    /**
     * 表头显示所选工单分录的状态
     */
    public static void setOrderStatus(IDataModel model, IFormView view) {
        DynamicObject orderEntry = model.getDataEntity().getDynamicObject("orderentryid");
        // Sets the status only when the referenced order entry carries bizstatus.
        if (orderEntry != null && orderEntry.containsProperty("bizstatus")) {
            model.setValue("orderstatus", orderEntry.get("bizstatus"));
        }
    }

    /**
     * 使用比例只在替代料分录上可改
     */
    public static void setUseratioEnable(IDataModel model, IFormView view) {
        int count = model.getEntryRowCount(STOCKENTRY);
        for (int i = 0; i < count; i++) {
            DynamicObject stockEntry = model.getEntryRowEntity(STOCKENTRY, i);
            // Enables useratio only on rows with a nonzero pid, which updateRepPid gives to
            // replacement rows.
            view.setEnable(stockEntry.getLong("pid") != 0L, i, "useratio");
        }
    }

    /**
     * 已有领料（实发数量不为0）的分录不能改物料
     */
    public static void setMaterialEnable(IDataModel model, IFormView view) {
        int count = model.getEntryRowCount(STOCKENTRY);
        for (int i = 0; i < count; i++) {
            DynamicObject stockEntry = model.getEntryRowEntity(STOCKENTRY, i);
            // A missing issued quantity counts as zero, so such rows stay editable.
            view.setEnable(nvl(stockEntry.getBigDecimal("actissueqty")).signum() == 0, i, "materialid");
        }
    }

    /**
     * 按组织下物料的生产信息带出分录的收发料仓库与仓位
     *
     * @param mtfOrg 生产组织
     * @param entryName 分录标识
     */
    public static void setStockEntryWarehouse(DynamicObject mtfOrg, String stockName, IDataModel model, int row, String entryName) {
        // entryName chooses which entry to read, but the results are written to fixed field names
        // on that row.
        DynamicObject stockEntry = model.getEntryRowEntity(entryName == null ? STOCKENTRY : entryName, row);
        DynamicObject material = stockEntry == null ? null : stockEntry.getDynamicObject("materialid");
        if (mtfOrg == null || material == null) {
            return;
        }
        // Looks up production info by the material's master when it has one, and by the material
        // itself otherwise.
        DynamicObject master = material.containsProperty("masterid") && material.getDynamicObject("masterid") != null
                ? material.getDynamicObject("masterid") : material;
        DynamicObject mftInfo = kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper.getDataCacheByMaterialID(
                Long.valueOf(master.getPkValue().toString()), Long.valueOf(mtfOrg.getPkValue().toString()), null);
        // Rows are left unchanged when the material has no production info in the org.
        if (mftInfo == null) {
            return;
        }
        model.setValue("warehouseid", mftInfo.get("warehouse"), row);
        model.setValue("locationid", mftInfo.get("location"), row);
        model.setValue("outwarehouseid", mftInfo.get("outwarehouse"), row);
        model.setValue("outlocationid", mftInfo.get("outwarelocation"), row);
    }

    public static void setStockEntryWarehouse(DynamicObject mtfOrg, String stockName, IDataModel model, int row) {
        setStockEntryWarehouse(mtfOrg, stockName, model, row, null);
    }

    /**
     * 工单与组件清单实体标识的对应
     */
    private static class EntityNameUtilsHolder {
        static String stockOf(String orderName) {
            // When the lookup returns null, the given order entity name is returned unchanged.
            String stockName = kd.bd.mpdm.common.stockchange.utils.EntityNameUtils.getEntityName(0, 1, orderName);
            return stockName == null ? orderName : stockName;
        }
    }
}
