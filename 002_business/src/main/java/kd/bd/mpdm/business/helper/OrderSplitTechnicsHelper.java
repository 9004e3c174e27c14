/*
 * Keeps process plans in step with production order lines that have been split into new lines. The
 * split entry points sort the new lines into ordinary and outsourced orders by the entity name of
 * their new order. They load the process plans that point at the original lines, push copies of
 * those plans through a conversion rule, and pass everything to executeManftechSplit.
 * executeManftechSplit builds one new plan per new line with createOrderSpiltTechnicsBill and
 * reduces the original plan with updateOrderSpiltTechnicsBill. It saves the new plans before it
 * updates the originals. updateTechQtyByOrderId is a separate path that rewrites existing plans
 * from the split info, and getAllProperties builds the select lists for those loads.
 */
package kd.bd.mpdm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.mftorder.utils.ReadManuVersionUtils;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds only static methods and a logger, so calls share no state except the objects passed in by
 * the caller.
 */
public class OrderSplitTechnicsHelper {
    /**
     * Logger for the push step and for the production-version re-read, which logs timing and
     * failure text.
     */
    private static final Log logger = LogFactory.getLog(OrderSplitTechnicsHelper.class);
    /**
     * 根据订单id更新生产工艺的数量
     *
     * @param orderName       订单类型
     * @param techName        工艺类型
     * @param orderEntryIdList 订单分录id
     * @param srcOrderEntryToSegSplitInfo 分割的信息
     * @param isSave          是否需要进行保存操作
     */
    public static void updateTechQtyByOrderId(String orderName, String techName, List<Long> orderEntryIdList, Map<Long, Map<String, Object>> srcOrderEntryToSegSplitInfo, boolean isSave) {
        //根据订单的Id，获取订单信息
        DynamicObject[] orderDyns = BusinessDataServiceHelper.load(orderName, "billstatus,treeentryentity,treeentryentity.material,treeentryentity.baseunit,treeentryentity.id entryid,baseqty,qty",
                new QFilter[]{new QFilter("treeentryentity.id", "in", orderEntryIdList)});

        //根据订单的分录id，获取生产工艺
        DynamicObject[] techDyns = getManftechsByOrderEntryIds(techName, orderEntryIdList);
        // Only a null map from the cache load stops here. An empty result still runs both loops
        // and, with isSave set, reaches the save with no plans; the order read above happens
        // either way.
        if (techDyns == null) return;

        //需要更新保存的工艺计划
        ArrayList<DynamicObject> updateTechList = new ArrayList<>(16);
        // Both maps are keyed by order entry id. Each plan can then find its own order line and
        // the head whose billstatus decides whether split totals grow. Every entry of each loaded
        // order is indexed, not only the ids in orderEntryIdList.
        HashMap<Long, DynamicObject> orderEntryIdToDynMap = new HashMap<>(16);
        HashMap<Long, DynamicObject> orderEntryIdToHeadDynMap = new HashMap<>(16);
        for (DynamicObject orderDyn : orderDyns) {
            DynamicObjectCollection treeentryentitys = orderDyn.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject treeentryentity : treeentryentitys) {
                Long orderEntryId = treeentryentity.getLong("id");
                orderEntryIdToDynMap.put(orderEntryId, treeentryentity);
                orderEntryIdToHeadDynMap.put(orderEntryId, orderDyn);
            }
        }

        //更新工艺计划分录
        for (DynamicObject techDyn : techDyns) {
            // Any failure for one plan, such as a bad cast from the split info or a non-numeric
            // oprno, is rethrown as a KDBizException carrying the full stack trace text. That ends
            // the loop and skips the save for all plans.
            try {
                // mftentryseq links the plan back to the order line it was built for; this id is
                // the key into both maps and into the split info.
                Long orderEntryId = techDyn.getLong("mftentryseq.id");
                DynamicObject orderEntry = orderEntryIdToDynMap.get(orderEntryId);
                DynamicObject oldOrder = orderEntryIdToHeadDynMap.get(orderEntryId);

                // Plans whose line has no split info are left untouched and are not added to the
                // save list.
                Map<String, Object> segSplitInfo = srcOrderEntryToSegSplitInfo.get(orderEntryId);
                if (segSplitInfo != null) {
                    // The split info must hold parestructurbaseqty as a BigDecimal, oprno as a
                    // String and sourceorderexecute as a Boolean. A missing sourceorderexecute
                    // fails on unboxing and ends in the catch below.
                    BigDecimal splitbaseqty = (BigDecimal) segSplitInfo.get("parestructurbaseqty");
                    String splitOpNo = (String) segSplitInfo.get("oprno");
                    boolean sourceorderexecute = (Boolean) segSplitInfo.get("sourceorderexecute");
                    // Changes the plan in memory only; nothing reaches the database here.
                    updateOrderSpiltTechnicsBill(techDyn, orderEntry, oldOrder, splitbaseqty, splitOpNo, sourceorderexecute);
                    updateTechList.add(techDyn);
                }
            } catch (Exception e) {
                throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        // With isSave false the changed plans stay only in memory and the caller must save them.
        if (isSave) {
            SaveServiceHelper.save(updateTechList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 根据订单的分录id，获取生产工艺
     *
     * @param techName 工艺类型
     * @param orderEntryIdList 订单分录id
     * @return 生产工艺
     */
    private static DynamicObject[] getManftechsByOrderEntryIds(String techName, List<Long> orderEntryIdList) {
        //根据订单分录id，获取生产工艺
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(techName,
                new QFilter("mftentryseq.id", "in", orderEntryIdList).toArray());
        // loadFromCache returns an id-to-object map; only the values are kept because callers
        // match plans to lines through mftentryseq.
        if (map != null) {
            return map.values().toArray(new DynamicObject[map.size()]);
        }
        // A null result makes updateTechQtyByOrderId return without touching any plan.
        return null;
    }

    /**
     * 更新工艺路线行，填充对应值
     *
     * @param orderEntryObj 对应的订单明细行
     * @param oldOrder      原来工艺的订单头
     */
    public static void updateOrderSpiltTechnicsBill(DynamicObject manftech, DynamicObject orderEntryObj, DynamicObject oldOrder, BigDecimal splitbaseqty, String splitOpNo, boolean sourceorderexecute) {
        // Rewrites an existing plan after its order line was reduced by a split. Header and
        // process-step quantities follow the line, operations from splitOpNo onward get the new
        // production quantity, and when the old order has status C the split quantity is added to
        // each such operation's running split total.
        final DynamicObjectCollection col = manftech.getDynamicObjectCollection("oprentryentity");
        // Header quantities are copied from the order line as it is now, after the split reduced
        // it.
        manftech.set("qty", orderEntryObj.getBigDecimal("qty"));
        manftech.set("baseqty", orderEntryObj.getBigDecimal("baseqty"));
        // Every process-step row gets the line's base quantity, including rows whose operations
        // are skipped below.
        manftech.getDynamicObjectCollection("proentryentity")//同步工序计划分录
                .forEach(t -> t.set("baseprocessseqqty", orderEntryObj.getBigDecimal("baseqty")));
        for (int j = 0; j < col.size(); j++) {
            final DynamicObject srcObj = col.get(j);
            // oprno is compared as a number, so it must parse as an integer; leading zeros do not
            // matter, for example "0010" becomes 10.
            int oprnonum = Integer.parseInt(srcObj.getString("oprno"));
            // Stays zero when no split operation is given, which lets every operation number pass
            // the cutoff check below.
            int splitOpNum = 0;
            if (!StringUtils.isEmpty(splitOpNo)) {
                splitOpNum = Integer.parseInt(splitOpNo);
            }
            // Operations with status F or G, invalid ones, and ones numbered before the split
            // operation keep their values. Example: with splitOpNo "30", operation 20 is skipped
            // while operations 30 and 40 are updated.
            if (Arrays.asList("F", "G").contains(srcObj.getString("oprstatus")) || srcObj.getBoolean("oprinvalid") || oprnonum < splitOpNum) {
                continue;
            }
            // The remaining operations take the order line's quantity as their production
            // quantity, and recalculateEntryQty derives the operation's other quantities from it
            // and the line.
            BigDecimal bigDecimal = orderEntryObj.getBigDecimal("qty");
            srcObj.set("oprproductionqty", bigDecimal);

            // 重新计算本工序计划的计划数量，并更新主页面相关数量
            ManuftechCreateBillUtil.recalculateEntryQty(srcObj, orderEntryObj);

            // Split totals move only when the old order's billstatus is C; for other statuses the
            // operation just gets the new quantity.
            if ("C".equals(oldOrder.getString("billstatus"))) {
                // 更新工序拆分基本数量和拆分数量
                BigDecimal totalsplitbaseqty = srcObj.getBigDecimal("oprtotalsplitbaseqty");//累计拆分基本数量
                //原订单拆分的工序
                totalsplitbaseqty = totalsplitbaseqty.add(splitbaseqty);
                // The split total is cumulative: an operation that already had 40 split off and
                // now loses 10 more ends at 50. splitbaseqty must not be null on this path,
                // because BigDecimal.add throws on null.
                srcObj.set("oprtotalsplitbaseqty", totalsplitbaseqty);

                // The base-unit total is converted to the operation's own unit from the plan and
                // operation data gathered by getManftechMap, so oprtotalsplitqty follows
                // oprtotalsplitbaseqty.
                Map<String, Object> map = OprUnitHelper.getManftechMap(manftech, srcObj);
                srcObj.set("oprtotalsplitqty", OprUnitHelper.getOprQty(map, totalsplitbaseqty));

                // If the source order was already executed, an operation is closed only when the
                // line's quantity has dropped to zero; otherwise it stays open for what remains.
                if (sourceorderexecute) {// 原订单已执行
                    // 工序计划执行完毕，则更新对应工序状态为已完工
                    if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                        // G is one of the statuses skipped at the top of the loop, so an operation
                        // closed here is not changed again by a later split through this method.
                        srcObj.set("oprstatus", "G");
                    }
                } else {// 原订单未执行
                    // 直接更新工序状态为已完工
                    srcObj.set("oprstatus", "G");
                }
            }
        }
        //重新计算工序，并未工序计划分录相关字段赋值
        ManuftechCreateBillUtil.setPorValue(manftech, "processseq");
    }

    /**
     * 更新工艺路线行，填充对应值
     */
    public static void updateOrderSpiltTechnicsBill(DynamicObject manftech, DynamicObject orderEntryObj, DynamicObject oldOrder, BigDecimal splitbaseqty) {
        // Used by the split flow. Applies the same quantity updates as the overload above but with
        // no operation-number cutoff and no status change. Every open, valid operation takes the
        // line's quantity and, for status C orders, adds splitbaseqty to its running split total.
        final DynamicObjectCollection col = manftech.getDynamicObjectCollection("oprentryentity");
        manftech.set("qty", orderEntryObj.getBigDecimal("qty"));
        manftech.set("baseqty", orderEntryObj.getBigDecimal("baseqty"));
        manftech.getDynamicObjectCollection("proentryentity")// 同步工序计划分录
                .forEach(t -> t.set("baseprocessseqqty", orderEntryObj.getBigDecimal("baseqty")));
        for (int j = 0; j < col.size(); j++) {
            final DynamicObject srcObj = col.get(j);
            // Without a cutoff, operations are filtered only by status F or G and by the invalid
            // flag.
            if (Arrays.asList("F", "G").contains(srcObj.getString("oprstatus")) || srcObj.getBoolean("oprinvalid")) {
                continue;
            }
            BigDecimal bigDecimal = orderEntryObj.getBigDecimal("qty");
            srcObj.set("oprproductionqty", bigDecimal);

            // 重新计算本工序计划的计划数量，并更新主页面相关数量
            ManuftechCreateBillUtil.recalculateEntryQty(srcObj, orderEntryObj);

            // executeManftechSplit passes the summed base quantity of all new lines here. With
            // status C the total grows by the whole split; for example, two new lines of 30 and 20
            // add 50.
            if ("C".equals(oldOrder.getString("billstatus"))) {
                // 更新工序拆分基本数量和拆分数量
                BigDecimal totalsplitbaseqty = srcObj.getBigDecimal("oprtotalsplitbaseqty");// 累计拆分基本数量
                // 原订单拆分的工序
                totalsplitbaseqty = totalsplitbaseqty.add(splitbaseqty);
                srcObj.set("oprtotalsplitbaseqty", totalsplitbaseqty);

                // Converts the new base total into the operation unit in the same way as the
                // overload above, so both split totals agree.
                Map<String, Object> map = OprUnitHelper.getManftechMap(manftech, srcObj);
                srcObj.set("oprtotalsplitqty", OprUnitHelper.getOprQty(map, totalsplitbaseqty));
            }
        }
        //重新计算工序，并未工序计划分录相关字段赋值
        ManuftechCreateBillUtil.setPorValue(manftech, "processseq");
    }

    /**
     * 明细行拆单后需构建一个工艺路线行
     */
    public static DynamicObject createOrderSpiltTechnicsBill(DynamicObject newManftech, DynamicObject newOrderEntryObj, DynamicObject newOrder, Map<Object, DynamicObject> loadf7Map) {
        // Returns null when either the pushed copy or the new order is missing, and
        // executeManftechSplit then saves nothing for that line. Otherwise the copy is edited in
        // place and that same object is returned.
        if (newOrder == null || newManftech == null) return null;
        // The entity name decides below whether the header supplier is filled and, through the
        // caller, which save options apply.
        String manftechType = newManftech.getDataEntityType().getName();
        final DynamicObjectCollection proCol = newManftech.getDynamicObjectCollection("proentryentity");
        final DynamicObjectCollection col = newManftech.getDynamicObjectCollection("oprentryentity");
        // Modifier and modify time come from the current user and the clock. Creator and create
        // time are copied from the source plan by the caller afterwards.
        newManftech.set("modifier", UserServiceHelper.getCurrentUser("id"));
        newManftech.set("modifytime", new Date());
        newManftech.set("org", newOrder.get("org"));
        newManftech.set("transactiontype", newOrder.get("transactiontype"));//业务类型
        newManftech.set("material", newOrderEntryObj.get("materielmasterid"));
        newManftech.set("auxproperty", newOrderEntryObj.get("auxproperty"));
        newManftech.set("baseunit", newOrderEntryObj.get("baseunit"));
        // The line reference is the F7 object that loadOrderF7Map loaded by new line id. A new
        // line missing from that map leaves mftentryseq empty.
        newManftech.set("mftentryseq", loadf7Map.get(newOrderEntryObj.getPkValue())); // 生产订单分录
        newManftech.set("manufactureorderid", newOrder.getPkValue());//引用生产订单
        newManftech.set("manufactureorderseq", newOrderEntryObj.get("seq"));//生产订单行号
        newManftech.set("batchno", newOrderEntryObj.get("batchno"));//批号
        // The BOM version name is read from the cached BOM data by id, not from the reference on
        // the line. It is left unchanged when the BOM or its version is absent.
        DynamicObject bom = newOrderEntryObj.getDynamicObject("bomid");
        if (null != bom) {  //BOM存在BOM版本，则读取BOM版本
            bom = MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
            if (bom != null && bom.getDynamicObject("version") != null)
                newManftech.set("bomversion", bom.getDynamicObject("version").getString("name"));
        }
        // Only the outsourced plan entity om_mfttechnics gets a header supplier, taken from the
        // order line.
        if ("om_mfttechnics".equals(manftechType)) {
            newManftech.set("headsupplier", newOrderEntryObj.get("supplier"));//工外供应商
        }
        newManftech.set("productionworkshop", newOrderEntryObj.get("producedept"));
        newManftech.set("planstarttime", newOrderEntryObj.get("planbegintime"));
        newManftech.set("planfinishtime", newOrderEntryObj.get("planendtime"));
        // Quantities, units and plan dates all come from the new line, so the copy describes only
        // that line's share of the split.
        newManftech.set("qty", newOrderEntryObj.getBigDecimal("qty"));
        newManftech.set("baseqty", newOrderEntryObj.getBigDecimal("baseqty"));
        newManftech.set("baseunit", newOrderEntryObj.get("baseunit"));
        newManftech.set("baseqty", newOrderEntryObj.get("baseqty")); // 基本单位数量
        newManftech.set("auxptyunit", newOrderEntryObj.get("auxptyunit"));
        newManftech.set("auxptyqty", newOrderEntryObj.get("auxptyqty"));
        // parentplanid is blanked on the new plan. The push result is keyed by this field before
        // cloning, so the copy no longer points at its source plan.
        newManftech.set("parentplanid", "");
        // Each process-step row gets the new line's base quantity before unused rows are dropped
        // further down.
        proCol.forEach(t -> t.set("baseprocessseqqty", newOrderEntryObj.get("baseqty"))); // 基本单位数量
        // Rows to drop are collected and removed after the loop, so the loop index stays valid
        // while the collection is walked.
        List<DynamicObject> delRows = new ArrayList<>(10);
        Set<String> oprparents = new HashSet<>(10);
        for (int j = 0; j < col.size(); j++) {
            final DynamicObject srcObj = col.get(j);
            // Operations with status F or G or marked invalid are not carried into the new plan at
            // all. On the original plan such operations are only skipped.
            if (Arrays.asList("F", "G").contains(srcObj.getString("oprstatus")) || srcObj.getBoolean("oprinvalid")) {
                delRows.add(srcObj);
                continue;
            }
            // Every kept operation restarts at status A, whatever state it had on the source plan.
            srcObj.set("oprstatus", "A");

            BigDecimal bigDecimal = newOrderEntryObj.getBigDecimal("qty");
            srcObj.set("oprproductionqty", bigDecimal);

            //本工序计划的计划开工时间，同父计划赋值
            srcObj.set("oprplanbegintime", newOrderEntryObj.get("planbegintime"));
            //本工序计划的计划完工时间，同父计划赋值
            srcObj.set("oprplanfinishtime", newOrderEntryObj.get("planendtime"));
            //最早可开工时间
            srcObj.set("oprearliestbegintime", newOrderEntryObj.get("planbegintime"));
            //最迟可开工时间
            srcObj.set("oprlatestbegintime", newOrderEntryObj.get("planbegintime"));
            //最早可完工时间
            srcObj.set("oprearliestfinishtime", newOrderEntryObj.get("planendtime"));
            //最迟可完工时间
            srcObj.set("oprlatestfinishtime", newOrderEntryObj.get("planendtime"));

            // 重新计算本工序计划的计划数量，并更新主页面相关数量
            ManuftechCreateBillUtil.recalculateEntryQty(srcObj, newOrderEntryObj);

            // Records the process step of each kept operation; only those steps survive in the
            // process-step rows below.
            oprparents.add(srcObj.getString("oprparent"));
        }
        //删除无用的明细
        if (!delRows.isEmpty()) {
            // If every operation was dropped, oprparents stays empty and all process-step rows are
            // removed as well.
            col.removeAll(delRows);
        }
        //更新工序页面

        List<DynamicObject> delProRows = new ArrayList<>(10);
        for (int j = 0; j < proCol.size(); j++) {
            final DynamicObject proObj = proCol.get(j);
            // A process-step row survives only if at least one kept operation points to it through
            // oprparent. Its plan dates are then reset to the new line's dates, and setPorValue is
            // run again for the plan.
            if (oprparents.contains(proObj.getString("processseq"))) {
                proObj.set("processplanbegintime", newOrderEntryObj.get("planbegintime"));//本工序计划的计划开工时间，同父计划赋值
                proObj.set("processplanendtime", newOrderEntryObj.get("planendtime"));//本工序计划的计划完工时间，同父计划赋值

                //重新计算工序，并未工序计划分录相关价值赋值
                ManuftechCreateBillUtil.setPorValue(newManftech, "processseq");
            } else {
                // Steps with no kept operation are collected for removal after the walk, for the
                // same index reason as the operation rows.
                delProRows.add(proObj);
            }
        }
        //删除无用的明细
        if (!delProRows.isEmpty()) {
            proCol.removeAll(delProRows);
        }
        // The source link is rebuilt to point at the new order: the table id of its
        // treeentryentity, the order id and the new line id. This replaces whatever links the
        // pushed copy carried.
        final String sourceBillType = newOrder.getDynamicObjectType().getName();
        final String entryName = "treeentryentity";
        Long srcTableId = ConvertMetaServiceHelper.loadTableDefine(sourceBillType, entryName).getTableId();
        DynamicObjectCollection linkRows = (DynamicObjectCollection) newManftech.get("billhead_lk");
        // Clearing first means the emptiness check below always holds, so exactly one link row is
        // written.
        linkRows.clear();
        if (linkRows.isEmpty()) {
            DynamicObject linkRow = linkRows.addNew();
            linkRow.set("billhead_lk_stableid", srcTableId);
            linkRow.set("billhead_lk_sbillid", newOrder.getPkValue());
            linkRow.set("billhead_lk_sid", newOrderEntryObj.getPkValue());
        }


        // 单据编号
        String billNo = "";
        // Auto-numbering needs the org id; without an org no number is requested and the fallback
        // below applies.
        DynamicObject orgDyn = newManftech.getDynamicObject("org");
        if (null != orgDyn) {
            String orgId = orgDyn.getString("id");
            billNo = JsonUtils.getAutoNumber(newManftech, orgId, manftechType);
        }
        // When the org is missing or auto-numbering returns a blank number, billno becomes "mo_"
        // followed by a newly generated long id, so the plan never gets a blank number.
        if (org.apache.commons.lang3.StringUtils.isBlank(billNo)) {
            ORM orm = ORM.create();
            billNo = "mo_" + orm.genLongId(newManftech.getDataEntityType().getName());
        }
        newManftech.set("billno", billNo);
        return newManftech;
    }

    /**
     * 获取指定实体分录中的所有字段
     */
    public static Set<String> getAllEntryFields(String entityKey, String entryEntityKey) {
        // Reads field keys from cached entity metadata. The named entry must exist under the
        // entity, or the lookup returns null and getFields fails.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
        EntityType subEntryType = (EntityType) mainType.getAllEntities().get(entryEntityKey);
        Set<String> keySet = subEntryType.getFields().keySet();
        // setuplocation and isGroupNode are taken out of the returned set so they never appear in
        // a select list built from it.
        keySet.remove("setuplocation");
        keySet.remove("isGroupNode");
        return keySet;
    }

    /**
     * 获取指定实体中的所有字段
     */
    public static Set<String> getAllFields(String entityKey) {
        // Header-level fields only; entry fields come from getAllEntryFields.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
        Set<String> keySet = mainType.getFields().keySet();
        return keySet;
    }

    /**
     * 拼接指定实体及其分录的所有字段名称，用作查询字段
     */
    public static String getAllProperties(String entityKey, String... entryEntityKey) {
        // Starts with id so the primary key is always selected. Example: header fields billno and
        // qty plus entry oprentryentity with field oprno give
        // "id,billno,qty,oprentryentity.oprno". Field order follows the metadata sets.
        final StringBuilder sb = new StringBuilder("id");
        Set<String> stockFields = getAllFields(entityKey);
        for (String fields : stockFields) {
            sb.append(",");
            sb.append(fields);
        }
        for (String entryEntity : entryEntityKey) {
            // Blank or null entry names are skipped, so callers may pass empty names without
            // breaking the list.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(entryEntity)) {
                Set<String> entryFields = getAllEntryFields(entityKey, entryEntity);
                for (String entryField : entryFields) {
                    sb.append(",");
                    sb.append(entryEntity);
                    sb.append(".");
                    sb.append(entryField);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Split entry point with fixed entities: loads sfc_manftech plans for the original lines and
     * pushes them with the default rules. A plan goes to the ordinary or the outsourced branch
     * when any of its new lines belongs to that branch, so one plan can go to both.
     */
    public static void orderSpiltTechnicsBill(Set<Object> orderEntryIds, Map<Object,
            List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap,
                                              Map<Object, DynamicObject> orderEntryMap, Map<Object, DynamicObject> oldOrderMap) {
        // newOrderMap is keyed by new line id, so these sets hold new line ids, not order ids.
        Set<Object> pomOrderEntrySetIds = new HashSet<>(16);//存在工艺
        Set<Object> omOrderEntrySetIds = new HashSet<>(16);//存在工艺
        for (Map.Entry<Object,DynamicObject> orderEntry:newOrderMap.entrySet()){
            String entityNo = orderEntry.getValue().getDataEntityType().getName();
            if("pom_mftorder".equals(entityNo)){
                pomOrderEntrySetIds.add(orderEntry.getKey());
            }else if("om_mftorder".equals(entityNo)){
                omOrderEntrySetIds.add(orderEntry.getKey());
            }
        }
        // orderEntryIds are the original lines, and plans are matched to them through mftentryseq.
        QFilter filter = new QFilter("mftentryseq", "in", orderEntryIds);
        // All header and entry fields plus the link and sequence fields are selected, so the
        // pushed and cloned plans carry complete data.
        String selectPro= OrderSplitTechnicsHelper.getAllProperties("sfc_manftech","oprentryentity","proentryentity","ressubentryentity","actsubentryentity","repsubentryentity");
        selectPro = selectPro + ",billhead_lk,billhead_lk_stableid,billhead_lk_sbillid,billhead_lk_sid,oprentryentity_lk,oprentryentity_lk_stableid,oprentryentity_lk_sbillid,oprentryentity_lk_sid";
        selectPro = selectPro + ",oprentryentity.seq,oprentryentity.actsubentryentity.seq";//加载实体序号
        DynamicObject[] manftechs = BusinessDataServiceHelper.load("sfc_manftech", selectPro, new QFilter[]{filter});
        Set<DynamicObject> pomManfetchs = new HashSet<>(16);
        Set<DynamicObject> omManfetchs = new HashSet<>(16);
        for (DynamicObject manftech : manftechs) {
            // Every loaded plan's original line must have a list in newOrderEntryMap; a missing
            // list fails in the loop below.
            Object mftentryseq = manftech.getDynamicObject("mftentryseq").getPkValue();
            List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(mftentryseq);
            for (DynamicObject newOrderEntry : newOrderEntrys) {
                // A plan joins a branch as soon as one of its new lines belongs to it. Being a
                // set, each branch holds a plan once however many lines match.
                if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    pomManfetchs.add(manftech);
                }
                if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    omManfetchs.add(manftech);
                }
            }
        }
        // The pushed copies are keyed by parentplanid. executeManftechSplit looks them up with the
        // source plan's id as a string, so parentplanid must carry exactly that value.
        if (CollectionUtils.isNotEmpty(pomManfetchs)) {
            List<DynamicObject> pushBills = pushBills(pomManfetchs.toArray(new DynamicObject[0]));
            Map<Object, DynamicObject> newPomManftechMap = new HashMap<>(pushBills.size());
            for (DynamicObject pushBill : pushBills) {
                newPomManftechMap.put(pushBill.get("parentplanid"), pushBill);
            }
            // F7 references are loaded only for the new lines of this branch.
            Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("pom_mftorder_f7",pomOrderEntrySetIds);
            executeManftechSplit("mps_scheduleplan", pomManfetchs, pomOrderEntrySetIds, newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newPomManftechMap);
        }
        // The outsourced branch uses its own push rule and F7 entity, and its copies are
        // om_mfttechnics plans.
        if (CollectionUtils.isNotEmpty(omManfetchs)) {
            List<DynamicObject> pushOmBills = pushOmBills(omManfetchs.toArray(new DynamicObject[0]));
            Map<Object, DynamicObject> newOmManftechMap = new HashMap<>(pushOmBills.size());
            for (DynamicObject pushBill : pushOmBills) {
                newOmManftechMap.put(pushBill.get("parentplanid"), pushBill);
            }
            Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("om_mftorder_f7",omOrderEntrySetIds);
            executeManftechSplit("mps_scheduleplan", omManfetchs, omOrderEntrySetIds, newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newOmManftechMap);
        }
    }
    /**
     * Same flow as orderSpiltTechnicsBill with fixed entities: sfc_manftech as source and the
     * default ordinary and outsourced push rules.
     */
    public static void orderSpiltTechnicsBillMps(Set<Object> orderEntryIds, Map<Object,
            List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap,
                                              Map<Object, DynamicObject> orderEntryMap, Map<Object, DynamicObject> oldOrderMap) {
        Set<Object> pomOrderEntrySetIds = new HashSet<>(16);//存在工艺
        Set<Object> omOrderEntrySetIds = new HashSet<>(16);//存在工艺
        for (Map.Entry<Object,DynamicObject> orderEntry:newOrderMap.entrySet()){
            String entityNo = orderEntry.getValue().getDataEntityType().getName();
            if("pom_mftorder".equals(entityNo)){
                pomOrderEntrySetIds.add(orderEntry.getKey());
            }else if("om_mftorder".equals(entityNo)){
                omOrderEntrySetIds.add(orderEntry.getKey());
            }
        }
        QFilter filter = new QFilter("mftentryseq", "in", orderEntryIds);
        String selectPro= OrderSplitTechnicsHelper.getAllProperties("sfc_manftech","oprentryentity","proentryentity","ressubentryentity","actsubentryentity","repsubentryentity");
        selectPro = selectPro + ",billhead_lk,billhead_lk_stableid,billhead_lk_sbillid,billhead_lk_sid,oprentryentity_lk,oprentryentity_lk_stableid,oprentryentity_lk_sbillid,oprentryentity_lk_sid";
        selectPro = selectPro + ",oprentryentity.seq,oprentryentity.actsubentryentity.seq";//加载实体序号
        DynamicObject[] manftechs = BusinessDataServiceHelper.load("sfc_manftech", selectPro, new QFilter[]{filter});
        Set<DynamicObject> pomManfetchs = new HashSet<>(16);
        Set<DynamicObject> omManfetchs = new HashSet<>(16);
        for (DynamicObject manftech : manftechs) {
            Object mftentryseq = manftech.getDynamicObject("mftentryseq").getPkValue();
            List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(mftentryseq);
            for (DynamicObject newOrderEntry : newOrderEntrys) {
                if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    pomManfetchs.add(manftech);
                }
                if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    omManfetchs.add(manftech);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(pomManfetchs)) {
            List<DynamicObject> pushBills = pushBills(pomManfetchs.toArray(new DynamicObject[0]));
            Map<Object, DynamicObject> newPomManftechMap = new HashMap<>(pushBills.size());
            for (DynamicObject pushBill : pushBills) {
                newPomManftechMap.put(pushBill.get("parentplanid"), pushBill);
            }
            Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("pom_mftorder_f7",pomOrderEntrySetIds);
            executeManftechSplit("mps_scheduleplan", pomManfetchs, pomOrderEntrySetIds, newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newPomManftechMap);
        }
        if (CollectionUtils.isNotEmpty(omManfetchs)) {
            List<DynamicObject> pushOmBills = pushOmBills(omManfetchs.toArray(new DynamicObject[0]));
            Map<Object, DynamicObject> newOmManftechMap = new HashMap<>(pushOmBills.size());
            for (DynamicObject pushBill : pushOmBills) {
                newOmManftechMap.put(pushBill.get("parentplanid"), pushBill);
            }
            Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("om_mftorder_f7",omOrderEntrySetIds);
            executeManftechSplit("mps_scheduleplan", omManfetchs, omOrderEntrySetIds, newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newOmManftechMap);
        }
    }

    /**
     * Takes the plan entity from splitModel for the select list and the load. The push calls keep
     * their default source entity and rule ids.
     */
    public static void orderSpiltTechnicsBillMps(Set<Object> orderEntryIds, Map<Object,
            List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap,
                                                 Map<Object, DynamicObject> orderEntryMap, Map<Object, DynamicObject> oldOrderMap, SplitModel splitModel) {
        Set<Object> pomOrderEntrySetIds = new HashSet<>(16);//存在工艺
        Set<Object> omOrderEntrySetIds = new HashSet<>(16);//存在工艺
        for (Map.Entry<Object,DynamicObject> orderEntry:newOrderMap.entrySet()){
            String entityNo = orderEntry.getValue().getDataEntityType().getName();
            if("pom_mftorder".equals(entityNo)){
                pomOrderEntrySetIds.add(orderEntry.getKey());
            }else if("om_mftorder".equals(entityNo)){
                omOrderEntrySetIds.add(orderEntry.getKey());
            }
        }
        QFilter filter = new QFilter("mftentryseq", "in", orderEntryIds);
        // The select list is built from the splitModel entity, so its fields match the entity
        // loaded below.
        String selectPro= OrderSplitTechnicsHelper.getAllProperties(splitModel.getMftechEntity(),"oprentryentity","proentryentity","ressubentryentity","actsubentryentity","repsubentryentity");
        selectPro = selectPro + ",billhead_lk,billhead_lk_stableid,billhead_lk_sbillid,billhead_lk_sid,oprentryentity_lk,oprentryentity_lk_stableid,oprentryentity_lk_sbillid,oprentryentity_lk_sid";
        selectPro = selectPro + ",oprentryentity.seq,oprentryentity.actsubentryentity.seq";//加载实体序号
        DynamicObject[] manftechs = BusinessDataServiceHelper.load(splitModel.getMftechEntity(), selectPro, new QFilter[]{filter});
        Set<DynamicObject> pomManfetchs = new HashSet<>(16);
        Set<DynamicObject> omManfetchs = new HashSet<>(16);
        for (DynamicObject manftech : manftechs) {
            Object mftentryseq = manftech.getDynamicObject("mftentryseq").getPkValue();
            List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(mftentryseq);
            for (DynamicObject newOrderEntry : newOrderEntrys) {
                if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    pomManfetchs.add(manftech);
                }
                if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    omManfetchs.add(manftech);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(pomManfetchs)) {
            List<DynamicObject> pushBills = pushBills(pomManfetchs.toArray(new DynamicObject[0]));
            Map<Object, DynamicObject> newPomManftechMap = new HashMap<>(pushBills.size());
            for (DynamicObject pushBill : pushBills) {
                newPomManftechMap.put(pushBill.get("parentplanid"), pushBill);
            }
            Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("pom_mftorder_f7",pomOrderEntrySetIds);
            executeManftechSplit("mps_scheduleplan", pomManfetchs, pomOrderEntrySetIds, newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newPomManftechMap);
        }
        if (CollectionUtils.isNotEmpty(omManfetchs)) {
            List<DynamicObject> pushOmBills = pushOmBills(omManfetchs.toArray(new DynamicObject[0]));
            Map<Object, DynamicObject> newOmManftechMap = new HashMap<>(pushOmBills.size());
            for (DynamicObject pushBill : pushOmBills) {
                newOmManftechMap.put(pushBill.get("parentplanid"), pushBill);
            }
            Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("om_mftorder_f7",omOrderEntrySetIds);
            executeManftechSplit("mps_scheduleplan", omManfetchs, omOrderEntrySetIds, newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newOmManftechMap);
        }
    }
    /**
     * 根据订单分录id拆分后的id重新拆分工艺计划
     * @param orderEntryIds         原订单的分录的id
     * @param newOrderEntryMap      拆分后的新订单的分录Map
     * @param newOrderMap           拆分后的新订单Map
     * @param orderEntryMap         原订单分录Map
     * @param oldOrderMap           原订单Map
     */
    public static void orderSpiltTechnicsBill(Set<Object> orderEntryIds, Map<Object,
            List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap,
                                              Map<Object, DynamicObject> orderEntryMap, Map<Object, DynamicObject> oldOrderMap, SplitModel splitModel) {
        // Split entry point driven by splitModel. The plan entity to load and push from and both
        // push rule ids come from the model; the rest follows the fixed-entity version.
        Set<Object> pomOrderEntrySetIds = new HashSet<>(16);//存在工艺
        Set<Object> omOrderEntrySetIds = new HashSet<>(16);//存在工艺
        for (Map.Entry<Object, DynamicObject> orderEntry : newOrderMap.entrySet()) {
            String entityNo = orderEntry.getValue().getDataEntityType().getName();
            if ("pom_mftorder".equals(entityNo)) {
                pomOrderEntrySetIds.add(orderEntry.getKey());
            } else if ("om_mftorder".equals(entityNo)) {
                omOrderEntrySetIds.add(orderEntry.getKey());
            }
        }

        // One entity name serves both for the load and as the push source, so the pushed rows are
        // the ones just loaded.
        String mftechEntity = splitModel.getMftechEntity();

        //根据订单的分录id，获取生产工艺
        QFilter filter = new QFilter("mftentryseq", "in", orderEntryIds);
        String selectPro = OrderSplitTechnicsHelper.getAllProperties(mftechEntity, "oprentryentity", "proentryentity", "ressubentryentity", "actsubentryentity", "repsubentryentity");
        selectPro = selectPro + ",billhead_lk,billhead_lk_stableid,billhead_lk_sbillid,billhead_lk_sid,oprentryentity_lk,oprentryentity_lk_stableid,oprentryentity_lk_sbillid,oprentryentity_lk_sid";
        selectPro = selectPro + ",oprentryentity.seq,oprentryentity.actsubentryentity.seq";//加载实体序号
        DynamicObject[] manftechs = BusinessDataServiceHelper.load(mftechEntity, selectPro, new QFilter[]{filter});
        Set<DynamicObject> pomManfetchs = new HashSet<>(16);
        Set<DynamicObject> omManfetchs = new HashSet<>(16);
        for (DynamicObject manftech : manftechs) {
            Object mftentryseq = manftech.getDynamicObject("mftentryseq").getPkValue();
            List<DynamicObject> newOrderEntrys = newOrderEntryMap.get(mftentryseq);
            for (DynamicObject newOrderEntry : newOrderEntrys) {
                if (pomOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    pomManfetchs.add(manftech);
                }
                if (omOrderEntrySetIds.contains(newOrderEntry.getPkValue())) {
                    omManfetchs.add(manftech);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(pomManfetchs)) {
            // The push source is the splitModel entity and the rule is its ordinary rule; the
            // target is still sfc_manftech.
            List<DynamicObject> pushBills = pushBills(pomManfetchs.toArray(new DynamicObject[0]), mftechEntity, splitModel.getPushPomManFtechRuleId());
            Map<Object, DynamicObject> newPomManftechMap = new HashMap<>(pushBills.size());
            for (DynamicObject pushBill : pushBills) {
                newPomManftechMap.put(pushBill.get("parentplanid"), pushBill);
            }
            Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("pom_mftorder_f7", pomOrderEntrySetIds);
            executeManftechSplit("mps_scheduleplan", pomManfetchs, pomOrderEntrySetIds, newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newPomManftechMap, splitModel);
        }
        if (CollectionUtils.isNotEmpty(omManfetchs)) {
            // Outsourced plans are pushed to om_mfttechnics with splitModel's outsourced rule.
            List<DynamicObject> pushOmBills = pushOmBills(omManfetchs.toArray(new DynamicObject[0]), mftechEntity, splitModel.getPushOmManFtechRuleId());
            Map<Object, DynamicObject> newOmManftechMap = new HashMap<>(pushOmBills.size());
            for (DynamicObject pushBill : pushOmBills) {
                newOmManftechMap.put(pushBill.get("parentplanid"), pushBill);
            }
            Map<Object, DynamicObject> loadf7Map = loadOrderF7Map("om_mftorder_f7", omOrderEntrySetIds);
            executeManftechSplit("mps_scheduleplan", omManfetchs, omOrderEntrySetIds, newOrderEntryMap, newOrderMap, orderEntryMap, loadf7Map, oldOrderMap, newOmManftechMap, splitModel);
        }
    }

    /**
     * 加载所选的生产订单的分录
     * @param f7Type                生产订单f7类型
     * @param orderEntrySetIds      拆分的生产订单的id集合
     * @return                      生产订单分录id和F7类型的Map
     */
    private static Map<Object, DynamicObject> loadOrderF7Map(String f7Type, Set<Object> orderEntrySetIds) {
        // 生产订单分录和生产订单f7Map
        DynamicObject[] pomLoads = BusinessDataServiceHelper.load(f7Type, "entryseq", new QFilter[]{new QFilter("id", "in", orderEntrySetIds)});
        // Keyed by the F7 object's primary key, which is the new line id from the filter, so
        // createOrderSpiltTechnicsBill can look it up by line id. Ids with no F7 row are simply
        // absent.
        Map<Object, DynamicObject> loadf7Map = new HashMap<>(pomLoads.length);
        for (DynamicObject load : pomLoads) {
            loadf7Map.put(load.getPkValue(), load);
        }
        return loadf7Map;
    }

    /**
     * 执行更新设置工艺计划信息
     * @param splitSrcType          源头类型
     */
    private static void executeManftechSplit(String splitSrcType, Set<DynamicObject> manfetchs, Set<Object> orderEntrySetIds, Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> orderEntryMap, Map<Object, DynamicObject> loadf7Map, Map<Object, DynamicObject> oldOrderMap, Map<Object, DynamicObject> newManftechMap) {

        // Builds a new plan for each new line whose order type has isprocedure set, and reduces
        // each original plan by the summed base quantity of its new lines. It then re-reads
        // production versions, runs formulas, saves the new plans and finally updates the
        // originals. A failed save throws before any original is written.
        List<DynamicObject> updateTechnics = new ArrayList<DynamicObject>(16);
        List<DynamicObject> saveTechnics = new ArrayList<DynamicObject>(16);
        // New line ids and their lines, collected for the production-version re-read of the new
        // plans.
        Map<Long, DynamicObject> orderEntryMapRead = new HashMap<>(16);
        List<Long> orderentryidList = new ArrayList<>(16);

        // Accumulates the base quantity split off per original line. Example: new lines of 30 and
        // 20 from one original line give 50.
        Map<Object, BigDecimal> splitbaseqtyMap = new HashMap<>(newOrderEntryMap.size());
        for (DynamicObject manftech : manfetchs) {
            // Plans with plantype E are neither copied nor reduced, and they stay out of both the
            // save list and the update list.
            if ("E".equals(manftech.getString("plantype"))) continue;
            Object mftentryseq = manftech.getDynamicObject("mftentryseq").getPkValue();
            List<DynamicObject> orderEntrys = newOrderEntryMap.get(mftentryseq);
            for (DynamicObject newOrderEntryObj : orderEntrys) {
                // Only new lines of the current branch count; lines of the other branch are
                // handled in that branch's own call.
                if (orderEntrySetIds.contains(newOrderEntryObj.getPkValue())) {
                    BigDecimal qty = null == splitbaseqtyMap.get(mftentryseq) ? BigDecimal.ZERO : splitbaseqtyMap.get(mftentryseq);
                    qty = qty.add(newOrderEntryObj.getBigDecimal("baseqty"));
                    splitbaseqtyMap.put(mftentryseq, qty);
                    DynamicObject newOrder = newOrderMap.get(newOrderEntryObj.getPkValue());
                    // A new line whose order type lacks isprocedure still reduces the original
                    // plan but gets no new plan.
                    if (newOrder.getDynamicObject("transactiontype").getBoolean("isprocedure")) {
                        // Each new line gets its own clone of the pushed copy, so several lines
                        // from one source plan never share or overwrite one object.
                        DynamicObject newManftech = (DynamicObject) OrmUtils.clone(newManftechMap.get(manftech.getPkValue().toString()), false, true);
                        //生成新工艺计划
                        DynamicObject newTechnicsBill = OrderSplitTechnicsHelper.createOrderSpiltTechnicsBill(newManftech,
                                newOrderEntryObj,
                                newOrder,
                                loadf7Map);
                        // The line is recorded before the null check, so it is listed for the
                        // re-read even when no plan came back.
                        orderentryidList.add((Long) newOrderEntryObj.getPkValue());// 需要更新保存的订单
                        orderEntryMapRead.put((Long) newOrderEntryObj.getPkValue(), newOrderEntryObj);
                        if (null != newTechnicsBill) {
                            // newManftech and newTechnicsBill are the same object here, so the
                            // source plan's creator and create time end up on the saved plan.
                            newManftech.set("creator", manftech.get("creator"));
                            newManftech.set("createtime", manftech.get("createtime"));

                            saveTechnics.add(newTechnicsBill);
                        }
                    }
                }
            }
            //更新不拆分工序的工艺计划信息
            updateOrderSpiltTechnicsBill(manftech, orderEntryMap.get(mftentryseq), oldOrderMap.get(mftentryseq), splitbaseqtyMap.get(mftentryseq));
            // Each plan reaching this point had at least one matching new line in this branch, so
            // its line's sum is present when the original is reduced.
            updateTechnics.add(manftech);
        }

        // The entity of the saved plans is taken from the first new plan. If none were built,
        // sfc_manftech is used for the formulas and the save.
        String entityName = saveTechnics.size() > 0
                ? saveTechnics.get(0).getDataEntityType().getName()
                : "sfc_manftech";

        // Every call in this helper passes mps_scheduleplan, so this re-read of production
        // versions for the new plans always runs, with its duration logged.
        if (org.apache.commons.lang3.StringUtils.equals("mps_scheduleplan", splitSrcType)) {
            // 重读生产版本
            long readManuVersionUtilsupdateTechnics = System.currentTimeMillis();
            logger.info("重读生产版本updateTechnics 开始 saveTechnics size:" + saveTechnics.size());
            ReadManuVersionUtils.updateTechnicsNoRunFormal(entityName, orderEntryMapRead, saveTechnics, orderentryidList);
            logger.info("重读生产版本updateTechnics，耗时 --------------" + (System.currentTimeMillis() - readManuVersionUtilsupdateTechnics));
        }

        // 执行下公式，更新下数量和时间
        ManuftechCreateBillUtil.runFormula(new HashSet(updateTechnics), entityName);
        // 拆分明细也更新生产数量
        ManuftechCreateBillUtil.runFormula(new HashSet(saveTechnics), entityName,
                opr -> !Arrays.asList("F", "G").contains(opr.getString("oprstatus")) && !opr.getBoolean("oprinvalid"));

        // Save options are passed as operation variables. Outsourced plans also get their order
        // and stock entity names.
        OperateOption create = OperateOption.create();
        create.setVariableValue("ishasright", "true");
        create.setVariableValue("ignorewarn", "true");
        create.setVariableValue("ignoreinteraction", "true");
        if ("om_mfttechnics".equals(entityName)) {// 工外
            create.setVariableValue("orderBillType", "om_mftorder");
            create.setVariableValue("stockBillType", "om_mftstock");
        }
        // New plans go through the full save operation. Any failure is thrown with its detail,
        // which stops the flow before the originals are updated.
        OperationResult saveOperate = SaveServiceHelper.saveOperate(entityName, saveTechnics.toArray(new DynamicObject[saveTechnics.size()]), create);
        if (!saveOperate.isSuccess()) {
            throw new KDBizException(new ErrorCode("OrderSplitTechnicsHelper", String.format(ResManager.loadKDString("操作失败，保存工序计划异常：%1$s", "OrderSplitTechnicsHelper_1", "bd-mpdm-business", new Object[0]), OrderOpUtils.getErrDetail(saveOperate))), new Object[0]);
        }
        // Originals are written with a plain update, and only after the new plans saved.
        SaveServiceHelper.update(updateTechnics.toArray(new DynamicObject[0]));
    }

    /**
     * 执行更新设置工艺计划信息
     * @param splitSrcType          拆分源类型
     * @param manfetchs             工艺计划拆分对象
     * @param orderEntrySetIds      生产订单拆分对象的ID集合
     * @param newOrderEntryMap      根据原订单拆分的新订单的分录对应Map
     * @param newOrderMap           根据原订单拆分的新订单对应map
     * @param orderEntryMap         原订单分录Map
     * @param loadf7Map             原订单F7
     * @param oldOrderMap           原订单Map
     * @param newManftechMap        新工艺计划Map
     * @param splitModel            订单拆分模型
     */
    private static void executeManftechSplit(String splitSrcType, Set<DynamicObject> manfetchs, Set<Object> orderEntrySetIds, Map<Object, List<DynamicObject>> newOrderEntryMap, Map<Object, DynamicObject> newOrderMap, Map<Object, DynamicObject> orderEntryMap, Map<Object, DynamicObject> loadf7Map, Map<Object, DynamicObject> oldOrderMap, Map<Object, DynamicObject> newManftechMap, SplitModel splitModel) {

        // Performs the same steps as the overload above, in the same order: build new plans for
        // isprocedure lines, reduce originals, re-read versions, run formulas, save new plans,
        // then update originals.
        List<DynamicObject> updateTechnics = new ArrayList<DynamicObject>(16);
        List<DynamicObject> saveTechnics = new ArrayList<DynamicObject>(16);
        Map<Long, DynamicObject> orderEntryMapRead = new HashMap<>(16);
        List<Long> orderentryidList = new ArrayList<>(16);

        Map<Object, BigDecimal> splitbaseqtyMap = new HashMap<>(newOrderEntryMap.size());
        for (DynamicObject manftech : manfetchs) {
            if ("E".equals(manftech.getString("plantype"))) continue;
            Object mftentryseq = manftech.getDynamicObject("mftentryseq").getPkValue();
            List<DynamicObject> orderEntrys = newOrderEntryMap.get(mftentryseq);
            for (DynamicObject newOrderEntryObj : orderEntrys) {
                if (orderEntrySetIds.contains(newOrderEntryObj.getPkValue())) {
                    BigDecimal qty = null == splitbaseqtyMap.get(mftentryseq) ? BigDecimal.ZERO : splitbaseqtyMap.get(mftentryseq);
                    qty = qty.add(newOrderEntryObj.getBigDecimal("baseqty"));
                    splitbaseqtyMap.put(mftentryseq, qty);
                    DynamicObject newOrder = newOrderMap.get(newOrderEntryObj.getPkValue());
                    if (newOrder.getDynamicObject("transactiontype").getBoolean("isprocedure")) {
                        // The key is the source plan id as a string, which must equal parentplanid
                        // on the pushed copies for a copy to be found.
                        DynamicObject newManftech = (DynamicObject) OrmUtils.clone(newManftechMap.get(manftech.getPkValue().toString()), false, true);
                        //生成新工艺计划
                        DynamicObject newTechnicsBill = OrderSplitTechnicsHelper.createOrderSpiltTechnicsBill(newManftech,
                                newOrderEntryObj,
                                newOrder,
                                loadf7Map);
                        orderentryidList.add((Long) newOrderEntryObj.getPkValue());// 需要更新保存的订单
                        orderEntryMapRead.put((Long) newOrderEntryObj.getPkValue(), newOrderEntryObj);
                        if (null != newTechnicsBill) {
                            newManftech.set("creator", manftech.get("creator"));
                            newManftech.set("createtime", manftech.get("createtime"));

                            saveTechnics.add(newTechnicsBill);
                        }
                    }
                }
            }
            //更新不拆分工序的工艺计划信息
            updateOrderSpiltTechnicsBill(manftech, orderEntryMap.get(mftentryseq), oldOrderMap.get(mftentryseq), splitbaseqtyMap.get(mftentryseq));
            // Originals are collected for the update even when no new plan was built for any of
            // their lines.
            updateTechnics.add(manftech);
        }

        // As above, the first new plan decides the entity for the formulas and the save, with
        // sfc_manftech when there is none.
        String entityName = saveTechnics.size() > 0
                ? saveTechnics.get(0).getDataEntityType().getName()
                : "sfc_manftech";

        if (org.apache.commons.lang3.StringUtils.equals("mps_scheduleplan", splitSrcType)) {
            // 重读生产版本
            long readManuVersionUtilsupdateTechnics = System.currentTimeMillis();
            logger.info("重读生产版本updateTechnics 开始 saveTechnics size:" + saveTechnics.size());
            ReadManuVersionUtils.updateTechnicsNoRunFormal(entityName, orderEntryMapRead, saveTechnics, orderentryidList);
            logger.info("重读生产版本updateTechnics，耗时 --------------" + (System.currentTimeMillis() - readManuVersionUtilsupdateTechnics));
        }

        // 执行下公式，更新下数量和时间
        ManuftechCreateBillUtil.runFormula(new HashSet(updateTechnics), entityName);
        // 拆分明细也更新生产数量
        ManuftechCreateBillUtil.runFormula(new HashSet(saveTechnics), entityName, opr -> !Arrays.asList("F", "G").contains(opr.getString("oprstatus")) && !opr.getBoolean("oprinvalid"));

        OperateOption create = OperateOption.create();
        create.setVariableValue("ishasright", "true");
        create.setVariableValue("ignorewarn", "true");
        create.setVariableValue("ignoreinteraction", "true");
        if ("om_mfttechnics".equals(entityName)) {// 工外
            create.setVariableValue("orderBillType", "om_mftorder");
            create.setVariableValue("stockBillType", "om_mftstock");
        }
        // For om_mfttechnics plans the order and stock variables set just above go with this save.
        OperationResult saveOperate = SaveServiceHelper.saveOperate(entityName, saveTechnics.toArray(new DynamicObject[saveTechnics.size()]), create);
        if (!saveOperate.isSuccess()) {
            throw new KDBizException(new ErrorCode("OrderSplitTechnicsHelper", String.format(ResManager.loadKDString("操作失败，保存工序计划异常：%1$s", "OrderSplitTechnicsHelper_1", "bd-mpdm-business", new Object[0]), OrderOpUtils.getErrDetail(saveOperate))), new Object[0]);
        }
        // The update of the originals is reached only when the save result was successful.
        SaveServiceHelper.update(updateTechnics.toArray(new DynamicObject[0]));
    }

    /**
     * 下推生成新的工序计划
     *
     * @param manftechs 工艺路线
     */
    public static List<DynamicObject> pushBills(DynamicObject[] manftechs) {
        // Ordinary push with sfc_manftech as source and a fixed conversion rule id.
        return pushBills(manftechs, "sfc_manftech", "1377482293601403904");
    }

    /**
     * 下推生成新的工序计划
     *
     * @param manftechs 工艺路线
     */
    public static List<DynamicObject> pushBills(DynamicObject[] manftechs, String srcManFtech, String ruleId) {

        // The target is always sfc_manftech and hasRight is false. A conversion report is
        // requested so that doPush can read each source bill's failure message.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcManFtech);
        pushArgs.setTargetEntityNumber("sfc_manftech");
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId);
        pushArgs.setBuildConvReport(true);

        List<DynamicObject> targetBillObjs = doPush(pushArgs, "sfc_manftech", manftechs);
        return targetBillObjs;
    }

    /**
     * 下推生成工外工序计划
     *
     * @param manftechs 工艺路线
     */
    public static List<DynamicObject> pushOmBills(DynamicObject[] manftechs) {
        // Outsourced push with sfc_manftech as source and its own fixed rule id.
        return pushOmBills(manftechs, "sfc_manftech", "1622558870033496064");
    }

    /**
     * 下推生成工外工序计划
     *
     * @param manftechs 工艺路线
     */
    public static List<DynamicObject> pushOmBills(DynamicObject[] manftechs, String srcManFtech, String ruleId) {
        // Same push setup as pushBills, but the target is om_mfttechnics.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcManFtech);
        pushArgs.setTargetEntityNumber("om_mfttechnics");
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId);
        pushArgs.setBuildConvReport(true);

        List<DynamicObject> targetBillObjs = doPush(pushArgs, "om_mfttechnics", manftechs);
        return targetBillObjs;
    }

    /**
     * Pushes the given plans by primary key and turns any result message or per-bill failure into
     * a KDBizException. Otherwise it loads the created targets as objects of entityKey.
     */
    private static List<DynamicObject> doPush(PushArgs pushArgs, String entityKey, DynamicObject[] manftechs) {
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);

        // 需要下推的工序计划
        for (DynamicObject manftech : manftechs) {
            // Only the primary key is needed to select a source plan for the push.
            ListSelectedRow srcBill = new ListSelectedRow(manftech.getPkValue());
            needPushRows.add(srcBill);
        }

        // An empty selection is only logged; the push still runs with no rows.
        if (needPushRows.isEmpty()) {
            logger.info("对应的工序计划没有需要下推的数据。");
        }

        pushArgs.setSelectedRows(needPushRows);
        // 执行下推
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        // StringBuilder.append(null) writes the text "null". When getMessage returns null and no
        // bill reports a failure, the text is exactly "null", which the check below treats as
        // success. Example: a null message plus one failure "X" gives "nullX" and throws.
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        // 下推失败，记录错误信息
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            errMessage.append(billReport.getFailMessage());
        }
        // A push failure is logged and thrown, so the split rolls back instead of cloning plans
        // that were not produced.
        if (null != errMessage
                && !"null".equals(errMessage.toString())
                && !"".equals(errMessage.toString())) {
            logger.info("下推失败:" + errMessage);
            throw new KDBizException(new ErrorCode("OrderSplitTechnicsHelper", String.format(ResManager.loadKDString("操作失败，下推工序计划异常：%1$s", "OrderSplitTechnicsHelper_2", "bd-mpdm-business", new Object[0]), errMessage)), new Object[0]);
        }

        // Targets are loaded against the target entity's main type through
        // BusinessDataReader.loadRefence before the callers clone and edit them.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(entityKey);
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(
                BusinessDataReader::loadRefence, targetMainType);
        return targetBillObjs;
    }
}
