/*
 * Holds the static steps used to split manufacturing orders into new orders, one split entry at a
 * time. packgeCommonInfo records per-entry quantity maps (qty, rptqty, baseqty, stockqty,
 * purpushqty) and separable quantities, and genNewOrderPkValues reserves primary keys for the new
 * bills and entries. createNewMftOrder then trims a copied bill to the rows linked to one source
 * entry, hands out those keys through the index counters on SplitModel, fills the head, the main
 * product ("C") row and the non-main rows, and drops rows whose quantity ends at zero. SplitModel
 * is shared, mutable state: key indexes, the per-source total of non-main quantity already split,
 * the split-reason map and the work-center change flags all carry over from one call to the next.
 * Messages are kept per split entry seq in a result map and are copied to the page cache by
 * setProgressBar, while setManuVersion fills in production version, scheduler, BOM and route
 * through a batch service call.
 */
package kd.bd.mpdm.business.helper.split;

import com.google.common.primitives.Longs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bd.mpdm.business.mftorder.OrderExtFieldUtils;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPickStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 工单拆分辅助类
 *
 */

public class OrderSplitHelper {

    /**
     * Used only by packgeCommonInfo, to trace how each entry's separable quantity was derived.
     */
    private static Log logger = LogFactory.getLog(OrderSplitHelper.class);

    /**
     * 对原工单拆分时，已领料套数大于拆分后数量则记录错误信息
     * @param res    日志对象
     * @param splitEntry   拆行分录
     * @param mftorder  工单对象
     * @param orderEntityName  工单类型名称
     * */
    public static void validPickingPaires(Map<Integer,String> res,DynamicObject splitEntry,DynamicObject mftorder,String orderEntityName){
        // A null split entry records nothing, and neither does a split entry whose source row is
        // absent from the order.
        if (null!=splitEntry){
            //原订单主产品分录
            long splitOrderEntryId = splitEntry.getLong("splitmftorderentryid");
            // The split entry points to the source main product row through splitmftorderentryid,
            // and that row is found by matching it against the id of each tree entry.
            DynamicObjectCollection entityEntry = mftorder.getDynamicObjectCollection("treeentryentity");
            //拆分行对应的主产品分录行
            Optional<DynamicObject> optional =
                    entityEntry.stream().filter(x -> splitOrderEntryId == x.getLong("id")).findAny();
            if (optional.isPresent()){
                DynamicObject mftorderRow = optional.get();
                BigDecimal qty = mftorderRow.getBigDecimal("qty");
                BigDecimal pickingpaires = mftorderRow.getBigDecimal("pickingpairs");
                String billNo = mftorder.getString("billno");
                // A message is added only when picked sets strictly exceed the row's quantity. For
                // example, qty 10 with pickingpairs 12 gives a message, while qty 12 with
                // pickingpairs 12 gives none.
                if (pickingpaires.compareTo(qty) >0){
                    int seq = splitEntry.getInt("seq");
                    // Earlier text for the same seq is kept, and a CRLF plus the new line are
                    // appended after it. When there is no earlier text, the stored message
                    // therefore starts with a line break.
                    String errroInfo = MapUtils.getString(res, seq, "");
                    StringBuilder sb = new StringBuilder();
                    sb.append(errroInfo);
                    sb.append("\r\n");
                    // stripTrailingZeros().toPlainString() shows the numbers without padding or
                    // exponent, so 10.000 prints as "10" and 1E+2 prints as "100".
                    sb.append(String.format(ResManager.loadKDString("%1$s“%2$s”，拆分后数量为%3$s，已领料套数为%4$s。", "OrderSplitHelper_0", "bd-mpdm-business", new Object[0])
                            ,billNo,orderEntityName,qty.stripTrailingZeros().toPlainString(),pickingpaires.stripTrailingZeros().toPlainString()));
                    res.put(seq, sb.toString());
                }
            }
        }

    }

    /**
     * 为新的生产订单分录设置生产版本、计划员、BOM及工艺路线
     *
     * @param newBillList
     * @param neworderList
     * @param newBillMap
     */
    public static void setManuVersion(Set<DynamicObject> newBillList, Set<DynamicObject> neworderList, Map<Object, Boolean> newBillMap) {

        // Collects only the orders that take part in the version lookup, so the remote query
        // carries no entries from orders that don't need it.
        Set<DynamicObject> saveBills = new HashSet<>(newBillList.size());
        // 设置工单订单行计划员工及生产版本
        boolean isEnablePlanScope = (boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                "IPlanScopeService", "isEnablePlanScope", new Object[0]);
        // isEnablePlanScope is read once from a remote plan-scope service and applies to every
        // order. When it is true, every order qualifies whatever its transaction type says.
        if (neworderList.size() > 0) {
            for (DynamicObject newOrder : neworderList) {
                DynamicObject transactiontype = newOrder.getDynamicObject("transactiontype");
                // Each order is expected to carry a transaction type. An order qualifies when that
                // type has versionreq set or when plan scope is enabled.
                if (transactiontype.getBoolean("versionreq") || isEnablePlanScope) {
                    saveBills.add(newOrder);
                }
            }
        }
        // Produces a map from each qualifying entry's id to the id of the production version
        // chosen for it.
        Map<Long, Long> filterManuVersion = getManuVersionData(saveBills);

        // When no entry got a version at all, the whole update is skipped and existing
        // manuversion, scheduler, bomid and processroute values stay as they are.
        if (filterManuVersion.size() > 0) {
            // Loads all chosen version objects in one call, keyed by version id, so the loop below
            // does a map lookup instead of a query per entry.
            Map<Object, DynamicObject> manuversions = MsManuVersionQueryHelper.getDataCacheBySet(new HashSet<>(filterManuVersion.values()));
            for (DynamicObject newOrder : neworderList) {
                DynamicObject transactiontype = newOrder.getDynamicObject("transactiontype");
                // The same qualification test as above is repeated here, so entries of orders that
                // were not queried are left untouched rather than cleared.
                if (transactiontype.getBoolean("versionreq") || isEnablePlanScope) {
                    DynamicObjectCollection entrys = newOrder.getDynamicObjectCollection("treeentryentity");
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        Long manuVersionId = filterManuVersion.get(entry.getLong("id"));
                        // A usable version needs an id that is non-null, non-zero and present in
                        // the loaded cache. In that case the entry takes its scheduler ("person"),
                        // BOM and process route from it, and continue skips the clearing below.
                        if (manuVersionId != null && !manuVersionId.equals(0L)) {
                            DynamicObject manuVersion = manuversions.get(manuVersionId);
                            entry.set("manuversion", manuVersion);
                            if (manuVersion != null) {
                                entry.set("scheduler", manuVersion.get("person"));
                                entry.set("bomid", manuVersion.get("bom"));
                                entry.set("processroute", manuVersion.get("processroute"));
                                continue;
                            }
                        }
                        // Reached when an entry in a qualifying order has no usable version. All
                        // four fields are set to null, so stale values copied from the source
                        // order do not survive.
                        entry.set("manuversion", null);
                        entry.set("scheduler", null);
                        entry.set("bomid", null);
                        entry.set("processroute", null);
                    }
                }
            }
        }
    }


    /**
     * Builds one request map per tree entry of every given order and sends them all in a single
     * getBatchManuVersion call. It then reduces the reply to entry id → first returned version id;
     * entries with no version get no key.
     */
    public static Map<Long, Long> getManuVersionData(Set<DynamicObject> saveBills) {
        List<Map<String, Object>> params = new ArrayList<>(16);
        for (DynamicObject order : saveBills) {
            Long orgId = order.getDynamicObject("org").getLong("id");
            DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
            for (int i = 0; i < entrys.size(); i++) {
                // Each map holds org, material info, master material, BOM date and base qty.
                // workcenter, configure and auxproperty are added only when the entry has them, so
                // the service sees a missing key rather than a null value.
                Map<String, Object> paramMap = new HashMap<String, Object>(16);
                paramMap.put("bizorg", orgId);
                DynamicObject entry = entrys.get(i);
                Object materialInfoId = entry.getDynamicObject("material").getPkValue();
                paramMap.put("materialInfo", materialInfoId);
                Object materialId = entry.getDynamicObject("materielmasterid").getPkValue();
                paramMap.put("material", materialId);
                entry.getDate("expendbomtime");
                // The BOM date sent is the current time at the moment of the call, for every entry
                // alike.
                paramMap.put("bomdate", new Date());
                BigDecimal qtyDec = entry.getBigDecimal("baseqty");
                paramMap.put("qty", qtyDec);
                DynamicObject workCenterDyn = entry.getDynamicObject("workcenter");
                if (workCenterDyn != null) {
                    paramMap.put("workcenter", workCenterDyn.getPkValue());
                }
                DynamicObject configureDyn = entry.getDynamicObject("configuredcode");
                if (configureDyn != null) {
                    paramMap.put("configure", configureDyn.getPkValue());
                }
                DynamicObject auxPropertyDyn = entry.getDynamicObject("auxproperty");
                if (auxPropertyDyn != null) {
                    paramMap.put("auxproperty", auxPropertyDyn.getPkValue());
                }
                params.add(paramMap);
            }
        }

        Map<Object, Map<Object, Set<DynamicObject>>> versionMap = new HashMap(16);
        // The remote service is called only when at least one entry produced a request. With no
        // entries, versionMap stays empty and the method returns an empty map.
        if (params != null && params.size() > 0) {
            versionMap = (Map<Object, Map<Object, Set<DynamicObject>>>) DispatchServiceHelper.invokeBizService("bd", "mpdm",
                    "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});
        }

        Map<Long, Long> filterManuVersion = new HashMap<Long, Long>(16);
        for (DynamicObject order : saveBills) {
            long bizeOrg = order.getDynamicObject("org").getLong("id");
            // An empty reply means no entry can be matched, so every order is skipped.
            if (versionMap.size() == 0) {
                continue;
            }
            // The reply is nested: it is looked up first by the order's org id and then by the
            // entry's master material id.
            Map<Object, Set<DynamicObject>> versionResMap = versionMap.get(bizeOrg);
            DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrys) {
                Object materialId = entry.getDynamicObject("materielmasterid").getPkValue();
                Set<DynamicObject> versions = versionResMap.get(materialId);
                if (versions != null && versions.size() > 0) {
                    // When several versions match, the one taken is the first in the set's
                    // iteration order.
                    DynamicObject version = (DynamicObject) versions.toArray()[0];
                    filterManuVersion.put(entry.getLong("id"), version.getLong("id"));
                }
            }
        }
        return filterManuVersion;
    }

    /**
     * 修改未上报量的值
     *
     * @param entry
     */
    public static void updateUnReportQty(DynamicObject entry) {
        // 更新 unreportqty
        BigDecimal qty = entry.getBigDecimal("qty");
        // A null reported or repair quantity counts as zero.
        BigDecimal reportQty = entry.get("reportqty") == null ? BigDecimal.ZERO : entry.getBigDecimal("reportqty");
        BigDecimal repairQty = entry.get("repairqty") == null ? BigDecimal.ZERO : entry.getBigDecimal("repairqty");
        // Unreported = planned − reported + repair. For example, qty 100, reportqty 80 and
        // repairqty 5 give 25.
        BigDecimal unReportQty = qty.subtract(reportQty).add(repairQty);
        // Floored at zero, so over-reporting does not leave a negative value: qty 100 with
        // reportqty 120 gives -20, which is stored as 0.
        unReportQty = unReportQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unReportQty;
        entry.set("unreportqty", unReportQty);
    }

    /**
     * 过滤分录，匹配订单单据
     *
     * @param mftorderBillForPks
     * @param srcEntryId                 原分录id
     * @param matchIdFlag                id完全匹配标志 true：id完全匹配, false：id不做完全匹配
     * @param splitModel
     * @return
     */
    public static DynamicObject matchOrderBill(List<DynamicObject> mftorderBillForPks, Long srcEntryId,
                                               boolean matchIdFlag, SplitModel splitModel) {

        // Stays null when no bill contains a matching entry, and callers receive that null.
        DynamicObject mftorderBill = null;
        for (DynamicObject mftorderBillForPk : mftorderBillForPks) {
            if (null == mftorderBillForPk) {
                continue;
            }
            DynamicObjectCollection mftorderBillForPkEntrys =
                    mftorderBillForPk.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject mftorderBillForPkEntry : mftorderBillForPkEntrys) {
                Long mftorderBillForPkEntryId = mftorderBillForPkEntry.getLong("id");
                // Without exact matching, an entry is compared through its link to the source
                // split entry (the key supplied by splitModel) instead of its own id. It falls
                // back to its own id when that link is empty.
                if (!matchIdFlag) {
                    DynamicObject srcsplitbillseq =
                            mftorderBillForPkEntry.getDynamicObject(splitModel.getSrcsplitbillseqKey());
                    if (null != srcsplitbillseq) {
                        mftorderBillForPkEntryId = srcsplitbillseq.getLong("id");
                    }
                }
                if (srcEntryId.equals(mftorderBillForPkEntryId)) {
                    mftorderBill = mftorderBillForPk;
                    // This break leaves only the entry loop, and the outer loop keeps scanning
                    // bills. When several bills match, the last one in list order is returned.
                    break;
                }
            }
        }
        return mftorderBill;
    }

    /**
     * 设置拆分操作执行情况日志
     *
     * @param billEntryDym 拆分单分录
     * @param res          拆分操作执行情况日志
     * @param msg          日志信息
     */
    public static void setDealResult(DynamicObject billEntryDym, Map<Integer, String> res, String msg) {
        if (null != billEntryDym) {
            // Messages are keyed by the split entry's seq, and all of them share the one result
            // map.
            Integer seq = billEntryDym.getInt("seq");
            String originMsg = res.get(seq);
            // When a message already exists for this seq, appendMsg joins the two. Otherwise the
            // new message is stored on its own.
            if (StringUtils.isNotEmpty(originMsg)) {
                res.put(seq, appendMsg(res.get(seq), msg));
            } else {
                res.put(seq, msg);
            }
        }
    }

    /**
     * 设置拆分操作执行情况日志
     *
     * @param billEntryDym 拆分单分录
     * @param res          拆分操作执行情况日志
     * @param msg          日志信息
     */
    public static void overrideDealResult(DynamicObject billEntryDym, Map<Integer, String> res, String msg) {
        if (null != billEntryDym) {
            Integer seq = billEntryDym.getInt("seq");
            // Blanking the seq first makes setDealResult treat it as empty, so msg replaces any
            // earlier text instead of being appended to it.
            res.put(seq, "");
            setDealResult(billEntryDym, res, msg);
        }
    }

    /**
     * 构造新工单单据结构
     *
     * @param mftorderBillNew
     * @param srcEntryId
     * @param splitEntry
     * @param splitModel
     * @param mftorderBill
     * @return
     */

    public static DynamicObject createNewMftOrder(DynamicObject mftorderBillNew, long srcEntryId,
                                                  DynamicObject splitEntry, SplitModel splitModel, DynamicObject mftorderBill) {

        // These maps and sets come from the shared split model and several are written below:
        // splitMap, the work-center change flags, the non-main split totals, and the key indexes
        // used by getPkValue. Calls for different split entries therefore affect each other.
        Map<Long, BigDecimal> nonMainProSameSrcOrderEntrySplitQtyMap =
                splitModel.getNonMainProSameSrcOrderEntrySplitQtyMap();
        Map<String, List<Long>> pkMap = splitModel.getPkMap();
        Map<Object, DynamicObject> loadf7Map = splitModel.getSrcSplitEntryReflex();
        Map<Object, Map<String, BigDecimal>> srcOrderEntryMap = splitModel.getSrcOrderEntryQtyMap();
        Map<Object, Map<String, Object>> splitMap = splitModel.getSplitMap();
        Set<Long> nosplitNonmainEntryIds = splitModel.getNosplitNonmainEntryIds();
        Map<Object, Boolean> newBillMap = splitModel.getOrderChangeWorkCenter();
        Map<String, Map<String, List<String>>> fieldtypeAndFields = splitModel.getFieldtypeAndFields();
        // 获取生产订单实体名称
        String orderType = mftorderBillNew.getDataEntityType().getName();
        // 查询新订单单据对应的原订单分录
        List<Long> entryIds = OrderSpliteService.matchOrderEntryIdsInOrderBill(srcEntryId, mftorderBill);
        // mftorderBillNew is expected to be a copy of the source bill, with each entry still
        // carrying its link to the source entry. It is trimmed and rewritten in place.
        DynamicObjectCollection mftorderBillEntrys = mftorderBillNew.getDynamicObjectCollection("treeentryentity");

        boolean isprocedure = false;
        // When the target is om_mftorder, or the target is pom_mftorder while the split is driven
        // from om_mftorder, bill type and transaction type are taken from the split entry.
        // Otherwise the values copied from the source bill are kept.
        if ("om_mftorder".equals(orderType)) {// 拆分单本身为生产订单
            mftorderBillNew.set("billtype", splitEntry.get("splitbilltype"));// 拆分出新订单的订单类型
            mftorderBillNew.set("transactiontype", splitEntry.get("splittransactiontype"));// 拆分出新订单的事务类型
        } else if ("pom_mftorder".equals(orderType) && "om_mftorder".equals(splitModel.getMforder())) {
            mftorderBillNew.set("billtype", splitEntry.get("splitbilltype"));// 拆分出新订单的订单类型
            mftorderBillNew.set("transactiontype", splitEntry.get("splittransactiontype"));// 拆分出新订单的事务类型
        }

        // Read after the override above, so isprocedure reflects the split entry's transaction
        // type when one was applied.
        DynamicObject transactiontype = mftorderBillNew.getDynamicObject("transactiontype");
        if (null != transactiontype) {
            isprocedure = transactiontype.getBoolean("isprocedure");
        }
        //复合工单拆分生产工单时没有非主产品的行进行删除
        Iterator<DynamicObject> it = mftorderBillEntrys.iterator();
        while (it.hasNext()) {
            DynamicObject mftorderBillEntry = it.next();
            if (null != mftorderBillEntry) {
                DynamicObject srcsplitbillseq =
                        mftorderBillEntry.getDynamicObject(splitModel.getSrcsplitbillseqKey());
                // A row is removed when it has no source link, when its source is not among
                // entryIds, or when the order is procedure-type and its source is a non-main row
                // marked as not to be split.
                if (null == srcsplitbillseq || !entryIds.contains(srcsplitbillseq.getLong("id")) || (isprocedure && nosplitNonmainEntryIds.contains(srcsplitbillseq.getLong("id")))) {// 只保留原订单的原选取订单行
                    it.remove();
                } else {
                    // 设置拆分单分录与原工单分录映射关系
                    if (null != loadf7Map) {
                        // Rows that are kept have their source link replaced by the object
                        // loadf7Map holds for that source id.
                        mftorderBillEntry.set(splitModel.getSrcsplitbillseqKey(),
                                loadf7Map.get(srcsplitbillseq.getLong("id")));
                    }
                }
            }
        }

        // 打包生产订单单据头
        long pkvalue = getPkValue(orderType, pkMap, splitModel);
        // The bill header takes the next key from the same pre-generated list that the entries use
        // below. This is why genNewOrderPkValues reserves one extra key per split entry.
        pakageNewMftOrderBillHead(mftorderBillNew, pkvalue);
        // 记录主产品分录主键
        long entryPkValueInMainPro = 0L;
        // 打包生产订单分录的主产品、非主产品
        DynamicObjectCollection newMftOrderEntrys = mftorderBillNew.getDynamicObjectCollection("treeentryentity");
        // Each non-main row takes as pid the key of the most recent main product row seen before
        // it, or 0 when none came first. The order of the collection therefore decides parentage.
        for (DynamicObject newMftOrderEntry : newMftOrderEntrys) {
            if (null != newMftOrderEntry) {
                String newMftOrderEntryProducttype = newMftOrderEntry.getString("producttype");
                Map<String, Object> splitMapTemp = new HashMap<>(16);
                // "C" marks the main product row. It gets a fresh key and takes unit, quantity and
                // auxiliary quantity straight from the split entry.
                if (StringUtils.equals("C", newMftOrderEntryProducttype)) {// 若为主产品,仅以拆分单数量修改生产订单分录
                    // 计算主产品主键
                    entryPkValueInMainPro = getPkValue(orderType, pkMap, splitModel);
                    newMftOrderEntry.set("id", entryPkValueInMainPro);
                    pakageNewMftOrderEntryMainPro(newMftOrderEntry, splitEntry);
                    // 记录主产品分录：拆分原因
                    splitMapTemp.put("splitreason", splitEntry.get("splitreason"));
                    // Split reasons are keyed by the new main product entry id. Non-main rows
                    // write the same reason under the same key, so that key ends up with one
                    // value.
                    splitMap.put(entryPkValueInMainPro, splitMapTemp);
                }
                // Non-main rows get a fresh key and a quantity in proportion to the split, capped
                // by what is still left on their source row.
                if (!StringUtils.equals("C", newMftOrderEntryProducttype)) {// 若为非主产品
                    // 计算非主产品主键
                    long entryPkValue = getPkValue(orderType, pkMap, splitModel);
                    newMftOrderEntry.set("id", entryPkValue);
                    newMftOrderEntry.set("pid", entryPkValueInMainPro);
                    pakageNewMftOrderEntryNonMainPro(newMftOrderEntry, splitEntry,
                            nonMainProSameSrcOrderEntrySplitQtyMap, srcOrderEntryMap, splitModel);
                    // 记录主产品分录：拆分原因
                    splitMapTemp.put("splitreason", splitEntry.get("splitreason"));
                    splitMap.put(entryPkValueInMainPro, splitMapTemp);
                }
                // 打包新生产订单分录公共信息
                pakageNewMftOrderEntryCommon(newMftOrderEntry, splitEntry, splitModel, mftorderBillNew, newBillMap,
                        fieldtypeAndFields);
            }
        }

        // 拆分的生产订单，若剩余数量为0，移除该生产订单的分录
        DynamicObjectCollection newOrderBillEntrys = mftorderBillNew.getDynamicObjectCollection("treeentryentity");
        // Runs after all quantities are set. Any row whose qty compares equal to zero (0 and 0.00
        // alike) is dropped, for example a non-main row whose source had nothing left to split.
        Iterator<DynamicObject> itNew = newOrderBillEntrys.iterator();
        while (itNew.hasNext()) {
            DynamicObject mftorderBillEntry = itNew.next();
            if (null != mftorderBillEntry) {
                BigDecimal qty = mftorderBillEntry.getBigDecimal("qty");
                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    itNew.remove();
                }
            }
        }
        // 扩展字段的设置
        OrderExtFieldUtils.setExtField(fieldtypeAndFields, splitEntry, mftorderBillNew, "1");

        // The same object that was passed in is returned, now rewritten.
        return mftorderBillNew;
    }

    /**
     * 拆分操作时进度条的设置
     *
     * @param splitModel
     */
    public static void setProgressBar(SplitModel splitModel) {
        // The cache belongs to the page whose id the split model carries, and it is how per-row
        // results reach that page.
        PageCache pageCache = new PageCache(splitModel.getPageId());
        Iterator<Map.Entry<Integer, String>> iterator = splitModel.getRes().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, String> item = iterator.next();
            if (null != item) {
                Integer seq = item.getKey();
                // The selected split entry is found by its seq, and a seq with no selected entry
                // is skipped.
                Optional<DynamicObject> optional = splitModel.getSelectDynamicObjs().stream().filter(x -> x.get("seq").equals(seq)).findFirst();
                if (optional.isPresent()) {
                    DynamicObject entry = optional.get();
                    if (null != entry) {
                        // Key format is "SOR:" + source entry id + "@seq:" + seq. For example,
                        // entry 1001 at seq 3 gives "SOR:1001@seq:3".
                        String key = "SOR:" + entry.getString("splitmftorderentryid") + "@seq:" + entry.getInt("seq");
                        pageCache.put(key, item.getValue());
                    }
                }
            }
        }
        // Progress is set to "100" only after every row message has been written.
        pageCache.put("opProgressPro", "100");

    }

    /**
     * The last character of the earlier message is cut off and replaced by ";". For example, "A
     * failed." joined with "B failed" gives "A failed;B failed".
     */
    private static String appendMsg(String originMsg, String msg) {
        if (StringUtils.isNotEmpty(originMsg)) {
            return originMsg.substring(0, originMsg.length() - 1) + ";" + msg;
        }
        return msg;
    }

    /**
     * Each call consumes the next pre-generated key for the order type and advances that type's
     * index on the split model. Other order types get 0 and consume nothing. The lists must hold
     * at least as many keys as calls are made.
     */
    private static Long getPkValue(String orderType, Map<String, List<Long>> pkMap, SplitModel splitModel) {
        // 计算主键id
        long pkvalue = 0L;
        if ("pom_mftorder".equals(orderType)) {
            pkvalue = pkMap.get("pkPomValues").get(splitModel.pomPkValueIndex);
            splitModel.pomPkValueIndex++;
        } else if ("om_mftorder".equals(orderType)) {
            pkvalue = pkMap.get("pkOmValues").get(splitModel.omPkValueIndex);
            splitModel.omPkValueIndex++;
        }
        return pkvalue;
    }

    /**
     * 打包新生产订单分录公共信息
     *
     * @param newMftOrderEntry
     * @param splitEntry
     * @param splitModel
     * @param newMftOrderBill
     * @param newBillMap
     */
    private static void pakageNewMftOrderEntryCommon(DynamicObject newMftOrderEntry, DynamicObject splitEntry, SplitModel splitModel,
                                                     DynamicObject newMftOrderBill, Map<Object, Boolean> newBillMap,
                                                     Map<String, Map<String, List<String>>> fieldtypeAndFields) {
        // planqty mirrors whatever qty the main or non-main step has just set.
        BigDecimal qty = newMftOrderEntry.getBigDecimal("qty");
        newMftOrderEntry.set("planqty", qty);
        // 工单id
        Object newOrderid = newMftOrderBill.getPkValue();
        // 生产组织
        DynamicObject org = newMftOrderBill.getDynamicObject("org");
        // 冗余父工单编号
        newMftOrderEntry.set("headbillno", newMftOrderBill.getString("billno"));
        // 计算基本数量
        DynamicObject unit = newMftOrderEntry.getDynamicObject("unit");
        DynamicObject baseUnit = newMftOrderEntry.getDynamicObject("baseunit");
        DynamicObject mftmaterial = newMftOrderEntry.getDynamicObject("material");
        if (null != mftmaterial) {
            DynamicObject material = mftmaterial.getDynamicObject("masterid");
            // Base quantity is converted from the entry unit to the base unit using the material
            // master. It is stored both as baseqty and as planbaseqty.
            BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);
            newMftOrderEntry.set("baseqty", baseQty);
            newMftOrderEntry.set("planbaseqty", baseQty);// 同步基本数量

            //预计报损数量
            BigDecimal estscrapqty = OrderSpliteService.calEstscrapqty(newMftOrderEntry, org);
            newMftOrderEntry.set("estscrapqty", estscrapqty);

            // 入库允超比例上限	inwarmax
            BigDecimal highlimit = newMftOrderEntry.getBigDecimal("rcvinhighlimit");
            // inwarmax = baseQty × (1 + highlimit/100). The percentage is first rounded to the
            // base unit's precision with its rounding mode. For example, baseQty 200 with
            // highlimit 5 at precision 2 gives 1.05 × 200 = 210.00.
            BigDecimal inwarmax = baseQty.multiply(
                    BigDecimal.ONE.add(highlimit.divide(BigDecimal.valueOf(100L), baseUnit.getInt("precision"),
                            UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")))));
            newMftOrderEntry.set("inwarmax", inwarmax);
            // 入库允欠比例下限	inwarmin
            BigDecimal rcvinlowlimit = newMftOrderEntry.getBigDecimal("rcvinlowlimit");
            // inwarmin = baseQty × (1 − lowlimit/100), rounded the same way. For example, baseQty
            // 200 with rcvinlowlimit 3 gives 0.97 × 200 = 194.00.
            BigDecimal inwarmin = baseQty.multiply(
                    BigDecimal.ONE.subtract(rcvinlowlimit.divide(BigDecimal.valueOf(100L), baseUnit.getInt("precision"),
                            UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")))));
            newMftOrderEntry.set("inwarmin", inwarmin);
            // 返工上限	repmaxqty
            BigDecimal repmaxrate = newMftOrderEntry.getBigDecimal("repmaxrate");
            // The rework limits use qty and the entry unit's precision instead of the base unit.
            // For example, qty 50 with repmaxrate 10 at precision 2 gives 1.10 × 50 = 55.00.
            BigDecimal repmaxqty = qty.multiply(
                    BigDecimal.ONE.add(repmaxrate.divide(BigDecimal.valueOf(100L), unit.getInt("precision"),
                            UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")))));
            newMftOrderEntry.set("repmaxqty", repmaxqty);

            // 返工下限	repminqty
            BigDecimal repminrate = newMftOrderEntry.getBigDecimal("repminrate");
            BigDecimal repminqty = qty.multiply(
                    BigDecimal.ONE.subtract(repminrate.divide(BigDecimal.valueOf(100L), unit.getInt("precision"),
                            UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")))));
            newMftOrderEntry.set("repminqty", repminqty);

            // 计算物料质检信息
            DynamicObject qualityorg = newMftOrderEntry.getDynamicObject("qualityorg");
            // When the entry has no quality org, id 0 is passed to the inspection lookup.
            long initOrgId = 0L;
            if (null != qualityorg) {
                initOrgId = qualityorg.getLong("id");
            }
            boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial, initOrgId);
            newMftOrderEntry.set("isinspection", isinspection);
        }
        // Warehouse and location are set from the split entry here, and both are assigned again
        // further down after the fallback logic.
        newMftOrderEntry.set("warehouse", splitEntry.getDynamicObject("warehouse"));
        newMftOrderEntry.set("location", splitEntry.getDynamicObject("location"));

        // Plan prepare, begin and end times come from the split entry, replacing the copied
        // values.
        newMftOrderEntry.set("planpreparetime", splitEntry.getDate("splitplanpreparetime"));
        newMftOrderEntry.set("planbegintime", splitEntry.getDate("splitplanbegintime"));
        newMftOrderEntry.set("planendtime", splitEntry.getDate("splitplanendtime"));

        DynamicObject oldWorkCenter = newMftOrderEntry.getDynamicObject("workcenter");// 原工单工作中心
        DynamicObject newWorkCenter = splitEntry.getDynamicObject("splitworkcenter");// 工作中心
        // A missing work center compares as "0". None on both sides counts as unchanged, while
        // going from none to one, or the reverse, counts as changed.
        String oldWorkCenterId = oldWorkCenter == null ? "0" : oldWorkCenter.getPkValue().toString();
        String newWorkCenterId = newWorkCenter == null ? "0" : newWorkCenter.getPkValue().toString();
        // 默认未修改工作中心
        newBillMap.put(newOrderid, Boolean.FALSE);
        if (!oldWorkCenterId.equals(newWorkCenterId)) {
            // 标记工作中心修改状态对应的工单id为true，后续保存后更新工单任务及汇报记录
            newBillMap.put(newOrderid, Boolean.TRUE);
        }
        newMftOrderEntry.set("workcenter", newWorkCenter);// 工作中心

        // New rows start as planned, not started, normal business status and picking not started,
        // whatever status the source rows had.
        newMftOrderEntry.set("planstatus", ManuBillPlanStatusEnum.PLAN.getValue());// 计划状态-已计划
        newMftOrderEntry.set("taskstatus", ManuBillTaskStatusEnum.NOBEGINWORK.getValue());// 任务状态-未开工
        newMftOrderEntry.set("bizstatus", ManuBillBizStatusEnum.NORMAL.getValue());// 业务状态-正常
        newMftOrderEntry.set("pickstatus", ManuBillPickStatusEnum.NOBEGINWORK.getValue());// 领料状态-未开工

        String ordersrcbillid = splitEntry.getString("ordersrcbillid");
        newMftOrderEntry.set("sourceentryseq", ordersrcbillid);

        //设置仓库、库位、领入部门
        DynamicObject inwarDeptInSplitEntry = splitEntry.getDynamicObject("inwardept");
        DynamicObject warehouseInSplitEntry = splitEntry.getDynamicObject("warehouse");
        DynamicObject locationInSplitEntry = splitEntry.getDynamicObject("location");
        // When the split entry has a source bill id, an inward dept, warehouse or location that is
        // null or has id 0 falls back to the value already on the copied row.
        if (StringUtils.isNotBlank(ordersrcbillid)) {//拆分生产工单后面逻辑
            Long nullId = 0L;
            //拆分行没有仓库、库位、领入部门就取主产品行的信息
            if (null == inwarDeptInSplitEntry || nullId.equals(inwarDeptInSplitEntry.getLong("id"))) {
                inwarDeptInSplitEntry = newMftOrderEntry.getDynamicObject("inwardept");
            }
            if (null == warehouseInSplitEntry || nullId.equals(warehouseInSplitEntry.getLong("id"))) {
                warehouseInSplitEntry = newMftOrderEntry.getDynamicObject("warehouse");
            }
            if (null == locationInSplitEntry || nullId.equals(locationInSplitEntry.getLong("id"))) {
                locationInSplitEntry = newMftOrderEntry.getDynamicObject("location");
            }

        }
        //领入部门
        newMftOrderEntry.set("inwardept", inwarDeptInSplitEntry);
        //除了排程计划，其他生成工单都设置生产部门
        if (!StringUtils.equals(splitModel.getMforder(), "mps_scheduleplan")) {
            // Every mforder except mps_scheduleplan sets the producing department from the split
            // entry.
            newMftOrderEntry.set("producedept", splitEntry.getDynamicObject("splitproducedept"));

            // This overwrites the inward department set just above with the split entry's own
            // value, so the fallback for that field takes effect only for mps_scheduleplan.
            newMftOrderEntry.set("inwardept", splitEntry.getDynamicObject("inwardept"));

        }
        newMftOrderEntry.set("warehouse", warehouseInSplitEntry);// 仓库
        newMftOrderEntry.set("location", locationInSplitEntry);// 库位
        newMftOrderEntry.set("batchno", splitEntry.get("splitbatchno"));// 批号

        // Purchase org and supplier come from the split entry only when the new bill is an
        // om_mftorder.
        if ("om_mftorder".equals(newMftOrderBill.getDataEntityType().getName())) {//生成目标工单时取拆分行的采购组织和供应商
            newMftOrderEntry.set("purorg", splitEntry.getDynamicObject("splitpurorg"));// 采购组织
            newMftOrderEntry.set("supplier", splitEntry.getDynamicObject("splitsupplier"));// 供应商
        }

        OrderExtFieldUtils.setExtField(fieldtypeAndFields, splitEntry, newMftOrderEntry, "2");

    }

    /**
     * 构造新工单单据结构-打包主产品信息
     *
     * @param newMftOrderEntry 生产订单分录
     * @param splitEntry       拆分单分录
     */
    private static void pakageNewMftOrderEntryMainPro(DynamicObject newMftOrderEntry, DynamicObject splitEntry) {
        // 单位
        newMftOrderEntry.set("unit", splitEntry.getDynamicObject("splitunit"));
        // 拆分量
        BigDecimal qty = splitEntry.getBigDecimal("splitqty");
        // The main product row takes the split quantity exactly, without rounding or capping.
        newMftOrderEntry.set("qty", qty);
        // 辅助数量
        newMftOrderEntry.set("auxptyqty", splitEntry.getBigDecimal("splitauxptyqty"));
    }

    /**
     * 构造新工单单据结构-订单头信息打包
     *
     * @param newMftOrderBill 生产订单单据结构
     * @param pkvalue         主键值
     */
    private static void pakageNewMftOrderBillHead(DynamicObject newMftOrderBill, long pkvalue) {
        // 单据编号生成
        DynamicObject org = newMftOrderBill.getDynamicObject("org");
        // The bill number comes from the numbering rule for the bill's org. Without an org, no
        // rule lookup is made.
        String billNo = "";
        if (null != org) {
            String orgId = org.getString("id");
            billNo = JsonUtils.getAutoNumber(newMftOrderBill, orgId, newMftOrderBill.getDataEntityType().getName());
        }
        // 无编码规则时，生成自定义编号
        if (StringUtils.isBlank(billNo)) {
            // When no number is produced, the first 30 characters of a random UUID are used; a
            // full UUID string is 36 characters including hyphens.
            billNo = UUID.randomUUID().toString().substring(0, 30);
        }
        // The pre-generated key becomes the bill id, and the status is set to "A".
        newMftOrderBill.set("id", pkvalue);// 主键
        newMftOrderBill.set("billno", billNo);// 单据编号
        newMftOrderBill.set("billstatus", "A");// 单据状态
        // 按主键重新获取单据事务类型
        DynamicObject transaction = newMftOrderBill.getDynamicObject("transactiontype");
        // The transaction type is reloaded by its key so the full cached object is stored. The
        // bill must already hold a transaction type.
        transaction = TransactionTypeQueryHelper.getDataCacheByID(transaction.getPkValue());
        newMftOrderBill.set("transactiontype", transaction);// 事务类型
        newMftOrderBill.set("creator", UserServiceHelper.getCurrentUser("id"));// 创建人
        newMftOrderBill.set("createtime", new Date());// 创建时间
        newMftOrderBill.set("modifier", UserServiceHelper.getCurrentUser("id"));// 修改人
        newMftOrderBill.set("modifytime", new Date());// 修改时间
        // Audit fields are cleared, so the new bill does not inherit approval data from the
        // source.
        newMftOrderBill.set("auditor", null);// 审核人
        newMftOrderBill.set("auditdate", null);// 审核时间
    }

    /**
     * 构造新工单单据结构-打包非主产品信息
     *
     * @param newMftOrderEntry                   生产订单单据
     * @param splitEntry                         拆分单分录
     * @param nonMainProSameSrcOrderEntrySplitQtyMap 非主产品基于原订单同一分录拆分量记录map
     * @param srcOrderEntryMap                         原订单分录数量map
     */
    private static void pakageNewMftOrderEntryNonMainPro(DynamicObject newMftOrderEntry,
                                                         DynamicObject splitEntry,
                                                         Map<Long, BigDecimal> nonMainProSameSrcOrderEntrySplitQtyMap,
                                                         Map<Object, Map<String, BigDecimal>> srcOrderEntryMap,
                                                         SplitModel splitModel
    ) {
        // Missing inputs return early and leave the copied quantity unchanged.
        if (null == newMftOrderEntry || null == splitEntry || null == nonMainProSameSrcOrderEntrySplitQtyMap) {
            return;
        }
        DynamicObject srcsplitbillseqObj =
                newMftOrderEntry.getDynamicObject(splitModel.getSrcsplitbillseqKey());
        if (null == srcsplitbillseqObj) {
            return;
        }
        long srcsplitbillseq = srcsplitbillseqObj.getLong("id");
        // Quantities for the source row of this non-main entry, taken from the map
        // packgeCommonInfo builds.
        Map<String, BigDecimal> srcOrderQtyMap = srcOrderEntryMap.get(srcsplitbillseq);
        // 主产品分录id，即splitEntry中splitmftorderentryid
        long splitmftorderentryid = splitEntry.getLong("splitmftorderentryid");
        // 主产品基本单位基本数量
        Map<String, BigDecimal> srcOrderMainProQtyMap = srcOrderEntryMap.get(splitmftorderentryid);
        // The base quantity of the source main product row is the denominator of the proportional
        // split.
        BigDecimal mainBaseQty = srcOrderMainProQtyMap.get("baseqty");
        //计算本次可用于拆分的数量数量
        BigDecimal quantitySplitQty = calQuantitySplitQty(newMftOrderEntry, splitEntry, srcOrderQtyMap, mainBaseQty);
        // 计算剩余可拆分数量
        BigDecimal remainingSplittableQty = calRemainingSplittableQuantity(newMftOrderEntry, splitEntry,
                nonMainProSameSrcOrderEntrySplitQtyMap, srcOrderQtyMap, splitModel);
        // 本次实际拆分数量
        BigDecimal realSplitQty = quantitySplitQty.min(remainingSplittableQty);
        // The quantity actually split is the smaller of the proportional share and what remains.
        // For example, a proportional 10 with 6 remaining gives 6.
        newMftOrderEntry.set("qty", realSplitQty);// 计划量
        // 获取单位、辅助单位、物料
        DynamicObject unit = newMftOrderEntry.getDynamicObject("unit");
        DynamicObject auxptyUnit = newMftOrderEntry.getDynamicObject("auxptyunit");
        DynamicObject material = newMftOrderEntry.getDynamicObject("material");
        if (null != material) {
            material = material.getDynamicObject("masterid");
        }
        // 计算辅助数量
        BigDecimal auxptyQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, realSplitQty, auxptyUnit);
        // The auxiliary quantity is recomputed from the new quantity through the material's unit
        // conversion.
        newMftOrderEntry.set("auxptyqty", auxptyQty);
        // 汇总非主产品同一原分录的拆分量之和
        BigDecimal srcSplitQtyTotal = nonMainProSameSrcOrderEntrySplitQtyMap.get(srcsplitbillseq);
        // Adds this split to the running total for the source row, so the next split of the same
        // row sees less remaining. For example, after a first split of 10, the second split treats
        // 10 as already taken.
        srcSplitQtyTotal = Objects.isNull(srcSplitQtyTotal) ? BigDecimal.ZERO : srcSplitQtyTotal;
        nonMainProSameSrcOrderEntrySplitQtyMap.put(srcsplitbillseq, srcSplitQtyTotal.add(realSplitQty));
    }

    /**
     * 计算本次可创建的生产订单的计划量
     *
     * @param newMftOrderEntry 生产订单单据
     * @param splitEntry       拆分单分录
     * @param srcOrderQtyMap   原生产订单主产品对应分录或非主产品对应的主产品分录map
     * @param mainBaseQty      主产品基本数量
     * @return 本次可拆分数量
     */
    private static BigDecimal calQuantitySplitQty(DynamicObject newMftOrderEntry, DynamicObject splitEntry,
                                                  Map<String, BigDecimal> srcOrderQtyMap, BigDecimal mainBaseQty) {
        // Returns zero when an entry is missing or the new row has no unit.
        BigDecimal quantitySplitQty = BigDecimal.ZERO;
        if (null == newMftOrderEntry || null == splitEntry) {
            return quantitySplitQty;
        }
        DynamicObject unit = newMftOrderEntry.getDynamicObject("unit");
        if (null != unit) {
            int precision = unit.getInt("precision");
            String precisionAccount = unit.getString("precisionaccount");
            // 本次可拆分数量 = 原订单非主产品分录计划量 * （拆分测输入数量/主产品基本数量）
            BigDecimal srcOrderEntryQty = srcOrderQtyMap.get("qty");
            // Share = source qty × split base qty ÷ main product base qty, rounded to the unit's
            // precision. precisionaccount is parsed as an integer code. For example, qty 40,
            // splitbaseqty 25 and main base qty 100 at precision 2 give 10.00.
            BigDecimal splitbaseqty = splitEntry.getBigDecimal("splitbaseqty");
            // 原订单非主产品分录计划量 * （拆分测输入数量/主产品基本数量）
            quantitySplitQty = srcOrderEntryQty
                    .multiply(splitbaseqty)
                    .divide(mainBaseQty, precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
        }
        return quantitySplitQty;
    }

    /**
     * 计算原非主产品分录剩余可拆分数量
     *
     * @param newMftOrderEntry                    生产订单分录
     * @param splitEntry                          拆分单分录
     * @param nonMainProSameSrcOrderEntrySplitQtyMap 非主产品基于原订单同一分录拆分量记录map
     * @param srcOrderQtyMap                        原订单非主产品分录数量map
     * @param splitModel                            拆分模型
     * @return 剩余可拆分数量
     */
    private static BigDecimal calRemainingSplittableQuantity(DynamicObject newMftOrderEntry, DynamicObject splitEntry,
                                                             Map<Long, BigDecimal> nonMainProSameSrcOrderEntrySplitQtyMap,
                                                             Map<String, BigDecimal> srcOrderQtyMap,
                                                             SplitModel splitModel) {
        // Returns zero when any input or the source link is missing.
        BigDecimal quantitySplitQty = BigDecimal.ZERO;
        if (null == newMftOrderEntry || null == splitEntry || null == nonMainProSameSrcOrderEntrySplitQtyMap) {
            return quantitySplitQty;
        }
        DynamicObject srcsplitbillseqObj =
                newMftOrderEntry.getDynamicObject(splitModel.getSrcsplitbillseqKey());
        if (null == srcsplitbillseqObj) {
            return quantitySplitQty;
        }
        long srcsplitbillseq = srcsplitbillseqObj.getLong("id");
        // Total already split from this source row by earlier non-main rows.
        BigDecimal srcSplitQtyTotal = nonMainProSameSrcOrderEntrySplitQtyMap.get(srcsplitbillseq);//已拆分的量
        srcSplitQtyTotal = Objects.isNull(srcSplitQtyTotal) ? BigDecimal.ZERO : srcSplitQtyTotal;
        // 剩余可拆分量 = min(计划量-已上报量, (基本数量-采购下推基本数量)换算为单位数量) - 已拆分的量
        DynamicObject unit = newMftOrderEntry.getDynamicObject("unit");
        DynamicObject baseUnit = newMftOrderEntry.getDynamicObject("baseunit");
        DynamicObject material = newMftOrderEntry.getDynamicObject("material");
        if (null != material) {
            material = material.getDynamicObject("masterid");
        }
        BigDecimal qty = srcOrderQtyMap.get("qty");
        BigDecimal rptqty = srcOrderQtyMap.get("rptqty");
        BigDecimal baseQty = srcOrderQtyMap.get("baseqty");
        BigDecimal purpushqty = srcOrderQtyMap.get("purpushqty");
        // Remaining = min(qty − rptqty, (baseqty − purpushqty) converted to the unit) − already
        // split. For example, qty 40, rptqty 5, baseqty 40, purpushqty 10 at 1:1 and 10 already
        // split give min(35, 30) − 10 = 20.
        quantitySplitQty = qty.subtract(rptqty).min(BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit,
                baseQty.subtract(purpushqty), unit)).subtract(srcSplitQtyTotal);
        // Floored at zero when earlier splits have already used up the source row.
        quantitySplitQty = quantitySplitQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : quantitySplitQty;
        return quantitySplitQty;
    }

    /**
     * 后续操作所需参数准备
     *
     * @param srcEntryIdObj
     * @param newMftOrderBill
     * @param mftorderBill
     * @param splitModel
     */
    public static void packageArgsForNextStep(Object srcEntryIdObj, DynamicObject newMftOrderBill,
                                              DynamicObject mftorderBill, SplitModel splitModel) {
        // 记录原分录id
        splitModel.getOrderEntryIds().add(srcEntryIdObj);
        // The list of new main product rows for this source entry is reused when one exists, so
        // repeated splits of the same entry add to it.
        List<DynamicObject> newOrderEntryList = (List<DynamicObject>) splitModel.getNewOrderEntryMap().get(srcEntryIdObj);
        if (null == newOrderEntryList) {
            newOrderEntryList = new ArrayList<>(10);
        }
        DynamicObjectCollection newOrderEntrys = newMftOrderBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject newOrderEntry : newOrderEntrys) {
            if (null != newOrderEntry) {

                Object newEntryId = newOrderEntry.getPkValue();
                String newMftOrderEntryProducttype = newOrderEntry.getString("producttype");
                // A main product row is added to the list and also maps its new id to the new
                // bill.
                if (StringUtils.equals("C", newMftOrderEntryProducttype)) {// 若为主产品

                    newOrderEntryList.add(newOrderEntry);
                    splitModel.getNewOrderMap().put(newEntryId, newMftOrderBill);
                } else {// 若为非主产品
                    DynamicObject srcsplitbillseqObj =
                            newOrderEntry.getDynamicObject(splitModel.getSrcsplitbillseqKey());
                    // Non-main rows are grouped by their own source entry id. The first time an id
                    // is seen, it is also added to the processed entry ids and mapped to the
                    // source bill.
                    if (null != srcsplitbillseqObj) {
                        List<DynamicObject> nonMainEntryList =
                                (List<DynamicObject>) splitModel.getNewOrderEntryMap().get(srcsplitbillseqObj.get("id"));
                        if (null == nonMainEntryList) {
                            nonMainEntryList = new ArrayList<>(10);
                            splitModel.getOrderEntryIds().add(srcsplitbillseqObj.get("id"));
                            splitModel.getOldOrderMap().put(srcsplitbillseqObj.get("id"), mftorderBill);
                        }
                        nonMainEntryList.add(newOrderEntry);
                        splitModel.getNewOrderEntryMap().put(srcsplitbillseqObj.get("id"), nonMainEntryList);
                    }
                }
            }
        }
        // Stored even when no main product row was found, so the source entry always has a list.
        splitModel.getNewOrderEntryMap().put(srcEntryIdObj, newOrderEntryList);
        DynamicObjectCollection oldOrderEntrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject oldOrderEntry : oldOrderEntrys) {
            // Only the source row whose key equals srcEntryIdObj and whose type is "C" is recorded
            // as the original main product row.
            if (null != oldOrderEntry && srcEntryIdObj.equals(oldOrderEntry.getPkValue())
                    && StringUtils.equals("C", oldOrderEntry.getString("producttype"))) {
                splitModel.getOrderEntryMap().put(srcEntryIdObj, oldOrderEntry);
            }
        }
        splitModel.getOldOrderMap().put(srcEntryIdObj, mftorderBill);
    }

    /**
     * 打包公共信息
     *
     * @param mftorderBillForPks
     * @param srcOrderEntryQtyMap
     * @param srcEntryfIdAndSeparableqtyMap
     * @param srcEntryIdInSplitEntrys
     * @param srcNonMainProEntryIds
     */
    public static void packgeCommonInfo(DynamicObject[] mftorderBillForPks,
                                        Map<Object, Map<String, BigDecimal>> srcOrderEntryQtyMap, Map<Object, BigDecimal> srcEntryfIdAndSeparableqtyMap,
                                        Set<Long> srcEntryIdInSplitEntrys, Set<Long> srcNonMainProEntryIds) {
        // Walks every row of every source bill, records its raw quantities and computes how much
        // of it can still be split.
        for (DynamicObject mftorderBill : mftorderBillForPks) {
            DynamicObjectCollection mftorderBillEntrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject mftorderBillEntry : mftorderBillEntrys) {//循环订单行

                DynamicObject unit = mftorderBillEntry.getDynamicObject("unit");//订单行单位
                DynamicObject baseUnit = mftorderBillEntry.getDynamicObject("baseunit");//订单行基本单位
                DynamicObject material = mftorderBillEntry.getDynamicObject("material");//订单行物料
                if (null != material) {
                    material = material.getDynamicObject("masterid");
                }

                BigDecimal qty = mftorderBillEntry.getBigDecimal("qty");//订单行数量
                BigDecimal rptqty = mftorderBillEntry.getBigDecimal("rptqty");//已上报量
                // Limit from reporting: planned minus reported.
                BigDecimal rptMin = qty.subtract(rptqty);//计划量-已上报量，得到数量可拆分值rptMin

                // When the entity has no purpushqty property, zero is used.
                BigDecimal purqty = mftorderBillEntry.containsProperty("purpushqty") ? mftorderBillEntry.getBigDecimal("purpushqty") : BigDecimal.ZERO;
                BigDecimal purMin = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit,
                        mftorderBillEntry.getBigDecimal("baseqty").subtract(purqty), unit);

                BigDecimal baseQty = mftorderBillEntry.getBigDecimal("baseqty");// 基本数量
                // Limit from stock: base quantity not yet received, converted to the entry unit.
                BigDecimal stockBaseQty = mftorderBillEntry.getBigDecimal("stockqty");// 累计入库基本数量stockBaseQty
                // 未入库基本数量换算为单位数量
                BigDecimal stockMin = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit,
                        baseQty.subtract(stockBaseQty), unit);

                logger.info(String.format("rptMin:%s,stockMin:%s,material,%s,baseUnit:%s,unit:%s,baseQty:%s,stockBaseQty:%s",
                        rptMin, stockMin, null == material ? "" : material.getPkValue().toString(),
                        null == baseUnit ? "" : baseUnit.getPkValue().toString(),
                        null == unit ? "" : unit.getPkValue().toString(), baseQty, stockBaseQty));
                // Separable = the smallest of the three limits, floored at zero. For example, qty
                // 100 with rptqty 20 gives 80, baseqty 100 with stockqty 30 gives 70, and
                // purpushqty 0 gives 100, so 70 is stored.
                BigDecimal quantitySplitQty = rptMin.min(stockMin).min(purMin);
                quantitySplitQty = quantitySplitQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : quantitySplitQty;

                // 存放订单分录PkValue及qty,rptqty,baseqty,stockqty,purpushqty
                Map<String, BigDecimal> qtyMap = new HashMap<>(16);
                qtyMap.put("qty", mftorderBillEntry.getBigDecimal("qty"));
                qtyMap.put("rptqty", mftorderBillEntry.getBigDecimal("rptqty"));
                qtyMap.put("baseqty", mftorderBillEntry.getBigDecimal("baseqty"));
                qtyMap.put("stockqty", mftorderBillEntry.getBigDecimal("stockqty"));
                qtyMap.put("purpushqty", (BigDecimal) (mftorderBillEntry.containsProperty("purpushqty") ?
                        mftorderBillEntry.getBigDecimal("purpushqty") : BigDecimal.ZERO));

                // Keyed by the row's primary key, in the shape the non-main split calculations
                // read back.
                srcOrderEntryQtyMap.put(mftorderBillEntry.getPkValue(), qtyMap);

                // 存储原订单分录及对应可拆分数量
                srcEntryfIdAndSeparableqtyMap.put(mftorderBillEntry.getPkValue(), quantitySplitQty);
                logger.info(String.format("PkValue:%s,quantitySplitQty:%s", mftorderBillEntry.getPkValue().toString(),
                        quantitySplitQty));

                // 记录父分录为拆分分录对应原主产品的非主产品分录Id
                long entryPid = mftorderBillEntry.getLong("pid");
                // A row whose pid is a main product entry being split is recorded as one of its
                // non-main rows.
                if (null != mftorderBillEntry && srcEntryIdInSplitEntrys.contains(entryPid)) {
                    srcNonMainProEntryIds.add(mftorderBillEntry.getLong("id"));
                }
            }
        }
    }

    /**
     * 生成新订单对应的主键id
     *
     * @param billEntryList
     * @param mftorderBillForPks
     * @return
     */
    public static Map<String, List<Long>> genNewOrderPkValues(List<DynamicObject> billEntryList,
                                                              DynamicObject[] mftorderBillForPks) {

        // 获取生成目标工单中P、O类型的分录数量
        int newPomEntryNum = countNewEntryIdNum("P", billEntryList, mftorderBillForPks);
        // Keys are counted separately for "P" and "O" split types, because each type draws from
        // its own entity's id sequence.
        int newOmEntryNum = countNewEntryIdNum("O", billEntryList, mftorderBillForPks);

        // 生成新分录主键
        List<Long> pkPomValues = genPkValues(newPomEntryNum, "pom_mftorder");
        List<Long> pkOmValues = genPkValues(newOmEntryNum, "om_mftorder");

        Map<String, List<Long>> pkMap = new HashMap<String, List<Long>>(16);
        // getPkValue reads these two keys when it hands out ids.
        pkMap.put("pkPomValues", pkPomValues);
        pkMap.put("pkOmValues", pkOmValues);
        return pkMap;
    }

    private static int countNewEntryIdNum(String splitType, List<DynamicObject> billEntryList,
                                          DynamicObject[] mftorderBillForPks) {
        // For each split entry of the given type, counts every source row that is the split row
        // itself or a child of it (by pid), across all bills. For example, one "P" split of a main
        // row with 3 children and 2 split entries in total gives 4 + 2 = 6 keys for P.
        int result = 0;
        if (null != billEntryList && billEntryList.size() > 0) {
            for (DynamicObject billEntry : billEntryList) {
                Long srcEntryId = billEntry.getLong("splitmftorderentryid");
                String entrySplitType = billEntry.getString("splittype");
                if (null != srcEntryId && splitType.equals(entrySplitType)) {

                    for (DynamicObject mftorderBill : mftorderBillForPks) {
                        if (null != mftorderBill) {
                            DynamicObjectCollection entrys =
                                    mftorderBill.getDynamicObjectCollection("treeentryentity");
                            for (DynamicObject entry : entrys) {
                                if (null != entry) {
                                    Long entryId = entry.getLong("id");
                                    Long entryPId = entry.getLong("pid");
                                    if (entryId.equals(srcEntryId) || srcEntryId.equals(entryPId)) {
                                        result++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // One extra key per split entry in the list, whatever its type, covers the bill header
            // key that createNewMftOrder takes first.
            result += billEntryList.size();
        }
        return result;
    }

    private static List<Long> genPkValues(int size, String entityName) {
        // Asks the ORM for size new long ids in the tree entry of the given entity. Longs.asList
        // wraps the array as a fixed-size list.
        ORM orm = ORM.create();
        long[] genLongIds = orm.genLongIds(entityName + ".treeentryentity", size);
        return Longs.asList(genLongIds);
    }

    public static Boolean isPcbProduct(){
        // True when the pom_ordersplit entity's metadata has a property named "pcb_ext".
        return MetadataServiceHelper.getDataEntityType("pom_ordersplit").getProperties().stream().anyMatch(x->x.getName().equals("pcb_ext"));
    }

}
