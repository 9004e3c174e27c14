/*
 * Supports component-list substitution: getRepConfigSet reads the substitution settings, and the
 * two compare-string methods turn a component row and a substitution plan's main-material row into
 * keys built the same way from those settings, so callers can match rows by string equality.
 * calRepRes then derives the substitute material's usage as a numerator/denominator pair from the
 * component, main and substitute rows. The last method only hands the order entry ids to
 * MPDMMftGenStocksUtils.culUseQtyByOrder.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.bombasedata.ReplacePlanConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组件清单替代：按替代参数（版本、辅助属性、用量比）构造组件分录与替代方案主料行的比较串，计算替代料用量，以及按工单分录重算耗用数量
 */
public class StockCulUtils {

    private static final String ENTRYVER = "entryver";

    private static final String AUXPROPERTIES = "auxproperties";

    private static final String NUMRATE = "numrate";

    /**
     * 替代参数设置：是否比较版本、辅助属性、用量比
     */
    public static Map<String, Boolean> getRepConfigSet() {
        // Always holds all three keys; when the settings record is not found each value is false,
        // so the compare strings fall back to the material alone.
        Map<String, Boolean> configSet = new HashMap<>(4);
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(ReplacePlanConsts.ENTITY_BOMREPCONFIG,
                ENTRYVER + "," + AUXPROPERTIES + "," + NUMRATE,
                new QFilter[] {new QFilter("id", "=", ReplacePlanConsts.BOMREPCONFIGID)});
        for (String key : new String[] {ENTRYVER, AUXPROPERTIES, NUMRATE}) {
            configSet.put(key, config != null && config.getBoolean(key));
        }
        return configSet;
    }

    /**
     * 组件分录的比较串：物料[+版本][+辅助属性][+用量比]
     */
    public static String getStockCompareString(DynamicObject stockEntry, Map<String, Boolean> repConfigSet) {
        return compareString(repConfigSet, stockEntry.get("materielmasterid"), stockEntry.get("bomreversion"),
                stockEntry.get("childauxpropertyid"), stockEntry.getBigDecimal("qtynumerator"), stockEntry.getBigDecimal("qtydenominator"));
    }

    /**
     * 替代方案主料行的比较串，构成同 getStockCompareString
     */
    public static String getReplaceCompareString(DynamicObject mainEntry, Map<String, Boolean> repConfigSet) {
        return compareString(repConfigSet, mainEntry.get(ReplacePlanConsts.KEY_MATERIAL), mainEntry.get(ReplacePlanConsts.KEY_BOMVERSION),
                mainEntry.get(ReplacePlanConsts.KEY_AUXPTY), mainEntry.getBigDecimal(ReplacePlanConsts.KEY_MOLE),
                mainEntry.getBigDecimal(ReplacePlanConsts.KEY_DENO));
    }

    private static String compareString(Map<String, Boolean> repConfigSet, Object material, Object version, Object auxpty,
                                        BigDecimal mole, BigDecimal deno) {
        // Key order is fixed (material, version, auxiliary property, ratio) and the parts are
        // joined with '|'; with version and ratio switched on a row might give "100|200|0.5". A
        // key absent from the map counts as off, because Boolean.TRUE.equals(null) is false.
        StringBuilder sb = new StringBuilder(pk(material));
        if (Boolean.TRUE.equals(repConfigSet.get(ENTRYVER))) {
            sb.append('|').append(pk(version));
        }
        if (Boolean.TRUE.equals(repConfigSet.get(AUXPROPERTIES))) {
            sb.append('|').append(pk(auxpty));
        }
        if (Boolean.TRUE.equals(repConfigSet.get(NUMRATE))) {
            sb.append('|').append(ratio(mole, deno));
        }
        return sb.toString();
    }

    private static String pk(Object value) {
        // A reference is reduced to the primary key of its masterid object when it has one,
        // otherwise to its own primary key, so two references sharing one masterid object give the
        // same string; a null value becomes "0".
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Object master = obj.containsProperty("masterid") ? obj.get("masterid") : null;
            value = master instanceof DynamicObject ? ((DynamicObject) master).getPkValue() : obj.getPkValue();
        }
        return value == null ? "0" : value.toString();
    }

    private static String ratio(BigDecimal mole, BigDecimal deno) {
        if (mole == null || deno == null || deno.signum() == 0) {
            return "0";
        }
        // Scale 10 with HALF_UP, then trailing zeros are stripped, so 1/2 and 2/4 both give "0.5"
        // and 1/3 gives "0.3333333333"; a null part or a zero denominator yields "0".
        return mole.divide(deno, 10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * 替代料用量：组件分录用量 ×（替代料分子/分母）÷（主料分子/分母）
     *
     * @return mole 分子，deno 分母
     */
    public static Map<String, BigDecimal> calRepRes(DynamicObject repEntry, DynamicObject mainEntry, DynamicObject stockEntry,
                                                    Map<String, Boolean> repConfigSet) {
        // Numerators use nvlNull, so an explicit zero is kept and gives a zero usage, while the
        // denominators and the main numerator use nvl, turning zero as well as null into 1, so the
        // resulting denominator is never zero.
        BigDecimal stockMole = nvlNull(stockEntry.getBigDecimal("qtynumerator"), BigDecimal.ONE);
        BigDecimal stockDeno = nvl(stockEntry.getBigDecimal("qtydenominator"), BigDecimal.ONE);
        BigDecimal mainMole = nvl(mainEntry.getBigDecimal(ReplacePlanConsts.KEY_MOLE), BigDecimal.ONE);
        BigDecimal mainDeno = nvl(mainEntry.getBigDecimal(ReplacePlanConsts.KEY_DENO), BigDecimal.ONE);
        BigDecimal repMole = nvlNull(repEntry.getBigDecimal(ReplacePlanConsts.KEY_REPMOLE), BigDecimal.ONE);
        BigDecimal repDeno = nvl(repEntry.getBigDecimal(ReplacePlanConsts.KEY_REPDENO), BigDecimal.ONE);
        Map<String, BigDecimal> res = new HashMap<>(2);
        // Example: component 2/1, main 1/2 and substitute 3/1 give mole 2*3*2 = 12 and deno 1*1*1
        // = 1, which is 2 x 3 / 0.5. The fraction is not reduced.
        res.put("mole", stockMole.multiply(repMole).multiply(mainDeno));
        res.put("deno", stockDeno.multiply(repDeno).multiply(mainMole));
        return res;
    }

    private static BigDecimal nvl(BigDecimal value, BigDecimal def) {
        return value == null || value.signum() == 0 ? def : value;
    }

    private static BigDecimal nvlNull(BigDecimal value, BigDecimal def) {
        return value == null ? def : value;
    }

    /**
     * 按工单分录重算组件清单的耗用数量与在制数量
     *
     * @param orderName 工单实体标识
     */
    public static void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIdList, String orderName) {
        MPDMMftGenStocksUtils.culUseQtyByOrder(orderEntryIdList, orderName);
    }
}
