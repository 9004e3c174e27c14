/*
 * Merges a changed manufacturing-process bill with its original and recomputes the derived fields
 * on its operation and process entries. setOprEntryEntity matches each operation entry to the
 * original's entry through its oprentryid reference. A matched entry gets the original's values
 * and activities. An unmatched entry is initialised from the header, the first process entry, the
 * process route row found through oprsourceentryid and the order entry, and is then flagged A.
 * autoFillManftchChange then runs a fixed chain of private steps over the same bill, where later
 * steps read what earlier ones wrote. initNewOpr and initModifyOpr rebuild a single entry from the
 * same route-row and order-entry lookups.
 */
package kd.bd.mpdm.common.manuftech.utils;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.mftorder.helper.OrgHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;

/**
 * 生产工艺 - 转入工具类
 *
 */
public class ManuftechChangeImportUtils {

    /**
     * 工序子单据体-工序
     */
    public static void setOprEntryEntity(DynamicObject xmanftechBill, DynamicObject origin) {
        // Target operation entries; each one is matched to an entry of the original bill by the id
        // held in its oprentryid reference.
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        DynamicObjectCollection oOprEntryEntity = origin.getDynamicObjectCollection("oprentryentity");
        // Indexes the original's operation entries by id; Collectors.toMap throws
        // IllegalStateException if two of them share an id.
        Map<Long, DynamicObject> oOprEntryOprIdXObj = oOprEntryEntity.stream().collect(Collectors.toMap(x -> x.getLong("id"), r -> r));
        // The first process entry supplies baseprocessseqqty for every newly added operation, so
        // the bill needs at least one process entry or get(0) throws.
        DynamicObject xProentryentity = xmanftechBill.getDynamicObjectCollection("proentryentity").get(0);
        //订单分录
        Set<Object> sets = new HashSet(1);
        Map<Object, DynamicObject> orderEntryMap = new HashMap<>(1);
        // The bill must carry an order entry here, because getPkValue is called on it directly;
        // setActSubEntryByModify instead returns early when it is null.
        Object orderEntryId = xmanftechBill.getDynamicObject("mftentryseq").getPkValue();
        sets.add(orderEntryId);
        // Fills orderEntryMap with the order entry keyed by its pk; if nothing is loaded, the
        // later lookup by orderEntryId yields null and new operations get no route data.
        ManuftechCreateBillUtil.getOrderEntityMap("pom_mftorder", sets, orderEntryMap);
        //工艺路线
        Map<Long, DynamicObject> routeOprIdObj = new HashMap<>(1);
        DynamicObject processRouteObj = xmanftechBill.getDynamicObject("processroute");
        if (processRouteObj != null) {
            // Reloads the route by pk and entity name, then indexes every processentry row by id
            // so each operation can find its route row through oprsourceentryid.
            processRouteObj = BusinessDataServiceHelper.loadSingleFromCache(processRouteObj.getPkValue(), processRouteObj.getDataEntityType().getName());
            DynamicObjectCollection processEntry = processRouteObj.getDynamicObjectCollection("processentry");
            routeOprIdObj.putAll(processEntry.stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity())));
        }

        //查出变更前（传入的）数据有的工序数据进行匹配，如果分录没有则直接初始化
        for (DynamicObject xOpr : xOprEntryEntity) {
            DynamicObject oprEntryId = xOpr.getDynamicObject("oprentryid");
            // An operation without an oprentryid gives a null key, which never matches the
            // id-keyed map, so it is handled as a new operation.
            Long oprId = oprEntryId != null ? oprEntryId.getLong("id") : null;
            if (oOprEntryOprIdXObj.containsKey(oprId)) {
                DynamicObject oOpr = oOprEntryOprIdXObj.get(oprId);
                // Existing operation: values are copied from the original entry onto the target
                // entry before its activities are rebuilt.
                ManuftechCreateBillUtil.setOprEntryValue(oOpr, xOpr);
                //工序子单据体 - 制造活动
                DynamicObjectCollection oActs = oOpr.getDynamicObjectCollection("actsubentryentity");
                DynamicObjectCollection dynamicObjectCollection = xOpr.getDynamicObjectCollection("actsubentryentity");
                // Removing the collection from itself empties it, so the activities are rebuilt
                // only from the original's rows, in the original's order.
                dynamicObjectCollection.removeAll(dynamicObjectCollection);
                for (DynamicObject oAct : oActs) {
                    DynamicObject newAct = dynamicObjectCollection.addNew();
                    ManuftechCreateBillUtil.setActSubEntryEntityValue(oAct, newAct);
                }
            } else {
                // New operation: quantities, dates, tolerances and units first come from the
                // original header and the first process entry, and route and order data are then
                // laid over them.
                initNewOprEntryEntity(origin, xOpr, xProentryentity);
                initNewOprRouteInfo(xOpr, routeOprIdObj.get(xOpr.getLong("oprsourceentryid")), orderEntryMap.get(orderEntryId));
                // The A flag marks the entry as added; setActSubEntryByModify acts only on entries
                // flagged B, so added entries are not rebuilt a second time.
                xOpr.set("oprchangetype", "A");
            }
        }

    }

    /**
     * Lays route-operation and order-entry values onto an operation and rebuilds its activity and
     * resource sub-entries; without both a route row and an order entry it changes nothing.
     */
    private static void initNewOprRouteInfo(DynamicObject xOpr, DynamicObject routeOpr, DynamicObject orderEntry) {
        if (routeOpr == null || orderEntry == null) {
            return;
        }
        ManuftechCreateBillUtil.setOprEntryEntityValue(routeOpr, orderEntry, xOpr);
        //重新组成工序子单据体 - 制造活动
        DynamicObjectCollection xActs = xOpr.getDynamicObjectCollection("actsubentryentity");
        // Both sub-entry collections are cleared before setActSubEntryEntityValue fills them, so
        // rows left from initialisation do not mix with the route's rows.
        xActs.clear();
        //重新组成工序子单据体 - 资源
        DynamicObjectCollection xResSubs = xOpr.getDynamicObjectCollection("ressubentryentity");
        xResSubs.clear();
        ManuftechCreateBillUtil.setActSubEntryEntityValue(routeOpr, orderEntry, xOpr);
    }

    /**
     * Order matters: reDealAccountOrg sets accountingorg before dealOprOrg, which only fills it
     * when empty. oprstandardqtyChange copies the standard quantity into oprqty before the ratio
     * steps read it. Head-count rescaling then rewrites oprqty, and oprqtyChange recomputes the
     * tolerance quantities and processseqqty from the final value.
     */
    public static void autoFillManftchChange(DynamicObject xmanftechBill, DynamicObject origin) {
        // 对于核算组织的处理、对工序组织也影响
        reDealAccountOrg(xmanftechBill);
        // 对于工序中组织和核算组织重新计算
        dealOprOrg(xmanftechBill);
        // 计划开始时间、 计划完成时间变更
        oprearliestbegintimeChange(xmanftechBill);
        // 工序控制策略子单据体
        oprctrlstrategyChange(xmanftechBill);
        // 单位用量数据重新计算
        oprstandardqtyChange(xmanftechBill);
        // 加工方式
        machiningtypeChange(xmanftechBill);
        // 正超容差
        upperratioChange(xmanftechBill);
        // 负差容差变更
        floorratioChange(xmanftechBill);
        // 头数重新计算
        headQtyChange(xmanftechBill);
        // 工序数量重新计算
        operationQtyChange(xmanftechBill);
        // 工序计划时间变更
        oprplanfinishtimeChange(xmanftechBill);
        // 工艺计划产量变更
        oprqtyChange(xmanftechBill);
        // 转出、转入为空时清空相关字段
        processOutPutInPutChange(xmanftechBill);
        // 首检控制非空
        firstinspectionChange(xmanftechBill);
        //  重新计算数量转换
        reCalculateQty(xmanftechBill);
        // 工序变更类型为B的 执行制造活动
        setActSubEntryByModify(xmanftechBill);
    }

    /**
     * 工序变更类型为B的 执行制造活动
     */
    public static void setActSubEntryByModify(DynamicObject xmanftechBill) {
        // Rebuilds activities on operations flagged B from their route row and the bill's order
        // entry.
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        //工艺路线
        Map<Long, DynamicObject> routeOprIdObj = new HashMap<>(1);
        DynamicObject processRouteObj = xmanftechBill.getDynamicObject("processroute");
        if (processRouteObj != null) {
            // Same route reload and id index as in setOprEntryEntity.
            processRouteObj = BusinessDataServiceHelper.loadSingleFromCache(processRouteObj.getPkValue(), processRouteObj.getDataEntityType().getName());
            DynamicObjectCollection processEntry = processRouteObj.getDynamicObjectCollection("processentry");
            routeOprIdObj.putAll(processEntry.stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity())));
        }
        Set<Object> sets = new HashSet(1);
        Map<Object, DynamicObject> orderEntryMap = new HashMap<>(1);
        DynamicObject orderEntryF7 = xmanftechBill.getDynamicObject("mftentryseq");
        // With no order entry, no operation is touched; the route has already been loaded at this
        // point.
        if (orderEntryF7 == null) {
            return;
        }
        Object orderEntryId = orderEntryF7.getPkValue();
        sets.add(orderEntryId);
        ManuftechCreateBillUtil.getOrderEntityMap("pom_mftorder", sets, orderEntryMap);

        for (DynamicObject xOpr : xOprEntryEntity) {
            // containsProperty guards entry types without an oprchangetype field; only entries
            // flagged B whose oprsourceentryid matches a route row are processed.
            if (xOpr.containsProperty("oprchangetype") && "B".equals(xOpr.getString("oprchangetype"))) {
                DynamicObject processEntry = routeOprIdObj.get(xOpr.getLong("oprsourceentryid"));
                if (processEntry != null) {
                    // orderEntryMap.get yields null when getOrderEntityMap found no order entry,
                    // and that value is passed on as is.
                    ManuftechCreateBillUtil.setActSubEntryEntityValue(processEntry, orderEntryMap.get(orderEntryId), xOpr);
                }
            }
        }
    }

    private static void firstinspectionChange(DynamicObject xmanftechBill) {
        // Keeps the first-inspection control consistent with its flag on every operation.
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            boolean firstCheck = opr.getBoolean("firstinspection");
            // A checked flag with an empty control defaults to A; a checked flag that already has
            // a control keeps it.
            if (firstCheck && StringUtils.isEmpty(opr.getString("firstinspectioncontrol"))) {
                // 首检为是，但是没有指定首检管控 默认为A
                opr.set("firstinspectioncontrol", "A");
            }
            // An unchecked flag always clears the control, whatever value it held.
            if (!firstCheck) {
                opr.set("firstinspectioncontrol", null);
            }
        }
    }

    /**
     * 采购组织不为空时清空供应商
     */
    private static void purchaseorgChange(DynamicObject xmanftechBill) {
        // Clears the supplier on every operation whose purchaseorg is set; operations without a
        // purchase org keep their supplier.
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            Object purchaseorg = opr.get("purchaseorg");
            if (purchaseorg != null) {
                opr.set("supplier", null);
            }
        }
    }

    private static void processOutPutInPutChange(DynamicObject xmanftechBill) {
        // For each process entry, an empty transfer-out or transfer-in target clears its
        // description and planned time.
        DynamicObjectCollection xProEntryEntity = xmanftechBill.getDynamicObjectCollection("proentryentity");
        for (DynamicObject pro : xProEntryEntity) {
            // 转出为空
            if (isNull(pro.get("processoutput"))) {
                pro.set("processoutputdesc", null);
                pro.set("processplanouttime", null);
            }
            // 转入为空
            if (isNull(pro.get("processinput"))) {
                pro.set("processinputdesc", null);
                pro.set("processplanintime", null);
            }
        }
    }

    private static void oprqtyChange(DynamicObject xmanftechBill) {

        // Tolerance quantities are recomputed first from the current oprqty, which head-count
        // rescaling may already have changed.
        otherQtyChange(xmanftechBill);

        DynamicObjectCollection proentryentitys = xmanftechBill.getDynamicObjectCollection("proentryentity");
        DynamicObjectCollection oprentryentitys = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (int i = 0; i < proentryentitys.size(); i++) {
            DynamicObject proentryentity = proentryentitys.get(i);
            // An operation belongs to a process entry when its oprparent equals the entry's
            // processseq string.
            List<DynamicObject> collect = oprentryentitys.stream().filter(opr -> proentryentity.getString("processseq").equals(opr.get("oprparent")))
                    .collect(Collectors.toList());
            // The operation with the smallest oprno supplies the quantity; for example, oprno
            // values 20, 10 and 30 pick the entry numbered 10.
            Optional<DynamicObject> dynamicObject =  collect.stream().min(Comparator.comparing(opr -> opr.getInt("oprno")));
            // A process entry with no operations keeps its processseqqty.
            if (dynamicObject.isPresent()) {
                // 前工序产量，等于是同工艺生产的第一道工序的计划产量
                proentryentity.set("processseqqty", dynamicObject.get().get("oprqty"));
            }
        }
    }

    private static void otherQtyChange(DynamicObject xmanftechBill) {
        // Recomputes upperqty and floorqty from oprqty on every operation; the ratios are
        // percentages, divided by 100 at scale 10 with half-up rounding.
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) { //工序计划产量
            BigDecimal oprQty = opr.getBigDecimal("oprqty");
            BigDecimal upperRatio = opr.getBigDecimal("upperratio");
            // 正超容差
            BigDecimal divide = upperRatio.divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP);
            // For example, oprqty 200 and upperratio 5 give 0.05 + 1 = 1.05, and upperqty 210.
            opr.set("upperqty", divide.add(BigDecimal.ONE).multiply(oprQty));

            BigDecimal floorRatio = opr.getBigDecimal("floorratio");
            // 负超容差
            BigDecimal divide1 = floorRatio.divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP);
            // For example, oprqty 200 and floorratio 3 give 1 - 0.03 = 0.97, and floorqty 194.
            opr.set("floorqty", BigDecimal.ONE.subtract(divide1).multiply(oprQty));
        }
    }

    // 工序计划时间变更
    private static void oprplanfinishtimeChange(DynamicObject xmanftechBill) {
        // Copies planned begin and end times from the operations to their process entry.
        DynamicObjectCollection proentryentitys = xmanftechBill.getDynamicObjectCollection("proentryentity");
        DynamicObjectCollection oprentryentitys = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (int i = 0; i < proentryentitys.size(); i++) {
            DynamicObject proentryentity = proentryentitys.get(i);
            Date beginDate = null;
            Date endDate = null;
            // Scans every operation; the last matching one in collection order supplies both
            // dates, not the earliest begin or latest finish.
            for (DynamicObject oprentryentity : oprentryentitys) {
                String oprparent = oprentryentity.getString("oprparent");
                if (org.apache.commons.lang3.StringUtils.equals(oprparent, proentryentity.getString("processseq"))) {
                    Date oprPlanBeginTime = oprentryentity.getDate("oprplanbegintime");
                    // Both dates are overwritten on each match, including with null, so only the
                    // last matching operation's values count.
                    beginDate = oprPlanBeginTime;
                    Date oprPlanFinishTime = oprentryentity.getDate("oprplanfinishtime");
                    endDate = oprPlanFinishTime;
                }
            }
            // A null date from that last operation, or a process entry with no operations, leaves
            // the existing process time in place.
            if (beginDate != null) {
                proentryentity.set("processplanbegintime", beginDate);
            }
            if (endDate != null) {
                proentryentity.set("processplanendtime", endDate);
            }
        }
    }

    private static void operationQtyChange(DynamicObject xmanftechBill) {
        // Rescales each operation's quantity by new over old head count; unlike headQtyChange, it
        // does not require an order entry on the bill.
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            BigDecimal oldEntryQty = opr.getBigDecimal("operationqty");
            BigDecimal newHeadQty = getNewHeadQty(opr, xmanftechBill);
            BigDecimal oldHeadQty = opr.getBigDecimal("headqty");
            BigDecimal newEntryQty = BigDecimal.ZERO;
            BigDecimal totalQty = opr.getBigDecimal("oprtotalsplitqty");
            // The split base quantity is converted through the head unit in advance, even if the
            // rescale below does not run.
            BigDecimal splithaedqty = getMaterielUnitRateConvertQty(opr.getBigDecimal("oprtotalsplitbaseqty"), opr, xmanftechBill);
            // The operation is skipped when either head count or the operation quantity is zero,
            // or it has no unit; this also keeps a zero oldHeadQty out of the divisor.
            if (BigDecimal.ZERO.compareTo(newHeadQty) != 0 && BigDecimal.ZERO.compareTo(oldHeadQty) != 0
                    && BigDecimal.ZERO.compareTo(oldEntryQty) != 0 && opr.get("oprunit") != null) {
                DynamicObject unitObj = opr.getDynamicObject("oprunit");
                int precisionAccount = UnitPrecisionUtils.getPrecisionDeal(unitObj.getString("precisionaccount"));
                // newEntryQty = newHead × oldEntry / oldHead, at the unit's precision and
                // rounding; for example, head count 10 → 15 with operationqty 20 gives 30.
                newEntryQty = newHeadQty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
                // The split total is recomputed only when it is already positive, from the
                // converted split base quantity with the same ratio; a zero total stays zero.
                if (BigDecimal.ZERO.compareTo(totalQty) < 0) {
                    totalQty = splithaedqty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
                }
                // The standard quantity, the planned quantity and the split total are all written
                // together, so they stay consistent after a head-count change.
                opr.set("oprstandardqty", newEntryQty); //工艺路线标准用量
                opr.set("oprqty", newEntryQty); //工序计划产量
                opr.set("oprtotalsplitqty", totalQty); //拆分总数量
            }
        }
    }

    /**
     * 根据头数变更重新计算工序数量
     */
    private static void headQtyChange(DynamicObject xmanftechBill) {
        // Same rescaling as operationQtyChange, but it runs only when the bill has an order entry.
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        // 存在订单分录时才重新计算
        if (xmanftechBill.get("mftentryseq") != null) {
            for (DynamicObject opr : xOprEntryEntity) {
                BigDecimal oldHeadQty = opr.getBigDecimal("headqty");
                // getNewHeadQty picks the quantity by matching the operation's head unit against
                // the bill's units.
                BigDecimal newHeadQty = getNewHeadQty(opr, xmanftechBill);
                BigDecimal oldEntryQty = opr.getBigDecimal("operationqty");
                BigDecimal newEntryQty = BigDecimal.ZERO;
                BigDecimal totalQty = opr.getBigDecimal("oprtotalsplitqty");
                BigDecimal splithaedqty = getMaterielUnitRateConvertQty(opr.getBigDecimal("oprtotalsplitbaseqty"), opr, xmanftechBill);
                if (BigDecimal.ZERO.compareTo(newHeadQty) != 0 && BigDecimal.ZERO.compareTo(oldHeadQty) != 0
                        && BigDecimal.ZERO.compareTo(oldEntryQty) != 0 && opr.get("oprunit") != null) {
                    DynamicObject unitObj = opr.getDynamicObject("oprunit");
                    int precisionAccount = UnitPrecisionUtils.getPrecisionDeal(unitObj.getString("precisionaccount"));
                    // For example, old head count 4, new head count 8 and operationqty 3 give 8 ×
                    // 3 / 4 = 6 at the unit's precision.
                    newEntryQty = newHeadQty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
                    if (BigDecimal.ZERO.compareTo(totalQty) < 0) {
                        totalQty = splithaedqty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
                    }
                    opr.set("oprstandardqty", newEntryQty); //工艺路线标准用量
                    opr.set("oprqty", newEntryQty); //工序计划产量
                    opr.set("oprtotalsplitqty", totalQty); //拆分总数量
                }
            }
        }
    }

    /**
     * 本次更新 newHeadQty = 当前工序 头数
     * 头数关联单位转换  单位属性注意
     * 取值 头数数量单位-工序， 订单分录单位、订单分录辅资单位、订单分录基本单位。
     */
    private static BigDecimal getNewHeadQty(DynamicObject oprEntry, DynamicObject manftechBill) {
        // Reaches the process entries through the operation's parent object and matches processseq
        // to oprparent; only the first match is used, and no match gives zero.
        List<DynamicObject> proentity = ((DynamicObject) oprEntry.getParent()).getDynamicObjectCollection("proentryentity")
                .stream().filter(t -> Objects.equals(t.getString("processseq"), oprEntry.getString("oprparent"))).collect(Collectors.toList());
        BigDecimal qty = proentity.size() <= 0 ? BigDecimal.ZERO : proentity.get(0).getBigDecimal("baseprocessseqqty");
        Long headUnitId = oprEntry.getLong("headunit_id");
        // A head unit id of 0 means no head unit, so the quantity goes straight to unit
        // conversion.
        if (headUnitId != 0L) {
            Long baseUnitId = manftechBill.getLong("baseunit_id");
            // 判断基本单位
            if (Long.compare(headUnitId, baseUnitId) == 0 && !BigDecimal.ZERO.equals(qty)) { // 等于基本单位
                return qty;
            }
            // 订单单位
            Object mftentryseq = manftechBill.get("mftentryseq");
            Long unitId = 0L;
            if (mftentryseq != null) {
                // The order unit is read through the order entry reference's unit.id; without an
                // order entry the id stays 0 and cannot match a set head unit.
                unitId = ((DynamicObject) mftentryseq).getLong("unit.id");
            }
            if (Long.compare(headUnitId, unitId) == 0 && !BigDecimal.ZERO.equals(qty)) {
                return qty;
            }
            Long auxptyUnitId = manftechBill.getLong("auxptyunit_id");
            // When the head unit is the auxiliary unit, the bill's auxptyqty is returned instead
            // of the process quantity, provided it is non-zero.
            if (Long.compare(headUnitId, auxptyUnitId) == 0) {
                BigDecimal auxptyqty = manftechBill.getBigDecimal("auxptyqty");
                if (!BigDecimal.ZERO.equals(auxptyqty)) {
                    return auxptyqty;
                }
            }
        }

        // Unmatched and zero cases fall back to converting the process quantity with the head
        // unit, base unit and material ids.
        return getMaterielUnitRateConvertQty(qty, oprEntry, manftechBill);
    }

    private static BigDecimal getMaterielUnitRateConvertQty(BigDecimal qty, DynamicObject oprEntry, DynamicObject manftechBill) {
        DynamicObject material = manftechBill.getDynamicObject("material");
        DynamicObject baseUnit = manftechBill.getDynamicObject("baseunit");
        DynamicObject headUnit = oprEntry.getDynamicObject("headunit");
        // Passes a null id for any missing unit or material; the StringBuilder passed in is not
        // read afterwards.
        return UnitConvertHelper.calculateNewQty(qty,
                headUnit == null ? null : headUnit.getLong("id"),
                baseUnit == null ? null : baseUnit.getLong("id"),
                material == null ? null : material.getLong("id"),
                new StringBuilder());
    }

    private static void floorratioChange(DynamicObject xmanftechBill) {
        // Recomputes floorqty from oprqty using the same formula as otherQtyChange; at this point
        // in the chain, oprqty is the standard quantity.
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) { //工序计划产量
            BigDecimal floorRatio = opr.getBigDecimal("floorratio");
            BigDecimal divide = floorRatio.divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP);
            BigDecimal value = opr.getBigDecimal("oprqty");
            // Writes the ratio back unchanged.
            opr.set("floorratio", floorRatio);
            opr.set("floorqty", BigDecimal.ONE.subtract(divide).multiply(value));
        }
    }

    private static void upperratioChange(DynamicObject xmanftechBill) {
        // Recomputes upperqty from oprqty; for example, upperratio 12.5 and oprqty 80 give 1.125 ×
        // 80 = 90.
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) { //工序计划产量
            BigDecimal upperratio = opr.getBigDecimal("upperratio");
            BigDecimal divide = upperratio.divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP);
            BigDecimal value = opr.getBigDecimal("oprqty");
            // Writes the ratio back unchanged.
            opr.set("upperratio", upperratio);
            opr.set("upperqty", divide.add(BigDecimal.ONE).multiply(value));
        }
    }

    private static void machiningtypeChange(DynamicObject xmanftechBill) {
        // This runs after oprctrlstrategyChange, so machiningtype here already reflects the
        // control strategy's promode.
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            String machiningtype = opr.getString("machiningtype");
            // 加工方式为1002时 采购组织赋值
            if ("1002".equals(machiningtype) && opr.get("oprorg") != null) {
                // 取工序组织对应的采购组织
                long id = OrgHelper.getPurchaseOrg(opr.getDynamicObject("oprorg").getLong("id"));
                // Only entries of type 1002 that have an operation org get a purchase org from
                // OrgHelper.getPurchaseOrg; the others keep theirs.
                opr.set("purchaseorg", id);
            }
        }
    }

    private static void oprstandardqtyChange(DynamicObject xmanftechBill) {
        // Resets oprqty to oprstandardqty on every operation, before the tolerance steps read
        // oprqty.
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            BigDecimal oprstandardqty = opr.getBigDecimal("oprstandardqty");
            opr.set("oprqty", oprstandardqty);
        }
    }

    private static void oprctrlstrategyChange(DynamicObject xmanftechBill) {
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            // 工序控制策略变更
            DynamicObject oprctrlstrategy = opr.getDynamicObject("oprctrlstrategy");
            if (oprctrlstrategy != null) {
                // Reloads the strategy from cache with only id, promode and checkmethod; these are
                // the only fields read below.
                oprctrlstrategy = BusinessDataServiceHelper.loadSingleFromCache(oprctrlstrategy.getPkValue(), oprctrlstrategy.getDynamicObjectType().getName(), "id,promode,checkmethod");
                String promode = oprctrlstrategy.getString("promode");
                // Inspection type and machining type follow the strategy, so manual values on the
                // entry are overwritten.
                opr.set("inspectiontype", oprctrlstrategy.get("checkmethod"));
                opr.set("machiningtype", promode);
                // 若加工方式为“1002（委外）”,则采购组织字段根据工序组织字段带出
                if ("1002".equals(promode) && opr.get("oprorg") != null) {
                    // 取工序组织对应的采购组织
                    long id = OrgHelper.getPurchaseOrg(opr.getDynamicObject("oprorg").getLong("id"));
                    opr.set("purchaseorg", id);
                }
            } else {
                // Without a strategy, both fields are cleared.
                opr.set("inspectiontype", null);
                opr.set("machiningtype", null);
            }
        }
    }

    private static void oproperationChange(DynamicObject xmanftechBill) {
        // Copies the name and collaborative flag from each operation's process onto the entry;
        // entries without a process are left as they are.
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : xOprEntryEntity) {
            // 工序变更
            DynamicObject oproperation = opr.getDynamicObject("oproperation");
            if (oproperation != null) {
                String name = oproperation.getString("name");
                boolean collaborative = oproperation.getBoolean("collaborative");
                opr.set("oprdescription", name);
                opr.set("collaborative", collaborative);
            }
        }
    }

    public static void initNewOpr(DynamicObject oldManuftechObj, DynamicObject oprNewEntry, DynamicObject proentryentity, Long oprsourceentryid) {
        // Fills a new operation entry from the old bill header and a process entry, then lays
        // route values over it when both a route row and an order entry exist.
        oprNewEntry.set("oprproductionqty", oldManuftechObj.get("qty"));
        oprNewEntry.set("oprplanbegintime", oldManuftechObj.get("planstarttime"));
        oprNewEntry.set("oprplanfinishtime", oldManuftechObj.get("planfinishtime"));
        // The standard and planned quantities both start at the process entry's baseprocessseqqty,
        // while the tolerance quantities are based on the bill's baseqty.
        oprNewEntry.set("oprstandardqty", proentryentity.get("baseprocessseqqty"));
        oprNewEntry.set("oprqty", proentryentity.get("baseprocessseqqty"));
        // 正超容差
        BigDecimal upperRatio = oprNewEntry.getBigDecimal("upperratio");
        BigDecimal divide = upperRatio.divide(new BigDecimal("100"));
        // For example, upperratio 10 and baseqty 50 give upperqty 1.1 × 50 = 55.
        oprNewEntry.set("upperqty", divide.add(BigDecimal.ONE).multiply(oldManuftechObj.getBigDecimal("baseqty")));

        // 负超容差
        BigDecimal floorRatio = oprNewEntry.getBigDecimal("floorratio");
        BigDecimal divide1 = floorRatio.divide(new BigDecimal("100"));
        // For example, floorratio 4 and baseqty 50 give floorqty 0.96 × 50 = 48.
        oprNewEntry.set("floorqty", BigDecimal.ONE.subtract(divide1).multiply(oldManuftechObj.getBigDecimal("baseqty")));

        // 订单分录
        Map<Object, DynamicObject> orderEntryMap = new HashMap<>(1);
        Set<Object> sets = new HashSet(1);
        DynamicObject orderEntryF7 = oldManuftechObj.getDynamicObject("mftentryseq");
        DynamicObject orderEntry = null;
        if (orderEntryF7 != null) {
            // With an order entry, the head and processing units take the bill's base unit, while
            // the overlap and settlement units take the order entry's unit.
            oprNewEntry.set("headunit", ((DynamicObject) oldManuftechObj.get("baseunit")).getPkValue());
            oprNewEntry.set("overlapunit", orderEntryF7.getDynamicObject("unit").getPkValue());
            oprNewEntry.set("oprunit", ((DynamicObject) oldManuftechObj.get("baseunit")).getPkValue());
            oprNewEntry.set("settlementunit", orderEntryF7.getDynamicObject("unit").getPkValue());
            sets.add(orderEntryF7.getPkValue());
            ManuftechCreateBillUtil.getOrderEntityMap("pom_mftorder", sets, orderEntryMap);
            // Looks the order entry up by the same pk used to load it; a missing result leads to
            // the early return below.
            orderEntry = orderEntryMap.get(orderEntryF7.getPkValue());
        }
        //工艺路线
        Map<Long, DynamicObject> routeOprIdObj = new HashMap<>(1);
        DynamicObject processRouteObj = oldManuftechObj.getDynamicObject("processroute");
        if (processRouteObj != null) {
            processRouteObj = BusinessDataServiceHelper.loadSingleFromCache(processRouteObj.getPkValue(), processRouteObj.getDataEntityType().getName());
            DynamicObjectCollection processEntry = processRouteObj.getDynamicObjectCollection("processentry");
            routeOprIdObj.putAll(processEntry.stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity())));
        }
        DynamicObject routeOpr = routeOprIdObj.get(oprsourceentryid);
        // The early return keeps the header-based defaults already set above.
        if (routeOpr == null || orderEntry == null) {
            return;
        }
        ManuftechCreateBillUtil.setOprEntryEntityValue(routeOpr, orderEntry, oprNewEntry);
        //重新组成工序子单据体 - 制造活动
        DynamicObjectCollection xActs = oprNewEntry.getDynamicObjectCollection("actsubentryentity");
        xActs.clear();
        //重新组成工序子单据体 - 资源
        DynamicObjectCollection xResSubs = oprNewEntry.getDynamicObjectCollection("ressubentryentity");
        xResSubs.clear();
        ManuftechCreateBillUtil.setActSubEntryEntityValue(routeOpr, orderEntry, oprNewEntry);
    }

    /**
     * 工序子单据体-工序
     */
    public static void initModifyOpr(DynamicObject oldManuftechObj, DynamicObject oprNewEntry, Long oprsourceentryid) {
        // 订单分录
        Map<Object, DynamicObject> orderEntryMap = new HashMap<>(1);
        // Loads only the order entry and route row; unlike initNewOpr, no quantities, dates or
        // units are reset, so the entry keeps them and only route values and sub-entries are
        // refreshed.
        Set<Object> sets = new HashSet(1);
        DynamicObject orderEntryF7 = oldManuftechObj.getDynamicObject("mftentryseq");
        DynamicObject orderEntry = null;
        if (orderEntryF7 != null) {
            sets.add(orderEntryF7.getPkValue());
            ManuftechCreateBillUtil.getOrderEntityMap("pom_mftorder", sets, orderEntryMap);
            orderEntry = orderEntryMap.get(orderEntryF7.getPkValue());
        }
        //工艺路线
        Map<Long, DynamicObject> routeOprIdObj = new HashMap<>(1);
        DynamicObject processRouteObj = oldManuftechObj.getDynamicObject("processroute");
        if (processRouteObj != null) {
            processRouteObj = BusinessDataServiceHelper.loadSingleFromCache(processRouteObj.getPkValue(), processRouteObj.getDataEntityType().getName());
            DynamicObjectCollection processEntry = processRouteObj.getDynamicObjectCollection("processentry");
            routeOprIdObj.putAll(processEntry.stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity())));
        }
        DynamicObject routeOpr = routeOprIdObj.get(oprsourceentryid);
        // Without a route row for oprsourceentryid or an order entry, the entry is left untouched.
        if (routeOpr == null || orderEntry == null) {
            return;
        }
        ManuftechCreateBillUtil.setOprEntryEntityValue(routeOpr, orderEntry, oprNewEntry);
        //重新组成工序子单据体 - 制造活动
        DynamicObjectCollection xActs = oprNewEntry.getDynamicObjectCollection("actsubentryentity");
        // The activities and resources are cleared and then rebuilt from the route row, as in
        // initNewOprRouteInfo.
        xActs.clear();
        //重新组成工序子单据体 - 资源
        DynamicObjectCollection xResSubs = oprNewEntry.getDynamicObjectCollection("ressubentryentity");
        xResSubs.clear();
        ManuftechCreateBillUtil.setActSubEntryEntityValue(routeOpr, orderEntry, oprNewEntry);
    }

    /**
     * 工序子单据体-新建工序分录的处理
     *
     * @param xManuFtechObj            生产工艺
     * @param xManuFtechOprEntryNewObj 新建工序分录对象
     * @param xProentryentity          工序单据体
     */
    private static void initNewOprEntryEntity(DynamicObject xManuFtechObj, DynamicObject xManuFtechOprEntryNewObj,
                                              DynamicObject xProentryentity) {
        // Header defaults come first; a promanftechid or proorderentryid on the process entry
        // overrides parts of them below.
        xManuFtechOprEntryNewObj.set("oprproductionqty", xManuFtechObj.get("qty"));
        xManuFtechOprEntryNewObj.set("oprplanbegintime", xManuFtechObj.get("planstarttime"));
        xManuFtechOprEntryNewObj.set("oprplanfinishtime", xManuFtechObj.get("planfinishtime"));
        xManuFtechOprEntryNewObj.set("oprstandardqty", xProentryentity.get("baseprocessseqqty"));
        xManuFtechOprEntryNewObj.set("oprqty", xProentryentity.get("baseprocessseqqty"));
        // 正超容差
        BigDecimal upperRatio = xManuFtechOprEntryNewObj.getBigDecimal("upperratio");
        BigDecimal divide = upperRatio.divide(new BigDecimal("100"));
        xManuFtechOprEntryNewObj.set("upperqty", divide.add(BigDecimal.ONE).multiply(xManuFtechObj.getBigDecimal("baseqty")));
        // 负超容差
        BigDecimal floorRatio = xManuFtechOprEntryNewObj.getBigDecimal("floorratio");
        BigDecimal divide1 = floorRatio.divide(new BigDecimal("100"));
        xManuFtechOprEntryNewObj.set("floorqty", BigDecimal.ONE.subtract(divide1).multiply(xManuFtechObj.getBigDecimal("baseqty")));
        // With an order entry on the header, units are set as in initNewOpr: the base unit for
        // head and processing, the order unit for overlap and settlement.
        if (xManuFtechObj.get("mftentryseq") != null) {
            xManuFtechOprEntryNewObj.set("headunit", ((DynamicObject) xManuFtechObj.get("baseunit")).getPkValue());
            xManuFtechOprEntryNewObj.set("overlapunit", ((DynamicObject) xManuFtechObj.get("mftentryseq")).getDynamicObject("unit").getPkValue());
            xManuFtechOprEntryNewObj.set("oprunit", ((DynamicObject) xManuFtechObj.get("baseunit")).getPkValue());
            xManuFtechOprEntryNewObj.set("settlementunit", ((DynamicObject) xManuFtechObj.get("mftentryseq")).getDynamicObject("unit").getPkValue());
        }
        DynamicObject manFtechId = (DynamicObject) xProentryentity.get("promanftechid");
        if (manFtechId != null) {
            // A linked process bill on the process entry replaces the quantity, dates and
            // tolerance bases with its own values.
            xManuFtechOprEntryNewObj.set("oprproductionqty", manFtechId.get("qty"));
            xManuFtechOprEntryNewObj.set("oprplanbegintime", manFtechId.get("planstarttime"));
            xManuFtechOprEntryNewObj.set("oprplanfinishtime", manFtechId.get("planfinishtime"));
            // 正超容差
            BigDecimal xupperRatio = (BigDecimal) xManuFtechOprEntryNewObj.get("upperratio");
            BigDecimal xdivide = xupperRatio.divide(new BigDecimal("100"));
            // The tolerance quantities are recomputed with the linked bill's baseqty; the ratios
            // are those already on the new entry.
            xManuFtechOprEntryNewObj.set("upperqty", xdivide.add(BigDecimal.ONE).multiply(manFtechId.getBigDecimal("baseqty")));
            // 负超容差
            BigDecimal xfloorRatio = (BigDecimal) xManuFtechOprEntryNewObj.get("floorratio");
            BigDecimal xdivide1 = xfloorRatio.divide(new BigDecimal("100"));
            xManuFtechOprEntryNewObj.set("floorqty", BigDecimal.ONE.subtract(xdivide1).multiply(manFtechId.getBigDecimal("baseqty")));
        }
        // Set even when null, so the entry's link mirrors the process entry's link, null included.
        xManuFtechOprEntryNewObj.set("oprmanftechid", manFtechId);
        DynamicObject proOrderEntryId = (DynamicObject) xProentryentity.get("proorderentryid");
        // The order-entry link is copied as it is, null included; it then drives the unit choice
        // below.
        xManuFtechOprEntryNewObj.set("oprorderentryid", proOrderEntryId);
        //可能为空
        if (proOrderEntryId != null) {
            DynamicObject dynamicObject = proOrderEntryId.getDynamicObject("processroute");
            if (dynamicObject != null) {
                // Loads only the route's unit field; the head unit prefers that unit and falls
                // back to the order entry's base unit when the route or its unit is missing.
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "pdm_route", "unit");
                xManuFtechOprEntryNewObj.set("headunit", object != null && object.getDynamicObject("unit") != null ? object.getDynamicObject("unit") : (proOrderEntryId.getDynamicObject("baseunit")));
            } else {
                xManuFtechOprEntryNewObj.set("headunit", proOrderEntryId.getDynamicObject("baseunit"));
            }
            // The order entry's units override those set from the bill header above.
            xManuFtechOprEntryNewObj.set("oprunit", proOrderEntryId.getDynamicObject("baseunit"));
            xManuFtechOprEntryNewObj.set("overlapunit", proOrderEntryId.getDynamicObject("unit"));
            xManuFtechOprEntryNewObj.set("settlementunit", proOrderEntryId.getDynamicObject("unit"));
        }
    }


    private static void storagepointChange(DynamicObject xManuFtechObj) {
        // 只保留第一个入库点，其余工序清空
        DynamicObjectCollection xOprEntryEntity = xManuFtechObj.getDynamicObjectCollection("oprentryentity");
        // Keeps only the first operation flagged as a storage point; for example, flags on entries
        // 1 and 3 leave only entry 1 set.
        for (int i = 0; i < xOprEntryEntity.size(); i++) {
            boolean storagePoint = xOprEntryEntity.get(i).getBoolean("storagepoint");
            if (storagePoint) {
                for (int j = 0; j < xOprEntryEntity.size(); j++) {
                    if (i != j) {
                        xOprEntryEntity.get(j).set("storagepoint", false);
                    }
                }
                // break stops after the first flagged entry, so later flags are already cleared by
                // the inner loop.
                break;
            }

        }

    }

    private static void oprworkcenterChange(DynamicObject xmanftechBill, DynamicObject origin) {
        DynamicObjectCollection xOprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        DynamicObjectCollection originOprEntry = origin.getDynamicObjectCollection("oprentryentity");
        // Original entries indexed by id, as in setOprEntryEntity, to compare work centres.
        Map<Long, DynamicObject> oOprEntryOprIdXObj = originOprEntry.stream().collect(Collectors.toMap(x -> x.getLong("id"), r -> r));
        for (DynamicObject xOpr : xOprEntryEntity) {
            DynamicObject oprEntryId = xOpr.getDynamicObject("oprentryid");
            Long oprId = oprEntryId != null ? oprEntryId.getLong("id") : null;
            DynamicObject xWorkCenter = xOpr.getDynamicObject("oprworkcenter");
            // 0 stands for no work centre, on either side of the comparison.
            long xWorkCenterId = xWorkCenter != null ? xWorkCenter.getLong("id") : 0;
            long oWorkCenterId = 0;
            if (oOprEntryOprIdXObj.containsKey(oprId)) {
                DynamicObject oOpr = oOprEntryOprIdXObj.get(oprId);
                DynamicObject workCenter = oOpr.getDynamicObject("oprworkcenter");
                oWorkCenterId = workCenter != null ? workCenter.getLong("id") : 0;
            }
            //若工作中心发生变化，进行工序车间、工序控制策略的重赋值和清空工序制造活动
            if (xWorkCenterId != 0 && xWorkCenterId != oWorkCenterId) {

                // A changed, non-empty work centre resets the workshop and control strategy from
                // the new work centre; clearing the work centre changes nothing.
                DynamicObject workShop = xWorkCenter.getDynamicObject("workshop");
                xOpr.set("oprworkshop", workShop);
                DynamicObject processStrategy = xWorkCenter.getDynamicObject("processstrategy");
                xOpr.set("oprctrlstrategy", processStrategy);
                if (processStrategy != null) {
                    // Reloads the full strategy to read promode for machiningtype; without a
                    // strategy, machiningtype keeps its previous value.
                    processStrategy = BusinessDataServiceHelper.loadSingleFromCache(processStrategy.getPkValue(), "mpdm_proctrlstrategy");
                    xOpr.set("machiningtype", processStrategy.get("promode"));
                }
                // Activities are cleared before rebuilding, even if the work centre defines none.
                xOpr.getDynamicObjectCollection("actsubentryentity").clear();
                QFilter[] qf = {new QFilter("id", "=", xWorkCenter.getPkValue())};
                // Queries flattened rows of the work centre's resources and activities, using the
                // aliases that setActsubentryentity reads.
                DynamicObjectCollection REEntrys = QueryServiceHelper.query("mpdm_workcentre", "id,entryresouce.resource resource", qf);
                DynamicObjectCollection ACEntrys = QueryServiceHelper.query("mpdm_workcentre", "id," +
                        "processactivetable.processnumber processnumber," +
                        "processactivetable.processnumber.processstage processstage," +
                        "processactivetable.processqty processqty," +
                        "processactivetable.activeformula activeformula," +
                        "processactivetable.reportformula reportformula," +
                        "processactivetable.processunit processunit", qf);
                if (ACEntrys.size() != 0) {
                    for (int x = 0; x < ACEntrys.size(); x++) {
                        DynamicObject acEntry = ACEntrys.get(x);
                        // Rows with activity id 0 are skipped.
                        if (acEntry.getLong("processnumber") != 0) {
                            //【制造活动】新增分录
                            //如果工作中心上关联了资源，则按照资源展开
                            //若没有关联资源，则按照工作中心上的活动展开
                            if (REEntrys.size() == 0) {
                                // A work centre without resource rows gives one activity entry per
                                // activity row.
                                DynamicObject ac = xOpr.getDynamicObjectCollection("actsubentryentity").addNew();
                                setActsubentryentity(acEntry, ac, xmanftechBill);
                            } else {
                                // One entry per activity and resource pair; for example, 2
                                // activities and 3 resources give 6 entries, each with its
                                // resource set.
                                for (int y = 0; y < REEntrys.size(); y++) {
                                    DynamicObject reEntry = REEntrys.get(y);
                                    DynamicObject ac = xOpr.getDynamicObjectCollection("actsubentryentity").addNew();
                                    setActsubentryentity(acEntry, ac, xmanftechBill);
                                    ac.set("actresources", reEntry.getLong("resource"));
                                }
                            }
                        }
                    }
                }


            }

        }

    }

    private static void setActsubentryentity(DynamicObject AcEntry, DynamicObject XOrpActEntry, DynamicObject xBill) {
        // Maps one work-centre activity row onto an activity sub-entry, reading the column aliases
        // from the query in oprworkcenterChange.
        XOrpActEntry.set("processstage", AcEntry.get("processstage"));
        XOrpActEntry.set("actactivity", AcEntry.getLong("processnumber"));
        XOrpActEntry.set("actqty", AcEntry.getBigDecimal("processqty"));
        XOrpActEntry.set("actunit", AcEntry.getLong("processunit"));
        // 根据工作中心 获取公式
        XOrpActEntry.set("actstandardformula", AcEntry.getLong("activeformula"));
        XOrpActEntry.set("actstandardformula1", AcEntry.getLong("reportformula"));
        //取生产工艺的 计划开始时间 计划完成时间
        XOrpActEntry.set("actplanbegintime", xBill.get("planstarttime"));
        XOrpActEntry.set("actplanfinishtime", xBill.get("planfinishtime"));
    }


    //【计划开始日】
    private static void oprearliestbegintimeChange(DynamicObject xmanftechBill) {
        //变更以后赋值给计划开始，计划完成时间
        DynamicObjectCollection oprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        // A set earliest begin or latest finish overwrites the operation's planned time; null
        // values leave the planned time as it is.
        oprEntryEntity.forEach(opr -> {
            Object oprearliestbegintime = opr.get("oprearliestbegintime");
            Object oprlatestfinishtime = opr.get("oprlatestfinishtime");
            if (oprearliestbegintime != null) {
                opr.set("oprplanbegintime", oprearliestbegintime);
            }
            if (oprlatestfinishtime != null) {
                opr.set("oprplanfinishtime", oprlatestfinishtime);
            }

        });

    }


    /**
     * 生产工艺org变更  根据它那取对应的核算组织
     */
    private static void reDealAccountOrg(DynamicObject xmanftechBill) {
        // org
        Set<Long> orgIds = new HashSet<>(16);
        // Collects the bill org and each operation org into one set, so a single lookup resolves
        // all accounting orgs.
        if (xmanftechBill.getDynamicObject("org") != null) {
            orgIds.add(xmanftechBill.getDynamicObject("org").getLong("id"));
        }
        DynamicObjectCollection oprEntryEntity = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        orgIds.addAll(oprEntryEntity.stream().filter(x -> x.getDynamicObject("oprorg") != null).map(x -> x.getDynamicObject("oprorg").getLong("id")).collect(Collectors.toSet()));
        // Maps each manufacturing org id to its accounting org value; loadFromCache then loads
        // only the id field of those orgs.
        Map<Long, Object> data = ManuftechUtil.getAccountingOrgIdByMftOrgId(orgIds);
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter[]{new QFilter("id", "in", data.values())});
        if (xmanftechBill.getDynamicObject("org") != null) {
            // The header's accounting org is the loaded org for the id mapped from the bill org.
            xmanftechBill.set("accountingorg", orgMap.get(data.get(xmanftechBill.getDynamicObject("org").getLong("id"))));
        }
        // The per-operation accounting orgs are set from the same mapping and loaded orgs.
        ManuftechCreateBillUtil.setOprEntryAccountingOrgValue(xmanftechBill, data, orgMap);
    }

    /**
     * 丢失采购组织 赋值采购组织
     */
    private static void dealOprOrg(DynamicObject xmanftechBill) {
        DynamicObjectCollection oprs = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject opr : oprs) {
            Object oprOrg = opr.get("oprorg");
            if (oprOrg != null) {
                // Every operation with an org gets a purchase org, whatever its machining type;
                // later steps reset it only for type 1002.
                long id = OrgHelper.getPurchaseOrg(((DynamicObject) oprOrg).getLong("id"));
                opr.set("purchaseorg", id);
                // 核算组织
                if (opr.containsProperty("opraccountingorg")) {
                    DynamicObject org = xmanftechBill.getDynamicObject("org");
                    HashSet<Long> orgIds = Sets.newHashSet();
                    if (org != null) {
                        orgIds.add(org.getLong("id"));
                    }
                    orgIds.add(((DynamicObject) oprOrg).getLong("id"));
                    // One lookup per operation, covering both the bill org and the operation org,
                    // so both accounting orgs come from the same result.
                    Map<Long, Object> accountingOrgIdByMftOrgId = ManuftechUtil.getAccountingOrgIdByMftOrgId(orgIds);
                    Object oprAccountingOrg = accountingOrgIdByMftOrgId.get(((DynamicObject) oprOrg).getLong("id"));
                    opr.set("opraccountingorg", oprAccountingOrg);
                    if (org != null) {
                        Object accountingOrg = accountingOrgIdByMftOrgId.get(org.getLong("id"));
                        //如果accountingorg字段没值取生产组织对应的核算组织
                        if (xmanftechBill.get("accountingorg") == null) {
                            // reDealAccountOrg runs first, so this fills the header only when that
                            // step left it empty.
                            xmanftechBill.set("accountingorg", accountingOrg);
                        }
                        // For example, a bill org mapped to accounting org 100 and an operation
                        // org mapped to 200 give true; the same value on both gives false.
                        opr.set("opriscrossesacctorg", !Objects.equals(accountingOrg, oprAccountingOrg));
                    }
                }
            }
        }
    }

    // 重新计算基本单位转换
    private static void reCalculateQty(DynamicObject xmanftechBill) {
        DynamicObjectCollection oprs = xmanftechBill.getDynamicObjectCollection("oprentryentity");
        // Recomputes the report totals on every operation, then converts each total to the base
        // unit.
        for (DynamicObject opr : oprs) {
            //合计已投入数量
            BigDecimal oprtotalinqty = toBigDecimal(opr.getBigDecimal("oprtotalinqty"));
            //合计已转出数量（源单位）
            BigDecimal oprtotaloutqty = toBigDecimal(opr.getBigDecimal("oprtotaloutqty"));
            //合计合格数量（源单位）
            BigDecimal oprtotalqualifiedqty = toBigDecimal(opr.getBigDecimal("oprtotalqualifiedqty"));
            //合计已收货数量
            BigDecimal oprtotalreceiveqty = toBigDecimal(opr.getBigDecimal("oprtotalreceiveqty"));
            //合计已废品数量（源单位）
            BigDecimal oprtotalwasteqty = toBigDecimal(opr.getBigDecimal("oprtotalwasteqty"));
            //合计已料废数量（源单位）
            BigDecimal oprtotalmaterialqty = toBigDecimal(opr.getBigDecimal("oprtotalmaterialqty"));
            // 合计已返工数量
            BigDecimal oprtotalreworkqty = toBigDecimal(opr.getBigDecimal("oprtotalreworkqty"));
            //【已返修数量】
            BigDecimal oprrepairedqty = toBigDecimal(opr.getBigDecimal("oprrepairedqty"));
            //已关联该工序对应返工单的报工数量之和
            BigDecimal pushreworkreportqty = toBigDecimal(opr.getBigDecimal("pushreworkreportqty"));
            // 返工报告数量
            BigDecimal reworkreportqty = toBigDecimal(opr.getBigDecimal("reworkreportqty"));
            // 已下推报工数量＝合格+收货+废品+料废+返工+返修
            BigDecimal pushreportqty = oprtotalqualifiedqty.add(oprtotalreceiveqty).add(oprtotalwasteqty).
                    add(oprtotalmaterialqty).add(oprtotalreworkqty).add(oprrepairedqty);
            // For example, qualified 8, received 0, waste 1, material waste 1, rework 0 and
            // repaired 0 give 10 for both this value and oprtotalreportqty.
            opr.set("pushreportqty", pushreportqty);
            // 合计已报告数量＝合格+收货+废品+料废+返工+返修
            BigDecimal oprtotalreportqty = oprtotalqualifiedqty.add(oprtotalreceiveqty).add(oprtotalwasteqty).
                    add(oprtotalmaterialqty).add(oprtotalreworkqty).add(oprrepairedqty);
            opr.set("oprtotalreportqty", oprtotalreportqty);
            //【废品数量合计】＝【合计已料废数量】+【合计已废品数量】
            BigDecimal oprtotaljunkqty = oprtotalmaterialqty.add(oprtotalwasteqty);
            opr.set("oprtotaljunkqty", oprtotaljunkqty);

            // 基本单位换算数量
            Map<String, Object> manftechMap = getManftechMap(xmanftechBill, opr);

            // 合计已投入数量（基本单位）
            BigDecimal oprtotalinbaseqty = getBaseQty(manftechMap, oprtotalinqty);
            // Each total is converted separately through getBaseQty, so a zero source total yields
            // zero without any unit conversion.
            opr.set("oprtotalinbaseqty", oprtotalinbaseqty);
            // 合计已转出数量（基本单位）
            BigDecimal oprtotaloutbaseqty = getBaseQty(manftechMap, oprtotaloutqty);
            opr.set("oprtotaloutbaseqty", oprtotaloutbaseqty);

            //【已下推报工数量（基本单位）】
            BigDecimal pushreportbaseqty = getBaseQty(manftechMap, pushreportqty);
            opr.set("pushreportbaseqty", pushreportbaseqty);
            //已关联该工序对应返工单的报工数量之和（基本单位）
            BigDecimal pushreworkreportbaseqty = getBaseQty(manftechMap, pushreworkreportqty);
            opr.set("pushreworkreportbaseqty", pushreworkreportbaseqty);
            //【工序累积报告数量（基本单位）】
            BigDecimal oprtotalreportbaseqty = getBaseQty(manftechMap, oprtotalreportqty);
            opr.set("oprtotalreportbaseqty", oprtotalreportbaseqty);
            // 返工报告数量（基本单位）
            BigDecimal reworkreportbaseqty = getBaseQty(manftechMap, reworkreportqty);
            opr.set("reworkreportbaseqty", reworkreportbaseqty);
            //【合计合格数量（基本单位）】
            BigDecimal oprtotalqualifiedbaseqty = getBaseQty(manftechMap, oprtotalqualifiedqty);
            opr.set("oprtotalqualifiedbaseqty", oprtotalqualifiedbaseqty);
            // 合计已收货数量（基本单位）
            BigDecimal oprtotalreceivebaseqty = getBaseQty(manftechMap, oprtotalreceiveqty);
            opr.set("oprtotalreceivebaseqty", oprtotalreceivebaseqty);
            //【合计已废品数量（基本单位）】
            BigDecimal oprtotalwastebaseqty = getBaseQty(manftechMap, oprtotalwasteqty);
            opr.set("oprtotalwastebaseqty", oprtotalwastebaseqty);
            // 合计已料废数量（基本单位）
            BigDecimal oprtotalmaterialbaseqty = getBaseQty(manftechMap, oprtotalmaterialqty);
            opr.set("oprtotalmaterialbaseqty", oprtotalmaterialbaseqty);

            //【废品数量合计（基本单位）】
            BigDecimal oprtotaljunkbaseqty = getBaseQty(manftechMap, oprtotaljunkqty);
            opr.set("oprtotaljunkbaseqty", oprtotaljunkbaseqty);
            // 合计已返工数量（基本单位）
            BigDecimal oprtotalreworkbaseqty = getBaseQty(manftechMap, oprtotalreworkqty);
            opr.set("oprtotalreworkbaseqty", oprtotalreworkbaseqty);


        }
    }

    private static BigDecimal getBaseQty(Map<String, Object> oprEntry, BigDecimal oprQty) {
        // Returns zero without conversion for a missing map, a null quantity or a zero quantity.
        if (oprEntry == null || oprQty == null || BigDecimal.ZERO.compareTo(oprQty) == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal operationQty = (BigDecimal) oprEntry.get("oprentryentity.operationqty");
        BigDecimal headQty = (BigDecimal) oprEntry.get("oprentryentity.headqty");
        // The quantity is scaled by head count first; for example, 10 × head count 2 = 20.
        headQty = oprQty.multiply(headQty);

        // Converts between the base unit and the head unit for the material; the StringBuilder
        // passed in is not read afterwards.
        BigDecimal bigDecimal = UnitConvertHelper.calculateNewQty(headQty, (Long) oprEntry.get("baseunit"),
                (Long) oprEntry.get("oprentryentity.headunit"), (Long) oprEntry.get("material"), new StringBuilder());
        // Divides by the operation quantity at the base unit's precision and rounding; for
        // example, 20 / operationqty 4 = 5 when no unit conversion applies. The operation quantity
        // must be non-zero.
        return bigDecimal.divide(operationQty, (int) oprEntry.get("baseunit.precision"), getPrecisionDeal((String) oprEntry.get("baseunit.precisionaccount")));
    }

    private static int getPrecisionDeal(String precisionaccount) {
        // Maps the unit's rounding code to a BigDecimal rounding mode: 1 → half-up, 2 → down, 3 →
        // up; any other code keeps half-up.
        int deal = BigDecimal.ROUND_HALF_UP;
        switch (precisionaccount) {
            case "1":
                deal = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                deal = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                deal = BigDecimal.ROUND_UP;
                break;
        }
        return deal;
    }

    /**
     * baseunit 当前的基础单位
     * material 工艺物料
     * oprentryentity.operationqty 工序数量
     * oprentryentity.headqty 头数
     * oprentryentity.headunit 头数数量单位-工序
     * <p>
     * oprentryentity.oprunit 加工单元-工序
     * oprentryentity.oprunit.precisionaccount 加工单元-工序 精度处理
     * oprentryentity.oprunit.precision  加工单元-工序 精度
     */
    private static Map<String, Object> getManftechMap(DynamicObject manTechicsInfo, DynamicObject techisInfo) {
        // Packs the unit, material and quantity values that getBaseQty reads into one map, keyed
        // by field path.
        Map<String, Object> map = new HashMap<>(16);
        map.put("baseunit", manTechicsInfo.getDynamicObject("baseunit").getPkValue());
        map.put("baseunit.precision", manTechicsInfo.getDynamicObject("baseunit").getInt("precision"));
        map.put("baseunit.precisionaccount", manTechicsInfo.getDynamicObject("baseunit").getString("precisionaccount"));
        // The material is optional and maps to null; the units must be present, since getPkValue
        // and getInt are called on them directly.
        map.put("material", manTechicsInfo.getDynamicObject("material") == null ? null : manTechicsInfo.getDynamicObject("material").getPkValue());
        map.put("oprentryentity.operationqty", techisInfo.getBigDecimal("operationqty"));
        map.put("oprentryentity.headqty", techisInfo.getBigDecimal("headqty"));
        map.put("oprentryentity.headunit", techisInfo.getDynamicObject("headunit").getPkValue());
        map.put("oprentryentity.oprunit.precision", techisInfo.getDynamicObject("oprunit").getInt("precision"));
        map.put("oprentryentity.oprunit.precisionaccount", techisInfo.getDynamicObject("oprunit").getString("precisionaccount"));

        return map;
    }


    /**
     * 类型转换
     *
     * @param obj obj
     * @return bigDecimal对象
     */
    private static BigDecimal toBigDecimal(Object obj) {
        // Converts any value to BigDecimal; null and text that cannot be parsed give zero, never
        // an exception.
        if (obj == null) {
            return BigDecimal.ZERO;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof Integer) {
            return new BigDecimal(((Integer) obj).toString());
        }
        if (obj instanceof Long) {
            return new BigDecimal(((Long) obj).toString());
        }
        if (obj instanceof Double) {
            // A Double goes through its string form, so 0.1 becomes exactly 0.1.
            return new BigDecimal(obj.toString());
        }
        if (obj.toString() == null) {
            return BigDecimal.ZERO;
        }
        String str = obj.toString().trim();
        // Text with an exponent is parsed directly, so "1.5E3" gives 1500, and malformed text such
        // as "1e" gives zero.
        if (str.toLowerCase().indexOf('e') > -1) {
            try {
                return new BigDecimal(str);
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }
        // The pattern accepts "12.5", "-3" and "+7", but rejects ".5", "1,000" and "1.2.3", which
        // all yield zero.
        if (str.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
            return new BigDecimal(str);
        }
        return BigDecimal.ZERO;
    }

    private static boolean isNull(Object obj) {
        // A string counts as empty when it is blank after trimming; any other value is empty only
        // when it is null.
        if (obj instanceof String) {
            return obj == null || (obj.toString().trim().length() == 0);
        } else {
            return obj == null;
        }
    }
}
