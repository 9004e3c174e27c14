/*
 * Writes BOTP link records that are missing for pairs of source and target bills and entries.
 * fixBotpLink drops links that have no rows, then fills the bill tracker in the sys database and
 * each link's tc table, and then either the entry link table or the head link table. Each fix
 * method first loads the existing records through its getExist helper as a set of keys made by
 * joining ids as text. It then inserts only rows whose key is not in that set, so the key built
 * for an insert must use the same ids in the same order as the key read back. Link tables are
 * grouped by table name, and each link's batch runs on that link's route.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.MultiDBWriteHandler;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.util.CollectionUtils;

public class SimpleBotpLinkFixUtils {

    /**
     * With fixEntry true the entry link table is filled, otherwise the head link table; the
     * tracker and tc tables are written in both cases. Null or empty input writes nothing.
     */
    public static void fixBotpLink(List<BotpLink> botpLinkTemp, boolean fixEntry) {
        if (CollectionUtils.isNotEmpty(botpLinkTemp)) {
            // The helpers below stream over getEntryLinkRows directly, so links with null or empty
            // rows are removed here before any of them runs.
            List<BotpLink> botpLinks = botpLinkTemp.stream()
                .filter(botpLink -> CollectionUtils.isNotEmpty(
                    botpLink.getEntryLinkRows())).collect(Collectors.toList());
            if (botpLinks.size() > 0) {
                fixBillTrack(botpLinks);
                fixTc(botpLinks);
                if (fixEntry) {
                    fixEntryLk(botpLinks);
                } else {
                    fixHeadLk(botpLinks);
                }
            }
        }

    }

    /**
     * Inserts one tracker row per distinct combination of target bill, source bill, target bill
     * table and source bill table that is not already stored.
     */
    private static void fixBillTrack(List<BotpLink> botpLinks) {
        Set<String> uniqueStr = getExistTrackerBotpLink(botpLinks);
        String insertSql =
            "insert into t_botp_billtracker (fid,ftbillid,fsbillid,fttableid,fstableid) values (?,?,?,?,?)";
        List<Object[]> paramList = new ArrayList<>();
        Set<String> uniqueKey = new HashSet<>(botpLinks.size());
        for (BotpLink botpLink : botpLinks) {
            long tBillTableId = botpLink.gettBillTableId();
            long sBillTableId = botpLink.getsBillTableId();
            for (BotpLinkRow billLinkRow : botpLink.getEntryLinkRows()) {
                if (Objects.nonNull(billLinkRow)) {
                    long tBillId = billLinkRow.getTbillId();
                    long sBillId = billLinkRow.getSbillId();
                    // The four ids are joined as decimal text with no separator, in the same order
                    // getExistTrackerBotpLink reads its columns. The leading "" makes this string
                    // concatenation rather than long addition: for target 12, source 34 and tables
                    // 5 and 6 it gives "123456", not 57.
                    String key = tBillId + "" + sBillId + tBillTableId + sBillTableId;
                    if (!uniqueStr.contains(key)) {
                        // uniqueKey stops repeats within this call, so two entry rows of the same
                        // bill pair give a single insert.
                        if (uniqueKey.add(key)) {
                            paramList.add(new Object[]{DB.genLongId("t_botp_billtracker"),
                                    tBillId, sBillId, tBillTableId, sBillTableId});
                        }
                    }
                }
            }
        }
        // The batch is sent only when there is at least one new row.
        if (paramList.size() > 0) {
            // 写到sys数据库
            MultiDBWriteHandler.execute(() -> DB.executeBatch(DBRoute.of("sys"), insertSql, paramList));
        }
    }

    /**
     * 修复分录关系
     *
     * @param botpLinks
     */
    private static void fixEntryLk(List<BotpLink> botpLinks) {
        // Existing keys are fetched once for every entry link table before any insert is made.
        Set<String> uniqueStr = getExistEntryLkBoptLink(botpLinks);
        Map<String, List<BotpLink>> entryLkGroup =
                botpLinks.stream().collect(Collectors.groupingBy(BotpLink::gettEntryLkTableName));
        for (Entry<String, List<BotpLink>> entryLkSet : entryLkGroup.entrySet()) {
            String entryLkTableName = entryLkSet.getKey(); // 分录关联关系表
            List<BotpLink> botpLinkGroup = entryLkSet.getValue();
            // The target key column name comes from the group's first link, so every link sharing
            // an entry link table is expected to use the same column name.
            String entryPkName = botpLinkGroup.get(0).gettEntryPkName();
            // Only table and column names are formatted into the SQL text; the values are bound in
            // this order: target entry id, new fpkid, source bill id, source entry table id,
            // source entry id, seq.
            String insertSql = String
                    .format("insert into %s (%s,fpkid,fsbillid,fstableid,fsid,fseq) values (?,?,?,?,?,?)", entryLkTableName,
                            entryPkName); // 插入分录关联关系表
            for (BotpLink botpLink : botpLinkGroup) {
                // A new batch is built for each link because each link carries its own route key.
                List<Object[]> paramList = new ArrayList<>();
                String routeKey = botpLink.gettRouteKey();
                long sEntryTableId = botpLink.getsEntryTableId();
                List<BotpLinkRow> entryLinkRows = botpLink.getEntryLinkRows();
                if (entryLinkRows != null) {
                    for (BotpLinkRow entryLinkRow : entryLinkRows) {
                        long tid = entryLinkRow.getTid();
                        long sBillId = entryLinkRow.getSbillId();
                        long sid = entryLinkRow.getSid();
                        int seq = entryLinkRow.getSeq();
                        // Key order is target entry id, source bill id, source entry table id,
                        // source entry id, matching the columns joined in getExistEntryLkBoptLink.
                        String key = tid + "" + sBillId + sEntryTableId + sid;
                        if (!uniqueStr.contains(key)) {
                            paramList.add(
                                new Object[]{tid, DB.genLongId(entryLkTableName), sBillId, sEntryTableId, sid, seq});
                        }
                    }
                }
                if (paramList.size() > 0) {
                    DB.executeBatch(DBRoute.of(routeKey),
                            insertSql, paramList);
                }
            }
        }
    }

    /**
     * Adds one row per entry pair to each link's tc table. The fid is newly generated, and the
     * other six columns hold the source and target bill, entry table and entry ids.
     */
    private static void fixTc(List<BotpLink> botpLinks) {
        Set<String> uniqueStr = getExistTcBoptLink(botpLinks);
        Map<String, List<BotpLink>> tcTableGroup =
                botpLinks.stream().collect(Collectors.groupingBy(BotpLink::getTcTableName));
        for (Entry<String, List<BotpLink>> tcLkSet : tcTableGroup.entrySet()) {
            String tcTableName = tcLkSet.getKey();
            List<BotpLink> botpLinkGroup = tcLkSet.getValue();
            String insertSql = String
                    .format("insert into %s (fid,fsbillid,fstableid,fsid,ftbillid,fttableid,ftid) values (?,?,?,?,?,?,?)",
                            tcTableName); // 插入关联关系表
            for (BotpLink botpLink : botpLinkGroup) {
                List<Object[]> paramList = new ArrayList<>();
                String routeKey = botpLink.gettRouteKey();
                long tEntryTableId = botpLink.gettEntryTableId();
                long sEntryTableId = botpLink.getsEntryTableId();
                List<BotpLinkRow> entryLinkRows = botpLink.getEntryLinkRows();
                if (entryLinkRows != null) {
                    for (BotpLinkRow entryLinkRow : entryLinkRows) {
                        long tBillId = entryLinkRow.getTbillId();
                        long tid = entryLinkRow.getTid();
                        long sBillId = entryLinkRow.getSbillId();
                        long sid = entryLinkRow.getSid();
                        // Six ids in the order getExistTcBoptLink joins its columns: target bill,
                        // source bill, target entry table, source entry table, target entry,
                        // source entry.
                        String key = tBillId + "" + sBillId + tEntryTableId + sEntryTableId + tid + sid;
                        if (!uniqueStr.contains(key)) {
                            paramList.add(
                                    new Object[]{DB.genLongId(tcTableName), sBillId, sEntryTableId, sid, tBillId,
                                            tEntryTableId, tid});
                        }
                    }
                }
                if (paramList.size() > 0) {
                    DB.executeBatch(DBRoute.of(routeKey),
                            insertSql, paramList);
                }
            }
        }
    }

    /**
     * 修复单头关系
     *
     * @param botpLinks
     */
    private static void fixHeadLk(List<BotpLink> botpLinks) {
        // Follows the same pattern as fixEntryLk, but keys on the target bill's key column and
        // records the source bill table id as fstableid.
        Set<String> uniqueStr = getExistHeadLkBoptLink(botpLinks);
        Map<String, List<BotpLink>> headLkGroup =
            botpLinks.stream().collect(Collectors.groupingBy(BotpLink::gettHeadLkTableName));
        for (Entry<String, List<BotpLink>> headLkSet : headLkGroup.entrySet()) {
            String headLkTableName = headLkSet.getKey();
            List<BotpLink> botpLinkGroup = headLkSet.getValue();
            // The key column name of the target bill is taken from the group's first link, for the
            // whole head link table.
            String headPkName = botpLinkGroup.get(0).gettBillPkFieldName();
            String insertSql = String
                .format("insert into %s (%s,fpkid,fsbillid,fstableid,fsid,fseq) values (?,?,?,?,?,?)", headLkTableName,
                    headPkName);
            for (BotpLink botpLink : botpLinkGroup) {
                List<Object[]> paramList = new ArrayList<>();
                String routeKey = botpLink.gettRouteKey();
                long sBillTableId = botpLink.getsBillTableId();
                for (BotpLinkRow botpLinkRow : botpLink.getEntryLinkRows()) {
                    if (Objects.nonNull(botpLinkRow)) {
                        long tid = botpLinkRow.getTid();
                        long sBillId = botpLinkRow.getSbillId();
                        long sid = botpLinkRow.getSid();
                        String key = tid + "" + sBillId + sBillTableId + sid;
                        if (!uniqueStr.contains(key)) {
                            // fseq is always written as 1 for head link rows.
                            paramList.add(new Object[]{tid, DB.genLongId(headLkTableName), sBillId,
                                sBillTableId, sid, 1});
                        }
                    }
                }

                if (paramList.size() > 0) {
                    DB.executeBatch(DBRoute.of(routeKey),
                            insertSql, paramList);
                }
            }
        }
    }

    /**
     * Collects every row's target and source bill ids into two separate IN lists and reads the
     * matching tracker rows from sys. Because the two filters are independent, the set can also
     * hold keys for pairs outside the input, which only adds extra entries to the lookup.
     */
    private static Set<String> getExistTrackerBotpLink(List<BotpLink> botpLinks) {
        List<BotpLinkRow> headRows =
            botpLinks.stream().flatMap(link -> link.getEntryLinkRows().stream()).collect(Collectors.toList());
        List<Object> tBillIds = headRows.stream().map(BotpLinkRow::getTbillId).collect(Collectors.toList());
        List<Object> sBillIds = headRows.stream().map(BotpLinkRow::getSbillId).collect(Collectors.toList());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftbillid,fsbillid,fttableid,fstableid from t_botp_billtracker where ");
        sqlBuilder.appendIn(" ftbillid", tBillIds);
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn(" fsbillid", sBillIds);
        Set<String> uniqueStr = new HashSet<>();
        DB.query(DBRoute.of("sys"), sqlBuilder,rs -> {
            while (rs.next()) {
                // The columns are joined in the same order as the key built in fixBillTrack, so a
                // stored row and a new row produce equal strings.
                uniqueStr.add(rs.getString("ftbillid") + rs.getString("fsbillid") + rs.getString("fttableid") + rs
                    .getString("fstableid"));
            }
            // The callback's return value is unused; the results are collected in the captured set
            // instead.
            return null;
        });
        return uniqueStr;

    }

    /**
     * Runs one query per tc table on the route of that group's first link and gathers the keys
     * from all groups into a single set.
     */
    private static Set<String> getExistTcBoptLink(List<BotpLink> botpLinks) {
        Set<String> tcUniqueStr = new HashSet<>();
        Map<String, List<BotpLink>> tcGroup =
                botpLinks.stream().collect(Collectors.groupingBy(BotpLink::getTcTableName));
        for (Entry<String, List<BotpLink>> headLkSet : tcGroup.entrySet()) {
            List<BotpLink> tcBotpLinks = headLkSet.getValue();
            // The list capacity is sized by the number of links, while one id is added per row, so
            // the lists simply grow as needed.
            List<Object> tBillIds = new ArrayList<>(tcBotpLinks.size());
            List<Object> sBillIds = new ArrayList<>(tcBotpLinks.size());
            for (BotpLink tcBotpLink : tcBotpLinks) {
                if (tcBotpLink.getEntryLinkRows() != null) {
                    for (BotpLinkRow entryRow : tcBotpLink.getEntryLinkRows()) {
                        tBillIds.add(entryRow.getTbillId());
                        sBillIds.add(entryRow.getSbillId());
                    }
                }
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select ftbillid,fsbillid,fttableid,fstableid,ftid,fsid from ");
            sqlBuilder.append(tcBotpLinks.get(0).getTcTableName());
            sqlBuilder.append(" where ");
            sqlBuilder.appendIn(" ftbillid", tBillIds);
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fsbillid", sBillIds);
            DB.query(DBRoute.of(tcBotpLinks.get(0).gettRouteKey()), sqlBuilder,rs -> {
                    while (rs.next()) {
                            // Key order is target bill, source bill, target entry table, source
                            // entry table, target entry, source entry, as built in fixTc.
                            tcUniqueStr.add(
                                    rs.getString("ftbillid") + rs.getString("fsbillid") + rs.getString("fttableid") + rs
                                            .getString("fstableid") + rs.getString("ftid") + rs.getString("fsid"));
                    }
                return null;
            });
        }
        return tcUniqueStr;
    }

    /**
     * For each entry link table, filters on the target entry ids in the table's key column and on
     * the source bill ids.
     */
    private static Set<String> getExistEntryLkBoptLink(List<BotpLink> botpLinks) {
        Set<String> lkUniqueStr = new HashSet<>();
        Map<String, List<BotpLink>> entryLkGroup =
                botpLinks.stream().collect(Collectors.groupingBy(BotpLink::gettEntryLkTableName));
        for (Entry<String, List<BotpLink>> entryLKSet : entryLkGroup.entrySet()) {
            List<BotpLink> entryLKs = entryLKSet.getValue();
            List<Object> tids = new ArrayList<>(entryLKs.size());
            List<Object> sBillIds = new ArrayList<>(entryLKs.size());
            for (BotpLink entryLK : entryLKs) {
                if (entryLK.getEntryLinkRows() != null) {
                    for (BotpLinkRow entryRow : entryLK.getEntryLinkRows()) {
                        tids.add(entryRow.getTid());
                        sBillIds.add(entryRow.getSbillId());
                    }
                }
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select ");
            sqlBuilder.append(entryLKs.get(0).gettEntryPkName() + ",");
            sqlBuilder.append("fsbillid,fstableid,fsid from ");
            sqlBuilder.append(entryLKs.get(0).gettEntryLkTableName());
            sqlBuilder.append(" where ");
            sqlBuilder.appendIn(entryLKs.get(0).gettEntryPkName(), tids);
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fsbillid", sBillIds);
            // The same query is sent to every distinct route in the group, because links sharing a
            // table name can still route to different databases.
            for (String routeKey : entryLKs.stream().map(BotpLink::gettRouteKey).collect(Collectors.toSet())) {
                DB.query(DBRoute.of(routeKey), sqlBuilder,rs -> {
                        while (rs.next()) {
                            // The key column is read by the name from the group's first link,
                            // matching the column selected above.
                            lkUniqueStr.add(rs.getString(entryLKs.get(0).gettEntryPkName()) + rs.getString("fsbillid")
                                    + rs.getString("fstableid") + rs.getString("fsid"));
                        }

                    return null;
                });
            }
        }
        return lkUniqueStr;
    }

    /**
     * For each head link table, filters on the target ids in the target bill's key column and on
     * the source bill ids, then queries on the first link's route.
     */
    private static Set<String> getExistHeadLkBoptLink(List<BotpLink> botpLinks) {
        Set<String> lkUniqueStr = new HashSet<>();
        Map<String, List<BotpLink>> headGroup =
                botpLinks.stream().collect(Collectors.groupingBy(BotpLink::gettHeadLkTableName));
        for (Entry<String, List<BotpLink>> headLKSet : headGroup.entrySet()) {
            List<BotpLink> links = headLKSet.getValue();
            List<BotpLinkRow> headRows =
                    links.stream().flatMap(link -> link.getEntryLinkRows().stream()).collect(Collectors.toList());
            List<Object> tIds = headRows.stream().map(BotpLinkRow::getTid).collect(Collectors.toList());
            List<Object> sBillIds = headRows.stream().map(BotpLinkRow::getSbillId).collect(Collectors.toList());
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select ");
            sqlBuilder.append(links.get(0).gettBillPkFieldName() + ",");
            sqlBuilder.append("fsbillid,fstableid,fsid from  ");
            sqlBuilder.append(links.get(0).gettHeadLkTableName());
            sqlBuilder.append(" where ");
            sqlBuilder.appendIn(links.get(0).gettBillPkFieldName(), tIds);
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fsbillid", sBillIds);
            DB.query(DBRoute.of(links.get(0).gettRouteKey()), sqlBuilder,rs -> {
                    while (rs.next()) {
                        // Key order is target id, source bill, source table, source entry,
                        // matching the key built in fixHeadLk.
                        lkUniqueStr.add(rs.getString(links.get(0).gettBillPkFieldName()) + rs.getString("fsbillid")
                                + rs.getString("fstableid") + rs.getString("fsid"));
                    }

                return null;
            });
        }
        return lkUniqueStr;
    }
}
