/*
 * Resolves, per organization, which entity supplies process-route replacement numbers, loads that
 * entity's matching rows, and validates and back-fills those numbers on a route.
 * queryReplaceEntityData reads the org parameter set and falls back to mpdm_routereplace. Its
 * org-to-entity map feeds queryReplaceNoInfo, which checks the entity's table and calls
 * queryReplaceNoData for each org. checkReplaceInfos then takes both maps plus the shared error
 * map and writes the matched data onto a route through writeReplaceNoInfo or
 * setRouteReplaceOldData. The error map is filled by the query steps and read by
 * checkReplaceInfos, so the queries must run before the check.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 工艺路线替代号工具类
 */
public class ProcessRouteReplaceInfoUtils {

	private static final Log logger = LogFactory.getLog(ProcessRouteReplaceInfoUtils.class);

    /**
     * 工艺路线替代号 实体
     */
    private static final String MPDM_ROUTE_REPLACENO = "mpdm_routereplace";

    /**
     * 参数集 元数据
     */
    private static final String FMM_ORGPARAMSET = "fmm_orgparamset";

    /**
     * 业务组织参数集 元数据
     */
    private static final String FMM_BIE_ORGPARAMSET = "fmm_bizorgparamset";

    /**
     * 工艺路线替代号 实体
     */
    private static final String MPDM_ROUTEREPLACE = "mpdm_routereplace";

    /**
     * 查询业务组织参数集配置的替代号实体
     *
     * @param orgPkIds 组织id集合
     * @return key:组织id value:替代号实体
     */
    public static Map<Long, DynamicObject> queryReplaceEntityData(Set<Long> orgPkIds) {
        Map<Long, DynamicObject> resultMap = new HashMap<>(4);
        Set<String> entityPks = new HashSet<>(2);
        Map<Long, String> parametersMap = new HashMap<>(4);
        // Only parameter rows of the given orgs that belong to fmm_bizorgparamset and have status
        // C and enable 1 are read. With an empty orgPkIds the later loops add nothing, so the
        // result is an empty map.
        QFilter orgFilter = new QFilter("org", "in", orgPkIds);
        QFilter entityFilter = new QFilter("entityid", "=", FMM_BIE_ORGPARAMSET);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection fmmParamsCol = QueryServiceHelper.query(FMM_ORGPARAMSET, getParamSetProps(),
                new QFilter[]{orgFilter, entityFilter, statusFilter, enableFilter});
        if (fmmParamsCol != null) {
            for (DynamicObject fmmParams : fmmParamsCol) {
                String numberParam = fmmParams.getString("number");
                // An org may have several parameter rows, and only the routereplaceentity row
                // names the entity. A later such row for the same org overwrites an earlier one in
                // parametersMap.
                if ("routereplaceentity".equals(numberParam)) {
                    long orgPk = fmmParams.getLong("org");
                    String entity = fmmParams.getString("value");
                    if (StringUtils.isNotEmpty(entity)) {
                        entityPks.add(entity);
                        parametersMap.put(orgPk, entity);
                    }
                }
            }
        }
        // Example: orgs {100, 200} where only 100 has the parameter, set to X. This gives
        // entityPks {X, mpdm_routereplace} and parametersMap 100→X, 200→mpdm_routereplace.
        for (Long orgId : orgPkIds) {
            String entityPk = parametersMap.get(orgId);
            if (kd.bos.util.StringUtils.isEmpty(entityPk)) {
                // 默认为工艺路线替代号
                entityPks.add(MPDM_ROUTE_REPLACENO);
                parametersMap.put(orgId, MPDM_ROUTE_REPLACENO);
            }
        }
        // entityPks is a set, so orgs that share an entity need only one metadata row between
        // them.
        QFilter qFilter = new QFilter("id", "in", entityPks);
        Map<String, DynamicObject> entityObjMap = new HashMap<>(4);
        // 查询替代号元数据信息
        DynamicObjectCollection srcEntityObjs = QueryServiceHelper.query("bos_entityobject", "id,number,name,modeltype", new QFilter[]{qFilter});
        for (DynamicObject srcEntityObj : srcEntityObjs) {
            String enityPk = srcEntityObj.getString("id");
            entityObjMap.put(enityPk, srcEntityObj);
        }
        // 组织维度的替代号
        for (Map.Entry<Long, String> entry : parametersMap.entrySet()) {
            Long orgPk = entry.getKey();
            String entityPk = entry.getValue();
            DynamicObject entityObj = entityObjMap.get(entityPk);
            resultMap.put(orgPk, entityObj);
        }
        return resultMap;
    }

    /**
     * 查询组织下工艺路线替代号信息
     *
     * @param entityObjMap         组织下的替代号实体
     * @param orgCodeMap           组织下的替代号编码
     * @param srcOrgCodeMap        组织下的替代号id
     * @param entityReplaceNoError 错误实体记录
     * @return 组织下的工艺路线替代号信息
     */
    public static Map<Long, List<DynamicObject>> queryReplaceNoInfo(Map<Long, DynamicObject> entityObjMap,
                                                                    Map<Long, Set<String>> orgCodeMap,
                                                                    Map<Long, Set<Long>> srcOrgCodeMap,
                                                                    Map<String, String> entityReplaceNoError) {
        Map<Long, List<DynamicObject>> entiryReplcementDataMap = new HashMap<>(4);
        for (Map.Entry<Long, DynamicObject> entityObjEntry : entityObjMap.entrySet()) {
            Long orgPk = entityObjEntry.getKey();
            DynamicObject entityObj = entityObjEntry.getValue();
            // getOrDefault with a fresh empty set keeps the emptiness test below free of null
            // checks for orgs absent from either map.
            Set<String> numbers = orgCodeMap.getOrDefault(orgPk, new HashSet<>(1));
            Set<Long> ids = srcOrgCodeMap.getOrDefault(orgPk, new HashSet<>(1));
            // Orgs with no resolved entity or with nothing to look up get no entry in the result.
            if (entityObj == null || (numbers.isEmpty() && ids.isEmpty())) {
                continue;
            }
            // 查询替代项元数据信息
            String entityPk = entityObj.getString("id");
            String number = entityObj.getString("number");
            String srcName = entityObj.getString("name");
            String modeltype = entityObj.getString("modeltype");
            // 校验元数据是否存在数据表
            IDataEntityType dataEntityType = getDataEntityType(entityPk);
            // A missing table skips this org only; the remaining orgs are still scanned. The error
            // is keyed by entity id.
            String errorInfo = checkMetaTable(srcName, dataEntityType);
            if (StringUtils.isNotEmpty(errorInfo)) {
                entityReplaceNoError.put(entityPk, errorInfo);
                continue;
            }
            // 查询工艺路线替代号数据,除此之外,需要查询状态为有效的工艺路线替代号
            DynamicObjectCollection srcEntityObjs = queryReplaceNoData(number, srcName, modeltype, numbers, ids, orgPk, dataEntityType, entityReplaceNoError);
            // A null result covers an empty number set, an unmapped number column and a failed
            // query. queryReplaceNoData records the reason, when it has one, under the entity
            // number.
            if (srcEntityObjs == null || srcEntityObjs.isEmpty()) {
                continue;
            }
            // Rows are appended under the org key, and null rows are dropped.
            List<DynamicObject> replacements = entiryReplcementDataMap.getOrDefault(orgPk, new ArrayList<>(8));
            for (DynamicObject srcEntityObj : srcEntityObjs) {
                if (srcEntityObj != null) {
                    replacements.add(srcEntityObj);
                }
            }
            entiryReplcementDataMap.put(orgPk, replacements);
        }
        return entiryReplcementDataMap;
    }

    /**
     * 查询工艺路线替代号数据
     *
     * @return 替代号信息
     */
    public static DynamicObjectCollection queryReplaceNoData(String number, String srcName, String modelType, Set<String> numberSet, Set<Long> idSet,
                                                             long createOrgId, IDataEntityType dataEntityType, Map<String, String> entityReplaceNoError) {
        StringBuilder selectProps = new StringBuilder();
        String statusNumber = "status";
        String enableNumber = "enable";
        String dateNumber = "number";
        String srcNameNumber = "name";
        List<QFilter> qFilter = new ArrayList<>(4);
        // Without numbers the method returns null even when idSet has entries, so ids only widen a
        // number match and never stand alone.
        if (numberSet == null || numberSet.isEmpty()) {
            return null;
        }
        // Bill-model entities use billstatus and billno instead of status and number and have no
        // name field, so name matching is turned off for them.
        if ("BillFormModel".equals(modelType)) {
            statusNumber = "billstatus";
            dateNumber = "billno";
            srcNameNumber = "";
        }
        // Example: numberSet {R01} on a standard entity starts as number in (R01). It may then
        // gain id and name alternatives through or() below.
        QFilter numberQFilter = new QFilter(dateNumber, "in", numberSet);
        qFilter.add(numberQFilter);

        // 构造查询列表
        if (!checkMetaFieldTable(dataEntityType, dateNumber)) {
            if (entityReplaceNoError != null) {
                String dateNumberName = getLocalValueName(dataEntityType, dateNumber);
                String errorInfo = String.format(ResManager.loadKDString("实体%1$s中的%2$s字段未配置数据库字段。", "ProcessRouteReplaceInfoUtils_0", "bd-mpdm-common"), srcName, dateNumberName);
                entityReplaceNoError.put(number, errorInfo);
            }
            return null;
        }
        if (idSet != null && !idSet.isEmpty()) {
            QFilter srcIdQFilter = new QFilter("id", "in", idSet);
            numberQFilter.or(srcIdQFilter);
        }
        // 校验元数据填写的数据库字段是否存在
        if (checkMetaFieldTable(dataEntityType, statusNumber)) {
            QFilter statusQFilter = new QFilter(statusNumber, "=", "C");
            qFilter.add(statusQFilter);
        }
        if (StringUtils.isNotEmpty(enableNumber) && checkMetaFieldTable(dataEntityType, enableNumber)) {
            QFilter enableQFilter = new QFilter("enable", "=", "1");
            qFilter.add(enableQFilter);
        }
        // The selected columns are id and the number field, plus the name field when it exists.
        // checkReplaceInfos reads rows by these same field names.
        selectProps.append("id,").append(dateNumber);
        // Name matching reuses numberSet, so a value supplied as a code can also match a row by
        // its name.
        if (StringUtils.isNotEmpty(srcNameNumber) && checkMetaFieldTable(dataEntityType, srcNameNumber)) {
            selectProps.append(",").append(srcNameNumber);
            QFilter srcNameQFilter = new QFilter(srcNameNumber, "in", numberSet);
            numberQFilter.or(srcNameQFilter);
        } else {
            srcNameNumber = "";
        }
        // Org scoping for base data comes from BaseDataServiceHelper. When it returns no filter,
        // the query has no org restriction.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(number, Long.valueOf(createOrgId));
        if (baseDataFilter != null) {
            qFilter.add(baseDataFilter);
        }
        DynamicObjectCollection srcEntityObjs = null;
        // A query exception is turned into a message under the entity number and logged, and the
        // method then returns null.
        try {
            srcEntityObjs = QueryServiceHelper.query(number, selectProps.toString(), qFilter.toArray(new QFilter[0]));
        } catch (Exception e) {
            if (entityReplaceNoError != null) {
                // 需要分开处理不同错误信息，在这里进行区分。
                String srcEntryError = buildErrorInfo(dataEntityType, e, srcName);
                entityReplaceNoError.put(number, srcEntryError);
            }
            logger.error(e.getMessage());
        }
        return srcEntityObjs;
    }

    /**
     * 校验并回填工艺路线上的替代号信息
     * @return 错误信息
     */
    public static String checkReplaceInfos(DynamicObject route, Map<Long, List<DynamicObject>> entiryReplcementDataMap,
                                           Map<Long, DynamicObject> entityObjNumberMap, Map<String, String> entityReplaceNoError) {
        // A route without a creation org uses key 0 for every map lookup below.
        DynamicObject createOrg = route.getDynamicObject("createorg");
        Long createOrgId = createOrg == null ? 0L : createOrg.getLong("id");
        route.getDynamicObject("routereplaceentity");
        String srcErrorInfo = "";
        // 工艺路线上的替代号信息
        String routeReplaceNoNumber = route.getString("routereplacenum");
        String routeReplaceNoName = route.getString("routereplacename");
        DynamicObject routeReplaceNo = route.getDynamicObject("routereplace");
        long routeReplaceId = route.getLong("routereplaceid");

        // A route with neither a code nor a name needs no check and reports no error.
        if (StringUtils.isEmpty(routeReplaceNoNumber) && StringUtils.isEmpty(routeReplaceNoName)) {
            return "";
        }
        // 查询组织维度下替代号实体
        DynamicObject classObj = entityObjNumberMap.get(createOrgId);
        String orgNoReplaceObjectNumber = classObj != null ? classObj.getString("id") : "";
        String orgReplaceObjectName = "";
        if (classObj != null) {
            orgReplaceObjectName = classObj.getString("name");
        }
        // 校验替代号实体是否已记录元数据错误
        String metaTypeError = entityReplaceNoError.get(orgNoReplaceObjectNumber);
        if (StringUtils.isNotEmpty(metaTypeError)) {
            srcErrorInfo = String.format(ResManager.loadKDString("替代号实体%1$s,%2$s", "ProcessRouteReplaceInfoUtils_1", "bd-mpdm-common"), orgReplaceObjectName, metaTypeError);
            return srcErrorInfo;
        }
        // 若工艺路线存在工艺路线替代号,且替代号id为空(适配老版本数据)，直接回写替代号实体
        if (routeReplaceId <= 0 && StringUtils.isNotEmpty(routeReplaceNoNumber) && StringUtils.isNotEmpty(routeReplaceNoName) && routeReplaceNo != null) {
            // This branch uses none of the queried rows. The route's own routereplace object
            // supplies the id, code and name.
            setRouteReplaceOldData(route, routeReplaceNo);
            return "";
        } else {
            List<DynamicObject> srcReplaceInfos = entiryReplcementDataMap.get(createOrgId);
            // With no rows for the org nothing can match. The message then names the code, else
            // the name, else the id, as chosen by buildErrorTips.
            if (srcReplaceInfos == null || srcReplaceInfos.isEmpty()) {
                String errorTips = buildErrorTips(routeReplaceNoNumber, routeReplaceNoName, routeReplaceId);
                srcErrorInfo = String.format(ResManager.loadKDString("替代号实体%1$s中%2$s的数据不存在，请修改。", "ProcessRouteReplaceInfoUtils_5", "bd-mpdm-common"), orgReplaceObjectName, errorTips);
                return srcErrorInfo;
            } else {
                String numberName = "number";
                String nameName = "name";
                // These field names must mirror the ones queryReplaceNoData selected: billno and
                // no name for bill models.
                String modelType = classObj.getString("modeltype");
                if ("BillFormModel".equals(modelType)) {
                    numberName = "billno";
                    nameName = "";
                }
                DynamicObject isLfReplaceNo = null;
                DynamicObject isLiReplaceNo = null;
                DynamicObject isNameReplaceNo = null;
                // 循环比对数据信息
                for (DynamicObject srcReplaceInfo : srcReplaceInfos) {
                    String number = StringUtils.isNotEmpty(numberName) ? srcReplaceInfo.getString(numberName) : "";
                    String name = StringUtils.isNotEmpty(nameName) ? srcReplaceInfo.getString(nameName) : "";
                    if (StringUtils.isNotEmpty(routeReplaceNoNumber) && routeReplaceNoNumber.equals(number)) {
                        // 编码相同
                        isLfReplaceNo = srcReplaceInfo;
                    } else {
                        if (StringUtils.isNotEmpty(routeReplaceNoName) && routeReplaceNoName.equals(name)) {
                            // 名称相同
                            isNameReplaceNo = srcReplaceInfo;
                        }
                    }
                }
                // 回填替代号数据
                boolean existData = writeReplaceNoInfo(route, numberName, nameName, orgNoReplaceObjectNumber,
                        isLfReplaceNo, isLiReplaceNo, isNameReplaceNo);
                // false means neither a code nor a name matched any row of the org.
                if (!existData) {
                    String errorTips = buildErrorTips(routeReplaceNoNumber, routeReplaceNoName, routeReplaceId);
                    srcErrorInfo = String.format(ResManager.loadKDString("替代号实体%1$s中%2$s的数据不存在，请修改。", "ProcessRouteReplaceInfoUtils_5", "bd-mpdm-common"), orgReplaceObjectName, errorTips);
                    return srcErrorInfo;
                }
                return "";
            }
        }
    }

    /**
     * 替代号数据回写到工艺路线中
     */
    private static boolean writeReplaceNoInfo(DynamicObject route, String numberName, String nameName,
                                              String orgNoReplaceObjectNumber,
                                              DynamicObject isLfReplaceNo, DynamicObject isLiReplaceNo,
                                              DynamicObject isNameReplaceNo) {
        // A code match takes precedence over a name match. The matched row's id goes to
        // routereplaceid, and the field not used for matching is refreshed from the row.
        boolean existData = false;
        // 判断是否回写替代号
        if (isLfReplaceNo != null) {
            // 编码相同, 直接写入
            long dataId = isLfReplaceNo.getLong("id");
            String number = StringUtils.isNotEmpty(numberName) ? isLfReplaceNo.getString(numberName) : "";
            String name = StringUtils.isNotEmpty(nameName) ? isLfReplaceNo.getString(nameName) : "";
            route.set("routereplaceentity", orgNoReplaceObjectNumber);
            route.set("routereplaceentity_id", orgNoReplaceObjectNumber);
            // Only when the org's entity is mpdm_routereplace is the routereplace reference set.
            // For other entities it is cleared, and routereplaceid alone carries the row id.
            if (StringUtils.isNotEmpty(orgNoReplaceObjectNumber) && MPDM_ROUTEREPLACE.equals(orgNoReplaceObjectNumber)) {
                route.set("routereplace", dataId);
                route.set("routereplace_id", dataId);
            } else {
                route.set("routereplace", null);
            }
            route.set("routereplaceid", dataId);
            // On a code match the name is overwritten from the row. For bill models nameName is
            // empty, so the name becomes an empty string.
            route.set("routereplacename", name);
            existData = true;
        } else {
            if (isNameReplaceNo != null) {
                long dataId = isNameReplaceNo.getLong("id");
                String number = StringUtils.isNotEmpty(numberName) ? isNameReplaceNo.getString(numberName) : "";
                String name = StringUtils.isNotEmpty(nameName) ? isNameReplaceNo.getString(nameName) : "";
                route.set("routereplaceentity", orgNoReplaceObjectNumber);
                route.set("routereplaceentity_id", orgNoReplaceObjectNumber);
                if (StringUtils.isNotEmpty(orgNoReplaceObjectNumber) && MPDM_ROUTEREPLACE.equals(orgNoReplaceObjectNumber)) {
                    route.set("routereplace", dataId);
                    route.set("routereplace_id", dataId);
                } else {
                    route.set("routereplace", null);
                }
                route.set("routereplaceid", dataId);
                // On a name match the code is taken from the row, so the route ends up with both
                // fields consistent with that row.
                route.set("routereplacenum", number);
                existData = true;
            }
        }

        return existData;

    }

    /**
     * 构建错误提示信息
     */
    private static String buildErrorTips(String routeReplaceNoNumber, String routeReplaceNoName, long routeReplaceId) {
        // Only one identifier is reported: the code first, then the name, then a positive id. With
        // none of them the result is an empty string.
        StringBuilder errorTips = new StringBuilder();
        if (StringUtils.isNotEmpty(routeReplaceNoNumber)) {
            errorTips.append(String.format(ResManager.loadKDString("编码%1$s", "ProcessRouteReplaceInfoUtils_2", "bd-mpdm-common"), routeReplaceNoNumber));
        } else {
            if (StringUtils.isNotEmpty(routeReplaceNoName)) {
                errorTips.append(String.format(ResManager.loadKDString("名称%1$s", "ProcessRouteReplaceInfoUtils_3", "bd-mpdm-common"), routeReplaceNoName));
            } else {
                if (routeReplaceId > 0) {
                    errorTips.append(String.format(ResManager.loadKDString("ID%1$s", "ProcessRouteReplaceInfoUtils_4", "bd-mpdm-common"), routeReplaceId));
                }
            }
        }
        return errorTips.toString();
    }

    /**
     * 属性设置回之前的替代号实体
     */
    private static void setRouteReplaceOldData(DynamicObject route, DynamicObject routeReplaceNo) {
        // The entity is set to mpdm_routereplace whatever the org's parameter says, and id, code
        // and name are copied from the referenced object.
        long routeReplaceNoPk = routeReplaceNo.getLong("id");
        String routeReplaceNoNumber = routeReplaceNo.getString("number");
        String routeReplaceNoName = routeReplaceNo.getString("name");
        route.set("routereplaceentity", MPDM_ROUTEREPLACE);
        route.set("routereplaceid", routeReplaceNoPk);
        route.set("routereplacenum", routeReplaceNoNumber);
        route.set("routereplacename", routeReplaceNoName);
    }

    /**
     * 构造错误数据
     *
     * @param dataEntityType 替代号元数据
     * @param e              错误
     * @param srcName        替代号实体名称
     * @return 错误信息
     */
    private static String buildErrorInfo(IDataEntityType dataEntityType, Exception e, String srcName) {
        // The exception text is compared with a database message saying that the relation named by
        // the entity's table alias does not exist. That case gets a missing-table message, and any
        // other failure gets a generic query-error message.
        String alias = dataEntityType.getAlias();
        String message = e.getMessage();
        String relationError = String.format("ERROR: relation \"%1$s\" does not exist", alias);
        // 需要分开处理不同错误信息，在这里进行区分。
        String srcEntryError = "";
        if (message != null && message.contains(relationError)) {
            // 提示表名不存在
            srcEntryError = String.format(ResManager.loadKDString("%1$s的表%2$s不存在。", "ProcessRouteReplaceInfoUtils_7", "bd-mpdm-common"), srcName, alias);
        } else {
            srcEntryError = String.format(ResManager.loadKDString("%1$s查询错误，请联系系统管理员。", "ProcessRouteReplaceInfoUtils_8", "bd-mpdm-common"), srcName);
        }
        return srcEntryError;
    }

    /**
     * 校验元数据数据库字段是否存在
     */
    public static boolean checkMetaFieldTable(IDataEntityType dataEntityType, String fieldProp) {
        // true only when the property exists and has a non-empty alias, that is, a database
        // column. A property without a column counts as absent.
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // 提醒查询元数据字段是否存在
        IDataEntityProperty dataEntityProperty = properties.get(fieldProp);
        String dbField = "";
        if (dataEntityProperty != null) {
            dbField = dataEntityProperty.getAlias();
        }
        if (StringUtils.isNotEmpty(dbField)) {
            return true;
        }
        return false;
    }

    /**
     * 获取字段国际化名称
     */
    private static String getLocalValueName(IDataEntityType dataEntityType, String dateNumber) {
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        String dateNumberName = dateNumber;
        if (properties.containsKey(dateNumber)) {
            LocaleString displayName = properties.get(dateNumber).getDisplayName();
            if (displayName != null) {
                dateNumberName = displayName.getLocaleValue();
            }
        }
        return dateNumberName;
    }

    /**
     * 获取/加载实体
     *
     * @param entity 实体
     * @return 实体类型
     */
    public static IDataEntityType getDataEntityType(String entity) {
        // The metadata cache is tried first. If it has nothing, a new empty object of the entity
        // is created and its type is used, so the result can still be null.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        if (dataEntityType == null) {
            DynamicObject dynamicObj = BusinessDataServiceHelper.newDynamicObject(entity);
            if (dynamicObj != null) {
                dataEntityType = dynamicObj.getDataEntityType();
            }
        }
        return dataEntityType;
    }

    /**
     * 校验信息是否缺失 实体
     */
    private static String checkMetaTable(String srcName, IDataEntityType dataEntityType) {
        // A null type or a type without a table alias yields a localized error naming the entity.
        // An empty string means the metadata has a table.
        String crossDBTable = "";
        if (dataEntityType != null) {
            crossDBTable = dataEntityType.getAlias();
        }
        if (StringUtils.isEmpty(crossDBTable)) {
            return String.format(ResManager.loadKDString("实体%1$s中不存在数据表。", "ProcessRouteReplaceInfoUtils_9", "bd-mpdm-common"), srcName);
        }
        return "";
    }

    /**
     * 查询业务组织参数集属性
     *
     * @return 参数集属性
     */
    private static String getParamSetProps() {
        // Yields "id,org,mulorg,number,value". queryReplaceEntityData reads org, number and value
        // from these columns.
        StringBuilder selectProps = new StringBuilder();
        selectProps.append("id,").append("org").append(",").append("mulorg").append(",")
                .append("number").append(",").append("value");
        return selectProps.toString();
    }
}
