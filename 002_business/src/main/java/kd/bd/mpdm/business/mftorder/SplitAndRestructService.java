/*
 * Supports the split-and-restructure flow for production orders. setSplitAndRestructConfig loads
 * key/value configuration rows into a SplitAndRestructConfig on the shared context.
 * getOrderInfosForRelateQty loads main and related order lines, and getRelateEntrySegResQtyList
 * then computes each related line's split quantity, accumulating it into the
 * SplitAndRestructBizData maps. updateSourceBills later reads those same maps to close fully split
 * source lines or add to their cumulative split quantities, then refreshes component list and
 * operation plan quantities for lines that updated successfully. updateSplitAndRestructStatus
 * marks the split records, and any apply bills they came from, as restructured.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.OrderSplitTechnicsHelper;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructConfig;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructContext;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @ClassName : SplitAndRestructService
 * @Description : 分割改制功能服务类
 */
public class SplitAndRestructService {
    /**
     * Every info log below is wrapped in isInfoEnabled, so the argument sets and maps are only
     * formatted when info logging is on.
     */
    private static final Log logger = LogFactory.getLog(SplitAndRestructService.class);

    /**
     * 设置分割改制配置实体
     *
     * @param mftOrderEntity 生产订单实体
     * @param splitAndRestructType 分割改制类型
     * @param context 分割改制上下文
     * @return Boolean 是否成功设置配置实体
     */
    public static Boolean setSplitAndRestructConfig(String mftOrderEntity, String splitAndRestructType,
        SplitAndRestructContext context) {
        // 类型Z按类型C的配置查询
        String querySplitAndRestructType = "Z".equals(splitAndRestructType) ?
            "C" : splitAndRestructType;

        // 查询分割改制配置
        QFilter qFilter = new QFilter("orderentity.number", "=", mftOrderEntity)
            .and("segmentrestype", "=", querySplitAndRestructType)
            .and("status", "=", "C")
            .and("enable", "=", "1");

        // Reads only key and value columns from the configuration entity. Rows must match the
        // order entity number and the mapped type, have status C and be enabled with value 1.
        DynamicObjectCollection configInfos = QueryServiceHelper.query(
            "mpdm_segmentresconfig",
            "segresconfig.configkey,segresconfig.configvalue",
            qFilter.toArray());
        // With no matching rows the context is left untouched, and callers see FALSE instead of a
        // config with null fields.
        if (configInfos.isEmpty()) {
            return Boolean.FALSE;
        }

        // 将查询后的数据置入配置实体中
        Map<String, List<DynamicObject>> configMapList =
            configInfos.stream().collect(Collectors.groupingBy(x -> x.getString("segresconfig.configkey")));
        // Rows are grouped by raw key, and only the first row's value in each group is kept. Keys
        // and values are trimmed before storing, so two raw keys that differ only in spaces
        // collapse into one entry, and the later put wins.
        Map<String, String> configMap = new HashMap<>(16);
        configMapList.forEach((key, values) -> {
            String s = configMap.put(key.trim(), values.get(0).getString("segresconfig.configvalue").trim());
        });
        SplitAndRestructConfig config = new SplitAndRestructConfig();
        // Each recognised key is removed as it is read, so configMap ends up holding only keys
        // that no setter consumed. A key absent from the configuration reaches its setter as null.
        config.setSrcOrderEntityKey(configMap.remove("srcOrderEntityKey"));
        config.setNewOrderEntityKey(configMap.remove("newOrderEntityKey"));
        config.setxOrderEntityKey(configMap.remove("xOrderEntityKey"));
        config.setOrderPushRuleId(configMap.remove("orderPushRuleId"));
        config.setOrderToOrderRuleId(configMap.remove("orderToOrderRuleId"));
        config.setSrcStockEntityKey(configMap.remove("srcStockEntityKey"));
        config.setNewStockEntityKey(configMap.remove("newStockEntityKey"));
        config.setxStockEntityKey(configMap.remove("xStockEntityKey"));
        config.setStockPushRuleId(configMap.remove("stockPushRuleId"));
        config.setSrcTechEntityKey(configMap.remove("srcTechEntityKey"));
        config.setNewTechEntityKey(configMap.remove("newTechEntityKey"));
        config.setTechPushRuleId(configMap.remove("techPushRuleId"));
        config.setSplitAndRestructApplyEntityKey(
            configMap.remove("splitAndRestructApplyEntityKey"));
        config.setManuInBillEntityKey(configMap.remove("manuInBillEntityKey"));
        config.setManuInBillPushRuleId(configMap.remove("manuInBillPushRuleId"));
        config.setReturnOrderEntityKey(configMap.remove("returnOrderEntityKey"));
        config.setReturnOrderPushRuleId(
            configMap.remove("returnOrderPushRuleId"));
        config.setProorOrderEntityKey(configMap.remove("proorOrderEntityKey"));
        config.setProorOrderPushRuleId(configMap.remove("proorOrderPushRuleId"));
        config.setSplitAndRestructEntityKey(
            configMap.remove("splitAndRestructEntityKey"));
        // This uses getOrDefault rather than remove, so a configured autoBackExceptionBill value
        // also stays in configMap and reaches otherConfig. When the key is absent, the default
        // "true" is used.
        config.setAutoBackExceptionBill(
            configMap.getOrDefault("autoBackExceptionBill", "true"));
        // 其他配置参数
        if (!configMap.isEmpty()) {
            // otherConfig is only assigned when unrecognised keys remain; otherwise the config
            // keeps whatever default that setter's field has.
            config.setOtherConfig(configMap);
        }
        // The config is published to the context only after every field is filled, so later steps
        // read a complete object.
        context.setSplitAndRestructConfig(config);
        return Boolean.TRUE;
    }

    /**
     * 更新分割改制状态为已改制
     *
     * @param bizData 分割改制业务数据
     * @param config 分割改制配置实体
     */
    public static void updateSplitAndRestructStatus(SplitAndRestructBizData bizData,
        SplitAndRestructConfig config) {
        if (logger.isInfoEnabled()) {
            logger.info("--------\u5f00\u59cb\u5904\u7406\u539f\u5206\u5272\u6539\u5236\u72b6\u6001\u4fe1\u606f\uff0cbizData.getOrderEntryIds()={}----------",
                bizData.getOrderEntryIds());
            logger.info("--------\u5f00\u59cb\u5904\u7406\u539f\u5206\u5272\u6539\u5236\u72b6\u6001\u4fe1\u606f\uff0cbizData.getBackwardOrderEntryIds()={}----------",
                bizData.getBackwardOrderEntryIds());
        }
        // 根据子订单分割行更改分割改制状态
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        // Two-step filter: first the new order lines created from the processed source lines, then
        // the split records bound to those new lines.
        Set<Long> newOrderEntryIdSet = new HashSet<>(16);
        Set<Long> splitAndRestructIdSet = new HashSet<>(16);

        // 获取新子订单分割行ID
        bizData.getNewOrderEntryMap().forEach((orderEntryId, newOrderEntryList) -> {
            // getNewOrderEntryMap is keyed by source order line id. Lines outside orderEntryIds
            // are ignored, so only new lines born from the current batch count.
            if (orderEntryIds.contains(orderEntryId)) {
                // 收集新订单行ID
                newOrderEntryIdSet.addAll(
                    newOrderEntryList.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
            }
        });

        // 获取分割改制绑定的分割信息
        bizData.getOrderEntryToSegSplit().forEach((newOrderEntryId, seqSplitId) -> {
            // getOrderEntryToSegSplit maps a new order line id to its split record id. Only
            // records linked to the new lines gathered above are flagged, so other records in
            // bizData stay unchanged.
            if (newOrderEntryIdSet.contains(newOrderEntryId)) {
                splitAndRestructIdSet.add(seqSplitId);
            }
        });

        // 遍历修改原分割改制信息
        updateIsRestructured(config.getSplitAndRestructEntityKey(), splitAndRestructIdSet);

        // 找到源单，修改已改制状态
        Map<String, HashSet<Long>> sourceBills =
            BFTrackerServiceHelper.findSourceBills(config.getSplitAndRestructEntityKey(),
                splitAndRestructIdSet.toArray(new Long[0]));

        // 如果源单有改制申请单也改为已改制
        String splitAndRestructApplyEntityKey = config.getSplitAndRestructApplyEntityKey();
        // The split record entity is marked first. Its upstream bills are then traced through the
        // bill-tracking service, which returns source entity keys mapped to id sets, and only ids
        // of the configured apply entity are marked as restructured too.
        if (sourceBills.containsKey(splitAndRestructApplyEntityKey)) {
            Set<Long> splitAndRestructApplyIds = sourceBills.get(splitAndRestructApplyEntityKey);
            updateIsRestructured(splitAndRestructApplyEntityKey, splitAndRestructApplyIds);
        }

        if (logger.isInfoEnabled()) {
            logger.info("--------\u7ed3\u675f\u5904\u7406\u539f\u5206\u5272\u6539\u5236\u72b6\u6001\u4fe1\u606f\uff0cbizData.getOrderEntryIds()={}----------",
                bizData.getOrderEntryIds());
            logger.info("--------\u7ed3\u675f\u5904\u7406\u539f\u5206\u5272\u6539\u5236\u72b6\u6001\u4fe1\u606f\uff0cbizData.getBackwardOrderEntryIds()={}----------",
                bizData.getBackwardOrderEntryIds());
        }
    }

    /**
     * 回写分割改制单信息
     *
     * @param entityKey 实体标识
     * @param entityIdSet 更改信息的单据信息
     */
    private static void updateIsRestructured(String entityKey, Set<Long> entityIdSet) {
        // Loads just id and isrestructured for the given ids, sets the flag to TRUE and saves. If
        // no bill matches, nothing is saved.
        if (logger.isInfoEnabled()) {
            logger.info("--------\u66f4\u65b0\u5206\u5272\u6539\u5236\u5355\u72b6\u6001\uff0centityKey={}\uff0centityIdSet={}----------",
                entityKey, entityIdSet);
        }
        // 查询被分割单据状态
        DynamicObject[] splitAndRestructs =
            BusinessDataServiceHelper.load(entityKey, "id, isrestructured",
                new QFilter("id", "in", entityIdSet).toArray());
        // 遍历修改状态
        if (ArrayUtils.isNotEmpty(splitAndRestructs)) {
            // Each loaded bill is flagged even if it is already restructured, so calling this
            // twice leaves the same result.
            for (DynamicObject splitAndRestruct : splitAndRestructs) {
                splitAndRestruct.set("isrestructured", Boolean.TRUE);
            }
            SaveServiceHelper.save(splitAndRestructs);
        }
    }

    /**
     * 根据分割配比信息更新原生产订单行累计分割数量
     *
     * @param config 分割改制配置实体
     * @param bizData 分割改制业务数据
     */
    public static void updateSourceBills(SplitAndRestructConfig config,
        SplitAndRestructBizData bizData) {
        if (logger.isInfoEnabled()) {
            logger.info("--------\u5f00\u59cb\u5904\u7406\u539f\u5de5\u5355\u4fe1\u606f----------");
        }
        // All three entity keys come from the source side of the config, because this method
        // updates the original orders and their component lists and operation plans.
        String orderName = config.getSrcOrderEntityKey();
        String stockName = config.getSrcStockEntityKey();
        String techName = config.getSrcTechEntityKey();
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();

        // 查询子订单行信息
        Map<Long, List<Long>> productToRelate = new HashMap<>(16);
        // productToRelate maps a main line id (pid) to the ids of its related child lines, and
        // relateToProduct is its inverse. For example, a row with pid 100 and id 101 gives 100 ->
        // [101] and 101 -> 100. Only children of lines in orderEntryIds are queried.
        Map<Long, Long> relateToProduct = new HashMap<>(16);
        DynamicObjectCollection idInfos =
            QueryServiceHelper.query(orderName, "treeentryentity.id,treeentryentity.pid",
                new QFilter("treeentryentity.pid", "in", orderEntryIds).toArray());
        for (DynamicObject idInfo : idInfos) {
            long pid = idInfo.getLong("treeentryentity.pid");
            long id = idInfo.getLong("treeentryentity.id");
            productToRelate.computeIfAbsent(pid, k -> new LinkedList<>()).add(id);
            relateToProduct.put(id, pid);
        }

        // 获取子单据的分割数量和基本单位数量
        Map<Long, BigDecimal> entrySeparableBaseqtyMap = bizData.getEntrySeparableBaseqtyMap();
        // These maps are filled earlier in the flow, partly by getRelateEntrySegResQtyList. They
        // are keyed by order line id and hold separable base quantity, split quantity, split base
        // quantity, split auxiliary quantity and whether the source line is still executing.
        Map<Long, BigDecimal> srcEntrySplitQtyMap = bizData.getEntrySegResQtyMap();
        Map<Long, BigDecimal> srcEntrySplitBaseQtyMap = bizData.getEntrySegResBaseqtyMap();
        Map<Long, BigDecimal> entrySegresAuxQty = bizData.getEntrySegresAuxQty();
        Map<Long, Boolean> entrySourceExcute = bizData.getEntrySourceExcute();
        if (logger.isInfoEnabled()) {
            logger.info("--------\u5f00\u59cb\u5904\u7406\u539f\u5de5\u5355\u4fe1\u606f,orderEntryIds={},"
                    + "entrySeparableBaseqtyMap={},srcEntrySplitQtyMap={},"
                    + "srcEntrySplitBaseQtyMap={},entrySourceExcute={},entrySegresAuxQty={}----------",
                orderEntryIds, entrySeparableBaseqtyMap, srcEntrySplitQtyMap, srcEntrySplitBaseQtyMap,
                entrySourceExcute, entrySegresAuxQty);
        }

        // 处理结案的订单行
        Set<Long> closeOrderEntryIdSet =
            orderEntryIds.stream().filter(x -> !entrySourceExcute.get(x)).collect(Collectors.toSet());

        // Lines whose source is no longer executing are closed outright. Any other line closes
        // when its separable base quantity equals the base quantity split now. For example, 10
        // against 10 closes, while 10 against 6 stays open. compareTo ignores scale, so 10.00
        // equals 10. Lines missing either value are left open.
        for (Long orderEntryId : orderEntryIds) {
            // 判断是否已经结案
            if (closeOrderEntryIdSet.contains(orderEntryId)) {
                continue;
            }

            BigDecimal entrySeparableQty = entrySeparableBaseqtyMap.get(orderEntryId);
            BigDecimal entrySplitBaseQty = srcEntrySplitBaseQtyMap.get(orderEntryId);
            if (null == entrySeparableQty || null == entrySplitBaseQty) {
                continue;
            }
            // 如果订单可分割数量等于分割数量，则需要结案
            if (entrySeparableQty.compareTo(entrySplitBaseQty) == 0) {
                closeOrderEntryIdSet.add(orderEntryId);
            }
        }
        // 获取订单子行与关联行数据
        addRelateEntryIds(closeOrderEntryIdSet, productToRelate);

        // 结案处理
        QFilter filter = new QFilter("treeentryentity.id", "in", closeOrderEntryIdSet);
        // closeOrderEntryIdSet now also holds the related child lines of every closing main line.
        // Only the listed fields are loaded for the bills holding those lines.
        String selectProperties = String.join(",", "totalsplitqty",
            "totalsplitbaseqty",
            "bizstatus",
            "beginbookdate",
            "closebookdate",
            "baseqty");
        DynamicObject[] closeBillArr =
            BusinessDataServiceHelper.load(orderName, selectProperties, filter.toArray());
        if (logger.isInfoEnabled()) {
            logger.info("--------\u5f00\u59cb\u5904\u7406\u539f\u5de5\u5355\u4fe1\u606f,closeOrderEntryIdSet={}----------",
                closeOrderEntryIdSet);
        }
        if (ArrayUtils.isNotEmpty(closeBillArr)) {
            if (logger.isInfoEnabled()) {
                logger.info("--------\u5f00\u59cb\u5904\u7406\u539f\u5de5\u5355\u4fe1\u606f,closeBillArr.length={}----------",
                    closeBillArr.length);
            }
            // One timestamp is taken, so every line closed in this call gets the same close date
            // and, when empty, the same begin date.
            Date now = KDDateUtils.now();
            for (DynamicObject orderBill : closeBillArr) {
                DynamicObjectCollection entrys =
                    orderBill.getDynamicObjectCollection("treeentryentity");
                // 遍历行处理结案信息
                for (DynamicObject entry : entrys) {
                    // Loading by line id returns whole bills, so other lines of the same bill
                    // appear here too. Only lines that are closing and have both split quantities
                    // are changed.
                    long entryId = Long.parseLong(entry.getPkValue().toString());
                    if (!closeOrderEntryIdSet.contains(entryId) || !srcEntrySplitQtyMap.containsKey(entryId) || !srcEntrySplitBaseQtyMap.containsKey(entryId)) {
                        continue;
                    }
                    // Split quantities are added to the existing totals. For example, a
                    // totalsplitqty of 4 plus 6 split now gives 10. The line then gets bizstatus C
                    // and a close date, and an existing begin date is kept.
                    BigDecimal totalSplitQty = srcEntrySplitQtyMap.get(entryId);
                    BigDecimal totalsplitBaseQty = srcEntrySplitBaseQtyMap.get(entryId);
                    // 累加分割数量并结案，开始日期为空时取当前日期，结案日期取当前日期
                    entry.set("totalsplitqty", totalSplitQty.add(entry.getBigDecimal("totalsplitqty")));
                    entry.set("totalsplitbaseqty", totalsplitBaseQty.add(entry.getBigDecimal("totalsplitbaseqty")));
                    entry.set("bizstatus", "C");
                    if (null == entry.getDate("beginbookdate")) {
                        entry.set("beginbookdate", now);
                    }
                    entry.set("closebookdate", now);
                }
            }
            // Written with update on the loaded objects, so only these changes to the closed lines
            // are persisted.
            SaveServiceHelper.update(closeBillArr);
        }
        // 对结案表行以外的订单子行更新订单关联行数量
        // 过滤结案表行以外的订单子行
        Set<Long> continueOrderEntryIdSet =
            orderEntryIds.stream().filter(x -> !closeOrderEntryIdSet.contains(x))
                .collect(Collectors.toSet());
        // 获取关联行信息
        addRelateEntryIds(continueOrderEntryIdSet, productToRelate);
        // The continuing set is orderEntryIds minus the closed lines, extended by the related
        // children of those continuing lines.
        if (logger.isInfoEnabled()) {
            logger.info("--------\u5f00\u59cb\u5904\u7406\u539f\u5de5\u5355\u4fe1\u606f,continueOrderEntryIdSet={}----------",
                continueOrderEntryIdSet);
        }
        if (!continueOrderEntryIdSet.isEmpty()) {
            Map<Long, Map<Long, List<BigDecimal>>> orderChangeQtyMap = new HashMap<>(16);
            // 获取订单子行中的主订单ID
            Map<Long, Long> entryToOrder = bizData.getEntryToOrder();
            // A related child line may not have its own order id in entryToOrder. In that case the
            // lookup falls back to its main line through relateToProduct, using 0L when there is
            // none. Lines still unresolved are logged and skipped.
            for (Long entryId : continueOrderEntryIdSet) {
                // 获取主订单ID
                Long orderId = null == entryToOrder.get(entryId) ? entryToOrder
                    .get(relateToProduct.getOrDefault(entryId, 0L)) : entryToOrder.get(entryId);
                if (null == orderId) {
                    if (logger.isInfoEnabled()) {
                        logger.info("--------\u5f00\u59cb\u5904\u7406\u539f\u5de5\u5355\u4fe1\u606f,\u83b7\u53d6orderId\u4e3a\u7a7a----------");
                    }
                    continue;
                }
                // 获取主表中的update方法所需参数
                List<BigDecimal> qtyList = new LinkedList<>();
                // The list is positional: split quantity, split base quantity, then split
                // auxiliary quantity. An element is null when the matching map has no value for
                // the line. Lists are grouped per order id into orderChangeQtyMap.
                qtyList.add(srcEntrySplitQtyMap.get(entryId));
                qtyList.add(srcEntrySplitBaseQtyMap.get(entryId));
                qtyList.add(entrySegresAuxQty.get(entryId));
                // 子行入参
                Map<Long, List<BigDecimal>> entryQtyMap =
                    orderChangeQtyMap.computeIfAbsent(orderId, k -> new HashMap<>(16));
                entryQtyMap.put(entryId, qtyList);
            }
            // 更新累计分割数量的参数
            Map<String, Object> argsMap = new HashMap<>(16);
            // Both flags are passed to updateOrderEntryQty alongside the per-order quantity map.
            argsMap.put("partsucess", Boolean.TRUE);
            argsMap.put("splitandrestruct", Boolean.TRUE);
            OrderCommonService orderCommonService = new OrderCommonService();

            // 更新累计分割数量
            Map<Long, Map<Long, String>> response =
                orderCommonService.updateOrderEntryQty(orderName, orderChangeQtyMap, argsMap);

            // 收集更新成功的订单行
            List<Long> orderEntryIdList = new ArrayList<>(16);
            // The response maps order id to line id to a message. An empty message counts as
            // success, and only those lines go on to the component list and operation plan updates
            // below.
            response.values().forEach(x -> x.forEach((k, v) -> {
                if (v.isEmpty()) {
                    orderEntryIdList.add(k);
                }
            }));

            // 更新组件清单数量
            MPDMMftGenStocksUtils.updateStockQtyByOrderId(orderName, stockName, orderEntryIdList, true);

            // 获取分割ID
            Map<Long, Long> orderEntryToSegSplit = bizData.getOrderEntryToSegSplit();
            // orderEntryReflexMap is keyed by the id used in orderEntryToSegSplit and holds the
            // source line id as its value. The loop therefore rekeys split record ids by source
            // line. When two keys share one source line, the last one iterated wins.
            Map<Long, Long> orderEntryReflexMap = bizData.getOrderEntryReflexMap();
            Map<Long, Long> srcOrderEntryToSegSplit = new HashMap<>(orderEntryReflexMap.size());
            for (Map.Entry<Long, Long> entry : orderEntryReflexMap.entrySet()) {
                srcOrderEntryToSegSplit.put(entry.getValue(), orderEntryToSegSplit.get(entry.getKey()));
            }
            // Each source line is paired with its split record's execute flag, operation number
            // and base quantity. The operation plan helper uses this to apply the split to the
            // right operations.
            Map<Long, Map<String, Object>> srcOrderEntryToSegSplitInfo = getOrderEntryIdToSegSplitInfo(srcOrderEntryToSegSplit);

            // 更新工序计划的分割数量
            OrderSplitTechnicsHelper.updateTechQtyByOrderId(orderName, techName, orderEntryIdList, srcOrderEntryToSegSplitInfo, true);
            if (logger.isInfoEnabled()) {
                logger.info("--------\u7ed3\u675f\u5904\u7406\u539f\u5de5\u5355\u4fe1\u606f,\u7ec4\u4ef6\u6e05\u5355\u4fe1\u606f\uff0c\u5de5\u5e8f\u8ba1\u5212\u4fe1\u606f----------");
            }
        }
    }

    /**
     * Runs a single query for all split record ids. The result is keyed by the caller's source
     * line id, and a line whose split id has no record maps to null.
     */
    private static Map<Long, Map<String, Object>> getOrderEntryIdToSegSplitInfo(Map<Long, Long> srcOrderEntryToSegSplit) {
        Map<Long, Map<String, Object>> srcOrderEntryToSegSplitInfo =
            new HashMap<>(srcOrderEntryToSegSplit.size());
        DynamicObjectCollection segSplitDyns =
            QueryServiceHelper.query("pom_segresbill",
                "id,sourceorderexecute,pasplitoprno.oprno oprno,parestructurbaseqty",
                new QFilter("id", "in", srcOrderEntryToSegSplit.values()).toArray());
        // 获取所有分割直接存入map key：分割ID value：数据
        Map<Long, Map<String, Object>> idToSplitDyn = new HashMap<>();
        // Each record becomes a small map holding three fields. oprno comes from the alias given
        // to pasplitoprno.oprno in the query.
        for (DynamicObject segSplitDyn : segSplitDyns) {
            Map<String, Object> map = new HashMap<>(3);
            map.put("sourceorderexecute", segSplitDyn.get("sourceorderexecute"));
            map.put("oprno", segSplitDyn.get("oprno"));
            map.put("parestructurbaseqty", segSplitDyn.get("parestructurbaseqty"));
            idToSplitDyn.put(segSplitDyn.getLong("id"), map);
        }
        for (Map.Entry<Long, Long> entry : srcOrderEntryToSegSplit.entrySet()) {
            srcOrderEntryToSegSplitInfo.put(entry.getKey(), idToSplitDyn.get(entry.getValue()));
        }
        return srcOrderEntryToSegSplitInfo;
    }

    /**
     * 新的关联行集合中数据通过关联主子行关系添加到结案集合中
     *
     * @param closeOrderEntryIdSet  结案数据集合
     * @param productToRelate       结案数据与关联订单行数据映射
     */
    private static void addRelateEntryIds(Set<Long> closeOrderEntryIdSet,
        Map<Long, List<Long>> productToRelate) {
        // Children are gathered into a temporary set before being added, because adding to the set
        // while forEach iterates it would throw ConcurrentModificationException. Only one level is
        // expanded: children of the given ids, not their descendants.
        Set<Long> tempIdSet = new HashSet<>(16);
        closeOrderEntryIdSet.forEach(entryId -> tempIdSet
            .addAll(productToRelate.getOrDefault(entryId, Collections.emptyList())));
        closeOrderEntryIdSet.addAll(tempIdSet);
    }

    /**
     * 获取关联订单行分割数量信息
     *
     * @param srcRelateEntry  原始关联订单行信息
     * @param srcProdctEntry  母订单行
     * @param segResObj       分割配比信息
     * @param bizData         分割改制业务数据
     * @return List<BigDecimal> {关联订单行分割数量，关联订单行分割辅助单位数量，关联订单行分割基本单位数量}
     */
    public static List<BigDecimal> getRelateEntrySegResQtyList(DynamicObject srcRelateEntry,
        DynamicObject srcProdctEntry, DynamicObject segResObj,
        SplitAndRestructBizData bizData) {
        // The split quantity is the proportional share capped by what the line can still split.
        // For example, with main qty 100, related qty 50 and a ratio quantity of 20, the share is
        // 50*20/100 = 10. If only 8 remains, 8 is used.
        List<BigDecimal> segResQtyList = new LinkedList<>();
        long srcRelateEntryId = srcRelateEntry.getLong("id");
        // 计算关联行可分割数量和剩余可分割数量
        BigDecimal quantitySplitQty = calQuantitySplitQty(srcProdctEntry.getBigDecimal("qty"),
            srcRelateEntry, segResObj.getBigDecimal("pbrestructurqty"));
        BigDecimal remainingSplittableQty = calRemainingSplittableQuantity(srcRelateEntry, bizData);
        BigDecimal realSplitQty = quantitySplitQty.min(remainingSplittableQty);
        DynamicObject unit = srcRelateEntry.getDynamicObject("unit");
        DynamicObject auxptyUnit = srcRelateEntry.getDynamicObject("auxptyunit");
        DynamicObject material = srcRelateEntry.getDynamicObject("material");
        DynamicObject baseunit = srcRelateEntry.getDynamicObject("baseunit");
        // Unit conversion uses the material's masterid record rather than the line's own material
        // object.
        if (null != material) {
            material = material.getDynamicObject("masterid");
        }
        BigDecimal auxptyQty =
            BillUnitAndQtytHelper.getDesQtyConv(material, unit, realSplitQty, auxptyUnit);
        // The auxiliary and base quantities are both converted from realSplitQty in the line unit.
        // bizData is then updated. The separable base quantity is recorded only on the first call
        // for the line (putIfAbsent). Split, base and auxiliary quantities are added to running
        // totals, so repeated calls for one line across several split ratios accumulate. That
        // running split total also feeds the next remaining-quantity calculation.
        BigDecimal baseQty =
            BillUnitAndQtytHelper.getDesQtyConv(material, unit, realSplitQty, baseunit);

        // 设置子订单行的可分割数量
        bizData.getEntrySeparableBaseqtyMap().putIfAbsent(srcRelateEntryId,
            BillUnitAndQtytHelper.getDesQtyConv(material, unit, remainingSplittableQty, baseunit));
        // 设置子单据的分割数量
        bizData.getEntrySegResQtyMap().put(srcRelateEntryId, bizData
            .getEntrySegResQtyMap().getOrDefault(srcRelateEntryId, BigDecimal.ZERO)
            .add(realSplitQty));
        // 设置子单据的分割基本单位数量
        bizData.getEntrySegResBaseqtyMap().put(srcRelateEntryId, bizData
            .getEntrySegResBaseqtyMap().getOrDefault(srcRelateEntryId, BigDecimal.ZERO)
            .add(baseQty));
        // 设置子订单行辅助单位数量
        bizData.getEntrySegresAuxQty().put(srcRelateEntryId, bizData
            .getEntrySegresAuxQty().getOrDefault(srcRelateEntryId, BigDecimal.ZERO)
            .add(auxptyQty));

        // 获取计算结果
        segResQtyList.add(realSplitQty);
        // The return order is split quantity, auxiliary quantity, then base quantity.
        segResQtyList.add(auxptyQty);
        segResQtyList.add(baseQty);

        return segResQtyList;
    }

    /**
     * 计算关联订单行可分割数量
     *
     * @param orderEntryQty 主订单行数量
     * @param srcRelateEntry 子订单行
     * @param segResQty 分割配比数量
     * @return 关联订单行可分割数量
     */
    private static BigDecimal calQuantitySplitQty(BigDecimal orderEntryQty, DynamicObject srcRelateEntry, BigDecimal segResQty) {
        // Returns zero when the line or main quantity is null, and also when the line has no unit,
        // so the caller's min also yields zero.
        BigDecimal quantitySplitQty = BigDecimal.ZERO;
        if (null == srcRelateEntry || null == orderEntryQty) {
            return quantitySplitQty;
        }

        DynamicObject unit = srcRelateEntry.getDynamicObject("unit");
        if (null != unit) {
            // 按单位精度计算可分割数量
            int precision = unit.getInt("precision");
            String precisionAccount = unit.getString("precisionaccount");
            BigDecimal relateEntryQty = srcRelateEntry.getBigDecimal("qty");
            // Computes related qty times ratio qty divided by main line qty. The result is rounded
            // to the unit's precision with the rounding mode mapped from precisionaccount. For
            // example, 7*3/4 at precision 2 gives 5.25. A main quantity of zero makes divide throw
            // ArithmeticException.
            quantitySplitQty = relateEntryQty.multiply(segResQty)
                .divide(orderEntryQty, precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
        }

        return quantitySplitQty;
    }

    /**
     * 计算订单关联行的剩余可分割数量
     *
     * @param srcRelateEntry    订单关联行
     * @param bizData           分割改制业务数据
     * @return 剩余可分割数量
     */
    private static BigDecimal calRemainingSplittableQuantity(DynamicObject srcRelateEntry, SplitAndRestructBizData bizData) {
        // computeIfAbsent also stores ZERO for a line seen for the first time, so
        // getRelateEntrySegResQtyList can add to that entry afterwards.
        long srcRelateEntryId = srcRelateEntry.getLong("id");
        BigDecimal srcSplitQtyTotal = bizData.getEntrySegResQtyMap().computeIfAbsent(srcRelateEntryId, x -> BigDecimal.ZERO);
        DynamicObject unit = srcRelateEntry.getDynamicObject("unit");
        DynamicObject baseUnit = srcRelateEntry.getDynamicObject("baseunit");
        DynamicObject material = srcRelateEntry.getDynamicObject("material");
        if (null != material) {
            material = material.getDynamicObject("masterid");
        }
        BigDecimal qty = srcRelateEntry.getBigDecimal("qty");
        BigDecimal rptqty = srcRelateEntry.getBigDecimal("rptqty");
        BigDecimal baseQty = srcRelateEntry.getBigDecimal("baseqty");
        // Remaining quantity is the smaller of unreported qty and base qty converted back to the
        // line unit, minus what is already split. For example, qty 50, rptqty 5 and a converted
        // base qty of 48 give min(45, 48) = 45. With 40 already split, 5 remains, and with 47
        // split the result is clamped to 0.
        BigDecimal quantitySplitQty = qty.subtract(rptqty)
                .min(BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty, unit))
            .subtract(srcSplitQtyTotal);

        return quantitySplitQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : quantitySplitQty;
    }

    /**
     * 获取订单信息，查询关联产品与分割改制分割配比数量关系
     *
     * @param mainProductEntryIds 主产品集合
     * @param srcOrderEntityKey 生产订单实体
     * @return 订单实体集合
     */
    public static DynamicObject[] getOrderInfosForRelateQty(Set<Long> mainProductEntryIds,
        String srcOrderEntityKey) {
        // One load fetches bills holding either the main lines themselves or their related
        // children (pid match). The fields loaded are the ones read by the quantity calculations
        // above.
        String selectFields =
            "id, treeentryentity.id, treeentryentity.pid, material, unit, qty, baseunit, baseqty, rptqty, auxptyunit, auxptyqty, viminstore";
        QFilter[] filterArr = new QFilter("treeentryentity.id", "in", mainProductEntryIds)
            .or("treeentryentity.pid", "in", mainProductEntryIds).toArray();
        DynamicObject[] orderArr =
            BusinessDataServiceHelper.load(srcOrderEntityKey, selectFields, filterArr);
        return orderArr;
    }
}
