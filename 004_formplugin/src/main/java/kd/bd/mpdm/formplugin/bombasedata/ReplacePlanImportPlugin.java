/*
 * Imports replacement-plan bills by turning material and BOM-version references given by number or
 * name into record ids. At import start, initImportData gathers every material number from the
 * main entries (and from the replacement entries outside advanced replacement mode). searchData
 * then fills three static maps on ReplacePlanConsts, and each row's references are rewritten
 * without an event. In beforeImportData the same conversion runs again with the event, adding
 * status and priority checks and cancelling the row with a message when a lookup fails. The
 * conversion methods only find ids that searchData cached earlier, so the caches must be filled
 * first.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.bombasedata.ReplacePlanConsts;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReplacePlanImportPlugin extends AbstractBillPlugIn {

    private static final String KEY_NUMBER = "number";

    private static final String KEY_CREATEORG = "createorg";

    private static final String KEY_NAME = "name";

    private static final String KEY_MATERIAL = "material";

    private static final String KEY_REPMATERIAL = "repmaterial";

    private static final String KEY_VERSION = "bomversion";

    private static final String KEY_PRIORITY = "priority";

    private static final String KEY_REPVERSION = "repbomversion";

    private static final String KEY_MAINENTRY = "mainmaterentry";

    private static final String KEY_REPENTRY = "repmaterentry";

    /**
     * Resource application number passed to ResManager.loadKDString for every cancel message
     * below.
     */
    private static final String APPNUMBER = "bd-mpdm-formplugin";

    /**
     * The whole batch is queried once up front, then each row is converted with a null event, so a
     * failed lookup leaves that row's fields unchanged instead of cancelling it.
     */
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> datalist = e.getSourceDataList();
        //预查询
        preSearchImportData(datalist);
        int size = datalist.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = datalist.get(i);
            dealWithMatInfoAndVerionId(null, map);
        }
    }

    /**
     * A null or empty list returns before any query; otherwise the numbers from all rows are
     * merged into one set so searchData runs its three queries once for the batch.
     */
    private void preSearchImportData(List<Map<String, Object>> datalist) {
        if (datalist == null || datalist.isEmpty()) {
            return;
        }
        //填充物料、物料信息、物料版本的缓存数据
        Set<String> matInfoSet = new HashSet<>(128);
        int size = datalist.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = datalist.get(i);
            //主物料
            Set<String> entryMatSet = getEntryMatInfo(map, KEY_MAINENTRY, KEY_MATERIAL);
            matInfoSet.addAll(entryMatSet);
            //高级替代模式，不需要加载替代料物料
            if (!this.isAdvRep()) {
                //替代料
                Set<String> repEntryMatSet = getEntryMatInfo(map, KEY_REPENTRY, KEY_REPMATERIAL);
                matInfoSet.addAll(repEntryMatSet);
            }
        }
        searchData(matInfoSet);
    }

    private boolean isAdvRep() {
        return ReplaceUpdateBomUtils.isAdvanceRep();
    }

    /**
     * The entry value is passed through JSON.toJSON so map or list data becomes a JSONArray. A
     * missing entry list gives an empty set, and rows without the material object are skipped. A
     * material object with no number adds null to the set.
     */
    private Set<String> getEntryMatInfo(Map<String, Object> map, String entryName, String fieldName) {
        Set<String> entryMatInfoSet = new HashSet<>(64);
        JSONArray entryJsonArray = (JSONArray) JSON.toJSON(map.get(entryName));
        if (entryJsonArray == null) {
            return entryMatInfoSet;
        }
        int size = entryJsonArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject entryJson = (JSONObject) entryJsonArray.get(i);
            JSONObject entryMatJson = (JSONObject) entryJson.get(fieldName);
            if (entryMatJson != null) {
                entryMatInfoSet.add(entryMatJson.getString(KEY_NUMBER));
            }
        }
        return entryMatInfoSet;
    }

    /**
     * Three chained queries, each limited to records with status C and enable 1: materials by
     * number, then manufacturing info whose masterid is one of those material ids, then type A BOM
     * versions of the same materials. A number with no audited, enabled material therefore gets no
     * manufacturing info or BOM version in the caches either.
     */
    private void searchData(Set<String> matInfoSet) {
        Set<Long> materialIdSet = new HashSet<>(matInfoSet.size());
        //物料
        String matField = "id,number,createorg,baseunit.number unitNum";
        QFilter numQfilter = new QFilter(KEY_NUMBER, "in", matInfoSet);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObjectCollection matObjCol = QueryServiceHelper.query("bd_material", matField, new QFilter[]{numQfilter, status, enable});
        int size = matObjCol.size();
        for (int i = 0; i < size; i++) {
            DynamicObject matObj = matObjCol.get(i);
            String matNum = matObj.getString(KEY_NUMBER);
            // Keyed by material number; if the query returns a number twice, the later record
            // replaces the earlier one.
            ReplacePlanConsts.matMap.put(matNum, matObj);
            materialIdSet.add(matObj.getLong("id"));
        }
        //物料信息
        matField = "id,number,createorg.number orgNum,masterid.number matNum";
        numQfilter = new QFilter("masterid", "in", materialIdSet);
        status = new QFilter("status", "=", "C");
        enable = new QFilter("enable", "=", "1");
        DynamicObjectCollection matInfoObjCol = QueryServiceHelper.query("bd_materialmftinfo", matField, new QFilter[]{numQfilter, status, enable});
        size = matInfoObjCol.size();
        for (int i = 0; i < size; i++) {
            DynamicObject matInfoObj = matInfoObjCol.get(i);
            //物料编码
            String matNum = matInfoObj.getString("matNum");
            //组织编码
            String createOrgNum = matInfoObj.getString("orgNum");
            // Key is org number, dash, material number, e.g. org "100" and material "M01" give
            // "100-M01"; convertMaterialInfo builds the same shape to look it up.
            String uniqueKey = createOrgNum + "-" + matNum;
            ReplacePlanConsts.matInfoMap.put(uniqueKey, matInfoObj);
        }
        //BOM版本
        numQfilter = new QFilter("material", "in", materialIdSet);
        numQfilter.and(new QFilter("type", "=", "A"));
        numQfilter.and(new QFilter("enable", "=", "1"));
        numQfilter.and(new QFilter("status", "=", "C"));
        DynamicObjectCollection bomVerObjCol = QueryServiceHelper.query("bd_bomversion_new", "id,number,name,bomversionrule.number verRuleNum,material.id matId, material.number matNum", new QFilter[]{numQfilter, status, enable});
        size = bomVerObjCol.size();
        for (int i = 0; i < size; i++) {
            DynamicObject bomVerObj = bomVerObjCol.get(i);
            //物料编码
            String matNum = bomVerObj.getString("matNum");
            //BOM版本规则
            String verRuleNum = bomVerObj.getString("verRuleNum");
            //BOM版本名称
            String name = bomVerObj.getString("name");
            // Key is material number, version rule number and version name, e.g. "M01-R1-V1";
            // convertBomVersion must build exactly this form or every lookup misses.
            String uniqueKey = matNum + "-" + verRuleNum + "-" + name;
            ReplacePlanConsts.bomVerMap.put(uniqueKey, bomVerObj);
        }
    }

    /**
     * The header's BOM version rule and creating org are read once and applied to every entry row.
     * The event e is null on the initImportData path, so priority checks and cancellations only
     * happen from beforeImportData.
     */
    private void dealWithMatInfoAndVerionId(BeforeImportDataEventArgs e, Map<String, Object> sourceData) {
        JSONObject verRuleJson = (JSONObject) JSON.toJSON(sourceData.get("bomversionrule"));
        JSONObject orgJson = (JSONObject) JSON.toJSON(sourceData.get("createorg"));
        JSONArray mainEntryJsonArray = (JSONArray) JSON.toJSON(sourceData.get(KEY_MAINENTRY));
        if (mainEntryJsonArray != null) {
            //是否高级替代
            boolean isAdvRep = isAdvRep();
            int size = mainEntryJsonArray.size();
            //优先级是否已存在
            boolean isPriorExists = false;
            for (int i = 0; i < size; i++) {
                JSONObject entryJson = (JSONObject) mainEntryJsonArray.get(i);
                JSONObject entryMatJson = (JSONObject) entryJson.get(KEY_MATERIAL);
                JSONObject entryVerJson = (JSONObject) entryJson.get(KEY_VERSION);
                // Example: priority "1.5" fails parsing and cancels the row; priority "2" parses
                // but cancels in normal mode; "0" passes in either mode.
                if (e != null && entryJson.get(KEY_PRIORITY) != null && !isPriorExists) {
                    // A priority that is not an integer cancels the row with a message.
                    int priority;
                    try {
                        priority = Integer.parseInt(entryJson.get(KEY_PRIORITY).toString());
                    } catch (NumberFormatException ex) {
                        // Resetting to 0 keeps the normal-mode check below from adding a second
                        // message for the same entry.
                        priority = 0;
                        e.setCancel(true);
                        String strinfo = ResManager.loadKDString("主物料的优先级必须为整数。", "ReplacePlanImportPlugin_08", APPNUMBER);
                        e.addCancelMessage(0, 0, strinfo);
                        e.setFireAfterImportData(false);
                        isPriorExists = true;
                    }
                    //普通替代模式，优先级必须为0
                    if (priority != 0 && !isAdvRep) {
                        e.setCancel(true);
                        String strinfo = ResManager.loadKDString("普通替代模式下，主物料的优先级只允许为0。", "ReplacePlanImportPlugin_07", APPNUMBER);
                        e.addCancelMessage(0, 0, strinfo);
                        e.setFireAfterImportData(false);
                        isPriorExists = true;
                    }
                }
                //转换bom版本
                convertBomVersion(e, entryMatJson, entryVerJson, verRuleJson, "1");
                //转换物料生产信息
                convertMaterialInfo(e, entryMatJson, orgJson, "1");
            }
        }
        //高级替代 无替代料
        if (!this.isAdvRep()) {
            // Replacement entries are converted only outside advanced replacement mode, matching
            // the set of numbers preloaded in preSearchImportData.
            JSONArray repEntryJsonArray = (JSONArray) JSON.toJSON(sourceData.get(KEY_REPENTRY));
            if (repEntryJsonArray != null) {
                int size = repEntryJsonArray.size();
                for (int i = 0; i < size; i++) {
                    JSONObject repEntryJson = (JSONObject) repEntryJsonArray.get(i);
                    JSONObject repEntryMatJson = (JSONObject) repEntryJson.get(KEY_REPMATERIAL);
                    JSONObject repEntryVerJson = (JSONObject) repEntryJson.get(KEY_REPVERSION);
                    //转换bom版本
                    convertBomVersion(e, repEntryMatJson, repEntryVerJson, verRuleJson, "2");
                    //转换物料生产信息
                    convertMaterialInfo(e, repEntryMatJson, orgJson, "2");
                }
            }
        }
    }

    /**
     * Acts only when the version has a name but no number: the id is found in the cache by
     * material, header rule and name. With an event, a missing rule or an unknown version cancels
     * the row. When name and number are both absent the id is set to 0. When a number is given,
     * the version is left for the import to resolve.
     */
    public void convertBomVersion(BeforeImportDataEventArgs e, JSONObject matJson, JSONObject verJson, JSONObject verRuleJson,
            String type) {
        // BOM版本
        Map<String, Object> verMap = ReplacePlanConsts.bomVerMap;
        if (verJson == null || matJson == null) {
            return;
        }
        //BOM版本名称
        Object verNameObj = verJson.get(KEY_NAME);
        //BOM版本编码
        Object verNum = verJson.get(KEY_NUMBER);
        if (verNameObj != null && verNum == null) {
            String verName = String.valueOf(verNameObj);
            //BOM版本规则
            String verRuleNum = verRuleJson == null ? "" : verRuleJson.getString("number");
            //物料编码
            String matNum = matJson.getString("number");
            String uniqueKey = matNum + "-" + verRuleNum + "-" + (verName == null ? "" : verName);
            DynamicObject bomVer = (DynamicObject) verMap.get(uniqueKey);
            if (e != null) {
                if (verRuleJson == null || StringUtils.isEmpty(verRuleNum)) {
                    e.setCancel(true);
                    String strinfo = ResManager.loadKDString("BOM版本规则为空，无法按BOM版本名称导入。", "ReplacePlanImportPlugin_01", APPNUMBER);
                    e.addCancelMessage(0, 0, strinfo);
                    e.setFireAfterImportData(false);
                    return;
                }
                if (bomVer == null) {
                    e.setCancel(true);
                    String msg = String.format(ResManager.loadKDString("物料编码“%1$s”不存在“主物料编码加版本号加版本规则”对应的版本号“%2$s”。", "ReplacePlanImportPlugin_02",
                            APPNUMBER,new Object[0]), matNum, verName);
                    // Type "2" switches to the replacement-material wording; all other types use
                    // the main-material message.
                    if ("2".equals(type)) {
                        msg = String.format(ResManager.loadKDString("物料编码“%1$s”不存在“替代料编码加版本号加版本规则”对应的版本号“%2$s”。", "ReplacePlanImportPlugin_03",
                                APPNUMBER,new Object[0]), matNum, verName);
                    }
                    e.addCancelMessage(0, 0, msg);
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            // Reached on the null-event path when the version was found, or with an event after
            // both checks passed; "importprop" set to "id" makes the import match the reference by
            // the id written here.
            if (bomVer != null) {
                verJson.put("id", bomVer == null ? 0L : bomVer.getLong("id"));
                verJson.put("importprop", "id");
            }
        } else if (verNameObj == null && verNum == null) {
            verJson.put("id", 0L);
            verJson.put("importprop", "id");
        }
    }

    /**
     * The material is looked up by header org number and material number. With an event, a blank
     * material number or missing manufacturing info cancels the row. Without an event, a miss
     * leaves the JSON unchanged.
     */
    public void convertMaterialInfo(BeforeImportDataEventArgs e, JSONObject matJson, JSONObject orgJson, String type) {
        // 物料信息
        Map<String, Object> matInfoMap = ReplacePlanConsts.matInfoMap;
        String createOrgNum = orgJson == null ? null : orgJson.getString("number");
        //物料编码
        String materialNumber = matJson == null ? null : matJson.getString("number");
        if (e != null && (materialNumber == null || "".equals(materialNumber))) {
            e.setCancel(true);
            String strinfo = String.format(ResManager.loadKDString("物料编码不允许为空。", "ReplacePlanImportPlugin_04", APPNUMBER,new Object[0]));
            e.addCancelMessage(0, 0, strinfo);
            e.setFireAfterImportData(false);
            return;
        }
        // A null org number is concatenated as the text "null", e.g. "null-M01", so the lookup
        // misses for rows without an org.
        String uniqueKey = createOrgNum + "-" + materialNumber;
        DynamicObject matInfo = (DynamicObject) matInfoMap.get(uniqueKey);
        if (e != null && matInfo == null) {
            e.setCancel(true);
            String strinfo = String.format(ResManager.loadKDString("物料编码“%1$s”不存在组织“%2$s”下对应的物料生产信息。", "ReplacePlanImportPlugin_05",
                    APPNUMBER,new Object[0]), materialNumber, createOrgNum);
            e.addCancelMessage(0, 0, strinfo);
            e.setFireAfterImportData(false);
            return;
        }
        if (matInfo != null) {
            // The id is written as a string here, while convertBomVersion writes a long.
            matJson.put("id", String.valueOf(matInfo.getLong("id")));
            matJson.put("importprop", "id");
        }
    }

    /**
     * Only rows with status A are accepted; a row without status skips the check. After a status
     * cancel the row is still converted, so more cancel messages may be added to it.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        if (sourceData.get("status") != null) {
            String status = String.valueOf(sourceData.get("status"));
            if (!"A".equals(status)) {
                e.setCancel(true);
                String strinfo = String.format(ResManager.loadKDString("只能导入“暂存”状态的数据。", "ReplacePlanImportPlugin_06",
                        APPNUMBER,new Object[0]));
                e.addCancelMessage(0, 0, strinfo);
                e.setFireAfterImportData(false);
            }
        }
        dealWithMatInfoAndVerionId(e, sourceData);
    }
}
