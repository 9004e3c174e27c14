/*
 * Rolls back the bills downstream of given bills by walking their link tree and acting from the
 * deepest level up. dealBillLinkFromLow builds the tree levels, the ancestor lists and the set of
 * ids to skip, then calls a callback for each group of same-type bills at a level.
 * deleteAllDownLink supplies a callback that reads each bill's status and deletes it, first
 * unsubmitting or unauditing it when needed. Failed ids flow back from the callback so that, in
 * break mode, their ancestors are left untouched. Error messages from the platform operations are
 * gathered into one string.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.OperateUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BotpLinkBillDealHelper {
    /**
     * Returns an empty string at once when isEmpty finds no non-null, non-zero id. Otherwise the
     * result is the concatenated error messages of every failed rollback operation, and it is
     * empty when all succeed.
     */
    public static String deleteAllDownLink(boolean dealTop, boolean breakMode, String entityNumber, Long[] billIds,
        List<String> excludeEntityNumbers, Map<String, String> opParams) {
        if (isEmpty(billIds)) {
            return "";
        }
        // These four flags skip warnings, interaction, permission checks and validation for every
        // operation below. Entries in opParams are applied afterwards, so they can override the
        // same keys.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        if (opParams != null)
            opParams.forEach((key, value) -> operateOption.setVariableValue(key, value));
        StringBuilder rollbackResult = new StringBuilder();
        dealBillLinkFromLow(dealTop, breakMode, entityNumber, billIds,
            (SameLevelGroupBill saveLevelDownLinkNodes) -> {
                List<Object> rollbackFailBillIds = new ArrayList<>(8);
                // 跳过排除的单据类型
                if (excludeEntityNumbers != null
                    && excludeEntityNumbers.contains(saveLevelDownLinkNodes.getEntityNumber())) {
                    // An excluded type yields an empty failure list, so its bills never block
                    // their ancestors.
                    return rollbackFailBillIds;
                }
                // Only id and billstatus are read; the status decides which of the three rollback
                // helpers acts on each bill.
                DynamicObjectCollection childrens =
                    QueryServiceHelper.query(saveLevelDownLinkNodes.getEntityNumber(), "id,billstatus",
                        new QFilter[] {new QFilter("id", "in", saveLevelDownLinkNodes.getBillIds())});
                if (Objects.nonNull(childrens)) {

                    // Each helper filters on its own status, and all statuses were read before any
                    // call, so each bill goes through one helper only. Status A bills are deleted,
                    // B bills are unsubmitted then deleted, and C bills are unaudited then
                    // deleted.
                    rollbackAStatusBill(saveLevelDownLinkNodes.getEntityNumber(), childrens, operateOption,
                            rollbackResult, rollbackFailBillIds);
                    rollbackBStatusBill(saveLevelDownLinkNodes.getEntityNumber(), childrens, operateOption, rollbackResult, rollbackFailBillIds);
                    rollbackCStatusBill(saveLevelDownLinkNodes.getEntityNumber(), childrens, operateOption, rollbackResult, rollbackFailBillIds);
                }
                return rollbackFailBillIds;
            });
        return rollbackResult.toString();
    }

    /**
     * The consumer receives one group per main table id per level, deepest level first, and
     * returns the ids it failed on.
     */
    public static void dealBillLinkFromLow(boolean dealTop, boolean breakMode, String entityNumber, Long[] billIds,
            Function<SameLevelGroupBill, List<Object>> consumer) {
        // 剔除空的单据id
        billIds = Arrays.stream(billIds).filter(Objects::nonNull).toArray(Long[]::new);

        // The result is keyed by root bill id; each node's getTNodes holds its direct downstream
        // nodes.
        Map<Long, BFRowLinkDownNode> nodes =
                BFTrackerServiceHelper.loadBillLinkDownNodes(entityNumber, billIds, false);
        // With no downstream links, dealTop lets the given bills themselves become roots so the
        // consumer still sees them; otherwise nothing is processed.
        if (nodes.isEmpty() && !buildTop(nodes, dealTop, entityNumber, billIds)) {
            return;
        }
        Queue<BFRowLinkDownNode> queue = new LinkedList<>();
        // 存储每个节点的层级
        Map<BFRowLinkDownNode, Integer> nodeLevelMap = new HashMap<>();
        // 按层级存储节点
        Map<Integer, List<BFRowLinkDownNode>> levelNodes = new HashMap<>();
        // 存储单据id的所有上级单据id
        Map<Long, List<Long>> billIdParents = new HashMap<>();
        // 存储单据id的直接上级单据id
        Map<Long, Long> billIdDirectParent = new HashMap<>();
        // 存储单据id的全部直接上级单据id
        Map<Long, List<Long>> billIdDirectParents = new HashMap<>();
        List<Object> noDealBillIds = new ArrayList<>();

        // 初始化根节点层级为0
        nodes.values().forEach(rootNode -> {
            queue.offer(rootNode);
            nodeLevelMap.put(rootNode, 0);
            levelNodes.computeIfAbsent(0, k -> new ArrayList<>())
                    .add(rootNode);
            billIdParents.computeIfAbsent(rootNode.getRowId().getBillId(), k -> new ArrayList<>());
        });
        while (!queue.isEmpty()) {
            BFRowLinkDownNode current = queue.poll();
            // 当前节点的层级
            int currentLevel = nodeLevelMap.get(current);
            // 遍历当前节点的所有 BFRowLinkDownNode 类型的分支
            for (BFRowLinkDownNode child : current.getTNodes().values()) {
                // 将子节点加入队列
                queue.offer(child);
                // 子节点的层级为当前节点层级 + 1
                int childLevel = currentLevel + 1;
                nodeLevelMap.put(child, childLevel);
                // 将子节点添加到对应层级的列表中
                levelNodes.computeIfAbsent(childLevel, k -> new ArrayList<>())
                        .add(child);
                // billIdDirectParent keeps only the last parent seen for a bill, while
                // billIdDirectParents keeps every one, repeats included.
                billIdDirectParent.put(child.getRowId().getBillId(), current.getRowId().getBillId());
                billIdDirectParents.computeIfAbsent(child.getRowId().getBillId(), k -> new ArrayList<>())
                        .add(current.getRowId().getBillId());
            }
        }
        // Both fill billIdParents for every child bill id; buildAllParents runs second, so its
        // lists are the ones left for children.
        buildParents(billIdDirectParent, billIdParents);
        buildAllParents(billIdDirectParents, billIdParents);
        // 找到最大层级
        int maxLevel = Collections.max(levelNodes.keySet());
        // 决定从哪个层级开始处理
        int topLevel = dealTop ? 0 : 1;
        // 从最大层级到顶层逐层处理
        for (int level = maxLevel; level >= topLevel; level--) {
            // Going deepest first means every downstream bill is handled before the bill it came
            // from.
            List<BFRowLinkDownNode> nodesInLevel = levelNodes.getOrDefault(level, new ArrayList<>());
            // 同一层级按主表分组处理
            Map<Long, SameLevelGroupBill> groupByMainTableId = new HashMap<>();
            for (BFRowLinkDownNode node : nodesInLevel) {
                Long mainTableId = node.getRowId()
                        .getMainTableId();
                // Grouping by main table id gives one consumer call per bill type at each level.
                groupByMainTableId.computeIfAbsent(mainTableId, k -> new SameLevelGroupBill())
                        .add(node);
            }
            for (SameLevelGroupBill nodesToProcess : groupByMainTableId.values()) {
                if (breakMode) {
                    // Removing ids here drops any bill whose descendant failed at a deeper level.
                    nodesToProcess.getBillIds().removeIf(noDealBillIds::contains);
                }
                if (nodesToProcess.getBillIds().isEmpty()) {
                    continue;
                }
                List<Object> failBillIds = consumer.apply(nodesToProcess);
                // Example: in a chain A to B to C where C fails at level 2, this adds C, B and A,
                // so B is skipped at level 1 and A at level 0. The cast means the consumer must
                // return Long ids.
                for (Object failBillId : failBillIds) {
                    noDealBillIds.add(failBillId);
                    if (billIdParents.containsKey((Long) failBillId))
                        noDealBillIds.addAll(billIdParents.get((Long) failBillId));
                }
            }
        }
    }

    /**
     * For each child, walks its single recorded parent chain upward, nearest first. If C's parent
     * is B and B's parent is A, C gets [B, A].
     */
    private static void buildParents(Map<Long, Long> billIdDirectParent, Map<Long, List<Long>> billIdParents) {
        for (Map.Entry<Long, Long> entry : billIdDirectParent.entrySet()) {
            Long node = entry.getKey();
            Long parent = entry.getValue();
            List<Long> parentIds = new ArrayList<>();
            Long current = parent;
            while (current != null) {
                parentIds.add(current);
                current = billIdDirectParent.get(current);
            }
            billIdParents.put(node, parentIds);
        }
    }

    /**
     * Collects every ancestor of each child over all of its direct parents, nearest first.
     */
    private static void buildAllParents(Map<Long, List<Long>> billIdDirectParents,
        Map<Long, List<Long>> billIdParents) {
        // The contains check drops ids already collected and stops the walk on repeats. Example: D
        // with parents B and C, both having parent A, gets [B, C, A]. Bills that appear only as
        // roots get no entry here.
        for (Map.Entry<Long, List<Long>> entry : billIdDirectParents.entrySet()) {
            List<Long> parentIds = new ArrayList<>();
            Queue<Long> pending = new LinkedList<>(entry.getValue());
            while (!pending.isEmpty()) {
                Long current = pending.poll();
                if (!parentIds.contains(current)) {
                    parentIds.add(current);
                    pending.addAll(billIdDirectParents.getOrDefault(current, Collections.emptyList()));
                }
            }
            billIdParents.put(entry.getKey(), parentIds);
        }
    }

    /**
     * Returns true only when at least one node was added. It is false without dealTop, without a
     * main table define, or when the id array is empty.
     */
    private static boolean buildTop(Map<Long, BFRowLinkDownNode> nodes, boolean dealTop,
        String entityNumber, Long[] billIds) {
        boolean buildTop = false;
        if (nodes.isEmpty() && dealTop) {
            TableDefine mainTableDefine = EntityMetadataCache.loadMainTableDefine(entityNumber);
            if (mainTableDefine != null) {
                Long mainTableId = mainTableDefine.getTableId();
                for (Long billId : billIds) {
                    // A bill with no links is modelled as a row whose two table ids are both the
                    // main table id and whose bill and row ids are both the bill id.
                    BFRowId rowId = new BFRowId(mainTableId, billId, mainTableId, billId);
                    BFRowLinkDownNode node = new BFRowLinkDownNode(rowId);
                    nodes.put(billId, node);
                    buildTop = true;
                }
            }
        }
        return buildTop;
    }

    /**
     * Unaudits status C bills, then deletes those that unaudited. Bills that fail either step are
     * added to failIds, and each failing result's messages are appended to rollbackResult.
     */
    private static void rollbackCStatusBill(String entityNumber, DynamicObjectCollection childrens, OperateOption operateOption, StringBuilder rollbackResult, List<Object> failIds) {
        List<Object> cStatusSubIds = childrens.stream().filter(k->"C".equals(k.getString("billstatus"))).<Object>map(k -> k.getLong("id")).collect(Collectors.toList());
        if (!cStatusSubIds.isEmpty()) {
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("unaudit",
                            entityNumber, cStatusSubIds.toArray(), operateOption);
            if (!operationResult.isSuccess()) {
                rollbackResult.append(OperateUtil.getErrMsg(operationResult));
                // Failures are the requested ids missing from the success list, computed only when
                // the result reports failure.
                List<Long> cFailId = cStatusSubIds.stream().filter(k -> !operationResult.getSuccessPkIds().contains(k)).map(k -> (Long) k).collect(Collectors.toList());
                failIds.addAll(cFailId);
            }
            // Delete still runs for whatever did succeed, even when part of the unaudit failed.
            if (!operationResult.getSuccessPkIds().isEmpty()) {
                List<Object> firstSuccessIds = operationResult.getSuccessPkIds();
                OperationResult secondResult =
                        OperationServiceHelper.executeOperate("delete",
                                entityNumber, firstSuccessIds.toArray(), operateOption);
                if (!secondResult.isSuccess()) {
                    rollbackResult.append(OperateUtil.getErrMsg(secondResult));
                    List<Long> secondFailId = firstSuccessIds.stream().filter(k -> !secondResult.getSuccessPkIds().contains(k)).map(k -> (Long) k).collect(Collectors.toList());
                    failIds.addAll(secondFailId);
                }
            }
        }
    }

    /**
     * Same two-step flow as the C helper, with unsubmit in place of unaudit, for status B bills.
     */
    private static void rollbackBStatusBill(String entityNumber, DynamicObjectCollection childrens, OperateOption operateOption, StringBuilder rollbackResult, List<Object> failIds) {
        List<Object> bStatusSubIds = childrens.stream().filter(k->"B".equals(k.getString("billstatus"))).<Object>map(k -> k.getLong("id")).collect(Collectors.toList());
        if (!bStatusSubIds.isEmpty()) {
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("unsubmit",
                            entityNumber, bStatusSubIds.toArray(), operateOption);
            if (!operationResult.isSuccess()) {
                rollbackResult.append(OperateUtil.getErrMsg(operationResult));
                List<Long> bFailId = bStatusSubIds.stream().filter(k -> !operationResult.getSuccessPkIds().contains(k)).map(k -> (Long) k).collect(Collectors.toList());
                failIds.addAll(bFailId);
            }
            if (!operationResult.getSuccessPkIds().isEmpty()) {
                List<Object> firstSuccessIds = operationResult.getSuccessPkIds();
                OperationResult secondResult =
                        OperationServiceHelper.executeOperate("delete",
                                entityNumber, firstSuccessIds.toArray(), operateOption);
                if (!secondResult.isSuccess()) {
                    rollbackResult.append(OperateUtil.getErrMsg(secondResult));
                    List<Long> secondFailId = firstSuccessIds.stream().filter(k -> !secondResult.getSuccessPkIds().contains(k)).map(k -> (Long) k).collect(Collectors.toList());
                    failIds.addAll(secondFailId);
                }
            }
        }
    }

    /**
     * Status A bills need no reversal step and are deleted directly; ids missing from the success
     * list go to failIds.
     */
    private static void rollbackAStatusBill(String entityNumber, DynamicObjectCollection childrens, OperateOption operateOption, StringBuilder rollbackResult, List<Object> failIds) {
        List<Object> aStatusSubIds = childrens.stream().filter(k->"A".equals(k.getString("billstatus"))).<Object>map(k -> k.getLong("id")).collect(Collectors.toList());
        if (!aStatusSubIds.isEmpty()) {
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("delete",
                            entityNumber, aStatusSubIds.toArray(), operateOption);
            if (!operationResult.isSuccess()) {
                rollbackResult.append(OperateUtil.getErrMsg(operationResult));
                List<Long> aFailId = aStatusSubIds.stream().filter(k -> !operationResult.getSuccessPkIds().contains(k)).map(k -> (Long) k).collect(Collectors.toList());
                failIds.addAll(aFailId);
            }
        }
    }

    /**
     * Treats null, empty, and arrays holding only null or 0 as empty. For example, [null, 0L]
     * gives true and [0L, 5L] gives false.
     */
    public static boolean isEmpty(Long[] array) {
        if (array == null || array.length == 0) {
            return true;
        }
        for (Long element : array) {
            if (element != null && element != 0L) {
                return false;
            }
        }
        return true;
    }
}
