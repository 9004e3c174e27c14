/*
 * Splits an order into new orders: doPush pushes the split rows with the configured rule, and if
 * anything fails the whole batch moves to the backward set and an empty list is returned. On
 * success addRelatedProduct brings along the related entries of each main entry: it gives the new
 * orders' entries ids before saving, loads the original orders, pushes their related entries with
 * the order-to-order rule, and appends the results to every new order made from that main entry,
 * cloning for second and later uses and setting quantities from the split row.
 */
package kd.bd.mpdm.business.splitandrestruct.service.neworder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.SplitAndRestructService;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 拆分生成新单服务类
 */
public class SplitNewOrderService extends SplitAndRestructNewOrderService {
    @Override
    public List<DynamicObject> doPush(SplitAndRestructBizData bizData, List<DynamicObject> splitAndRestructList) {
        // The source entity comes from config rather than from the rows.
        SplitAndRestructConfig config = this.getSplitAndRestructContext().getSplitAndRestructConfig();
        PushArgs pushArgs = new PushArgs();
        // 源单
        pushArgs.setSourceEntityNumber(config.getSplitAndRestructEntityKey());
        // 目标单
        String orderEntity = config.getNewOrderEntityKey();
        pushArgs.setTargetEntityNumber(orderEntity);
        // 单据转换规则
        pushArgs.setRuleId(config.getOrderPushRuleId());
        // 是否生成报告, true用于判断下推是否成功
        pushArgs.setBuildConvReport(true);
        // 是否校验目标单新增权限
        pushArgs.setHasRight(false);
        // Each split row is selected as a whole bill by its primary key.
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);
        for (DynamicObject splitAndRestruct : splitAndRestructList) {
            ListSelectedRow srcBill = new ListSelectedRow(splitAndRestruct.getPkValue());
            needPushRows.add(srcBill);
        }
        // 需要下推的源单
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // A null message becomes the text "null"; that text alone, or an empty one, counts as
        // success below.
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        List<SourceBillReport> billReports = pushResult.getBillReports();
        for (SourceBillReport billReport : billReports) {
            errMessage.append(billReport.getFailMessage());
        }
        // Any error fails the whole batch, whichever rows caused it.
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            logger.info("下推失败:" + errMessage);
            // The ids are copied into the backward set and given messages before the batch's order
            // entry ids are cleared below.
            Set<Long> mainProdEntryIdSet = bizData.getOrderEntryIds();
            bizData.getBackwardOrderEntryIds().addAll(mainProdEntryIdSet);
            // 下推失败，把错误信息存储到response
            for (Long mainProdEntryId : mainProdEntryIdSet) {
                this.getResponse().getEntryResultMap().put(mainProdEntryId, false);
                this.getResponse().getEntryMessageMap().computeIfAbsent(mainProdEntryId, x -> new LinkedList<>()).add(errMessage.toString());
            }
            // 已全部转入回退集合，清空主品分录ID集合
            bizData.getOrderEntryIds().clear();
            return new LinkedList<>();
        }
        // 返回目标单的数据包
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
        List<DynamicObject> newOrderList = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);

        // Related entries are appended to the new orders in place; the return value of
        // addRelatedProduct is not used here.
        addRelatedProduct(bizData, newOrderList);
        return newOrderList;
    }

    /**
     * 拆分时把原订单的关联品一并下推带入新单，同一关联品用于多张新单时需克隆
     *
     * @param bizData
     * @param newOrderList
     * @return
     */
    public List<DynamicObject> addRelatedProduct(SplitAndRestructBizData bizData, List<DynamicObject> newOrderList) {
        SplitAndRestructConfig config = this.getSplitAndRestructContext().getSplitAndRestructConfig();
        SplitAndRestructRequest request = this.getSplitAndRestructContext().getSplitAndRestructRequest();
        //id -> splitAndRestruct
        Map<Long, DynamicObject> segResMap = new HashMap<>(16);
        // Every request row indexed by id, for the lookup from sourceentryseq further down.
        request.getSplitAndRestructList().forEach(segresObj -> segResMap.put(segresObj.getLong("id"), segresObj));

        String srcOrderEntityKey = config.getSrcOrderEntityKey();
        String newOrderEntity = config.getNewOrderEntityKey();

        Set<Long> mainProductEntryIds = bizData.getOrderEntryIds();
        // Nothing to attach when the batch has no main entries left or no new order was made.
        if (mainProductEntryIds.isEmpty() || newOrderList.isEmpty()) {
            return newOrderList;
        }

        // 预先为新单分录分配ID
        int countEntry = newOrderList.stream().mapToInt(x -> x.getDynamicObjectCollection("treeentryentity").size()).sum();
        // Ids are assigned now, one per new-order entry in list order, so related entries can
        // point their pid at the main entry before anything is saved; two orders with 2 and 1
        // entries take 3 ids.
        ORM orm = ORM.create();
        long[] entryIdArr = orm.genLongIds(newOrderEntity, countEntry);
        int index = 0;
        for (DynamicObject newOrder : newOrderList) {
            DynamicObjectCollection entryCollection = newOrder.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entryCollection) {
                entry.set("id", entryIdArr[index++]);
            }
        }

        // 查询出生产订单信息
        DynamicObject[] orderArr = SplitAndRestructService.getOrderInfosForRelateQty(mainProductEntryIds, srcOrderEntityKey);
        // No original orders found: the new orders are kept without related entries.
        if (ArrayUtils.isEmpty(orderArr)) {
            return newOrderList;
        }

        // 主品分录 -> 关联品分录ID列表
        Map<Long, List<Long>> proEntryToReleEntryIdList = new HashMap<>(16);
        // 主品分录 -> 关联品分录列表
        Map<Long, List<DynamicObject>> proEntryToReleEntryList = new HashMap<>(16);
        // 主品原单分录 -> 分录
        Map<Long, DynamicObject> proEntryMap = new HashMap<>(16);
        // Original entry id to original order pk, needed to select related entries at entry level.
        Map<Long, Long> entryToPk = new HashMap<>(16);
        for (DynamicObject orderObj : orderArr) {
            DynamicObjectCollection treeEntry = orderObj.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entryRow : treeEntry) {
                long entryId = entryRow.getLong("id");
                long entryPid = entryRow.getLong("pid");
                boolean viminstore = entryRow.getBoolean("viminstore");
                // viminstore为true的分录不参与
                if (viminstore) {
                    continue;
                }
                // An entry counts when it is a batch main entry or a child of one. Example: main
                // entry 7 in the batch with children 8 and 9 (pid 7): 7 goes to proEntryMap, while
                // 8 and 9 are listed under 7 in that order with their order pk.
                if (mainProductEntryIds.contains(entryPid) || mainProductEntryIds.contains(entryId)) {
                    if (entryPid > 0) {
                        proEntryToReleEntryIdList.computeIfAbsent(entryPid, x -> new LinkedList<>()).add(entryRow.getLong("id"));
                        proEntryToReleEntryList.computeIfAbsent(entryPid, x -> new LinkedList<>()).add(entryRow);
                        entryToPk.put(entryId, orderObj.getLong("id"));
                    } else {
                        proEntryMap.put(entryId, entryRow);
                    }
                }

            }
        }

        // 准备关联品下推参数
        PushArgs pushArgs = new PushArgs();
        // 源单
        pushArgs.setSourceEntityNumber(srcOrderEntityKey);
        // 目标单
        pushArgs.setTargetEntityNumber(newOrderEntity);
        // 单据转换规则
        pushArgs.setRuleId(config.getOrderToOrderRuleId());
        // 是否生成报告, true用于判断下推是否成功
        pushArgs.setBuildConvReport(true);
        // 是否校验目标单新增权限
        pushArgs.setHasRight(false);
        // 需要下推的源单
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);

        // Each related entry is selected by its order pk and its own entry id in treeentryentity.
        proEntryToReleEntryIdList.values().forEach(relateEntryIds -> {
            for (Long orderEntryId : relateEntryIds) {
                ListSelectedRow selectedRow = new ListSelectedRow();
                selectedRow.setPrimaryKeyValue(entryToPk.get(orderEntryId));
                selectedRow.setEntryEntityKey("treeentryentity");
                selectedRow.setEntryPrimaryKeyValue(orderEntryId);
                needPushRows.add(selectedRow);
            }
        });

        pushArgs.setSelectedRows(needPushRows);

        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        List<SourceBillReport> billReports = pushResult.getBillReports();
        for (SourceBillReport billReport : billReports) {
            errMessage.append(billReport.getFailMessage());
        }
        // On error only the main entries that have related entries fail and move to the backward
        // set; their new orders are still returned, without related entries.
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            logger.info("下推失败:" + errMessage);
            Set<Long> mainProdEntryIdSet = proEntryToReleEntryIdList.keySet();
            // 关联品下推失败，对应主品分录转入回退集合
            bizData.getBackwardOrderEntryIds().addAll(mainProdEntryIdSet);
            bizData.getOrderEntryIds().removeAll(mainProdEntryIdSet);
            // 把错误信息存储到response
            for (Long mainProdEntryId : mainProdEntryIdSet) {
                this.getResponse().getEntryResultMap().put(mainProdEntryId, false);
                this.getResponse().getEntryMessageMap().computeIfAbsent(mainProdEntryId, x -> new LinkedList<>()).add(errMessage.toString());
            }
            return newOrderList;
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
        List<DynamicObject> targetList = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);

        // 目标单源单分录（拆分关联行ID） -> 对应目标单分录
        Map<Long, DynamicObject> relateEntryIdMap = new HashMap<>(16);

        // Pushed related entries are indexed by the id in srcsplitbillseq, which is matched
        // against the original related entry id below.
        for (DynamicObject targetOrder : targetList) {
            DynamicObjectCollection treeEntry = targetOrder.getDynamicObjectCollection("treeentryentity");
            treeEntry.forEach(entryRow -> {
                DynamicObject srcsplitbillseq = entryRow.getDynamicObject("srcsplitbillseq");
                if (null != srcsplitbillseq) {
                    relateEntryIdMap.put(srcsplitbillseq.getLong("id"), entryRow);
                }
            });
        }

        // Original order entry to the new orders whose entries point at it, built before any
        // related entry is appended.
        Map<Long, List<DynamicObject>> srcentry2neworders = new HashMap<>(16);
        // 生产订单分录 -> 新单列表
        for (DynamicObject newOrder : newOrderList) {
            DynamicObjectCollection treeEntry = newOrder.getDynamicObjectCollection("treeentryentity");
            Set<Long> srcOrderEntryIdSet = treeEntry.stream().map(x -> x.getLong("srcorderentryid")).collect(Collectors.toSet());
            for (Long srcOrderEntryId : srcOrderEntryIdSet) {
                srcentry2neworders.computeIfAbsent(srcOrderEntryId, x -> new LinkedList<>()).add(newOrder);
            }
        }

        // Handles each main entry that has related entries and at least one new order made from
        // it.
        proEntryToReleEntryIdList.forEach((entryId, relateEntryIds) -> {
            List<DynamicObject> entryNeworders = srcentry2neworders.get(entryId);
            if (CollectionUtils.isNotEmpty(relateEntryIds) && CollectionUtils.isNotEmpty(entryNeworders)) {
                List<DynamicObject> relateEntryList = proEntryToReleEntryList.get(entryId);
                int count = 0;
                for (DynamicObject neworder : entryNeworders) {
                    DynamicObjectCollection treeEntry = neworder.getDynamicObjectCollection("treeentryentity");
                    // The last entry is taken as the main product entry; the size is read before
                    // this order gets its related entries appended.
                    int seq = treeEntry.size();
                    DynamicObject productEntry = treeEntry.get(seq - 1);
                    // 更新主品源订单来源于拆分重构 -> 生产订单
                    String segresId = productEntry.getString("sourceentryseq");
                    // sourceentryseq holds the split row id as text here; a non-numeric value or
                    // an unknown id leaves this new order without related entries.
                    DynamicObject segresObj = StringUtils.isNumeric(segresId) ? segResMap.get(Long.parseLong(segresId)) : null;
                    if (null == segresObj) {
                        continue;
                    }
                    // 改为原生产订单分录行号
                    productEntry.set("sourceentryseq", segresObj.getDynamicObject("pborderentryid").getInt("entryseq"));


                    // relateEntryIds and relateEntryList were filled in the same order, so index i
                    // pairs an id with its original entry.
                    int size = relateEntryIds.size();
                    for (int i = 0; i < size; i++) {
                        Long relateEntryId = relateEntryIds.get(i);
                        DynamicObject srcRelateEntry = relateEntryList.get(i);
                        DynamicObject relatePushTarget = relateEntryIdMap.get(relateEntryId);
                        // count runs across all new orders of this main entry: the first use takes
                        // the pushed entry itself and later uses take a deep clone, so two new
                        // orders with two related entries get the two pushed entries and two
                        // clones.
                        if (count++ > 0) {
                            relatePushTarget = (DynamicObject) OrmUtils.clone(relatePushTarget, true, true);
                        }
                        // 设置pid
                        relatePushTarget.set("pid", productEntry.getLong("id"));
                        // The entry, with quantities from packageRelateEntry, is appended to the
                        // new order under the main product entry whose id its pid now holds.
                        treeEntry.add(packageRelateEntry(relatePushTarget, productEntry, srcRelateEntry, proEntryMap.get(entryId), segresObj, bizData));
                    }

                }
            }

        });

        // Returns the related-entry push targets, not the new orders changed above.
        return targetList;
    }

    /**
     * 按拆分重构数据计算关联品新单分录的数量
     *
     * @param relateEntry   关联产品新单分录
     * @param productEntry  关联新单主产品分录
     * @param srcRelateEntry 关联产品源单分录
     * @param srcProdctEntry 关联主品源单分录
     * @param segResObj     拆分重构数据
     * @param bizData
     * @return newOrderEntry
     */
    private static DynamicObject packageRelateEntry(DynamicObject relateEntry, DynamicObject productEntry,
                                                    DynamicObject srcRelateEntry, DynamicObject srcProdctEntry,
                                                    DynamicObject segResObj, SplitAndRestructBizData bizData) {

        // With any input missing the entry keeps its pushed quantities; otherwise positions 0, 1
        // and 2 of the computed list give qty, auxptyqty and baseqty.
        if (null == relateEntry || null == productEntry || null == srcRelateEntry || null == srcProdctEntry || null == segResObj) {
            return relateEntry;
        }

        // 计算关联品数量
        List<BigDecimal> segResQtyList = SplitAndRestructService.getRelateEntrySegResQtyList(srcRelateEntry, srcProdctEntry, segResObj, bizData);

        // 数量
        relateEntry.set("qty", segResQtyList.get(0));
        // 辅助属性数量
        relateEntry.set("auxptyqty", segResQtyList.get(1));
        // 基本单位数量
        relateEntry.set("baseqty", segResQtyList.get(2));
        return relateEntry;
    }
}
