/*
 * Supports replacement updates on manufacturing BOMs and product formulas ("programe"). Raw SQL on
 * the "scm" route maps entry ids to their header ids and numbers. batchRequire takes
 * all-or-nothing "modify" mutex locks on those headers, and releaseLock frees them; bizType
 * selects the BOM or formula entity in both. Other helpers query entry rows with fixed field
 * lists, fill in blank replace group numbers per BOM and replace plan in one batch update, and
 * read the active replacement-advance init record. Locks taken by batchRequire stay held until the
 * caller passes the same id set and bizType to releaseLock.
 */
package kd.bd.mpdm.common.bombasedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.EntityUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

public class ReplaceUpdateBomUtils {

    /**
     * Route used by every raw SQL query and by the batch update in this class.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * Operation key shared by require and release, so a release only matches a lock taken with the
     * same key.
     */
    private static final String EDIT = "modify";
    /**
     * Entity names passed to QueryServiceHelper by queryBomEntryById and
     * queryProgrameGroupEntryById.
     */
    public static String ENTITY_BOMENTRY = "pdm_mftbomentry";
    public static String ENTITY_PROGRAMEGROUPENTRY = "fmm_programegroupentry";

    /**
     * 获取BOM 的编号
     */
    public static Map<Long, String> getBomIdMap(Set<Long> bomentryIdSet) {
        // Keyed by header fid, so several selected entries of one BOM collapse into a single
        // fid-to-number pair.
        Map<Long, String> bomMap = new HashMap<Long, String>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select distinct h.fid,h.fnumber from t_pdm_mftbomentry d ");
        sql.append(" inner join t_pdm_mftbom h on h.fid = d.fid ");
        sql.append(" where ");
        // Entry ids that match no row are simply absent from the result; the map holds only
        // headers that were found.
        sql.appendIn("d.fentryid", bomentryIdSet.toArray());
        try (DataSet ds = DB.queryDataSet(ReplaceUpdateBomUtils.class.getName() + "_getBomIds", scmDBRoute, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                bomMap.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }
        return bomMap;
    }

    /**
     * 获取产品配方编号
     *
     */
    public static Map<Long, String> getProgrameIdMap(Set<Long> programeEntryIdSet) {
        Map<Long, String> programeMap = new HashMap<Long, String>(16);
        SqlBuilder sql = new SqlBuilder();
        // Same pattern as getBomIdMap, but it resolves entry ids of t_fmm_assemblyentry to formula
        // headers in t_fmm_programme.
        sql.append(" select distinct h.fid,h.fnumber from t_fmm_assemblyentry d ");
        sql.append(" inner join t_fmm_programme h on h.fid = d.fid ");
        sql.append(" where ");
        sql.appendIn("d.fentryid", programeEntryIdSet.toArray());
        try (DataSet ds = DB.queryDataSet(ReplaceUpdateBomUtils.class.getName() + "_getProgrameIdMap", scmDBRoute, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                programeMap.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }
        return programeMap;
    }

    /**
     * 批量加锁
     */
    public static String batchRequire(Map<Long, String> bomMaps, Set<Long> lockSuccessfulIdSet) {
        // Defaults bizType to "A", which isBomRep treats as BOM, so the locks go on pdm_mftbom.
        return batchRequire(bomMaps, lockSuccessfulIdSet, "A");
    }

    private static boolean isBomRep(String bizType) {
        // Any other value, including null, selects the formula entity fmm_programe in both
        // batchRequire and releaseLock.
        return "bom".equals(bizType) || "A".equals(bizType);
    }

    /**
     * 批量加锁
     */
    public static String batchRequire(Map<Long, String> bomMaps, Set<Long> lockSuccessfulIdSet, String bizType) {
        // 加锁失败信息
        StringBuilder lockMsg = new StringBuilder();

        boolean isBomRep = isBomRep(bizType);
        String entity = "pdm_mftbom";
        if (!isBomRep) {
            entity = "fmm_programe";
        }
        for (Map.Entry<Long, String> entry : bomMaps.entrySet()) {
            Long key = entry.getKey();
            // The label names the record by number in BOM or formula wording; it is only returned
            // when that record's lock fails.
            String value = String
                .format(ResManager.loadKDString("BOM编号“%1$s”。", "ReplaceUpdateBomUtils_01", "bd-mpdm-common", new Object[0]), entry.getValue());
            if (!isBomRep) {
                value = String
                    .format(ResManager.loadKDString("产品配方编号“%1$s”。", "ReplaceUpdateBomUtils_02", "bd-mpdm-common", new Object[0]), entry.getValue());
            }
            // Failure text from require is appended to lockMsg, which is shared across the whole
            // loop.
            boolean mutex = MutexHelper.require(entity, key, EDIT, true, lockMsg);
            if (mutex) {
                lockSuccessfulIdSet.add(key);
            } else {
                // Rollback on the first failed lock: every id already in the set is released and
                // the set is cleared. Example: ids 1, 2 and 3 in map order, where 1 and 2 lock and
                // 3 fails. Then 1 and 2 are released, the set becomes empty, and the result is the
                // label for 3 joined by "： " to lockMsg. Ids the caller had put in the set
                // beforehand are released too.
                for (Long successId : lockSuccessfulIdSet) {
                    MutexHelper.release(entity, EDIT, String.valueOf(successId));
                }
                lockSuccessfulIdSet.clear();
                return String.join("： ", value, lockMsg.toString());
            }
        }
        // Reached only when every entry locked; those ids stay in lockSuccessfulIdSet and remain
        // locked until releaseLock is called.
        return lockMsg.toString();
    }

    /**
     * 批量释放锁
     */
    public static void releaseLock(Set<Long> ids) {
        releaseLock(ids, "A");
    }

    /**
     * 批量释放锁
     */
    public static void releaseLock(Set<Long> ids, String bizType) {
        // An empty set does nothing; a null set throws on isEmpty.
        if (ids.isEmpty()) {
            return;
        }
        boolean isBomRep = isBomRep(bizType);
        String entity = "pdm_mftbom";
        if (!isBomRep) {
            entity = "fmm_programe";
        }
        // The entity must match the one used when locking; passing another bizType releases on the
        // other entity and leaves the original locks in place.
        for (Long id : ids) {
            MutexHelper.release(entity, EDIT, String.valueOf(id));
        }
    }

    /**
     * 查询BOM的分录
     *
     * @param bomentryIdSet 主键id
     */
    public static DynamicObjectCollection queryBomEntryById(Set<Long> bomentryIdSet) {
        String selectFields = getBomEntrySelectProperties();
        QFilter qfilter = new QFilter("entryid", "in", bomentryIdSet);
        // Sorted by bomid then entryseq, so the rows of each BOM come back together in sequence
        // order.
        return QueryServiceHelper.query(ENTITY_BOMENTRY, selectFields, new QFilter[] {qfilter}, "bomid,entryseq");
    }

    /**
     * 查询产品配方替代组分录
     *
     * @param entryIdSet 分录主键id
     */
    public static DynamicObjectCollection queryProgrameGroupEntryById(Set<Long> entryIdSet) {
        String selectFields = getProgrameGroupEntrySelectProperties();
        QFilter qfilter = new QFilter("entryid", "in", entryIdSet);
        // Sorted by programeid then entryseq, which groups the rows per formula.
        return QueryServiceHelper.query(ENTITY_PROGRAMEGROUPENTRY, selectFields, new QFilter[] {qfilter}, "programeid,entryseq");
    }

    /**
     * 产品配方替代组分录字段
     */
    private static String getProgrameGroupEntrySelectProperties() {
        StringBuilder sb = new StringBuilder();
        // The field list is comma-separated, and the result rows carry only these fields, so a
        // field removed here cannot be read from the returned rows.
        sb.append("entryid ");
        // 序号
        sb.append(",entryseq ");
        // 生效时间
        sb.append(",entryvaliddate ");
        // 失效时间
        sb.append(",entryinvaliddate ");
        // 替代方案
        sb.append(",entryreplaceplan");
        // 是否主料
        sb.append(",entryisreplace");
        // 替代组
        sb.append(",entryreplacegroup");
        // 替代优先级
        sb.append(",reppriority");
        // 替代策略
        sb.append(",entryreplacestra");
        // 替代方式
        sb.append(",entryreplacemethod");
        // 替代定量
        sb.append(",entryrepbynum");
        // 备货比例
        sb.append(",entrygrouprepclass");
        // 配套比例
        sb.append(",entrykittingrepclass");
        // 可替代数量比例
        sb.append(",entryreplaceratio");
        // 需求比例
        sb.append(",entrybyratio");
        // 替代物料
        sb.append(",entrymaterial");
        // 替代版本
        sb.append(",entryversion");
        // 用量-分子
        sb.append(",entryqtynumerator");
        // 用量-分母
        sb.append(",entryqtydenominator");
        // 产品配方
        sb.append(",programeid");
        // 是否允许跨工序
        sb.append(",entryisjumplevel");
        // 辅助属性
        sb.append(",entryauxproperty");
        // 半成品名称 辅助属性
        sb.append(",prodtype");
        // 半成品物料
        sb.append(",investproduct");
        // 装配数量备注
        sb.append(",entrydesc");
        // 序号备注
        sb.append(",entryprono");
        // 阶段
        sb.append(",prodstage");
        // 阶段数量备注
        sb.append(",groupstatgedesc");
        // 组织阶段数量
        sb.append(",stage");
        // 装配明细编号
        sb.append(",proentryid");
        // 半成品数量
        sb.append(",qtynumerator");
        // 生产BOM编号
        sb.append(",bomentryid");
        // 创建方式
        sb.append(",createtype");
        return sb.toString();
    }

    /**
     * BOM的分录字段
     */
    private static String getBomEntrySelectProperties() {
        StringBuilder sb = new StringBuilder();
        // Some BOM field names differ from the formula list: entrymaterialid against
        // entrymaterial, and auxpropertyid against entryauxproperty.
        sb.append("entryid ");
        // 生效时间
        sb.append(",entryvaliddate ");
        // 失效时间
        sb.append(",entryinvaliddate ");
        // 替代方案
        sb.append(",entryreplaceplan");
        // 是否主料
        sb.append(",entryisreplace");
        // 替代组
        sb.append(",entryreplacegroup");
        // 替代品替代比例
        sb.append(",entryreplaceratio");
        // 配套比例
        sb.append(",entrykittingrepclass");
        // 备货比例
        sb.append(",entrygrouprepclass");
        // 替代定量
        sb.append(",entryrepbynum");
        // 需求比例
        sb.append(",entrybyratio");
        // 替代物料
        sb.append(",entrymaterialid");
        // 替代版本
        sb.append(",entryversion");
        // 用量-分子
        sb.append(",entryqtynumerator");
        // 用量-分母
        sb.append(",entryqtydenominator");
        // 所属BOM
        sb.append(",bomid");
        // 是否允许跨工序替代
        sb.append(",entryisjumplevel");
        // 辅助属性
        sb.append(",auxpropertyid");
        // 装配类型
        sb.append(",entrytype");
        // 序号
        sb.append(",entryseq");
        return sb.toString();
    }

    /**
     * 判断数值是否整数
     *
     * @param value 待判断的数值
     */
    public static boolean isIntBigdecimal(BigDecimal value) {
        // intValue drops the fraction and compareTo ignores scale. Example: 3.00 gives 3 and
        // compares equal, so true; 2.50 gives 2 and compares unequal, so false.
        int valueInt = value.intValue();
        return value.compareTo(new BigDecimal(valueInt)) == 0;
    }

    /**
     * 生成替代组编号
     *
     * @return String
     */
    private static String genReplaceGroupNo(Long entryId, int seq) {
        // Example: entry 1001 at seq 3 gives "1001_3"; the entry id keeps numbers unique across
        // BOMs.
        return "" + entryId + '_' + seq;
    }

    /**
     * 按bom更新替代组
     */
    public static void updateBomEntryReplaceGroup(Set<Long> bomIdSet) {
        // A null or empty set runs no SQL.
        if (bomIdSet == null || bomIdSet.isEmpty()) {
            return;
        }
        // 缓存分组
        Map<String, String> groupMap = new HashMap<>(64);
        // Collects (group number, entry id) pairs for the single batch update at the end.
        List<Object[]> paramList = new ArrayList<>(64);
        // 执行行控制
        Set<String> execIdSet = new HashSet<>(64);
        String updateSql = " update t_pdm_mftbomentry set fentryreplacegroup = ? where fentryid = ? ";

        StringBuilder sb = new StringBuilder();
        sb.append(" select d.fentryid,d.freplaceplanid ,d.fentryreplacegroup ,d.fentrymatid ,d.fauxpropertyid ,d.fversionid,h.fid,d.fseq ");
        sb.append(" from t_pdm_mftbom h ");
        sb.append(" inner join t_pdm_mftbomentry d on h.fid = d.fid  ");
        sb.append(" where h.fid in( ");
        // 替代方案值小于1就不管了
        int size = 0;
        // Ids go into the SQL as quoted literals joined by commas; for example {5, 7} gives
        // in('5','7').
        for (Long bomId : bomIdSet) {
            size++;
            if (size > 1) {
                sb.append(",");
            }
            sb.append("'").append(bomId).append("'");
        }
        sb.append(" ) ");
        sb.append(" and d.freplaceplanid > 0 ");
        // 替代组为空
        sb.append(" and (d.fentryreplacegroup = ' ' or d.fentryreplacegroup = '' or d.fentryreplacegroup is null) ");
        // The ordering matters: the first entry by seq in each BOM and plan names the group, and
        // later rows join it or start a new one.
        sb.append(" order by h.fid,d.fseq ");

        String sql = sb.toString();
        // --修改替代组为空的
        try (DataSet ds = DB.queryDataSet(ReplaceUpdateBomUtils.class.getName(), scmDBRoute, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long entryId = row.getLong("fentryid");
                long freplaceplanid = row.getLong("freplaceplanid");
                long fentrymatid = row.getLong("fentrymatid");
                long fauxpropertyid = row.getLong("fauxpropertyid");
                long fversionid = row.getLong("fversionid");
                long fid = row.getLong("fid");
                int seq = row.getInteger("fseq");
                // 如果在组中存在，直接拿来放入其中
                String groupKeys = fid + "_" + freplaceplanid;
                String newGroupno = groupMap.get(groupKeys);
                if (StringUtils.isEmpty(newGroupno)) {
                    newGroupno = genReplaceGroupNo(entryId, seq);
                    groupMap.put(groupKeys, newGroupno);
                }
                // 同一个BOM下，同一个替代组内，同一物料在同一分录上含有相同的版本，相同的辅助属性，则不能放在同一个替代组内
                String rowKeys = groupKeys + "_" + fentrymatid + "_" + fversionid + "_" + fauxpropertyid;
                //如果分录已经拿去执行过了，还是需要重新生成替代组编号，否则当有四条这样的数据时，新替代组信息也会错误
                if (!execIdSet.add(rowKeys)) {
                    // A repeated material, version and aux key starts a new group, and later rows
                    // of the pair join that new group. Example: BOM 10, plan 7, entries 101/seq 1
                    // material M, 102/2 N, 103/3 M and 104/4 N, all with the same version and aux.
                    // Entry 101 gets "101_1" and 102 joins it. Entry 103 repeats M, so it gets
                    // "103_3". Entry 104 repeats N, so it gets "104_4". execIdSet is never
                    // cleared, so every repeat after the first counts.
                    newGroupno = genReplaceGroupNo(entryId, seq);
                    groupMap.put(groupKeys, newGroupno);
                }
                paramList.add(new Object[] {newGroupno, entryId});
            }
        }

        if (!paramList.isEmpty()) {
            // All collected rows are written in one batch; nothing is executed when no blank-group
            // rows were found.
            DB.executeBatch(ReplaceUpdateBomUtils.scmDBRoute, updateSql, paramList);
        }
    }

    /**
     * 获取异常的简要信息，最多240个字符
     */
    public static String getSimpleExceptionString(Exception ex) {
        // Falls back to the stack trace text when the message is null or empty.
        String msg = ex.getMessage();
        if (StringUtils.isEmpty(msg)) {
            msg = ExceptionUtils.getExceptionStackTraceMessage(ex);
        }
        // Example: a 300-character message returns its first 240 characters.
        if (msg.length() > 240) {
            msg = msg.substring(0, 240);
        }
        return msg;
    }

    /**
     * 获取替代申报初始化中的执行替代
     */
    public static boolean isAdvanceRep() {
        // Matches only the fixed init record whose status is "C" and whose advance switch is on;
        // any other state yields false.
        QFilter qf = new QFilter("id", "=", RepAdvanceInitConsts.INITID);
        qf.and(new QFilter("initstatus", "=", "C"));
        qf.and(new QFilter("isstartadvance", "=", true));
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("mpdm_replaceadvanceinit", "id", new QFilter[] {qf});
        return obj == null ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * 获取替代申报初始化
     */
    public static DynamicObject getAdvanceRep() {
        QFilter qf = new QFilter("id", "=", RepAdvanceInitConsts.INITID);
        qf.and(new QFilter("initstatus", "=", "C"));
        qf.and(new QFilter("isstartadvance", "=", true));
        // Same filter as isAdvanceRep but loads every field of the entity, so it returns null in
        // exactly the cases where isAdvanceRep reports false.
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_replaceadvanceinit", EntityUtils.getAllFieldsByEntity("mpdm_replaceadvanceinit"),
            new QFilter[] {qf});
    }
}
