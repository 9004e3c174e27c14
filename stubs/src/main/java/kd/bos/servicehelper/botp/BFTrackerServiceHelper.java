// Stand-in for the platform's kd.bos.servicehelper.botp.BFTrackerServiceHelper: the links between source and target
// rows, kept in memory; ConvertServiceHelper.push (saving its targets) or the save of a pushed bill (from its rows' link
// entries) adds them, deleting a target bill removes its links.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;

public class BFTrackerServiceHelper {
    /** Each link: the target row and the source row it was made from. */
    private static final List<BFRow> LINKS = new ArrayList<>();

    /** Forgets all links (a new run of the host, with an empty store). */
    public static synchronized void reset() {
        LINKS.clear();
    }

    /** Records that the target row was made from the source row. */
    public static synchronized void addLink(BFRowId source, BFRowId target) {
        BFRow link = new BFRow(target, source);
        for (BFRow old : LINKS) {
            if (old.getId().equals(target) && old.getSId().equals(source)) {
                return;
            }
        }
        LINKS.add(link);
    }

    /** Records the links that a saved bill's rows carry in their link entries (<row key>_lk, billhead_lk for the header). */
    public static void addLinksOf(kd.bos.dataentity.entity.DynamicObject bill) {
        addLinksOf(bill, bill);
    }

    private static void addLinksOf(kd.bos.dataentity.entity.DynamicObject bill, kd.bos.dataentity.entity.DynamicObject row) {
        String entity = bill.getDynamicObjectType().getName();
        String lkKey = row == bill ? "billhead_lk" : row.getDynamicObjectType().getName() + "_lk";
        for (Map.Entry<String, Object> value : new ArrayList<>(row.getDataStorage().getValues().entrySet())) {
            if (!(value.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                continue;
            }
            for (kd.bos.dataentity.entity.DynamicObject child : (kd.bos.dataentity.entity.DynamicObjectCollection) value.getValue()) {
                if (!value.getKey().equals(lkKey)) {
                    addLinksOf(bill, child);
                    continue;
                }
                TableDefine sourceTable = TableDefine.of(child.getLong(lkKey + "_stableid"));
                if (sourceTable == null) {
                    continue;
                }
                long sourceMain = mainTable(sourceTable.getEntityNumber());
                long targetMain = mainTable(entity);
                long targetTable = row == bill ? targetMain : TableDefine.of(entity, row.getDynamicObjectType().getName()).getTableId();
                addLink(new BFRowId(sourceTable.getTableId(), child.getLong(lkKey + "_sid"), sourceMain, child.getLong(lkKey + "_sbillid")),
                        new BFRowId(targetTable, row.getLong("id"), targetMain, bill.getLong("id")));
            }
        }
    }

    /** Drops the links of deleted target bills. */
    public static synchronized void removeTargetBills(String entityNumber, Set<Long> billIds) {
        long mainTableId = TableDefine.of(entityNumber, null).getTableId();
        LINKS.removeIf(l -> l.getId().getMainTableId() == mainTableId && billIds.contains(l.getId().getBillId()));
    }

    private static synchronized List<BFRow> links() {
        return new ArrayList<>(LINKS);
    }

    private static long mainTable(String entityNumber) {
        return TableDefine.of(entityNumber, null).getTableId();
    }

    /** Source entity number → ids of the source bills of the given bills. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Set<Long> ids = new HashSet<>(Arrays.asList(billIds));
        long table = mainTable(entityNumber);
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        for (BFRow link : links()) {
            if (link.getId().getMainTableId() == table && ids.contains(link.getId().getBillId())) {
                String source = TableDefine.of(link.getSId().getMainTableId()).getEntityNumber();
                result.computeIfAbsent(source, k -> new HashSet<>()).add(link.getSId().getBillId());
            }
        }
        return result;
    }

    /** Target entity number → ids of the bills made from the given bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        for (Map.Entry<Long, List<BFRow>> entry : findDirtTargetBills(entityNumber, billIds).entrySet()) {
            for (BFRow row : entry.getValue()) {
                String target = TableDefine.of(row.getId().getMainTableId()).getEntityNumber();
                result.computeIfAbsent(target, k -> new HashSet<>()).add(row.getId().getBillId());
            }
        }
        return result;
    }

    /** Source bill id → the rows made directly from it. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        Set<Long> ids = new HashSet<>(Arrays.asList(billIds));
        long table = mainTable(entityNumber);
        Map<Long, List<BFRow>> result = new LinkedHashMap<>();
        for (BFRow link : links()) {
            if (link.getSId().getMainTableId() == table && ids.contains(link.getSId().getBillId())) {
                result.computeIfAbsent(link.getSId().getBillId(), k -> new ArrayList<>()).add(link);
            }
        }
        return result;
    }

    /** Whether rows were made from the given entry row. */
    public static boolean isPush(String entityNumber, String entryKey, Long entryId) {
        long table = TableDefine.of(entityNumber, entryKey).getTableId();
        for (BFRow link : links()) {
            if (link.getSId().getTableId() == table && link.getSId().getEntryId().equals(entryId)) {
                return true;
            }
        }
        return false;
    }

    /** One node for each row of the given bills that rows were made from, with the rows made from it, down the links. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, Long[] billIds, OperateOption option) {
        Set<Long> ids = new HashSet<>(Arrays.asList(billIds));
        long table = mainTable(entityNumber);
        Map<BFRowId, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (BFRow link : links()) {
            BFRowId source = link.getSId();
            if (source.getMainTableId() == table && ids.contains(source.getBillId()) && !nodes.containsKey(source)) {
                nodes.put(source, downNode(source, new HashSet<>()));
            }
        }
        return new ArrayList<>(nodes.values());
    }

    private static BFRowLinkDownNode downNode(BFRowId rowId, Set<BFRowId> seen) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(rowId);
        seen.add(rowId);
        for (BFRow link : links()) {
            if (link.getSId().equals(rowId) && !seen.contains(link.getId())) {
                node.getTNodes().put(link.getId(), downNode(link.getId(), seen));
            }
        }
        return node;
    }

    /** One node for each given row of the entry that was made from other rows, with its sources, up the links. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds,
            Long[] entryIds, OperateOption option) {
        Set<Long> bills = new HashSet<>(Arrays.asList(billIds));
        Set<Long> entries = new HashSet<>(Arrays.asList(entryIds));
        long table = TableDefine.of(entityNumber, entryKey).getTableId();
        Map<BFRowId, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        for (BFRow link : links()) {
            BFRowId target = link.getId();
            if (target.getTableId() == table && bills.contains(target.getBillId()) && entries.contains(target.getEntryId())
                    && !nodes.containsKey(target)) {
                nodes.put(target, upNode(target, new HashSet<>()));
            }
        }
        return new ArrayList<>(nodes.values());
    }

    private static BFRowLinkUpNode upNode(BFRowId rowId, Set<BFRowId> seen) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(rowId);
        seen.add(rowId);
        for (BFRow link : links()) {
            if (link.getId().equals(rowId) && !seen.contains(link.getSId())) {
                node.getSNodes().put(link.getSId(), upNode(link.getSId(), seen));
            }
        }
        return node;
    }

    /** Bill id → the bill's node, with the bills made from it, down the links (bill level). */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirt) {
        Map<Long, BFRowLinkDownNode> result = new LinkedHashMap<>();
        long table = mainTable(entityNumber);
        for (Long billId : billIds) {
            BFRowId rowId = new BFRowId(table, billId, table, billId);
            BFRowLinkDownNode node = billNode(rowId, new HashSet<>());
            if (!node.getTNodes().isEmpty()) {
                result.put(billId, node);
            }
        }
        return result;
    }

    private static BFRowLinkDownNode billNode(BFRowId billRow, Set<BFRowId> seen) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(billRow);
        seen.add(billRow);
        for (BFRow link : links()) {
            BFRowId s = link.getSId();
            BFRowId t = link.getId();
            if (s.getMainTableId().equals(billRow.getMainTableId()) && s.getBillId().equals(billRow.getBillId())) {
                BFRowId target = new BFRowId(t.getMainTableId(), t.getBillId(), t.getMainTableId(), t.getBillId());
                if (!seen.contains(target)) {
                    node.getTNodes().put(target, billNode(target, seen));
                }
            }
        }
        return node;
    }
}
