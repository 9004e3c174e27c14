/*
 * Checks whether production or outsourcing order entries may be split, and builds the entry-id
 * sets those checks read. The query methods run over a batch of entries. queryPushedManftechInfos
 * loads operation plans, which manftechValFail, manftechOmValFail and manftechValPass reduce to
 * sets of entry ids. The change-bill queries and the split-log query take their ids straight from
 * database rows. The per-entry checks then test one entry against such a set or against its own
 * fields. Most return a localized message on failure, but the two quantity checks return the
 * entry's seq instead, and every check returns an empty string on success.
 */
package kd.bd.mpdm.business.mftorder.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.mftorder.enums.billIdentity.MftManftechIdentityEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单拆分的校验：拆分数量、计划与业务状态、未审核变更单、已开立的工序单据，以及拆分日志的查询。
 * 校验方法返回错误信息，通过时返回空串。
 */
public class OrderSplitValidateService {

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String MODULE = "bd-mpdm-business";

    /**
     * 分录的拆分数量合计不能达到分录数量（全部拆分后原分录无剩余）。
     */
    public static String checkAllSplitInfo(DynamicObject orderEntry, Map<Long, BigDecimal> actSplitQtyMap, String orderName) {
        // An entry missing from actSplitQtyMap gets null and passes. Splitting exactly the whole
        // quantity also fails: qty 10 with a split total of 10 compares as 0 and returns the
        // message, while a total of 9.5 passes.
        BigDecimal splitQty = actSplitQtyMap.get(orderEntry.getLong("id"));
        BigDecimal qty = orderEntry.getBigDecimal("qty");
        if (splitQty != null && qty != null && splitQty.compareTo(qty) >= 0) {
            // %1$s takes orderName and %2$s takes the entry seq.
            return String.format(ResManager.loadKDString("%1$s第%2$s行分录拆分数量合计不能大于等于工单数量。", "OrderSplitValidateService_0", MODULE, new Object[0]),
                    orderName, orderEntry.getString("seq"));
        }
        return "";
    }

    /**
     * 计划下达的工单分录，计划状态须为已下达（C）。
     */
    public static String checkOrderPlanStatus(DynamicObject orderBill, DynamicObject orderEntry, DynamicObject splitEntry) {
        // The constant is on the left, so a null plan status fails the check instead of throwing.
        if (!"C".equals(orderEntry.getString("planstatus"))) {
            return String.format(ResManager.loadKDString("%1$s第%2$s行分录计划状态不是已下达，不能拆分。", "OrderSplitValidateService_1", MODULE, new Object[0]),
                    orderBill.getString("billno"), orderEntry.getString("seq"));
        }
        return "";
    }

    /**
     * A null set means no ids were gathered, so the entry passes; otherwise the entry fails when
     * its own id is in the set.
     */
    public static String checkUnAuditXmftorderInfo(DynamicObject orderEntry, Set<Long> entryIdsInUnAuditXbill) {
        if (entryIdsInUnAuditXbill != null && entryIdsInUnAuditXbill.contains(orderEntry.getLong("id"))) {
            return String.format(ResManager.loadKDString("第%1$s行分录存在未审核的工单变更单。", "OrderSplitValidateService_2", MODULE, new Object[0]), orderEntry.getString("seq"));
        }
        return "";
    }

    /**
     * Same rule as the order change-bill check, applied to the component-list change-bill id set.
     */
    public static String checkUnAuditXmftstockInfo(DynamicObject orderEntry, Set<Long> entryIdsInUnAuditXstock) {
        if (entryIdsInUnAuditXstock != null && entryIdsInUnAuditXstock.contains(orderEntry.getLong("id"))) {
            return String.format(ResManager.loadKDString("第%1$s行分录存在未审核的组件清单变更单。", "OrderSplitValidateService_3", MODULE, new Object[0]), orderEntry.getString("seq"));
        }
        return "";
    }

    /**
     * The message speaks of outsourced operations; the set built from entrustorderqty comes from
     * manftechValFail.
     */
    public static String checkSfcMaInfo(DynamicObject orderEntry, Set<Long> techRejectEntryIds) {
        if (techRejectEntryIds != null && techRejectEntryIds.contains(orderEntry.getLong("id"))) {
            return String.format(ResManager.loadKDString("第%1$s行分录的工序计划已开立工序委外，不能拆分。", "OrderSplitValidateService_4", MODULE, new Object[0]), orderEntry.getString("seq"));
        }
        return "";
    }

    /**
     * The message speaks of operation reports; the set built from pushreportqty comes from
     * manftechOmValFail.
     */
    public static String checkSfcOmMaInfo(DynamicObject orderEntry, Set<Long> techRejectEntryIds) {
        if (techRejectEntryIds != null && techRejectEntryIds.contains(orderEntry.getLong("id"))) {
            return String.format(ResManager.loadKDString("第%1$s行分录的工序计划已有工序汇报，不能拆分。", "OrderSplitValidateService_5", MODULE, new Object[0]), orderEntry.getString("seq"));
        }
        return "";
    }

    /**
     * 业务状态已关闭（C）的分录不能拆分。
     */
    public static String checkOrderEntrysStatus(DynamicObject orderEntry) {
        // Only status "C" is rejected; a null or any other status passes.
        if ("C".equals(orderEntry.getString("bizstatus"))) {
            return String.format(ResManager.loadKDString("第%1$s行分录业务状态为关闭，不能拆分。", "OrderSplitValidateService_6", MODULE, new Object[0]), orderEntry.getString("seq"));
        }
        return "";
    }

    /**
     * 生产工单分录没有可拆分数量时，返回分录行号。
     */
    public static String checkOrderEntryQtyNew(DynamicObject orderEntry, DynamicObject orderBill, Map<Long, BigDecimal> transferMap,
                                               DynamicObject techBill, String opName) {
        // The separable quantity comes from OrderCommonService, using the bill's transaction type.
        // If it is zero or negative the caller gets the seq back, for example "3" for row 3,
        // rather than a message.
        BigDecimal separable = calSeparableBaseQty(orderBill.getDynamicObject("transactiontype"), orderEntry, transferMap, techBill);
        return separable.compareTo(BigDecimal.ZERO) > 0 ? "" : orderEntry.getString("seq");
    }

    /**
     * 委外工单分录没有可拆分数量（基本数量减已入库数量）时，返回分录行号。
     */
    public static String omCheckOrderEntryQtyNew(DynamicObject orderEntry, DynamicObject orderBill, Map<Long, BigDecimal> transferMap,
                                                 DynamicObject techBill) {
        // Neither transferMap nor techBill takes part here; the result rests only on the entry's
        // base and stocked quantities.
        BigDecimal baseQty = orderEntry.getBigDecimal("baseqty");
        BigDecimal stockQty = orderEntry.getBigDecimal("stockqty");
        // A null stockqty counts as zero. For example, baseqty 10 with stockqty 4 gives 6 and
        // passes; 10 with 10 gives 0 and returns the seq.
        BigDecimal separable = baseQty.subtract(stockQty == null ? BigDecimal.ZERO : stockQty);
        return separable.compareTo(BigDecimal.ZERO) > 0 ? "" : orderEntry.getString("seq");
    }

    /**
     * Public so other callers get the same figure the production check uses. Note that
     * OrderCommonService takes techBill before transferMap, unlike this method.
     */
    public static BigDecimal calSeparableBaseQty(DynamicObject transactionType, DynamicObject orderEntry,
                                                 Map<Long, BigDecimal> transferMap, DynamicObject techBill) {
        return OrderCommonService.calPomSeparableBaseQty(transactionType, orderEntry, techBill, transferMap);
    }

    /**
     * 来源分录已生成的工序计划。
     */
    public static List<DynamicObject> queryPushedManftechInfos(String orderEntity, Set<Long> orderEntryIds) {
        // The plan entity is looked up from the order entity key, so each order type reads its own
        // plan bills. Only the source entry reference and three operation fields are loaded.
        DynamicObject[] manftechs = BusinessDataServiceHelper.load(MftManftechIdentityEnum.getBillIdentityByEntityKey(orderEntity),
                "mftentryseq,oprentryentity.oprstatus,oprentryentity.entrustorderqty,oprentryentity.pushreportqty",
                new QFilter[]{new QFilter("mftentryseq", "in", orderEntryIds)});
        // Wrapped in an ArrayList so callers receive a resizable list rather than the fixed-size
        // Arrays.asList view.
        return new ArrayList<>(Arrays.asList(manftechs));
    }

    /**
     * 工序计划中已有工序委外订单（entrustorderqty 大于 0）的来源分录。
     */
    public static Set<Long> manftechValFail(List<DynamicObject> manftechs) {
        return entryIdsWithOprQty(manftechs, "entrustorderqty");
    }

    /**
     * 工序计划中已有工序汇报（pushreportqty 大于 0）的来源分录。
     */
    public static Set<Long> manftechOmValFail(List<DynamicObject> manftechs) {
        return entryIdsWithOprQty(manftechs, "pushreportqty");
    }

    /**
     * An entry id is added as soon as any operation row on any of its plans has the field above
     * zero; break stops at the first hit. A plan without a source entry is skipped, and null or
     * zero quantities never count.
     */
    private static Set<Long> entryIdsWithOprQty(List<DynamicObject> manftechs, String qtyField) {
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject manftech : manftechs) {
            // mftentryseq is a reference to the source order entry; that entry's id is what the
            // returned set holds.
            DynamicObject entry = manftech.getDynamicObject("mftentryseq");
            if (entry == null) {
                continue;
            }
            for (DynamicObject opr : manftech.getDynamicObjectCollection("oprentryentity")) {
                BigDecimal qty = opr.getBigDecimal(qtyField);
                if (qty != null && qty.signum() > 0) {
                    entryIds.add(entry.getLong("id"));
                    break;
                }
            }
        }
        return entryIds;
    }

    /**
     * 不能单独拆分的非主产品分录：联副产品（producttype 不为 C）且自身已生成工序计划。
     */
    public static Set<Long> manftechValPass(List<DynamicObject> orderBills, List<DynamicObject> manftechs) {
        // Ids of every entry that has at least one operation plan.
        Set<Long> techEntryIds = new HashSet<>(16);
        for (DynamicObject manftech : manftechs) {
            DynamicObject entry = manftech.getDynamicObject("mftentryseq");
            if (entry != null) {
                techEntryIds.add(entry.getLong("id"));
            }
        }
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject bill : orderBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
                // A null producttype counts as non-main here, so such an entry is returned
                // whenever it has a plan.
                if (!"C".equals(entry.getString("producttype")) && techEntryIds.contains(entry.getLong("id"))) {
                    result.add(entry.getLong("id"));
                }
            }
        }
        return result;
    }

    /**
     * 有未审核（状态不为 C）工单变更单的来源分录。
     */
    public static Set<Long> queryUnAuditXmftorderBill(List<Long> orderEntryIds, String xOrderEntity) {
        // Only status "C" counts as audited; every other status, draft included, marks the entry
        // as having a pending change bill.
        QFilter filter = new QFilter("treeentryentity.srcbillentryid", "in", orderEntryIds).and(new QFilter("billstatus", "!=", "C"));
        // The alias gives the flat query row a plain column name for collectIds to read.
        DynamicObjectCollection rows = QueryServiceHelper.query(xOrderEntity, "treeentryentity.srcbillentryid srcentryid", filter.toArray());
        return collectIds(rows, "srcentryid", orderEntryIds);
    }

    /**
     * 有未审核（状态不为 C）组件清单变更单的来源分录。
     */
    public static Set<Long> queryUnAuditXmftstockBill(List<Long> orderEntryIds, String xStockEntity) {
        QFilter filter = new QFilter("orderentryid", "in", orderEntryIds).and(new QFilter("billstatus", "!=", "C"));
        DynamicObjectCollection rows = QueryServiceHelper.query(xStockEntity, "orderentryid", filter.toArray());
        return collectIds(rows, "orderentryid", orderEntryIds);
    }

    /**
     * Keeps only ids that were also requested. The check uses List.contains, which is linear, so
     * the cost grows as rows times requested ids.
     */
    private static Set<Long> collectIds(DynamicObjectCollection rows, String field, List<Long> within) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : rows) {
            long id = row.getLong(field);
            if (within.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Defaults to the production order split-log entity; other log entities go through the
     * three-argument overload.
     */
    public static Set<Long> querySplitBillInSplitLogs(List<Object> orderEntryIds, Set<Long> splitOrderEntryIds) {
        return querySplitBillInSplitLogs(orderEntryIds, splitOrderEntryIds, "pom_mftorder_splitlog");
    }

    /**
     * 拆分日志中有记录的来源分录；给出 splitOrderEntryIds 时只看拆出这些分录的日志。
     */
    public static Set<Long> querySplitBillInSplitLogs(List<Object> orderEntryIds, Set<Long> splitOrderEntryIds, String splitLogEntity) {
        QFilter filter = new QFilter("orderentryid", "in", orderEntryIds);
        // A null splitOrderEntryIds leaves the filter on source entries only.
        if (splitOrderEntryIds != null) {
            filter.and(new QFilter("splitorderentryid", "in", splitOrderEntryIds));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(splitLogEntity, "orderentryid", filter.toArray());
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : rows) {
            // The set collapses several log rows for the same source entry into one id.
            ids.add(row.getLong("orderentryid"));
        }
        return ids;
    }
}
