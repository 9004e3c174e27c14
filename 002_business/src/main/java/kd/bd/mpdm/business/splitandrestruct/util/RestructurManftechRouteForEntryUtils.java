/*
 * Builds operation rows for the endrestrucroute entry from a new route and the order's existing
 * process route, and writes them into a form data model. genProcessEntry collects composite keys,
 * made of operation number, parent, and operation id or description, for new-route operations at
 * or after the restructured number. It fills each key from the matching valid existing operation
 * when there is one, and from the new route otherwise. setToEntryentity overwrites the entry rows
 * whose key matches and appends rows for the rest. genKey, the inline source key and
 * genKeyByToentryentity must all build keys the same way, or no matches are found.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 工艺路线的处理工具
 *              相较于RestructurManftechRouteUtils 这里的变更写入endrestrucroute分录
 */
public class RestructurManftechRouteForEntryUtils {

    /**
     * 生成工序的信息
     * 
     * @param srcManftech 工艺路线
     * @param newRoute the new route
     * @param parestructuroprno 被重构工序号
     * @return 生成的工序信息
     */
    public static LinkedHashMap<String, Map<String, Object>> genProcessEntry(DynamicObject srcManftech,
        DynamicObject newRoute,
        String parestructuroprno) {
        // Insertion order is kept: first the keys taken from the existing route, in its row order,
        // then the ones added from the new route, in new-route order.
        LinkedHashMap<String, Map<String, Object>> linkedHashMap = new LinkedHashMap<>();
        DynamicObjectCollection processentrys = newRoute.getDynamicObjectCollection("processentry");
        // Operation numbers are compared as integers, so "0030" and "30" are equal; a non-numeric
        // number throws NumberFormatException.
        int parestructuroprnoNum = Integer.parseInt(parestructuroprno);
        Set<String> processInfos = new HashSet<>();
        for (DynamicObject processentry : processentrys) {

            String operationno = processentry.getString("operationno");
            int operationnoNum = Integer.parseInt(operationno);
            if (operationnoNum >= parestructuroprnoNum) {
                String key = genKey(processentry);
                processInfos.add(key);
            }
        }

        if (srcManftech != null) {
            DynamicObjectCollection oprentryentitys = srcManftech.getDynamicObjectCollection("oprentryentity");

            for (DynamicObject oprentryentity : oprentryentitys) {
                String oprno = oprentryentity.getString("oprno");
                int operationnoNum = Integer.parseInt(oprentryentity.getString("oprno"));
                String oprstatus = oprentryentity.getString("oprstatus");
                // 是否工序失效
                boolean oprinvalid = oprentryentity.getBoolean("oprinvalid");
                // This key is built the same way as genKey, using the source field names, so an
                // existing operation and a new-route operation with the same number, parent and
                // operation produce the same key.
                String key = oprno;
                // 工序父节点
                String oprparent = oprentryentity.getString("oprparent");
                key = key + "-" + oprparent;

                // 工序
                Long oproperationId = oprentryentity.getLong("oproperation.id");
                if (Long.compare(oproperationId, 0L) != 0) {
                    key = key + "-" + oproperationId;
                } else {
                    // 工序描述
                    String operationdesc = oprentryentity.getString("oprdescription");
                    key = key + "-" + operationdesc;
                }

                // Only operations at or after the restructured number whose status is neither F
                // nor G (ignoring case) and that are not marked invalid may be reused.
                if (operationnoNum >= parestructuroprnoNum && !"F".equalsIgnoreCase(oprstatus) && !"G".equalsIgnoreCase(oprstatus)
                    && !oprinvalid) {

                    // remove returns true only for the first match, so an operation is taken from
                    // the existing route at most once; a removed key is also not rebuilt from the
                    // new route later.
                    if (processInfos.remove(key)) {
                        Map<String, Object> oprentryentityInfo = genOprentryentityInfo(oprentryentity);
                        linkedHashMap.put(key, oprentryentityInfo);
                    }
                } else {
                    // Removing excluded operations here also keeps them from being created from
                    // the new route. For example, with restructured number 30, if the existing
                    // route has 30 with status F and the new route has 30 and 40, then 30 is
                    // dropped and 40 is built from the new route.
                    processInfos.remove(key);
                }
            }
        }

        if (!processInfos.isEmpty()) {
            for (DynamicObject processentry : processentrys) {
                String key = genKey(processentry);

                // contains, not remove, is used here, so duplicate keys in the new route overwrite
                // the same map entry: the last one's values win and the first one's position is
                // kept.
                if (processInfos.contains(key)) {
                    Map<String, Object> oprentryentityInfo = genOprentryentityInfoByRoute(processentry);
                    linkedHashMap.put(key, oprentryentityInfo);
                }
            }

        }
        return linkedHashMap;
    }

    /**
     * Copies new-route field values into the endrestrucroute field names, with fixed codes "C" for
     * source type and "A" for sequence type.
     */
    private static Map<String, Object> genOprentryentityInfoByRoute(DynamicObject processentry) {
        Map<String, Object> oprentryentityInfo = new HashMap<>(20);
        oprentryentityInfo.put("toroutesourcetype", "C");
        // 工序父节点
        oprentryentityInfo.put("tooprparent", processentry.get("parent"));
        // 序列类型
        oprentryentityInfo.put("toprocessseqtype", "A");

        oprentryentityInfo.put("tooprno", processentry.get("operationno"));
        // 工序
        oprentryentityInfo.put("tooproperation", processentry.get("operation"));
        oprentryentityInfo.put("toprocessseqname", ResManager.loadKDString("主序列", "OrderRestructureUtils_1", "bd-mpdm-business"));
        oprentryentityInfo.put("tooprdescription", processentry.get("operationdesc"));
        oprentryentityInfo.put("tooprnoutil", processentry.get("operationunit"));
        oprentryentityInfo.put("toprocessorg", processentry.get("productionorg"));
        oprentryentityInfo.put("tooprworkcenter", processentry.get("workcenter"));
        oprentryentityInfo.put("tooprworkshop", processentry.get("productionworkshop"));
        oprentryentityInfo.put("tomachiningtype", processentry.get("machiningtype"));
        oprentryentityInfo.put("tooprctrlstrategy", processentry.get("oprctrlstrategy"));
        oprentryentityInfo.put("toinspectiontype", processentry.get("checktype"));
        return oprentryentityInfo;
    }

    private static String genKey(DynamicObject processentry) {
        String key = processentry.getString("operationno");
        // 工序父节点
        String parent = processentry.getString("parent");
        key = key + "-" + parent;
        // 工序
        Long operationId = processentry.getLong("operation.id");
        if (Long.compare(operationId, 0L) != 0) {
            key = key + "-" + operationId;
        } else {
            // 工序描述
            String operationdesc = processentry.getString("operationdesc");
            key = key + "-" + operationdesc;
        }
        return key;
    }

    /**
     * Same target fields as genOprentryentityInfoByRoute, but read from an existing route
     * operation's fields (oprunit, oprorg, inspectiontype, etc.).
     */
    private static Map<String, Object> genOprentryentityInfo(DynamicObject oprentryentity) {
        Map<String, Object> oprentryentityInfo = new HashMap<>(20);
        oprentryentityInfo.put("toroutesourcetype", "C");
        // 工序父节点
        oprentryentityInfo.put("tooprparent", oprentryentity.get("oprparent"));
        // 序列类型
        oprentryentityInfo.put("toprocessseqtype", "A");

        oprentryentityInfo.put("tooprno", oprentryentity.get("oprno"));
        // 工序
        oprentryentityInfo.put("tooproperation", oprentryentity.get("oproperation"));
        oprentryentityInfo.put("toprocessseqname", ResManager.loadKDString("主序列", "OrderRestructureUtils_1", "bd-mpdm-business"));
        oprentryentityInfo.put("tooprdescription", oprentryentity.get("oprdescription"));
        oprentryentityInfo.put("tooprnoutil", oprentryentity.get("oprunit"));
        oprentryentityInfo.put("toprocessorg", oprentryentity.get("oprorg"));
        oprentryentityInfo.put("tooprworkcenter", oprentryentity.get("oprworkcenter"));
        oprentryentityInfo.put("tooprworkshop", oprentryentity.get("oprworkshop"));
        oprentryentityInfo.put("tomachiningtype", oprentryentity.get("machiningtype"));
        oprentryentityInfo.put("tooprctrlstrategy", oprentryentity.get("oprctrlstrategy"));
        oprentryentityInfo.put("toinspectiontype", oprentryentity.get("inspectiontype"));
        return oprentryentityInfo;
    }

    /**
     * 根据工单分录得到工艺路线
     */
    public static DynamicObject getManftechByOrderEntryId(Long orderEntryId) {
        // Loads the single sfc_manftech record whose mftentryseq.id equals the given order entry
        // id.
        return BusinessDataServiceHelper.loadSingle("sfc_manftech", new QFilter("mftentryseq.id", "=", orderEntryId).toArray());
    }

    /**
     * 将生成的工序信息写入endrestrucroute分录
     */
    public static void setToEntryentity(IDataModel model,
        DynamicObject srcManftech,
        DynamicObject newRoute,
        String parestructuroprno,
        int rowIndex) {

        LinkedHashMap<String, Map<String, Object>> linkedHashMap = genProcessEntry(srcManftech, newRoute, parestructuroprno);
        // seq is the 1-based position of the entry row being handled; genEntry turns it into a
        // 0-based row index.
        int seq = 1;
        // 遍历 linkedHashMap不为空 就需要重复使用 根据对比查找出需要原位置插入或已经复用的索引 然后在最后新增的地方 非复用的新插入
        if (!linkedHashMap.isEmpty()) {
            // 重复使用的数据
            DynamicObjectCollection endrestrucroutes = model.getEntryEntity("endrestrucroute");
            // seq is advanced for every existing row, matched or not, so it always equals that
            // row's position when a match is written.
            for (DynamicObject endrestrucroute : endrestrucroutes) {
                String key = genKeyByToentryentity(endrestrucroute);
                if (linkedHashMap.containsKey(key)) {
                    Map<String, Object> map = linkedHashMap.get(key);
                    genEntry(map, model, seq);
                    // Matched keys are removed so only the unmatched operations are left to be
                    // appended below.
                    linkedHashMap.remove(key);
                }
                seq++;
            }
        }

        // After the loop, seq is one past the last existing row; the remaining operations are
        // written, in map order, from that index onward into the newly created rows.
        if (!linkedHashMap.isEmpty()) {
            // 新增的数据
            model.batchCreateNewEntryRow("endrestrucroute", linkedHashMap.size());

            for (Entry<String, Map<String, Object>> entry : linkedHashMap.entrySet()) {
                Map<String, Object> map = entry.getValue();
                genEntry(map, model, seq);
                seq++;
            }
        }

    }

    /**
     * Sets every field in the map on one entry row; the map keys must be field names of the entry
     * being written.
     */
    private static void genEntry(Map<String, Object> map, IDataModel model, int seq) {
        for (Entry<String, Object> entry : map.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue(), seq - 1);
        }
    }

    /**
     * Rebuilds the composite key from an existing entry row's to* fields, falling back to the
     * description when no operation is referenced (id 0).
     */
    private static String genKeyByToentryentity(DynamicObject toentryentity) {
        String key = toentryentity.getString("tooprno") + "-" + toentryentity.getString("tooprparent");
        Long tooproperationId = toentryentity.getLong("tooproperation.id");
        if (Long.compare(tooproperationId, 0L) != 0) {
            key = key + "-" + tooproperationId;
        } else {
            key = key + "-" + toentryentity.getString("tooprdescription");
        }
        return key;
    }
}
