/*
 * Static helpers that take feature type records (entities whose entryentity rows carry featurenum)
 * and check or sync the product configuration schemes (pdm_proconfigscheme) and product configure
 * lists (pdm_productconfigure) that use them. Schemes are found by featureinfo.featuretype. Lists
 * are found through productconfigplan pointing at a scheme id, with varmaterial not 0. Locks are
 * read from bos_datalock. The shared state is an updateInfo map from scheme id to the
 * pdm_featuredefinition records that scheme references. It is filled by beginGetDefInfo and read
 * by the list methods, so callers run getDataInfo, then load the schemes, then beginGetDefInfo,
 * and only then the list step.
 */
package kd.bd.mpdm.common.productConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ProductConfigUtils {
    private static final Log log = LogFactory.getLog(ProductConfigUtils.class);

    /**
     * Builds the lock messages for schemes first and then for configure lists, and concatenates
     * them; an empty result means nothing is locked. The scheme step has to run first because it
     * fills updateInfo, and the list query filters on the keys of that map. Example: a locked
     * scheme for material M1 in org O1 plus a locked list L5 give the scheme line, a newline, then
     * the list message.
     */
    public static String getFeatureUpdateErrorMsg(DynamicObject[] dataEntities) {
        //获取特征值  用于判断配置
        Map<Long, Map<Long, DynamicObject>> featureMap = getDataInfo(dataEntities);
        // No input means no lookups are made and no message is returned.
        if (featureMap.isEmpty()) {
            return "";
        }
        //pdm_productconfigure productconfigplan 对应的特征数据
        Map<Long, List<DynamicObject>> updateInfo = new HashMap<>(16);
        //校验方案锁
        String schemeErrorMsg = getSchemeErrorMsg(featureMap, updateInfo);
        //校验配置清单产品锁
        String configErrorMsg = getConfigErrorMsg(updateInfo);
        return schemeErrorMsg + configErrorMsg;
    }

    /**
     * Loads the lists whose productconfigplan is a key of updateInfo, looks up which of them are
     * locked, and folds the numbers of the locked ones into a single message. The set drops
     * repeated numbers.
     */
    private static String getConfigErrorMsg(Map<Long, List<DynamicObject>> updateInfo) {
        //查询产品配置清单数据
        DynamicObject[] productConfigureInfo = getProductConfigureInfo(updateInfo);
        Set<String> configNumbers = new HashSet<>(16);
        StringBuilder allErrorMsg = new StringBuilder();
        //查询所有产品配置清单中正在编辑和锁定的数据
        Set<String> proSchemeIds = Arrays.stream(productConfigureInfo)
            .map(t -> String.valueOf(t.getLong("id")))
            .collect(Collectors.toSet());
        Set<String> lockIds = getLockStringIds(proSchemeIds, "pdm_productconfigure");
        for (DynamicObject data : productConfigureInfo) {
            long schemeId = data.getLong("id");
            //查询是否有锁定，锁定产品配置清单不允许同步
            if (lockIds.contains(String.valueOf(schemeId))) {
                String number = data.getString("number");
                configNumbers.add(number);
            }
        }
        // Only one message is produced for all locked lists, e.g. lists A and B give one text with
        // "A,B". The order follows HashSet iteration, so it is not fixed.
        if (!configNumbers.isEmpty()) {
            String errorMsg = String.format(ResManager.loadKDString("产品配置清单：%s正在编辑，请稍后再试。",
                "FeatureUpdateConfigOp_2", "bd-mpdm-common", new Object[0]), StringUtils.join(configNumbers, ","));
            allErrorMsg.append(errorMsg);
        }
        return allErrorMsg.toString();

    }

    /**
     * Maps each input id to its featurenum rows, keyed by featurenum id. For example, id 10 with
     * rows pointing at 7 and 8 gives {10:{7:..,8:..}}. Rows with no featurenum are skipped, so an
     * input without any gets an empty map: all of its features were removed. A repeated featurenum
     * overwrites the same key.
     */
    public static Map<Long, Map<Long, DynamicObject>> getDataInfo(DynamicObject[] dataEntities) {
        Map<Long, Map<Long, DynamicObject>> featureMap = new HashMap<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            long id = dataEntity.getLong("id");
            //获取每种物料产品的特征行
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            // computeIfAbsent creates the key before the rows are read, so every input id gets an
            // entry even with no rows. If the same id appears twice in the input, both records'
            // rows merge into one inner map.
            Map<Long, DynamicObject> map = featureMap.computeIfAbsent(id, k -> new HashMap<>());
            for (DynamicObject entry : entryentity) {
                DynamicObject featurenum = entry.getDynamicObject("featurenum");
                if (featurenum == null) {
                    continue;
                }
                //特征建模 用于判断方案对应特征是否有被删除的情况 map<featureTypeId,map<featureId,featuredef-entity>>
                map.put(featurenum.getLong("id"), featurenum);
            }
        }
        return featureMap;
    }

    /**
     * Loads the schemes whose featureinfo.featuretype is a key of featureMap and adds one line per
     * locked scheme, naming its material and creating org. It then fills updateInfo for every
     * loaded scheme, locked or not.
     */
    private static String getSchemeErrorMsg(Map<Long, Map<Long, DynamicObject>> featureMap,
        Map<Long, List<DynamicObject>> updateInfo) {
        //产品配置方案数据  只有包含特征建模里的特征值才查询
        DynamicObject[] proconfigSchemeInfo = getProconfigSchemeInfo(featureMap);
        //查询所有产品方案数据，先查询加锁，如果加锁了则不允许编辑撤销
        Set<String> proSchemeIds = Arrays.stream(proconfigSchemeInfo)
            .map(t -> String.valueOf(t.getLong("id")))
            .collect(Collectors.toSet());
        Set<String> lockIds = getLockStringIds(proSchemeIds, "pdm_proconfigscheme");
        //循环所有产品配置方案，收集正在编辑中和锁定中的数据
        StringBuilder allErrorMsg = new StringBuilder();
        for (DynamicObject data : proconfigSchemeInfo) {
            long schemeId = data.getLong("id");
            //判断是否有锁，没有都允许保存
            if (lockIds.contains(String.valueOf(schemeId))) {
                DynamicObject materielnum = data.getDynamicObject("materielnum");
                DynamicObject createorg = data.getDynamicObject("createorg");
                // A null material or org leaves an empty slot in the formatted message instead of
                // failing.
                String materialNumber = materielnum == null ? "" : materielnum.getString("number");
                String creaternum = createorg == null ? "" : createorg.getString("number");
                //返回错误信息
                String errorMsg = String.format(ResManager.loadKDString("物料%1$s在组织%2$s下的产品配置方案正在编辑，请稍后再试。",
                    "FeatureUpdateConfigOp_1", "bd-mpdm-common", new Object[0]), materialNumber, creaternum);
                allErrorMsg.append(errorMsg).append("\n");
            }
        }
        //查询特征最新数据
        beginGetDefInfo(proconfigSchemeInfo, updateInfo);
        return allErrorMsg.toString();
    }

    /**
     * Works in two passes. The first collects every featureid used in any scheme's
     * featureinfo.subentryentity. The second loads those definitions once and appends them to
     * updateInfo under each scheme id. Lists are appended to, not replaced, so calling twice with
     * the same map repeats items; the consumers' toMap merge keeps the first.
     */
    public static void beginGetDefInfo(DynamicObject[] dataEntity, Map<Long, List<DynamicObject>> updateInfo) {
        Set<Long> ids = new HashSet<>(16);
        //我们需要的是在当前方案下，使用到的所有特征值，包括特征数据和特征值，对其进行判断处理
        //获取特征id
        getFeatureIds(dataEntity, ids);
        // Logs the id count and the whole id set at warn level on every call.
        log.warn("ids.size" + ids.size() + " ids = " + ids);
        loadFeatureDefInfos(ids, dataEntity, updateInfo);
    }

    /**
     * 获取特征数据和特征值的最新数据
     */
    private static void loadFeatureDefInfos(Set<Long> ids, DynamicObject[] dataEntity,
        Map<Long, List<DynamicObject>> updateInfo) {
        // When no scheme references a feature, nothing is loaded and updateInfo gets no keys.
        if (!ids.isEmpty()) {
            //查询所有特征数据
            DynamicObject[] load = BusinessDataServiceHelper.load("pdm_featuredefinition",
                "id,treeentryentity,treeentryentity.featurevalueid,treeentryentity.entryvalue,treeentryentity.entryvaluename",
                new QFilter[]{new QFilter("id", "in", ids)});
            //转换为map  key = id
            Map<Long, DynamicObject> collectIdsObjs = Arrays.stream(load)
                .collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
            for (DynamicObject data : dataEntity) {
                DynamicObjectCollection featureinfo = data.getDynamicObjectCollection("featureinfo");
                long schemeId = data.getLong("id");
                for (DynamicObject feature : featureinfo) {
                    //查询特征数据和特征值更新最新数据  特征数据和特征值存于一个子单据上
                    List<DynamicObject> listMap = updateInfo.computeIfAbsent(schemeId, k -> new ArrayList<>());
                    DynamicObjectCollection subentryentity = feature.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject entry : subentryentity) {
                        DynamicObject featureid = entry.getDynamicObject("featureid");
                        if (featureid == null) {
                            continue;
                        }
                        //更新最新的数据
                        listMap.add(collectIdsObjs.get(featureid.getLong("id")));
                    }
                }
            }
        }
    }

    /**
     * Gathers the distinct definition ids across all schemes. Rows with a null featureid are
     * skipped, the same rule loadFeatureDefInfos applies, so both passes walk the same rows.
     */
    private static void getFeatureIds(DynamicObject[] dataEntity, Set<Long> ids) {
        for (DynamicObject data : dataEntity) {
            DynamicObjectCollection featureinfo = data.getDynamicObjectCollection("featureinfo");
            for (DynamicObject feature : featureinfo) {
                DynamicObjectCollection subentryentity = feature.getDynamicObjectCollection("subentryentity");
                for (DynamicObject entry : subentryentity) {
                    DynamicObject featureid = entry.getDynamicObject("featureid");
                    if (featureid == null) {
                        continue;
                    }
                    ids.add(featureid.getLong("id"));
                }
            }
        }
    }

    /**
     * Selects bos_datalock rows whose objectid is in the given set and whose entitykey number
     * equals entityName, and returns their objectid values as strings. A null or empty result
     * returns a new empty set, so callers can call contains without a null check.
     */
    public static Set<String> getLockStringIds(Set<String> proSchemeIds, String entityName) {
        QFilter idQf = new QFilter("objectid", "in", proSchemeIds);
        QFilter entityQf = new QFilter("entitykey.number", "=", entityName);
        DynamicObjectCollection query = QueryServiceHelper.query("bos_datalock", "objectid", new QFilter[]{idQf, entityQf});
        if (query == null || query.isEmpty()) {
            return new HashSet<>(1);
        }
        return query.stream().map(t -> t.getString("objectid")).collect(Collectors.toSet());
    }

    /**
     * 查询所有产品配置方案
     */
    public static DynamicObject[] getProconfigSchemeInfo(Map<Long, Map<Long, DynamicObject>> featureMap) {
        // Only the key set of featureMap is used here, so the inner feature maps play no part in
        // which schemes load. The property list covers what the lock message and the feature walks
        // read.
        return BusinessDataServiceHelper.load("pdm_proconfigscheme",
            "id,materielnum,createorg,subentryentity.featureid,featureinfo.featuretype,subentryentity.featurenumberid",
            new QFilter[]{new QFilter("featureinfo.featuretype", "in", featureMap.keySet())});
    }

    /**
     * Same fields as the featureMap overload, but selects schemes by primary key.
     */
    public static DynamicObject[] getProconfigSchemeInfo(Set<Long> ids) {
        return BusinessDataServiceHelper.load("pdm_proconfigscheme",
            "id,materielnum,createorg,subentryentity.featureid,featureinfo.featuretype,subentryentity.featurenumberid",
            new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Id-only query with the same featuretype filter as getProconfigSchemeInfo(Map). It returns an
     * empty set when nothing matches.
     */
    public static Set<Long> getProconfigSchemeInfoIds(Set<Long> featuretypeIds) {
        DynamicObjectCollection query = QueryServiceHelper.query("pdm_proconfigscheme", "id",
            new QFilter[]{new QFilter("featureinfo.featuretype", "in", featuretypeIds)});
        if (query == null || query.isEmpty()) {
            return new HashSet<>(1);
        }
        return query.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 查询产品配置清单
     */
    public static DynamicObject[] getProductConfigureInfo(Set<Long> ids) {
        // Loads lists by primary key with the entry and featuretreeentryentity fields that the
        // delete, carry and add steps read and write.
        return BusinessDataServiceHelper.load(
            "pdm_productconfigure",
            "id,number,productconfigplan,"
                + "entryentity.featureid,"
                + "entryentity.fromfeatureid,"
                + "entryentity.featurenumberid,"
                + "entryentity.configprocess,"
                + "featuretreeentryentity.entryvalueid,"
                + "featuretreeentryentity.entryvalue,"
                + "featuretreeentryentity.entryvaluename",
            new QFilter[]{
                new QFilter("id", "in", ids)});
    }

    public static DynamicObject[] getProductConfigureInfo(Map<Long, List<DynamicObject>> updateInfo) {
        // The keys of updateInfo are scheme ids, matched against productconfigplan. Lists whose
        // varmaterial is 0 are never checked or synced.
        return BusinessDataServiceHelper.load(
            "pdm_productconfigure",
            "id,number,productconfigplan,"
                + "entryentity.featureid,"
                + "entryentity.fromfeatureid,"
                + "entryentity.featurenumberid,"
                + "entryentity.configprocess,"
                + "featuretreeentryentity.entryvalueid,"
                + "featuretreeentryentity.entryvalue,"
                + "featuretreeentryentity.entryvaluename",
            new QFilter[]{
                new QFilter("productconfigplan", "in", updateInfo.keySet()).and(new QFilter("varmaterial", "!=", 0L))});
    }

    /**
     * Id-only form of the productconfigplan and varmaterial filter, taking plan ids directly. Its
     * result has the shape getProductConfigureInfo(Set) expects.
     */
    public static Set<Long> getProductInfoIds(Set<Long> productconfigplanIds) {
        DynamicObjectCollection query = QueryServiceHelper.query("pdm_productconfigure", "id",
            new QFilter[]{
                new QFilter("productconfigplan", "in", productconfigplanIds).and(new QFilter("varmaterial", "!=", 0L))});

        if (query == null || query.isEmpty()) {
            return new HashSet<>(1);
        }
        return query.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Builds a select-property string: "id", then every header field key, then for each non-blank
     * entry key each of that entry's field keys with the prefix "entry.", followed by "entry.seq".
     * Example: header fields a, b and entry e with field x give "id,a,b,e.x,e.seq"; field order
     * follows the metadata key sets.
     */
    public static String getAllProperties(String entityKey, String... entryEntityKey) {
        final StringBuilder sb = new StringBuilder("id");
        Set<String> stockFields = getAllFields(entityKey);
        for (String fields : stockFields) {
            sb.append(",");
            sb.append(fields);
        }
        for (final String entryEntity : entryEntityKey) {
            // Blank entry keys add nothing to the string.
            if (StringUtils.isNotBlank(entryEntity)) {
                final Set<String> entryFields = getAllEntryFields(entityKey, entryEntity);
                for (final String entryField : entryFields) {
                    sb.append(",");
                    sb.append(entryEntity);
                    sb.append(".");
                    sb.append(entryField);
                }
                sb.append(",").append(entryEntity).append(".seq");
            }
        }
        return sb.toString();
    }

    /**
     * Field keys come from the cached entity metadata, not from stored data.
     */
    public static Set<String> getAllFields(String entityKey) {
        final MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
        return mainType.getFields().keySet();
    }

    public static Set<String> getAllEntryFields(String entityKey, String entryEntityKey) {
        final MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
        // Finds the entry type by key among all entities of the main type.
        final EntityType subEntryType = mainType.getAllEntities().get(entryEntityKey);
        return subEntryType.getFields().keySet();
    }

    public static DynamicObject[] loadFeatureType(Object[] primaryKeyValues) {
        // Loads feature types with their entry rows and featurenum, the shape that getDataInfo
        // reads.
        return BusinessDataServiceHelper.load("mpdm_featuretype", "id,entryentity,entryentity.featurenum",
            new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
    }

    /**
     * Returns true at the first unlocked list in which proConfigureBeginDelete finds a row to
     * drop. Locked lists, and lists whose scheme has no definitions in updateInfo, are skipped.
     * Rows are removed only from the loaded objects and nothing is saved, so the removal serves as
     * the test.
     */
    public static boolean isdelete(Map<Long, List<DynamicObject>> updateInfo) {
        //查询产品配置清单数据
        DynamicObject[] dataEntity = getProductConfigureInfo(updateInfo);
        Set<String> proSchemeIds = Arrays.stream(dataEntity)
            .map(t -> String.valueOf(t.getLong("id")))
            .collect(Collectors.toSet());
        //查询产品配置清单数据加锁情况
        Set<String> lockIds = getLockStringIds(proSchemeIds, "pdm_productconfigure");
        //循环所有产品配置清单，跳过正在编辑中和锁定中的数据
        for (DynamicObject data : dataEntity) {
            long schemeId = data.getLong("id");
            //判断配置清单是否有锁，没有再判断产品清单与产品配置方案
            if (!lockIds.contains(String.valueOf(schemeId))) {
                //判断是否进行产品配置清单产品特征同步
                DynamicObject productconfigplan = data.getDynamicObject("productconfigplan");
                // productconfigplan holds the scheme id, which is the key of updateInfo.
                long productId = productconfigplan.getLong("id");
                List<DynamicObject> stringListMap = updateInfo.get(productId);
                if (stringListMap == null || stringListMap.isEmpty()) {
                    //不进行同步
                    continue;
                }
                //处理产品配置清单数据,存在删除按钮情况
                DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
                //自动检测配置方案中的特征是否有被更新掉，或者有新增
                Map<Long, DynamicObject> collectMap = stringListMap.stream()
                    .collect(Collectors.toMap(t -> t.getLong("id"), t -> t, (v1, v2) -> v1));
                //已经使用的特征数据id 用于对newEntry进行补充
                Set<Long> usedIds = new HashSet<>(16);
                //根据维护删除数据,返回清除的特征id
                Set<String> needRemoveFeatureIds = new HashSet<>(16);
                boolean isUpdate = ProductConfigUtils.proConfigureBeginDelete(entryentity, collectMap, needRemoveFeatureIds, usedIds);
                if (isUpdate) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验方案下是否有被删除的特征
     */
    public static boolean productConfigureIsDelete(DynamicObject[] dataEntity, Map<Long, Map<Long, DynamicObject>> featureMap) {
        // For each unlocked scheme, checks each featureinfo row whose feature type is a key of
        // featureMap. It returns true when that type has no values left but the row still has
        // subentries, or when productBeginDelete finds a subentry whose featureid is no longer
        // among the type's values. Removals happen in memory only. Example: featureMap {10:{7,8}}
        // and a type-10 row with subentries 7 and 9 give true because 9 is gone.
        Set<String> proSchemeIds = Arrays.stream(dataEntity)
            .map(t -> String.valueOf(t.getLong("id")))
            .collect(Collectors.toSet());
        //查询产品配置方案数据加锁情况
        Set<String> lockIds = getLockStringIds(proSchemeIds, "pdm_proconfigscheme");
        //循环所有产品配置方案，跳过正在编辑中和锁定中的数据
        for (DynamicObject data : dataEntity) {
            long schemeId = data.getLong("id");
            //判断配置方案是否有锁，没有再判断方案中的特征
            if (!lockIds.contains(String.valueOf(schemeId))) {
                DynamicObjectCollection featureinfo = data.getDynamicObjectCollection("featureinfo");
                for (DynamicObject feature : featureinfo) {
                    DynamicObject featuretype = feature.getDynamicObject("featuretype");
                    if (featuretype == null) {
                        continue;
                    }
                    long featureTypeId = featuretype.getLong("id");
                    DynamicObjectCollection subentryentity = feature.getDynamicObjectCollection("subentryentity");
                    //特征数据-》——》特征值对应map
                    Map<Long, DynamicObject> map = featureMap.get(featureTypeId);
                    if (map == null) {
                        //表示方案里没有对应特征的数据
                        continue;
                    }
                    if (map.isEmpty()) {
                        //表示特征下的所有特征值都被删除掉了, 需要把该特征下的所有数据都删除掉
                        if (!subentryentity.isEmpty()) {
                            return true;
                        }
                        continue;
                    }
                    //已经使用的特征值id 用于对newEntry进行补充
                    Set<Long> hasUsedIds = new HashSet<>(16);
                    //自动检测配置方案中的特征值是否有被删除
                    if (productBeginDelete(subentryentity, map, hasUsedIds)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 根据维护删除数据
     */
    public static boolean proConfigureBeginDelete(DynamicObjectCollection entryentity, Map<Long, DynamicObject> collectMap,
        Set<String> needRemoveFeatureIds, Set<Long> usedIds) {
        boolean isUpdate = false;
        // Walks the list entries and removes, through the iterator, every row whose featureid is
        // not a key of collectMap. The removed row's featurenumberid goes into
        // needRemoveFeatureIds, and kept rows add their featureid to usedIds. Rows without a
        // featureid, rows with a fromfeatureid, and rows whose configprocess contains the label
        // loaded under FeatureUpdateConfigOp_0 are left alone and not counted as used. Example:
        // rows for definitions 1 and 2 with collectMap {1} remove row 2 and return true.
        Iterator<DynamicObject> iterator = entryentity.iterator();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            DynamicObject featureid = next.getDynamicObject("featureid");
            String fromfeatureid = next.getString("fromfeatureid");
            String featurenumberid = next.getString("featurenumberid");
            String configprocess = next.getString("configprocess");
            // The label is loaded again for every row but has the same value each time.
            String s = ResManager.loadKDString("特征值带出", "FeatureUpdateConfigOp_0",
                "bd-mpdm-opplugin", new Object[0]);
            if (featureid == null) {
                continue;
            }
            if (StringUtils.isNotBlank(fromfeatureid)) {
                continue;
            }
            if (configprocess.contains(s)) {
                continue;
            }
            //如果含有这个特征值则继续执行，不同步更新
            long id = featureid.getLong("id");
            if (!collectMap.containsKey(id)) {
                //不包含则移除这条数据
                iterator.remove();
                isUpdate = true;
                needRemoveFeatureIds.add(featurenumberid);
            } else {
                usedIds.add(id);
            }
        }
        return isUpdate;
    }


    /**
     * Read-only check: true if any unlocked scheme has lost feature values. Otherwise it loads the
     * current definitions and asks isdelete whether any unlocked configure list would lose a row.
     * The scheme check short-circuits, so definitions are loaded only when all schemes pass.
     */
    public static boolean isNeedDelete(DynamicObject[] dataEntities) {
        //获取特征值  用于判断配置
        Map<Long, Map<Long, DynamicObject>> featureMap = getDataInfo(dataEntities);
        //方案查询
        DynamicObject[] dataEntity = getProconfigSchemeInfo(featureMap);
        //查询产品配置方案是否有被删除的特征
        boolean isDelete = productConfigureIsDelete(dataEntity, featureMap);
        if (isDelete) {
            return true;
        }
        //pdm_productconfigure productconfigplan 对应的特征数据
        Map<Long, List<DynamicObject>> updateInfo = new HashMap<>(16);
        //查询方案使用的特征最新数据
        beginGetDefInfo(dataEntity, updateInfo);
        return isdelete(updateInfo);
    }

    /**
     * Removes the subentries whose featureid is not a key of map and records kept ids in
     * hasUsedIds. Rows with a null featureid stay. Example: map {7,8} and subentries 7, 9 remove
     * 9, leave hasUsedIds {7}, and return true.
     */
    public static boolean productBeginDelete(DynamicObjectCollection subentryentity, Map<Long, DynamicObject> map, Set<Long> hasUsedIds) {
        boolean isUpdate = false;
        Iterator<DynamicObject> iterator = subentryentity.iterator();
        while (iterator.hasNext()) {
            DynamicObject subentry = iterator.next();
            DynamicObject featureid = subentry.getDynamicObject("featureid");
            if (featureid == null) {
                continue;
            }
            //如果含有这个特征值则继续执行，不同步更新
            long id = featureid.getLong("id");
            if (map.containsKey(id)) {
                //说明使用的是被维护的数据
                hasUsedIds.add(id);
                continue;
            }
            iterator.remove();
            isUpdate = true;
        }
        return isUpdate;
    }

    /**
     * For each definition in collectMap whose id is not in usedIds, appends a new entry row that
     * references it. It also copies all of its treeentryentity rows (featurevalueid, entryvalue,
     * entryvaluename) into featuretreeentryentity. This must run after proConfigureBeginDelete has
     * filled usedIds; rows that method skipped do not count as used. Example: collectMap {1,3}
     * with usedIds {1} add one row for 3 plus its tree rows.
     */
    public static boolean proConfigureBeginAdd(DynamicObjectCollection entryentity, Map<Long, DynamicObject> collectMap,
        Set<Long> usedIds, DynamicObjectCollection featuretreeentryentity) {
        boolean isUpdate = false;
        Set<Map.Entry<Long, DynamicObject>> entries = collectMap.entrySet();
        //添加当前没有使用的值 但是有对应的特征
        for (Map.Entry<Long, DynamicObject> entry : entries) {
            Long key = entry.getKey();
            DynamicObject value = entry.getValue();
            //判断是否曾经在方案中使用过，未使用则不相等
            if (!usedIds.contains(key)) {
                isUpdate = true;
                //直接新增
                DynamicObject addNew = entryentity.addNew();
                addNew.set("featureid", value);
                // featurenumberid stores the definition id, the value that needRemoveFeatureIds
                // and beginDeleteCarryInfo compare as a string.
                addNew.set("featurenumberid", value.getLong("id"));
                DynamicObjectCollection treeentryentity = value.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entrys : treeentryentity) {
                    DynamicObject subentryAddNew = featuretreeentryentity.addNew();
                    subentryAddNew.set("entryvalueid", entrys.get("featurevalueid"));
                    subentryAddNew.set("entryvalue", entrys.get("entryvalue"));
                    subentryAddNew.set("entryvaluename", entrys.get("entryvaluename"));
                }
            }
        }
        return isUpdate;
    }

    /**
     * Removes every entry whose featurenumberid or fromfeatureid is in needRemoveFeatureIds, so
     * rows carried from a removed feature go with it. Example: if the removed row had
     * featurenumberid "900", a row with fromfeatureid "900" is dropped too. Nothing happens when
     * the set is empty.
     */
    public static void beginDeleteCarryInfo(Set<String> needRemoveFeatureIds, DynamicObjectCollection entryentity) {
        //从特征值处被带出的清除掉
        if (!needRemoveFeatureIds.isEmpty()) {
            Iterator<DynamicObject> nextIterator = entryentity.iterator();
            while (nextIterator.hasNext()) {
                DynamicObject next = nextIterator.next();
                String featurenumberid = next.getString("featurenumberid");
                String fromfeatureid = next.getString("fromfeatureid");
                if (needRemoveFeatureIds.contains(featurenumberid) || needRemoveFeatureIds.contains(fromfeatureid)) {
                    nextIterator.remove();
                }
            }
        }

    }

    /**
     * Full sync over the lists with the given ids. For each unlocked list whose scheme has
     * definitions in updateInfo, it deletes stale rows, then removes rows carried from them, then
     * adds missing definitions. The deletion fills needRemoveFeatureIds and usedIds, which the
     * next two steps read. Changed lists are saved in one batch, and their ids are then passed to
     * the backProductConfigure operation of SimulaMatchService.
     */
    public static void batchUpdateProductconfigureFeatureInfo(Set<Long> productIds, Map<Long, List<DynamicObject>> updateInfo) {
        //查询产品配置清单数据
        DynamicObject[] dataEntity = getProductConfigureInfo(productIds);
        Set<String> proSchemeIds = Arrays.stream(dataEntity)
            .map(t -> String.valueOf(t.getLong("id")))
            .collect(Collectors.toSet());
        //查询产品配置清单数据加锁情况
        Set<String> lockIds = getLockStringIds(proSchemeIds, "pdm_productconfigure");
        //需要更新的数据
        List<DynamicObject> needUpadteObjs = new ArrayList<>(16);
        //循环所有产品配置清单，跳过正在编辑中和锁定中的数据
        for (DynamicObject data : dataEntity) {
            long schemeId = data.getLong("id");
            //判断配置清单是否有锁，没有再判断产品清单与产品配置方案
            if (!lockIds.contains(String.valueOf(schemeId))) {
                //判断是否进行产品配置清单产品特征同步
                DynamicObject productconfigplan = data.getDynamicObject("productconfigplan");
                long productId = productconfigplan.getLong("id");
                List<DynamicObject> stringListMap = updateInfo.get(productId);
                if (stringListMap == null || stringListMap.isEmpty()) {
                    //不进行同步
                    continue;
                }
                DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection featuretreeentryentity = data.getDynamicObjectCollection("featuretreeentryentity");
                //自动检测配置方案中的特征是否有被更新掉，或者有新增
                Map<Long, DynamicObject> collectMap = stringListMap.stream()
                    .collect(Collectors.toMap(t -> t.getLong("id"), t -> t, (o1, o2) -> o1));
                //已经使用的特征数据id 用于对newEntry进行补充
                Set<Long> usedIds = new HashSet<>(16);
                //根据维护删除数据
                Set<String> needRemoveFeatureIds = new HashSet<>(16);
                boolean isUpdate = ProductConfigUtils.proConfigureBeginDelete(entryentity, collectMap, needRemoveFeatureIds, usedIds);
                //从特征值处被带出的清除掉
                beginDeleteCarryInfo(needRemoveFeatureIds, entryentity);
                //添加新的特征数据
                boolean isAdd = proConfigureBeginAdd(entryentity, collectMap, usedIds, featuretreeentryentity);
                // Lists with no removal and no addition are not saved or passed to the service.
                if (isUpdate || isAdd) {
                    needUpadteObjs.add(data);
                }
            }
        }
        if (!needUpadteObjs.isEmpty()) {
            // The service is called only after a save, and only with the ids of the lists just
            // saved.
            SaveServiceHelper.save(needUpadteObjs.toArray(new DynamicObject[0]));
            Set<Long> ids = needUpadteObjs.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
            DispatchServiceHelper.invokeBizService("mmc", "pdm", "SimulaMatchService", "backProductConfigure",
                new Object[]{ids});
        }

    }

}
