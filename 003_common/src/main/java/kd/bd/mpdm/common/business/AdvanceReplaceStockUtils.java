/*
 * In advance-replace mode, builds a version of a replace plan in which the main-entry rows of
 * every priority group other than the selected one are moved into the rep-entry collection. The
 * rest of the class copies the advance replace columns between entry rows and the form model, or
 * clears them. covertPutMainEntryToRepEntry first flags one replace row per priority group. It
 * then finds the priority group that matches the selected rows and turns every other main row into
 * a rep row, using the field mapping from the advance-replace setup.
 */
package kd.bd.mpdm.common.business;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bd.mpdm.common.utils.DataCopyUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.util.StringUtils;

/**
* @desc 高级替换Util
*/
public class AdvanceReplaceStockUtils {

    /**
     * 按照子项替代方案子项, 把替代方案的替代件部分行改为替代件子项
     * @param replacePlan 替代方案数据包
     * @param selectEntry 子项替代方案子项选中行
     * @return
     */
    public static DynamicObject covertPutMainEntryToRepEntry(DynamicObject replacePlan, List<DynamicObject> selectEntry, Map<String, Boolean> repConfigSet) {

        // When advance replace is off, or the plan is null, the method returns the plan it was
        // given without any change.
        boolean advance = ReplaceUpdateBomUtils.isAdvanceRep();
        DynamicObject covertReplacePlan = replacePlan;

        if (advance && Objects.nonNull(replacePlan)) {

            // All later edits go to covertReplacePlan, the object returned here, and not to
            // replacePlan.
            covertReplacePlan = DataCopyUtil.newInstanceAndCopy(replacePlan, "mpdm_replaceplan");
            DynamicObject initData = ReplaceUpdateBomUtils.getAdvanceRep();

            DynamicObjectCollection mainEntrys = covertReplacePlan.getDynamicObjectCollection("mainmaterentry");

            if (mainEntrys == null || mainEntrys.isEmpty()) {
                // With no main rows, the caller gets back the input plan and not the converted
                // object.
                return replacePlan;
            }

            // 按照序号分组，确定是替件先要确定是谁是替染
            Map<Integer, List<DynamicObject>> seqRepGroup = mainEntrys.stream().collect(Collectors.groupingBy(k -> k.getInt("priority")));
            // Any priority group with no row flagged isreplace has its first row flagged. For
            // example, group 2 with rows [X, Y] and neither flagged ends with X flagged.
            for (Map.Entry<Integer, List<DynamicObject>> seqRep : seqRepGroup.entrySet()) {
                List<DynamicObject> seqRepEntries = seqRep.getValue();
                Optional<DynamicObject> repOption = seqRepEntries.stream().filter(k -> k.getBoolean("isreplace")).findAny();
                if (!repOption.isPresent()) {
                    seqRepEntries.get(0).set("isreplace", true);
                }
            }

            // Keeps track of source entry ids that have already been used as rep-row ids, so each
            // one is reused only once.
            Set<Long> srcEntryIdSet = new HashSet<>(64);

            // 获取转化字段
            DynamicObjectCollection fieldMaps = initData.getDynamicObjectCollection("entryentity");
            // 加入特殊行
            addSpecialCol(fieldMaps);

            DynamicObjectCollection repEntrys = covertReplacePlan.getDynamicObjectCollection("repmaterentry");

            // The advance properties must be registered on the rep-entry type before rows are
            // created, or setting those names on a new rep row would have no matching property.
            addSpecialProp(repEntrys);
            // Existing rep rows are dropped, and the rep collection is rebuilt entirely from main
            // rows.
            repEntrys.clear();

            // 已被选择的子项
            List<DynamicObject> mainReplace = new ArrayList<>(selectEntry.size());

            // These compare strings are matched against each priority group below, using the same
            // repConfigSet.
            List<String> selectCompareStr = selectEntry.stream().map(k -> StockCulUtils.getStockCompareString(k, repConfigSet)).collect(Collectors.toList());

            // 遍历所有替件
            // 按照序号排序
            Map<Integer, List<DynamicObject>> seqEntryGroup = mainEntrys.stream().collect(Collectors.groupingBy(k -> k.getInt("priority")));
            List<Map.Entry<Integer, List<DynamicObject>>> sortedEntries = new ArrayList<>(seqEntryGroup.entrySet());
            // Groups are tried in ascending priority, and the first full match wins.
            sortedEntries.sort(Map.Entry.comparingByKey());

            for (Map.Entry<Integer, List<DynamicObject>> seqEntry : sortedEntries) {
                List<DynamicObject> mainReplaceEntrys = seqEntry.getValue();

                List<String> planCompareStr = mainReplaceEntrys.stream().map(k -> StockCulUtils.getReplaceCompareString(k, repConfigSet)).collect(Collectors.toList());

                // A group matches when it has as many rows as the selection and contains every
                // selected compare string. For example, selected [A,B] matches group [B,A] but not
                // [A,B,C]. When no group matches, mainReplace stays empty and every main row
                // becomes a rep row.
                if (planCompareStr.containsAll(selectCompareStr) && planCompareStr.size() == selectCompareStr.size()) {
                    // 已选择的就是这个序号里面的了
                    mainReplace.addAll(mainReplaceEntrys);
                    break;
                }
            }

            Iterator<DynamicObject> it = mainEntrys.iterator();

            while (it.hasNext()) {
                DynamicObject mainEntry = it.next();
                if (mainReplace.contains(mainEntry)) {
                    continue;
                }
                // 不存在子项里面的是替件
                // 同步字段
                DynamicObject repEntry = repEntrys.addNew();
                // Mappings with an empty field name on either side are skipped.
                for (DynamicObject fieldMap : fieldMaps) {
                    String repFieldNumber = fieldMap.getString("repentryfieldnumber");
                    String mainFieldNumber = fieldMap.getString("mainentryfieldnumber");

                    if (StringUtils.isEmpty(repFieldNumber) || StringUtils.isEmpty(mainFieldNumber)) {
                        continue;
                    }
                    repEntry.set(repFieldNumber, mainEntry.get(mainFieldNumber));
                }

                // 特殊处理
                Long srcEntryId = mainEntry.getLong("srcentryid");
                // 所有被的主件，都是唯一，所以如果有主行id，如果有可能被多个子项使用
                if (!srcEntryId.equals(0L) && srcEntryIdSet.add(srcEntryId)) {
                    repEntry.set("id", srcEntryId);
                    repEntry.set("seq", mainEntry.get("srcentryseq"));
                } else {
                    // 重设id
                    repEntry.set("id", ORM.create().genLongId("mpdm_replaceplan"));
                    // 增加序号
                    repEntry.set("seq", repEntrys.size());
                }
                // Moved rows are removed from the main entries, so only the matched group's rows
                // remain there.
                it.remove();
            }
        }
        return covertReplacePlan;
    }

    /**
     * Returns the id of the material's masterid. It reads the given column, or "material" when the
     * name is empty, and returns 0 when the material or its master is missing.
     */
    private static long getMaterialId(DynamicObject entry, String materialColName) {
        String name = StringUtils.isNotEmpty(materialColName) ? materialColName : "material";

        DynamicObject material = entry.getDynamicObject(name);
        DynamicObject masterId = material != null ? material.getDynamicObject("masterid") : null;
        return masterId != null ? masterId.getLong("id") : 0L;
    }

    /**
     * Advance columns that are copied by the same name from main rows to rep rows.
     */
    private static final String[] mainSpecialCol = {"entrybyratio", "repbynum", "grouprepclass", "kittingrepclass", "entryreplacemethod"};

    private static void addSpecialCol(DynamicObjectCollection fieldMaps) {
        if (Objects.nonNull(fieldMaps)) {
            for (String col : mainSpecialCol) {
                DynamicObject mapCol = fieldMaps.addNew();
                mapCol.set("repentryfieldnumber", col);
                mapCol.set("mainentryfieldnumber", col);
            }
        }
    }

    /**
     * The boolean columns are registered with default false and the string columns with default
     * "A", as the arguments pass them.
     */
    private static void addSpecialProp(DynamicObjectCollection repEntrys) {
        repEntrys.getDynamicObjectType().registerProperty("entrybyratio", Boolean.class, false, false);
        repEntrys.getDynamicObjectType().registerProperty("repbynum", Boolean.class, false, false);
        repEntrys.getDynamicObjectType().registerProperty("grouprepclass", String.class, "A", false);
        repEntrys.getDynamicObjectType().registerProperty("kittingrepclass", String.class, "A", false);
        repEntrys.getDynamicObjectType().registerProperty("entryreplacemethod", String.class, "A", false);
    }

    // 设置页面上的值
    public static void setReplaceAdvanceCol(IDataModel dataModel, int currentRow, DynamicObject replaceEntry) {
        // In advance mode, the values come from the entry itself, and entryreplacemethod fills the
        // row's replacemethod. Otherwise only byratio and replacemethod are taken from the parent
        // plan, and the other advance columns are left as they are.
        boolean advance = ReplaceUpdateBomUtils.isAdvanceRep();
        if (advance) {
            dataModel.setValue("entrybyratio", replaceEntry.get("entrybyratio"), currentRow);
            dataModel.setValue("repbynum", replaceEntry.get("repbynum"), currentRow);
            dataModel.setValue("grouprepclass", replaceEntry.getString("grouprepclass"), currentRow);
            dataModel.setValue("kittingrepclass", replaceEntry.getString("kittingrepclass"), currentRow);
            dataModel.setValue("replacemethod", replaceEntry.getString("entryreplacemethod"), currentRow);
        } else {
            DynamicObject plan = (DynamicObject) replaceEntry.getParent();
            dataModel.setValue("entrybyratio", plan.get("byratio"), currentRow);
            dataModel.setValue("replacemethod", plan.get("replacemethod"), currentRow);
        }
    }

    /**
     * Also clears replaceratio and replacestra, which setReplaceAdvanceCol never sets.
     */
    public static void resetReplaceAdvanceCol(IDataModel dataModel, int currentRow) {
        // 设置替件行填值
        dataModel.setValue("entrybyratio", null, currentRow);
        dataModel.setValue("repbynum", null, currentRow);
        dataModel.setValue("grouprepclass", null, currentRow);
        dataModel.setValue("kittingrepclass", null, currentRow);
        dataModel.setValue("replaceratio", null, currentRow);
        dataModel.setValue("replacemethod", null, currentRow);
        dataModel.setValue("replacestra", null, currentRow);
    }

    /**
     * Reads row currentRow of stockentry and copies its advance values into the header-level
     * fields, which are set without a row index.
     */
    public static void setReplaceAdvanceField(IDataModel dataModel, int currentRow) {
        DynamicObject entry = dataModel.getEntryRowEntity("stockentry", currentRow);
        setReplaceAdvanceField(dataModel, entry);
    }

    public static void setReplaceAdvanceField(IDataModel dataModel, DynamicObject entry){
        // 设置替件字段填值
        dataModel.setValue("entrybyratiofield", entry.get("entrybyratio"));
        dataModel.setValue("replaceratiofield", entry.get("replaceratio"));
        dataModel.setValue("repbynumfield", entry.get("repbynum"));
        dataModel.setValue("grouprepclassfield", entry.getString("grouprepclass"));
        dataModel.setValue("kittingrepclassfield", entry.getString("kittingrepclass"));
        dataModel.setValue("replacemethodfield", entry.getString("replacemethod"));
        dataModel.setValue("replacestrafield", entry.getString("replacestra"));
    }

    /**
     * Clears the same seven header fields that setReplaceAdvanceField fills.
     */
    public static void resetReplaceAdvanceField(IDataModel dataModel) {
        // 设置替件字段填值
        dataModel.setValue("entrybyratiofield", null);
        dataModel.setValue("replaceratiofield", null);
        dataModel.setValue("repbynumfield", null);
        dataModel.setValue("grouprepclassfield", null);
        dataModel.setValue("kittingrepclassfield", null);
        dataModel.setValue("replacemethodfield", null);
        dataModel.setValue("replacestrafield", null);
    }
}
