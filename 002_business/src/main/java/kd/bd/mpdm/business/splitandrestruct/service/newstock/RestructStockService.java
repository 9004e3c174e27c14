/*
 * Rebuilds the component lists (stock bills) of new work-order entries from their
 * split-restructure documents, then submits them all in one batch. forward first lets the
 * superclass run and narrows the new entries to those that descend from still-valid old entries.
 * It then trims stock entries that come before each document's split operation and appends one
 * stock entry for each difference-return row and each extra-feed row. The bizData maps are shared
 * state: this step fills the return-entry id and return-value maps, and a failed stock moves its
 * old entry out of getOrderEntryIds into getBackwardOrderEntryIds with a false result and a
 * message in the response.
 */
package kd.bd.mpdm.business.splitandrestruct.service.newstock;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructArgs;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructBizData;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructRequest;
import kd.bd.mpdm.business.splitandrestruct.dto.SplitAndRestructServiceResponse;
import kd.bd.mpdm.business.splitandrestruct.helper.SplitAndRestructHelper;
import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 保存生成成本结转组件清单
 */
public abstract class RestructStockService extends SplitAndRestructStockService {

    private static final Log logger = LogFactory.getLog(RestructStockService.class);

    @Override
    public SplitAndRestructServiceResponse forward(SplitAndRestructRequest request, SplitAndRestructBizData bizData,
        SplitAndRestructArgs args) {
        logger.info("组件清单处理服务begin。");
        // The superclass response is returned on every path, so failures found later are added to
        // this same response rather than replacing it.
        SplitAndRestructServiceResponse response = super.forward(request, bizData, args);
        // 工单分录 [分录ID,分割改制单ID]
        Map<Long, Long> orderEntryToSegSplit = bizData.getOrderEntryToSegSplit();
        // 不存在工单对应的分割改制单，结束
        if (null == orderEntryToSegSplit || orderEntryToSegSplit.isEmpty()) {
            // With no new entry mapped to a split-restructure document there is nothing to
            // rebuild, so the superclass response is returned unchanged.
            logger.info("没有找到工单对应的分割改制单，直接结束。");
            return response;
        }
        // 有效的旧工单分录ID集合
        Set<Long> orderEntryIds = bizData.getOrderEntryIds();
        logger.info("有效的源工单分录id：" + orderEntryIds);
        // 获取有效旧分录对应的新工单分录
        Set<Long> newOrderEntryIds = new HashSet<>(16);
        Map<Long, List<DynamicObject>> newOrderEntryMap = bizData.getNewOrderEntryMap();
        // Only new entries whose old entry is still valid are collected; new entries of old
        // entries dropped by earlier steps are neither trimmed, rebuilt nor submitted.
        newOrderEntryMap.forEach((entryIdOld, newOrderEntryList) -> {
            if (orderEntryIds.contains(entryIdOld)) {
                for (DynamicObject entryDyn : newOrderEntryList) {
                    newOrderEntryIds.add(entryDyn.getLong("id"));
                }
            }
        });
        // 有效的新工单分录 [分录ID,分割改制单ID]
        Map<Long, Long> validEntryToSegSplit = new HashMap<>(16);
        // The trimming loop below looks up every id of newOrderEntryIds here and in
        // orderToStockMap and dereferences the results without a check, so each collected new
        // entry is expected to have both a document and a stock.
        orderEntryToSegSplit.forEach((entryId, segResId) -> {
            if (newOrderEntryIds.contains(entryId)) {
                validEntryToSegSplit.put(entryId, segResId);
            }
        });
        // [分割改制单ID,分割改制单]
        Map<Object, DynamicObject> segResMap = BusinessDataServiceHelper.loadFromCache(validEntryToSegSplit.values().toArray(),
            this.getSplitAndRestructContext().getSplitAndRestructConfig().getSplitAndRestructEntityKey());
        Map<Long, DynamicObject> orderToStockMap = bizData.getEntryToStock();
        Map<Long, Map<String, Object>> stockToReturnValueMap = bizData.getstockToReturnValueMap();
        Map<Long, List<Long>> stockToReturnEntryIdMap = bizData.getStockToReturnEntryIdMap();
        // 删除新生成的组件清单中同一工序父级下工序号小于断点工序号的分录
        for (Long entryId : newOrderEntryIds) {
            // Trimming example: for a split operation with parent "1" and line number "30",
            // entries under parent "1" numbered "10" and "20" are removed, while "30", "40" and
            // every entry under parent "2" stay.
            DynamicObject stock = orderToStockMap.get(entryId);
            // Matches are collected first and removed after the loop, because removing from
            // stockEntries while iterating over it would disturb the iteration.
            HashSet<DynamicObject> delStockEntrySet = new HashSet<>(16);
            DynamicObjectCollection stockEntries = stock.getDynamicObjectCollection("stockentry");
            Long segResId = validEntryToSegSplit.get(entryId);
            DynamicObject segRes = segResMap.get(segResId);
            // A document with no split operation leaves its stock untouched, since the comparison
            // below runs only when splitOprno is present.
            DynamicObject splitOprno = segRes.getDynamicObject("pasplitoprno");
            for (DynamicObject stockEntry : stockEntries) {
                String processseq = stockEntry.getString("processseq");
                String oprno = stockEntry.getString("oprno");
                if (splitOprno != null) {
                    String segoprparent = splitOprno.getString("oprparent");// 工序父级ID
                    String segoprno = splitOprno.getString("oprno"); // 工序行号
                    // Both line numbers are compared as ints, so an oprno that is not an integer
                    // string makes Integer.parseInt throw and ends the whole step.
                    if (segoprparent.equals(processseq) && (Integer.parseInt(segoprno) > Integer.parseInt(oprno))) {
                        delStockEntrySet.add(stockEntry);
                    }
                }

            }
            if (!delStockEntrySet.isEmpty()) {
                stockEntries.removeAll(delStockEntrySet);
            }
        }
        // The billno-to-material map is built only for the log, here and twice more, to show stock
        // contents before genRroOrderEntry, after it and just before submission.
        Map<String, String> stockBillnoToMaterielCode = getStockBillnoToMaterielCode(newOrderEntryIds, orderToStockMap);
        logger.info("新生成的组件清单编码对应的组件清单分录物料编码：" + stockBillnoToMaterielCode);
        List<DynamicObject> stockDynList = new ArrayList<>(16);
        // 插入成本结转明细
        genRroOrderEntry(request, bizData, args);
        // 收集错误数据
        Map<Long, String> errorMaterialMap = errorMaterial(newOrderEntryIds, orderToStockMap);
        // Recomputed so the log shows the stock entries as they stand after genRroOrderEntry and
        // the error scan.
        stockBillnoToMaterielCode = getStockBillnoToMaterielCode(newOrderEntryIds, orderToStockMap);
        logger.info("插入成本结转后组件清单编码对应的组件清单分录物料编码：" + stockBillnoToMaterielCode);
        // 批量获取物料库存信息
        Map<Long, List<Long>> orgMasterMap = new HashMap<>(16);
        // Material master ids are grouped by each document's own org so that one batch call
        // fetches inventory info for every difference-return and extra-feed material;
        // repackageMrqStockPage later reads this result by the stock's org id and then by master
        // id.
        segResMap.values().forEach(segResDyn -> {
            // 获取分割改制单主组织
            DynamicObject org = segResDyn.getDynamicObject("org");
            long orgId = org.getLong("id");
            // computeIfAbsent already stores the list in the map, so documents sharing an org
            // append to one list, which may then contain repeated master ids.
            List<Long> masterIdList = orgMasterMap.computeIfAbsent(orgId, key -> new ArrayList<>(16));
            DynamicObjectCollection diffReturnEntries = segResDyn.getDynamicObjectCollection("diffreturnstockentry");
            for (DynamicObject diffReturnEntry : diffReturnEntries) {
                DynamicObject diffMaterial = diffReturnEntry.getDynamicObject("diffmaterial");
                masterIdList.add(diffMaterial.getLong("id"));
            }
            DynamicObjectCollection extraFeedEntries = segResDyn.getDynamicObjectCollection("extrafeedstockentry");
            for (DynamicObject extraFeedEntry : extraFeedEntries) {
                DynamicObject extraMaterial = extraFeedEntry.getDynamicObject("extmaterial");
                masterIdList.add(extraMaterial.getLong("id"));
            }
            orgMasterMap.put(orgId, masterIdList);
        });
        // The result is nested as org id to master id to inventory info object.
        Map<Long, Map<Long, DynamicObject>> materialInvInfoMap = MaterialInvInfoHelper.batchGetMaterialInvInfo(orgMasterMap);
        // 重构组件清单
        for (Map.Entry<Long, Long> entry : validEntryToSegSplit.entrySet()) {
            // 新工单分录ID与分割改制单ID
            Long k = entry.getKey();
            Long v = entry.getValue();
            // 获取组件清单
            DynamicObject stockDyn = orderToStockMap.get(k);
            DynamicObject segResDyn = segResMap.get(v);
            long stockId = stockDyn.getLong("id");
            // 剔除错误数据
            if (errorMaterialMap.containsKey(stockId)) {
                // A stock that has a material without production info is neither rebuilt nor
                // submitted; it is never in the success set afterwards and so counts as failed
                // below.
                continue;
            }
            // The list is created on first use and handed to repackageMrqStockPage, which appends
            // the ids of the new return entries to it.
            if (!stockToReturnEntryIdMap.containsKey(stockId)) {
                stockToReturnEntryIdMap.put(stockId, new ArrayList<>(16));
            }
            // 重构组件清单数据
            repackageMrqStockPage(stockDyn, segResDyn, stockToReturnEntryIdMap.get(stockId), stockToReturnValueMap, materialInvInfoMap);
            stockDynList.add(stockDyn);
        }
        stockBillnoToMaterielCode = getStockBillnoToMaterielCode(newOrderEntryIds, orderToStockMap);
        logger.info("提交前组件清单编码对应的组件清单分录物料编码：" + stockBillnoToMaterielCode);
        // 提交
        OperationResult stockResult = OperationServiceHelper.executeOperate("submit",
            this.getSplitAndRestructContext().getSplitAndRestructConfig().getNewStockEntityKey(),
            stockDynList.toArray(new DynamicObject[0]), SplitAndRestructHelper.getOperateOption());
        // Success ids arrive as plain objects and are converted through their string form to Long
        // so they compare equal to stock ids read with getLong.
        Set<Long> successPkIds =
            stockResult.getSuccessPkIds().stream().map(obj -> Long.valueOf(obj.toString())).collect(Collectors.toSet());
        logger.info("提交成功的组件清单id：" + successPkIds);
        // 移除错误数据作为失败的处理
        successPkIds.removeAll(errorMaterialMap.keySet());
        // 仅保留提交成功的组件清单回退分录
        stockToReturnEntryIdMap.keySet().removeIf(key -> !successPkIds.contains(key));
        // 提交失败的新工单分录id集合
        Set<Long> failedOrderEntryIds = new HashSet<>(16);
        orderToStockMap.forEach((entryId, stock) -> {
            // orderToStockMap may also hold stocks of old entries, which are not submitted here;
            // the orderEntryIds check keeps those from being taken as failures.
            if (!successPkIds.contains(stock.getLong("id")) && !orderEntryIds.contains(entryId)) {
                // 保存失败，且非源分录，则可得知为失败的新分录
                failedOrderEntryIds.add(entryId);
            }
        });
        logger.info("提交失败的新工单分录idSet：" + failedOrderEntryIds);
        // 提交失败的旧工序分录集合
        Set<Long> failedOldOrderEntryIds = new HashSet<>(16);
        // A failed new entry marks its old entry as failed, so when one old entry was split into
        // several new entries, a single failed stock fails the whole old entry.
        newOrderEntryMap.forEach((oldId, newOrderEntrys) -> {
            for (DynamicObject newOrderEntry : newOrderEntrys) {
                if (failedOrderEntryIds.contains(newOrderEntry.getLong("id"))) {
                    failedOldOrderEntryIds.add(oldId);
                }
            }
        });
        logger.info("提交失败的旧工单分录idSet：" + failedOldOrderEntryIds);
        // 从有效分录中移除提交失败的新工单分录对应的旧工单分录
        bizData.getOrderEntryIds().removeAll(failedOldOrderEntryIds);
        // 回退的旧单分录后台记录
        bizData.getBackwardOrderEntryIds().addAll(failedOldOrderEntryIds);
        // 拼装错误消息
        if (!stockResult.isSuccess() || !errorMaterialMap.isEmpty()) {
            // The message is prefixed with the localized display name of the new stock entity.
            String entityName = EntityMetadataCache.getDataEntityType(this.getSplitAndRestructContext().getSplitAndRestructConfig()
                .getNewStockEntityKey()).getDisplayName().getLocaleValue();
            String errMsg = OperateUtil.getErrMsg(stockResult);
            // The missing-material codes are appended after the operation's own errors; two error
            // stocks with codes {M01} and {M02} render as "[[M01], [M02]]", in HashMap order.
            if (!errorMaterialMap.isEmpty()) {
                // 成本结转物料没有找到对应的物料生产信息，请检查：%s。
                errMsg += String.format(
                    ResManager.loadKDString("成本结转物料没有找到对应的物料生产信息，请检查：%s。", "RestructStockService_0", "bd-mpdm-business", new Object[0]),
                    errorMaterialMap.values());
            }
            // Every failed old entry receives the same combined text covering the whole batch, and
            // its overall result in entryResultMap is set to false.
            for (Long failedOrderEntryId : failedOldOrderEntryIds) {
                // entryResultMap 代表旧工单分录保存全流程结果
                response.getEntryResultMap().put(failedOrderEntryId, false);
                // computeIfAbsent creates the message list on first use, so messages added to the
                // same entry by earlier steps are kept.
                response.getEntryMessageMap().computeIfAbsent(failedOrderEntryId, x -> new ArrayList<>()).add(entityName + ":" + errMsg);
            }
        }
        logger.info("组件清单服务结束时有效的工单分录id：" + bizData.getOrderEntryIds());
        logger.info("组件清单处理服务end。");
        return response;
    }

    /**
     * 错误组件清单集合
     */
    private Map<Long, String> errorMaterial(Set<Long> newOrderEntryIds, Map<Long, DynamicObject> orderToStockMap) {
        // [组件清单ID,物料编码集合]
        Map<Long, String> stockEntryIdToNoMaterielMap = new HashMap<>(16);
        // A stock entry with an empty materialid but a set materielmasterid counts as an error;
        // for each affected stock the distinct master numbers are stored as one string such as
        // "[M01, M02]" under the stock id, and stocks without such entries are left out, so an
        // empty map means no errors.
        newOrderEntryIds.forEach(f -> {
            DynamicObject stockDyn = orderToStockMap.get(f);
            DynamicObjectCollection stockEntry = stockDyn.getDynamicObjectCollection("stockentry");
            Set<String> materielCode = new HashSet<>(16);
            for (DynamicObject entry : stockEntry) {
                // 有基础物料但缺少物料生产信息
                if (entry.getDynamicObject("materialid") == null && entry.getDynamicObject("materielmasterid") != null) {
                    materielCode.add(entry.getDynamicObject("materielmasterid").getString("number"));
                }
            }
            if (!materielCode.isEmpty()) {
                stockEntryIdToNoMaterielMap.put(stockDyn.getLong("id"), materielCode.toString());
            }
        });
        return stockEntryIdToNoMaterielMap;
    }

    /**
     * 组件清单映射
     */
    private static Map<String, String> getStockBillnoToMaterielCode(Set<Long> newOrderEntryIds, Map<Long, DynamicObject> orderToStockMap) {
        // [组件清单编码,物料编码集合]
        Map<String, String> stockBillnoToMaterielCode = new HashMap<>(16);
        // Each new entry's stock billno is mapped to the set of its entries' master material
        // numbers rendered as a string; stocks sharing a billno overwrite one another, and every
        // stock entry must carry materielmasterid because its number is read without a check.
        newOrderEntryIds.forEach(f -> {
            DynamicObject stockDyn = orderToStockMap.get(f);
            String billno = stockDyn.getString("billno");
            DynamicObjectCollection stockEntry = stockDyn.getDynamicObjectCollection("stockentry");
            String materielCode = stockEntry.stream()
                .map(stockEntryDyn -> stockEntryDyn.getDynamicObject("materielmasterid").getString("number"))
                .collect(Collectors.toSet()).toString();
            stockBillnoToMaterielCode.put(billno, materielCode);
        });
        return stockBillnoToMaterielCode;
    }

    /**
     * 重构组件清单页面
     *
     * @param stockBill              组件清单
     * @param segResDyn              分割改制单
     * @param stockReturnEntryIds    组件清单回退分录Id
     * @param stockToReturnValueMap  记录回退分录的回退类型与批号
     * @param materialInvInfoMap     组织物料物料信息
     */
    private void repackageMrqStockPage(DynamicObject stockBill, DynamicObject segResDyn, List<Long> stockReturnEntryIds,
        Map<Long, Map<String, Object>> stockToReturnValueMap, Map<Long, Map<Long, DynamicObject>> materialInvInfoMap) {
        // A missing stock or document leaves the stock as it is and records no return entries.
        if (null == stockBill || null == segResDyn) {
            return;
        }
        // 组件清单组件分录
        DynamicObjectCollection stockentry = stockBill.getDynamicObjectCollection("stockentry");
        // 投产工序分录
        DynamicObject orderentryidDyn = stockBill.getDynamicObject("orderentryid");
        // 获得投产开始时间
        Date planbegintime = orderentryidDyn.getDate("planbegintime");
        // 计划完工日期
        Date planendtime = orderentryidDyn.getDate("planendtime");
        // 生产信息主表生产组织
        DynamicObject org = stockBill.getDynamicObject("org");
        long stockOrgId = org.getLong("id");
        // The inventory map is chosen by the stock's own org; within it each new entry looks up
        // its master id, and a master id absent from it sets materielinv to null.
        Map<Long, DynamicObject> materialMap = materialInvInfoMap.get(stockOrgId);
        DynamicObject mftMaterial = segResDyn.getDynamicObject("pbmftmaterial");
        // 新物料
        DynamicObjectCollection diffReturnEntries = segResDyn.getDynamicObjectCollection("diffreturnstockentry");
        // 新增补料
        DynamicObjectCollection extraFeedEntries = segResDyn.getDynamicObjectCollection("extrafeedstockentry");
        // 批量生成主键
        long[] stockEntryIds = genIds(stockentry.getDynamicObjectType().getAlias(), diffReturnEntries.size() + extraFeedEntries.size());
        // One id block serves both loops and index runs across them: with 2 difference-return rows
        // and 1 extra-feed row, the return entries take ids[0] and ids[1] and the feed entry takes
        // ids[2].
        int index = 0;
        // New entries are numbered after the existing ones: a stock with 5 entries gets seq 6 and
        // 7 for two return rows and 8 for one feed row.
        int seq = stockentry.size();
        // 新物料
        for (DynamicObject diffReturnEntry : diffReturnEntries) {
            DynamicObject newStockEntry = stockentry.addNew();
            long stockEntryId = stockEntryIds[index++];
            newStockEntry.set("id", stockEntryId);
            // Only return entries are recorded here and in stockToReturnValueMap, carrying the
            // return type and batch number of their source row; feed entries are recorded in
            // neither.
            stockReturnEntryIds.add(stockEntryId);
            // An existing value map for this id is reused, otherwise a new one is created, and it
            // is put back in both cases.
            Map<String, Object> diffReturnMap = stockToReturnValueMap.get(stockEntryId);
            if (diffReturnMap == null) {
                diffReturnMap = new HashMap<>(16);
            }
            diffReturnMap.put("diffreturntype", diffReturnEntry.get("diffreturntype"));
            diffReturnMap.put("diffbatchno", diffReturnEntry.get("diffbatchno"));
            stockToReturnValueMap.put(stockEntryId, diffReturnMap);
            seq += 1;
            newStockEntry.set("seq", seq);
            // Material, supply org and quantities are filled first, because the inventory and
            // require-type lookups below read materialid and supplyorgid from the new entry.
            restructOrderToStockEntryReturn(stockBill, newStockEntry, segResDyn, diffReturnEntry);

            DynamicObject material = newStockEntry.getDynamicObject("materialid");
            DynamicObject supply = newStockEntry.getDynamicObject("supplyorgid");
            // Inventory info and require type are set only when the entry has a material with a
            // master and a supply org; otherwise both stay unset.
            if (material != null && supply != null && material.getDynamicObject("masterid") != null) {
                DynamicObject masterid = material.getDynamicObject("masterid");
                Long orgId = (Long)supply.getPkValue();
                Long masterId = (Long)masterid.getPkValue();
                newStockEntry.set("materielinv", materialMap.get(masterId));
                takeRequreTypeValue(stockBill, masterId, orgId, newStockEntry);
            }
            newStockEntry.set("leadtime", BigDecimal.ZERO);
            // Lead time is set to zero before getDemandDate, which receives the new entry together
            // with the org and the order entry's planned start and end times.
            newStockEntry.set("demanddate", CreateStockByBomUtils.getDemandDate(org, planbegintime, newStockEntry, planendtime));
            // Source type "E" marks entries built from difference-return rows, while "B" marks
            // those built from extra-feed rows.
            newStockEntry.set("sourcetype", "E");
            // 判断是否返工
            DynamicObject diffMftMaterial = diffReturnEntry.getDynamicObject("diffmftmaterial");
            // The rework flag is set only when the row's production material has the same id as
            // the document's pbmftmaterial; otherwise it is left unchanged.
            if (mftMaterial.getLong("id") == diffMftMaterial.getLong("id")) {
                // 返工
                newStockEntry.set("rework", true);
            }
        }
        // 补料
        for (DynamicObject extraFeedEntry : extraFeedEntries) {
            DynamicObject newStockEntry = stockentry.addNew();
            // Feed entries get ids from the same block after the return entries and go through the
            // same lookups, but keep no return type or batch number.
            newStockEntry.set("id", stockEntryIds[index++]);
            seq += 1;
            newStockEntry.set("seq", seq);
            restructOrderToStockEntryFeed(stockBill, newStockEntry, segResDyn, extraFeedEntry);

            DynamicObject material = newStockEntry.getDynamicObject("materialid");
            DynamicObject supply = newStockEntry.getDynamicObject("supplyorgid");
            if (material != null && supply != null && material.getDynamicObject("masterid") != null) {
                DynamicObject masterid = material.getDynamicObject("masterid");
                Long orgId = (Long)supply.getPkValue();
                Long masterId = (Long)masterid.getPkValue();
                newStockEntry.set("materielinv", materialMap.get(masterId));
                takeRequreTypeValue(stockBill, masterId, orgId, newStockEntry);
            }
            newStockEntry.set("leadtime", BigDecimal.ZERO);
            newStockEntry.set("demanddate", CreateStockByBomUtils.getDemandDate(org, planbegintime, newStockEntry, planendtime));
            newStockEntry.set("sourcetype", "B");
            // 判断是否返工
            DynamicObject extMftMaterial = extraFeedEntry.getDynamicObject("extmftmaterial");
            // Same rework rule as for return rows, comparing the feed row's production material
            // with the document's pbmftmaterial.
            if (mftMaterial.getLong("id") == extMftMaterial.getLong("id")) {
                // 返工
                newStockEntry.set("rework", true);
            }
        }
    }

    /**
     * 获取物料要货类型
     */
    private static void takeRequreTypeValue(DynamicObject stockBill, Long masterId, Long orgId, DynamicObject newStockEntry) {
        // 调用物控接口获取要货类型
        Map<Long, Set<Long>> orgmaterials = new HashMap<>(16);
        // The require-type service is called once per new entry with a map holding a single org
        // and a single material.
        Set<Long> materialIds = new HashSet<>(16);
        materialIds.add(masterId);
        orgmaterials.put(orgId, materialIds);
        String billType = "pom_mftstock";
        Map<String, Long> orgMaterialRequretype =
            (Map<String, Long>)DispatchServiceHelper.invokeBizService("bd", "sbd", "RequireTypeService", "getRequireType",
                new Object[]{orgmaterials, billType});
        // The service result is keyed by org id and master id joined as strings without a
        // separator: org 100 with master 2001 gives "1002001".
        String orgAndMasterId = orgId + "" + masterId;
        // When no require type is returned, the entry gets neither a require type nor the tracking
        // fields copied below.
        if (orgMaterialRequretype.containsKey(orgAndMasterId)) {
            newStockEntry.set("entryrequiretype", orgMaterialRequretype.get(orgAndMasterId));
            // The work order holding the stock's order entry is loaded with only its tree entries
            // and tracking fields, and the matching tree entry supplies the values copied to the
            // new stock entry.
            long orderEntryId = stockBill.getLong("orderentryid_id");
            DynamicObject order =
                BusinessDataServiceHelper.loadSingle("pom_mftorder", "treeentryentity,tracknumber,bdproject,wbs",
                    new QFilter[] {new QFilter("treeentryentity.id", "=", orderEntryId)});
            if (order == null) {
                // If no work order holds that entry, the require type stays set but no tracking
                // fields are copied.
                return;
            }
            DynamicObjectCollection treeEntries = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : treeEntries) {
                long entryId = orderEntry.getLong("id");
                if (entryId == orderEntryId) {
                    // 设置跟踪号、项目、wbs
                    CreateStockUtils.setStockEntryFieldByOrderEntry(newStockEntry, orderEntry, "pom_mftstock");
                }
            }
        }
    }

    /**
     * 根据差异退料分录构建组件清单分录
     *
     * @param stockBill  组件清单
     * @param stockEntry 组件清单分录
     * @param segResDyn  分割改制单
     * @param scrapstock 差异退料分录
     */
    public void restructOrderToStockEntryReturn(DynamicObject stockBill, DynamicObject stockEntry, DynamicObject segResDyn,
        DynamicObject scrapstock) {
        // The return row's production material becomes the entry's material, and its master
        // becomes the entry's master material.
        DynamicObject mftmaterial = scrapstock.getDynamicObject("diffmftmaterial");
        // 设置物料
        stockEntry.set("materialid", mftmaterial);
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        stockEntry.set("materielmasterid", bdmaterial);
        // 事务类型
        DynamicObject transactiontype = stockBill.getDynamicObject("transactiontypeid");
        // isconsiderloss from the stock's transaction type decides whether the material plan's
        // wastage formula is used and is also passed to calculateDemadQty.
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");
        // 设置工序父级ID
        String processseq =
            StringUtils.isEmpty(scrapstock.getString("diffoprparent")) ? "1" : scrapstock.getString("diffoprparent");
        // An empty operation parent defaults to "1" and an empty line number to "10".
        stockEntry.set("processseq", processseq);
        // 设置工序行号
        String retoprno = StringUtils.isEmpty(scrapstock.getString("diffoprno")) ? "10" : scrapstock.getString("diffoprno");
        stockEntry.set("oprno", retoprno);
        // 发料仓库
        DynamicObject warehouse = scrapstock.getDynamicObject("diffwarehouse");
        // The row's warehouse takes precedence; the material's default warehouse is used only when
        // the row has none.
        if (null == warehouse) {
            warehouse = mftmaterial.getDynamicObject("warehouse");
        }
        stockEntry.set("warehouseid", warehouse);
        // 获取损耗率计算方式
        String wastagerateformula = "B";
        // Formula "B" is kept unless loss is considered and a plan record exists for the master
        // material in the stock's org.
        if (isconsiderloss) {
            DynamicObject plainInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(bdmaterial, stockBill.getDynamicObject("org"));
            if (null != plainInfo) {
                wastagerateformula = plainInfo.getString("wastagerateformula");
            }
        }
        stockEntry.set("wastagerateformula", wastagerateformula);
        // 可负发料
        boolean iscannegative = true;
        // Return entries always allow negative issue, which later sets actissueqty to the demand
        // and fixes the issue mode and backflush flag.
        stockEntry.set("iscannegative", iscannegative);
        // 设置用量
        // 获取基础单位
        stockEntry.set("materialunitid", scrapstock.get("diffmaterialunitid"));
        // 获取用量类型
        String qtytype = scrapstock.getString("diffqtytype");
        stockEntry.set("qtytype", qtytype);
        // 投产比例用量比例（100%）
        BigDecimal useratio = BigDecimal.valueOf(100);
        // The ratio is stored as 100 but passed to calculateStandQty as 100/100 = 1.0000, divided
        // at scale 4 with HALF_UP.
        stockEntry.set("useratio", useratio);
        // 用量分子
        BigDecimal qtynumerator = scrapstock.getBigDecimal("diffqtynumerator");
        stockEntry.set("qtynumerator", qtynumerator);
        // 用量分母
        BigDecimal qtydenominator = scrapstock.getBigDecimal("diffqtydenominator");
        stockEntry.set("qtydenominator", qtydenominator);
        // 固定损耗
        BigDecimal fixscrap = BigDecimal.ZERO;
        // Fixed scrap and scrap rate are both zero for rebuilt entries and go into
        // calculateDemadQty as such.
        stockEntry.set("fixscrap", fixscrap);
        // 损耗率
        BigDecimal scraprate = BigDecimal.ZERO;
        stockEntry.set("scraprate", scraprate);
        // 设置数量计算标准用量、需求量
        // 基础单位
        DynamicObject unit = scrapstock.getDynamicObject("diffmaterialunitid");
        // 订单数量
        BigDecimal orderQty = stockBill.getBigDecimal("baseqty");
        // 计算标准用量
        BigDecimal standQty =
            MPDMMftGenStocksUtils.calculateStandQty(unit, qtytype, useratio.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP),
                orderQty, qtynumerator, qtydenominator);
        // The standard quantity is derived from the stock's base quantity with the row's
        // numerator, denominator, unit and quantity type.
        stockEntry.set("standqty", standQty);
        // 计算需求量
        BigDecimal demandqty =
            MPDMMftGenStocksUtils.calculateDemadQty(unit, isconsiderloss, standQty, scraprate, fixscrap, wastagerateformula);
        stockEntry.set("demandqty", demandqty);
        // 可负发料时超发数量=需求数量
        BigDecimal actissueqty = BigDecimal.ZERO;
        if (iscannegative) {
            // With negative issue allowed, actissueqty equals demandqty, for example 12 and 12;
            // without it actissueqty stays 0.
            actissueqty = demandqty;
        }
        stockEntry.set("actissueqty", actissueqty);
        // 未领用量
        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
        //供料模式
        stockEntry.set("supplymode", scrapstock.get("diffsupplymode"));
        // 供应商
        stockEntry.set("supplierid", scrapstock.get("diffsupplierid"));
        // 供料组织
        stockEntry.set("supplyorgid", scrapstock.get("diffsupplyorgid"));
        // 设置位置
        DynamicObject location = mftmaterial.getDynamicObject("location");
        stockEntry.set("location", location);
        // 从物料生产信息复制过来
        boolean isstockallot = mftmaterial.getBoolean("isstockallot");
        stockEntry.set("isstockallot", isstockallot);
        stockEntry.set("outorgunitid", mftmaterial.get("outstorageunit"));
        stockEntry.set("outwarehouseid", mftmaterial.get("outwarehouse"));
        stockEntry.set("outlocation", mftmaterial.get("outwarelocation"));
        // 倒冲
        String isbackflush = mftmaterial.getString("isbackflush");
        stockEntry.set("isbackflush", isbackflush);
        stockEntry.set("isbulkmaterial", mftmaterial.get("isbulkmaterial"));
        String backflushtime = "";
        // Backflush time comes from the transaction type only when the material's backflush flag
        // is "B"; otherwise it is an empty string.
        if ("B".equals(isbackflush)) {
            backflushtime = transactiontype.getString("backflushtime");
        }
        stockEntry.set("backflushtime", backflushtime);
        stockEntry.set("iskeypart", mftmaterial.get("iskeypart"));
        String overissuecontrl = "B";
        // Over-issue control is "B" for quota-controlled materials and "A" for all others.
        if (!mftmaterial.getBoolean("isquotacontrol")) {
            overissuecontrl = "A";
        }
        stockEntry.set("overissuecontrl", overissuecontrl);
        stockEntry.set("issinhighlimit", BigDecimal.ZERO);
        // 超发量=需求量
        stockEntry.set("extraratioqty", demandqty);
        stockEntry.set("issinlowlimit", BigDecimal.ZERO);
        // 限额领料不足量
        stockEntry.set("lackraitioqty", demandqty);
        // 非主替代
        stockEntry.set("ismainreplace", false);
        // 设置在制量
        stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
        // 子项物料属性
        stockEntry.set("childauxpropertyid", scrapstock.get("diffauxpropertyid"));
        // 子项物料配置属性
        stockEntry.set("entryconfiguredcode", scrapstock.get("diffconfiguredcode"));
        // 可用量
        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
        // 可负发料时固定发料模式与倒冲
        if (iscannegative) {
            // These overrides run last: issue mode "C" and flag "A" replace the material's
            // backflush flag set above, while backflushtime keeps the value derived from that
            // earlier flag.
            stockEntry.set("issuemode", "C");
            stockEntry.set("isbackflush", "A");
        }
        // Marks the entry as created from a split-restructure document row.
        stockEntry.set("srcsegresentry", true);
    }

    /**
     * 根据额外补料分录构建组件清单分录
     *
     * @param stockBill  组件清单
     * @param stockEntry 组件清单分录
     * @param segResDyn  分割改制单
     * @param scrapstock 额外补料分录
     */
    public static void restructOrderToStockEntryFeed(DynamicObject stockBill, DynamicObject stockEntry, DynamicObject segResDyn,
        DynamicObject scrapstock) {
        // Same build as for difference-return rows, reading the extra-feed row's ext-prefixed
        // fields instead.
        DynamicObject mftmaterial = scrapstock.getDynamicObject("extmftmaterial");
        // 设置物料
        stockEntry.set("materialid", mftmaterial);
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        stockEntry.set("materielmasterid", bdmaterial);
        // 事务类型
        DynamicObject transactiontype = stockBill.getDynamicObject("transactiontypeid");
        boolean isconsiderloss = transactiontype.getBoolean("isconsiderloss");
        // 设置工序父级ID
        String processseq =
            StringUtils.isEmpty(scrapstock.getString("extoprparent")) ? "1" : scrapstock.getString("extoprparent");
        stockEntry.set("processseq", processseq);
        // 设置工序行号
        String retoprno = StringUtils.isEmpty(scrapstock.getString("extoprno")) ? "10" : scrapstock.getString("extoprno");
        stockEntry.set("oprno", retoprno);
        // 发料仓库
        DynamicObject warehouse = scrapstock.getDynamicObject("extwarehouse");
        if (null == warehouse) {
            warehouse = mftmaterial.getDynamicObject("warehouse");
        }
        stockEntry.set("warehouseid", warehouse);
        // 获取损耗率计算方式
        String wastagerateformula = "B";
        if (isconsiderloss) {
            DynamicObject plainInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(bdmaterial, stockBill.getDynamicObject("org"));
            if (null != plainInfo) {
                wastagerateformula = plainInfo.getString("wastagerateformula");
            }
        }
        stockEntry.set("wastagerateformula", wastagerateformula);
        // 不可负发料
        boolean iscannegative = false;
        // Feed entries never allow negative issue, so actissueqty below stays zero and the issue
        // mode and backflush overrides of return entries do not apply.
        stockEntry.set("iscannegative", iscannegative);
        // 设置用量
        // 获取基础单位
        stockEntry.set("materialunitid", scrapstock.get("extmaterialunitid"));
        // 获取用量类型
        String qtytype = scrapstock.getString("extqtytype");
        stockEntry.set("qtytype", qtytype);
        // 投产比例用量比例（100%）
        BigDecimal useratio = BigDecimal.valueOf(100);
        stockEntry.set("useratio", useratio);
        // 用量分子
        BigDecimal qtynumerator = scrapstock.getBigDecimal("extqtynumerator");
        stockEntry.set("qtynumerator", qtynumerator);
        // 用量分母
        BigDecimal qtydenominator = scrapstock.getBigDecimal("extqtydenominator");
        stockEntry.set("qtydenominator", qtydenominator);
        // 固定损耗
        BigDecimal fixscrap = BigDecimal.ZERO;
        stockEntry.set("fixscrap", fixscrap);
        // 损耗率
        BigDecimal scraprate = BigDecimal.ZERO;
        stockEntry.set("scraprate", scraprate);
        // 设置数量计算标准用量、需求量
        // 基础单位
        DynamicObject unit = scrapstock.getDynamicObject("extmaterialunitid");
        // 订单数量
        BigDecimal orderQty = stockBill.getBigDecimal("baseqty");
        // 计算标准用量
        BigDecimal standQty = MPDMMftGenStocksUtils.calculateStandQty(unit, qtytype,
            useratio.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP), orderQty, qtynumerator, qtydenominator);
        stockEntry.set("standqty", standQty);
        // 计算需求量
        BigDecimal demandqty =
            MPDMMftGenStocksUtils.calculateDemadQty(unit, isconsiderloss, standQty, scraprate, fixscrap, wastagerateformula);
        stockEntry.set("demandqty", demandqty);
        // 可负发料时超发数量=需求数量
        BigDecimal actissueqty = BigDecimal.ZERO;
        if (iscannegative) {
            actissueqty = demandqty;
        }
        stockEntry.set("actissueqty", actissueqty);
        // 未领用量
        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
        //供料模式
        stockEntry.set("supplymode", scrapstock.get("extsupplymode"));
        // 供应商
        stockEntry.set("supplierid", scrapstock.get("extsupplierid"));
        // 供料组织
        stockEntry.set("supplyorgid", scrapstock.get("extsupplyorgid"));
        // 设置位置
        DynamicObject location = mftmaterial.getDynamicObject("location");
        stockEntry.set("location", location);
        // 从物料生产信息复制过来
        boolean isstockallot = mftmaterial.getBoolean("isstockallot");
        stockEntry.set("isstockallot", isstockallot);
        stockEntry.set("outorgunitid", mftmaterial.get("outstorageunit"));
        stockEntry.set("outwarehouseid", mftmaterial.get("outwarehouse"));
        stockEntry.set("outlocation", mftmaterial.get("outwarelocation"));
        // 倒冲
        String isbackflush = mftmaterial.getString("isbackflush");
        // Unlike return entries, the material's backflush flag is kept as set here, so
        // backflushtime stays consistent with it.
        stockEntry.set("isbackflush", isbackflush);
        stockEntry.set("isbulkmaterial", mftmaterial.get("isbulkmaterial"));
        String backflushtime = "";
        if ("B".equals(isbackflush)) {
            backflushtime = transactiontype.getString("backflushtime");
        }
        stockEntry.set("backflushtime", backflushtime);
        stockEntry.set("iskeypart", mftmaterial.get("iskeypart"));
        String overissuecontrl = "B";
        if (!mftmaterial.getBoolean("isquotacontrol")) {
            overissuecontrl = "A";
        }
        stockEntry.set("overissuecontrl", overissuecontrl);
        stockEntry.set("issinhighlimit", BigDecimal.ZERO);
        // 超发量=需求量
        stockEntry.set("extraratioqty", demandqty);
        stockEntry.set("issinlowlimit", BigDecimal.ZERO);
        // 限额领料不足量
        stockEntry.set("lackraitioqty", demandqty);
        // 非主替代
        stockEntry.set("ismainreplace", false);
        // 设置在制量
        stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
        // 子项物料属性
        stockEntry.set("childauxpropertyid", scrapstock.get("extauxpropertyid"));
        // 子项物料配置属性
        stockEntry.set("entryconfiguredcode", scrapstock.get("extconfiguredcode"));
        // 可用量
        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
        // 设置发料模式
        stockEntry.set("issuemode", "A");
        // Issue mode is fixed to "A" for feed entries just above, and the entry is marked as
        // created from a split-restructure document row.
        stockEntry.set("srcsegresentry", true);
    }

    /**
     * 生成ID
     *
     * @param tableName 物理表名
     * @param size      生成条数
     * @return ids
     */
    private long[] genIds(String tableName, int size) {
        // Returns size new long ids from the platform generator for the given table alias; they
        // become the primary keys of the new stock entries.
        return DB.genLongIds(tableName, size);
    }

}
