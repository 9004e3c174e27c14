/*
 * Validates process routes before an operation runs, choosing checks by the operation key and
 * reporting each problem with addErrorMessage on the record concerned. For save and submit it
 * first checks route replacement numbers per creating organization through
 * ProcessRouteReplaceInfoUtils. Save then checks header fields and operation numbers, while submit
 * and submit-and-new also check the sequence entries and the operation entries. Duplicate route
 * keys are found by comparing each record with stored routes, loaded once by getRouteByDatabase,
 * and with records already accepted in the same run, which are kept in six key sets. Delete and
 * unaudit look up engineering change records in pdm_bom_eco, and unaudit can also reject routes
 * locked for editing.
 */
package kd.bd.mpdm.opplugin.routebasedata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.bomcache.BomUtils;
import kd.bd.mpdm.common.consts.ExistRouteEntity;
import kd.bd.mpdm.common.utils.PdmParamSetHelper;
import kd.bd.mpdm.common.utils.ProcessRouteReplaceInfoUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工艺路线操作校验器
 *
 */
public class ProcessRouteValidator extends AbstractValidator {

    /**
     * Keys of main routes accepted so far in this run, one set per process type (material,
     * material group, general). checkData adds a key only after the record passes the header,
     * sequence and operation checks. On submit, checkHeadData looks keys up so a later record in
     * the same batch with the same key is rejected. A key is the creating org pk, the version name
     * ("0" if none) and the WBS pk ("0" if none), followed by the type's dimension values, all
     * joined as text.
     */
    private Set<String> aMainSet = new HashSet<>();
    private Set<String> bMainSet = new HashSet<>();
    private Set<String> cMainSet = new HashSet<>();

    /**
     * Same as the main-route sets but for non-main (replacement) routes. Their keys also hold the
     * replacement id, between the WBS part and the dimension values, so two replacement routes for
     * the same material differ when their replacement ids differ.
     */
    private Set<String> aReplaceSet = new HashSet<>();
    private Set<String> bReplaceSet = new HashSet<>();
    private Set<String> cReplaceSet = new HashSet<>();

    // 工作中心缓存：key：工作中心，value：工序活动 -> 是否工序控制
    private Map<Object, Map<Object, Boolean>> workCenterMap = new HashMap<>();

    /**
     * 执行校验
     */
    @Override
    public void validate() {
        // The replacement-number check below runs before the switch for save and submit, so one
        // record can collect errors from both it and the operation-specific checks.
        String operate = this.getOperateKey();
        // 工艺路线保存/提交校验：校验工序替代号
        checkRouteReplaceData(operate);

        // 校验：保存/提交/删除/反审核，动作的数据必填、合法性校验
        switch (operate) {
            // 校验：表头数据及工序号
            case "save":
                // Save checks only header required fields and operation numbers. Sequence and
                // operation-entry details, and the duplicate checks, are not run on save.
                this.checkSaveData();
                break;
            // 校验：同提交
            case "submitandnew":
                // Submit-and-new takes the same path as submit. However, checkHeadData compares
                // the operation key with "submit" itself, so here the stored and in-batch
                // duplicate checks are skipped and only the required-field checks apply.
                this.checkData();
                break;
            // 校验：1、主工艺路线编码，在同一个基本单位下，不能重复；2、非主工艺路线编码，在同一个基本单位下，不能重复
            case "submit":
                // Submit is the only operation on which checkHeadData compares route keys with
                // stored routes and with earlier records of this batch.
                this.checkData();
                break;

            // 校验：存在变更维护单，不能删除
            case "delete":
                // Delete rejects any pdm_route record named in a change record, with no filter on
                // that record's status.
                this.checkDeleteData();
                break;
            // 校验：1、存在未审核的变更维护单，不能反审核；2、工艺路线被锁定，不能反审核
            case "unaudit":
                // Unaudit rejects routes that have unaudited change records and, unless a
                // parameter turns the check off, routes locked for modification.
                this.checkUnAuditData();
                break;
            default:
                break;
        }
    }

    /**
     * 保存/提交时，校验 工艺路线替代单 已工作组织、版本、工艺线号/工艺名称 动态重复性；
     *
     * @param operate 操作标识
     */
    private void checkRouteReplaceData(String operate) {
        // Only save and submit are covered here, so submit-and-new skips the replacement-number
        // check.
        if (!"save".equals(operate) && !"submit".equals(operate)) {
            return;
        }
        // key：工作组织，value：替代号编码/替代号名称;
        Map<Long, Set<String>> orgReplaceData = new HashMap<>(4);
        // key：工作组织，value：工艺路线替代主键ID；
        Map<Long, Set<Long>> orgReplacePkMap = new HashMap<>(4);
        // Collects every creating org in the batch, with 0 for a record without one, so the
        // replacement query below covers each org.
        Set<Long> createOrgs = new HashSet<>(4);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject routeData = dataEntity.getDataEntity();
            DynamicObject createOrg = routeData.getDynamicObject("createorg");
            // A missing creating org is grouped under key 0 in all three maps rather than being
            // skipped.
            long createOrgPk = 0;
            if (createOrg != null) {
                createOrgPk = createOrg.getLong("id");
            }
            createOrgs.add(createOrgPk);
            long replacePk = routeData.getLong("routereplaceid");
            String replaceNum = routeData.getString("routereplacenum");
            String replaceName = routeData.getString("routereplacename");
            // Only a positive replacement id is collected. A route without one contributes just
            // its replacement code or name below.
            if (replacePk > 0) {
                Set<Long> replaceNewPks = orgReplacePkMap.getOrDefault(createOrgPk, new HashSet<>(4));
                replaceNewPks.add(replacePk);
                orgReplacePkMap.put(createOrgPk, replaceNewPks);
            }
            // getOrDefault hands back a fresh set for a new org, and the put at the end of the
            // loop is what stores it. The number takes precedence over the name. A record with
            // neither still registers its org with an empty set.
            Set<String> orgReaplaceSet = orgReplaceData.getOrDefault(createOrgPk, new HashSet<>());
            if (StringUtils.isNotEmpty(replaceNum)) {
                orgReaplaceSet.add(replaceNum);
            } else if (StringUtils.isNotEmpty(replaceName)) {
                orgReaplaceSet.add(replaceName);
            }
            orgReplaceData.put(createOrgPk, orgReaplaceSet);
        }
        // key：工作组织，value：工艺路线替代单；
        Map<Long, DynamicObject> replaceEntityToOrgsMap = ProcessRouteReplaceInfoUtils.queryReplaceEntityData(createOrgs);
        Map<String, String> errorReplaceEntityMap = new HashMap<>(2);
        // key：工作组织，value：工艺路线替代号分录；
        Map<Long, List<DynamicObject>> orgReplaceToDataMap = ProcessRouteReplaceInfoUtils.queryReplaceNoInfo(replaceEntityToOrgsMap, orgReplaceData, orgReplacePkMap, errorReplaceEntityMap);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject routeData = dataEntity.getDataEntity();
            // The helper returns a message for each route, and a blank message means the route
            // passes.
            String errorMsg = ProcessRouteReplaceInfoUtils.checkReplaceInfos(routeData, orgReplaceToDataMap, replaceEntityToOrgsMap, errorReplaceEntityMap);
            if (StringUtils.isNotBlank(errorMsg)) {
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * 校验：主工艺路线唯一性 校验数据 in (工作组织、版本、WBS、工艺线号/替代号、工艺维度、物料、辅助属性)
     *
     * @param entity       单据数据
     * @param param        工艺维度数据
     * @param existRoute   数据库存量主工艺的数据
     * @return boolean isError
     */
    private boolean checkHeadData(ExtendedDataEntity entity, Map<String, String> param, ExistRouteEntity existRoute) {

        // Returns true when any header error was added. checkSaveData calls it with a null
        // existRoute, and checkData calls it with the stored-route data. When called from
        // checkData, every return of false happens after param has received "ismain" ("1" or "0")
        // and "type" ("A", "B" or "C") for this record. checkData reads those values right
        // afterwards to build the batch key.
        boolean isError = false;
        DynamicObject obj = entity.getDataEntity();
        // isNull treats a null and a whitespace-only string alike, so a number of "  " is reported
        // as missing.
        if (this.isNull(obj.getString("number"))) {
            this.addErrorMessage(entity, String.format(ResManager.loadKDString("请填写“工艺路线编码”。", "ProcessRouteValidator_55", "bd-mpdm-opplugin")));
            isError = true;
        }

        if (this.isNull(obj.getString("name"))) {
            this.addErrorMessage(entity, String.format(ResManager.loadKDString("工艺路线名称不能为空。", "ProcessRouteValidator_117", "bd-mpdm-opplugin")));
            isError = true;
        }

        // 维度为物料，物料不能为空
        if ("A".equals(obj.getString("processtype"))) {
            if (this.isNull(obj.getDynamicObject("material"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("物料不能为空。", "ProcessRouteValidator_118", "bd-mpdm-opplugin")));
                isError = true;

                // A material-type route without a material returns here, before the key building
                // below, which reads the material's pk.
                return isError;
            }
        } else if ("B".equals(obj.getString("processtype"))) {
            // For material-group routes both the unit and the group are checked, so both messages
            // can appear. Only a missing group returns early, because the group's pk is part of
            // the key.
            if (this.isNull(obj.getDynamicObject("unit"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("默认计量单位不能为空。", "ProcessRouteValidator_119", "bd-mpdm-opplugin")));
                isError = true;
            }
            if (this.isNull(obj.getDynamicObject("materialgroup"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("物料控制组不能为空。", "ProcessRouteValidator_120", "bd-mpdm-opplugin")));
                isError = true;

                return isError;
            }
        } else if ("C".equals(obj.getString("processtype"))) {
            // General routes need only the unit here. A missing route group is allowed and enters
            // the keys as "0".
            if (this.isNull(obj.getDynamicObject("unit"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("默认计量单位不能为空。", "ProcessRouteValidator_119", "bd-mpdm-opplugin")));
                isError = true;
            }
        }
        String operateKey = this.getOperateKey();
        boolean isMainProcess = obj.getBoolean("ismainprocess");
        long routeReplaceID = obj.getLong("routereplaceid");

        // 主工艺路线不能录入替代号
        if (isMainProcess && routeReplaceID > 0) {
            // A main route must not carry a replacement id. Returning here leaves param unset,
            // which checkData never reads because the result is true.
            this.addErrorMessage(entity, ResManager.loadKDString("主工艺路线不能录入替代号。", "ProcessRouteValidator_240", "bd-mpdm-opplugin"));
            isError = true;

            return isError;
        }
        // 非提交直接返回
        if (!"submit".equals(operateKey)) {
            // Every operation other than submit stops here after recording ismain and type. So
            // required-field checks apply, but no duplicate check runs.
            this.setParam(param, obj);
            return isError;
        }
        // existRoute is null only when called from checkSaveData. checkData always passes an
        // object, which may be empty.
        if (null != existRoute) {
            // 生成key组装器
            StringBuilder keyBuilder = new StringBuilder();

            // 创建组织
            keyBuilder.append(obj.getDynamicObject("createorg").getPkValue());
            // 版本号
            keyBuilder.append(obj.getDynamicObject("routeversion") == null ? "0" : obj.getDynamicObject("routeversion").getString("name"));

            // wbs
            String wbsPk = obj.getDynamicObject("wbs") != null ? String.valueOf(obj.getDynamicObject("wbs").getPkValue()) : "0";
            // Example key start: org 100, version name "V1" and no WBS give "100V1" + "0" =
            // "100V10". The type-specific values follow.
            keyBuilder.append(wbsPk);

            // 主工艺路线
            long routePkV = obj.getLong("id");
            // Main routes are matched against the stored main-route map first and only then
            // against the in-batch set. A record that clashes with both gets only the stored-route
            // message.
            if (obj.getBoolean("ismainprocess")) {
                param.put("ismain", "1");

                // 工艺类型 == 物料
                if ("A".equals(obj.getString("processtype"))) {
                    param.put("type", "A");

                    // 物料
                    keyBuilder.append(obj.getDynamicObject("material").getPkValue());
                    // 辅助属性
                    keyBuilder.append(obj.getDynamicObject("auxproperty") == null ? "0" : obj.getDynamicObject("auxproperty").getPkValue());
                    // 是否已存在数据库中
                    if (this.validateMainAUnique(existRoute.getMainAMap(), keyBuilder.toString(), routePkV)) {
                        // For a material main route the key ends with the material pk and the
                        // auxiliary property pk, or "0" when there is none. For example, "100V10"
                        // + "5001" + "0".
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("工艺类型“物料”的当前版本已存在相同物料、辅助属性和WBS的主工艺路线。", "ProcessRouteValidator_121", "bd-mpdm-opplugin")));
                        isError = true;
                    }
                    // 本次提交的数据中去重
                    else if (this.aMainSet.contains(keyBuilder.toString())) {
                        // The in-batch set holds only records accepted earlier in this loop. So
                        // the first of two clashing records passes and the second is rejected.
                        this.addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料”本次已存在相同物料，且具有相同辅助属性的主工艺路线。", "ProcessRouteValidator_178", "bd-mpdm-opplugin"));
                        isError = true;
                    }

                    // 工艺类型 == 物料组
                } else if ("B".equals(obj.getString("processtype"))) {
                    param.put("type", "B");

                    // 物料控制组
                    keyBuilder.append(obj.getDynamicObject("materialgroup").getPkValue());
                    // 是否已存在数据库中
                    if (this.validateMainAUnique(existRoute.getMainBMap(), keyBuilder.toString(), routePkV)) {
                        // Material-group main routes end the key with the material group pk only.
                        // No auxiliary property is part of it.
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("工艺类型“物料组”的当前版本已存在相同WBS和物料控制组的主工艺路线。", "ProcessRouteValidator_123", "bd-mpdm-opplugin")));
                        isError = true;
                    }
                    // 本次提交的数据中去重
                    else if (this.bMainSet.contains(keyBuilder.toString())) {
                        this.addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料组”本次已存在相同物料控制组的主工艺路线。", "ProcessRouteValidator_179", "bd-mpdm-opplugin"));
                        isError = true;
                    }

                    // 工艺类型== 通用
                } else {
                    param.put("type", "C");

                    // 工艺路线分组
                    keyBuilder.append(obj.getDynamicObject("group") == null ? "0" : obj.getDynamicObject("group").getPkValue().toString());
                    // 是否已存在数据库中
                    if (this.validateMainAUnique(existRoute.getMainCMap(), keyBuilder.toString(), routePkV)) {
                        // General main routes end the key with the route group pk, or "0" when
                        // there is none. So all ungrouped main routes of one org, version and WBS
                        // share a key.
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("当前版本工艺路线分组下已存在主工艺路线。", "ProcessRouteValidator_125", "bd-mpdm-opplugin")));
                        isError = true;
                    }
                    // 本次提交的数据中去重
                    else if (this.cMainSet.contains(keyBuilder.toString())) {
                        this.addErrorMessage(entity, ResManager.loadKDString("工艺类型“通用”的已存在相同WBS和物料控制组的主工艺路线。", "ProcessRouteValidator_239", "bd-mpdm-opplugin"));
                        isError = true;
                    }
                }

                // 非主工艺路线
            } else {
                // On submit, a non-main route needs a replacement id. Without one the record is
                // rejected and no duplicate check is made.
                param.put("ismain", "0");

                // 替代号
                long replaceID = obj.getLong("routereplaceid");
                // 未录替代号则提示
                if (replaceID <= 0L) {
                    this.addErrorMessage(entity, ResManager.loadKDString("非主工艺路线,替代号不能为空。", "ProcessRouteValidator_176", "bd-mpdm-opplugin"));
                    isError = true;
                    return isError;
                }

                // 工艺类型 A替代工艺
                if ("A".equals(obj.getString("processtype"))) {
                    param.put("type", "A");
                    // 数据库的判断参数 (物料+辅助属性)
                    keyBuilder.append(obj.getDynamicObject("material").getPkValue().toString());
                    keyBuilder.append(obj.getDynamicObject("auxproperty") == null ? "0" : obj.getDynamicObject("auxproperty").getPkValue().toString());
                    // 重置参数
                    keyBuilder.setLength(0);

                    // 重复性校验
                    keyBuilder.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    keyBuilder.append(obj.getDynamicObject("routeversion") == null ? "0" : obj.getDynamicObject("routeversion").getString("name"));
                    keyBuilder.append(wbsPk);
                    keyBuilder.append(replaceID);
                    keyBuilder.append(obj.getDynamicObject("material").getPkValue().toString());
                    keyBuilder.append(obj.getDynamicObject("auxproperty") == null ? "0" : obj.getDynamicObject("auxproperty").getPkValue().toString());

                    // The key checked here is org, version, WBS, replacement id, material and
                    // auxiliary property, for example "100V10" + "7" + "5001" + "0". Unlike main
                    // routes, the in-batch set is tested before the stored map.
                    if (this.aReplaceSet.contains(keyBuilder.toString())) {
                        this.addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料”本次已存在相同物料和辅助属性的替代工艺路线。", "ProcessRouteValidator_180", "bd-mpdm-opplugin"));
                        isError = true;
                    } else {
                        // Stored non-main routes with the same key are looked up with the same
                        // rule as for main routes, so the route's own stored row does not count as
                        // a clash.
                        if (this.validateMainAUnique(existRoute.getNoMainAMap(), keyBuilder.toString(), routePkV)) {
                            this.addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料”的当前版本已存在相同物料、辅助属性和WBS且替代号相同的工艺路线。", "ProcessRouteValidator_181", "bd-mpdm-opplugin"));
                            isError = true;
                        }
                    }

                    // 工艺类型 B替代工艺
                } else if ("B".equals(obj.getString("processtype"))) {
                    param.put("type", "B");

                    // 数据库的判断参数
                    keyBuilder.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
                    // 重置参数
                    keyBuilder.setLength(0);

                    // 重复性校验
                    keyBuilder.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    keyBuilder.append(obj.getDynamicObject("routeversion") == null ? "0" : obj.getDynamicObject("routeversion").getString("name"));
                    keyBuilder.append(wbsPk);
                    keyBuilder.append(replaceID);
                    keyBuilder.append(obj.getDynamicObject("materialgroup").getPkValue().toString());

                    // For material-group replacement routes the key ends with the replacement id
                    // and then the material group pk. The in-batch set is again tested first.
                    if (this.bReplaceSet.contains(keyBuilder.toString())) {
                        this.addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料组”本次已存在相同物料控制组的替代工艺路线。", "ProcessRouteValidator_182", "bd-mpdm-opplugin"));
                        isError = true;
                    } else {
                        if (this.validateMainAUnique(existRoute.getNoMainBMap(), keyBuilder.toString(), routePkV)) {
                            this.addErrorMessage(entity, ResManager.loadKDString("工艺类型“物料组”的当前版本已存在相同WBS、物料控制组、相同替代号的工艺路线。", "ProcessRouteValidator_183", "bd-mpdm-opplugin"));
                            isError = true;
                        }
                    }
                    // 工艺类型 通用 替代工艺
                } else {
                    param.put("type", "C");

                    // 数据库的判断参数
                    keyBuilder.append(obj.getDynamicObject("group") == null ? "0" : obj.getDynamicObject("group").getPkValue().toString());
                    // 重置参数
                    keyBuilder.setLength(0);

                    // 重复性校验
                    keyBuilder.append(obj.getDynamicObject("createorg").getPkValue().toString());
                    keyBuilder.append(obj.getDynamicObject("routeversion") == null ? "0" : obj.getDynamicObject("routeversion").getString("name"));
                    keyBuilder.append(wbsPk);
                    keyBuilder.append(replaceID);
                    keyBuilder.append(obj.getDynamicObject("group") == null ? "0" : obj.getDynamicObject("group").getPkValue().toString());

                    // General replacement routes end the key with the replacement id and then the
                    // route group pk, or "0" when there is none.
                    if (this.cReplaceSet.contains(keyBuilder.toString())) {
                        this.addErrorMessage(entity, ResManager.loadKDString("工艺类型“通用”当前工艺路线分组下本次已存在替代工艺路线。", "ProcessRouteValidator_184", "bd-mpdm-opplugin"));
                        isError = true;
                    } else {
                        if (this.validateMainAUnique(existRoute.getNoMainCMap(), keyBuilder.toString(), routePkV)) {
                            this.addErrorMessage(entity, ResManager.loadKDString("工艺类型“通用”的当前版本、WBS、工艺路线分组下已存在相同替代号的工艺路线。", "ProcessRouteValidator_185", "bd-mpdm-opplugin"));
                            isError = true;
                        }
                    }
                }
            }
        }
        return isError;
    }

    /**
     * 校验存量数据中是否已存在相同key的其他工艺路线
     *
     * @param mainAMap 存量数据，key -> 工艺路线ID集合
     * @param str      重复性校验key
     * @param routePkV 当前工艺路线ID
     * @return 存在其他工艺路线时返回true
     */
    private boolean validateMainAUnique(Map<String, Object> mainAMap, String str, long routePkV) {
        // Returns true when the key is held by another stored route, meaning the id set for the
        // key has more than one id, or its single id differs from routePkV. Example: key → {101}
        // and current route 101 gives false, because the route only meets itself. Current id 0 or
        // 202 gives true. Key → {101, 102} gives true even for 101. A missing or empty set gives
        // false.
        HashSet<Long> mainAMapSet = null;
        if (null != mainAMap.get(str)) {
            mainAMapSet = (HashSet<Long>) mainAMap.get(str);
        }
        boolean mainAMapUnique = false;
        if (null != mainAMapSet && !mainAMapSet.isEmpty()) {
            if (mainAMapSet.size() > 1) {
                mainAMapUnique = true;
            } else if (!mainAMapSet.contains(routePkV)) {
                mainAMapUnique = true;
            }
            return mainAMapUnique;
        }
        return mainAMapUnique;
    }

    /**
     * 传递未绑定至实体的参数
     *
     * @param param 工艺维度数据
     * @param obj   单据数据
     */

    private void setParam(Map<String, String> param, DynamicObject obj) {
        // Records the same ismain/type choice as the submit branch of checkHeadData, but checks
        // nothing. Any process type other than "A" or "B", including null, maps to "C".
        if (obj.getBoolean("ismainprocess")) {
            param.put("ismain", "1");
            if ("A".equals(obj.getString("processtype"))) {
                param.put("type", "A");
            } else if ("B".equals(obj.getString("processtype"))) {
                param.put("type", "B");
            } else {
                param.put("type", "C");
            }
        } else {
            param.put("ismain", "0");
            if ("A".equals(obj.getString("processtype"))) {
                param.put("type", "A");
            } else if ("B".equals(obj.getString("processtype"))) {
                param.put("type", "B");
            } else {
                param.put("type", "C");
            }

        }
    }

    /**
     * 工艺序列分录校验
     *
     * @param entity 实体
     * @return boolean
     */
    private boolean checkEntryData(ExtendedDataEntity entity) {
        // Checks the sequence entries (entryentity) and returns true if any error was added. An
        // empty collection adds one error, and the loop body is then skipped.
        boolean isError = false;
        DynamicObjectCollection entryCol = entity.getDataEntity().getDynamicObjectCollection("entryentity");
        if (entryCol.isEmpty()) {
            this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列信息不允许为空。", "ProcessRouteValidator_132", "bd-mpdm-opplugin")));
            isError = true;
        }

        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject entryObj = entryCol.get(j);
            // 序列号
            if (this.isNull(entryObj.getString("processseq"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列列表第%1$s行分录的“序列号”不能为空。", "ProcessRouteValidator_133", "bd-mpdm-opplugin"), entryObj.getString("processseq")));
                isError = true;
            }
            // 序列名称
            if (this.isNull(entryObj.getString("processseqname"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,序列名称不能为空。", "ProcessRouteValidator_194", "bd-mpdm-opplugin"), entryObj.getString("processseq")));
                isError = true;
            }

            // Sequence "1" is exempt from the reference, relation and transfer checks. Every other
            // sequence needs a reference that differs from its own sequence number.
            String processSeq = entryObj.getString("processseq");

            // 序列1不校验参照、并行关系及转入转出工序
            if (!"1".equals(processSeq)) {

                // 参照
                if (this.isNull(entryObj.getString("reference"))) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,参照不能为空。", "ProcessRouteValidator_195", "bd-mpdm-opplugin"), entryObj.getString("processseq")));
                    isError = true;
                } else if (entryObj.getString("reference").equals(entryObj.getString("processseq"))) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,参照不能为自身序列。", "ProcessRouteValidator_196", "bd-mpdm-opplugin"), entryObj.getString("processseq")));
                    isError = true;
                }

                // 并行关系
                if (this.isNull(entryObj.getString("relation"))) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,并行关系不能为空。", "ProcessRouteValidator_197", "bd-mpdm-opplugin"), entryObj.getString("processseq")));
                    isError = true;
                }

                // 转出转入工序
                if (this.isNull(entryObj.getString("output")) || this.isNull(entryObj.getString("input"))) {
                    // When either transfer operation is blank, each missing one is reported
                    // separately. Only when both are present are they compared as integers, so
                    // they must hold numeric text. For example, input 10 with output 20 fails, and
                    // input 20 with output 10 passes.
                    if (this.isNull(entryObj.getString("input"))) {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,转入工序不能为空。", "ProcessRouteValidator_198", "bd-mpdm-opplugin"), entryObj.getString("processseq")));
                        isError = true;
                    }
                    if (this.isNull(entryObj.getString("output"))) {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,转出工序不能为空。", "ProcessRouteValidator_199", "bd-mpdm-opplugin"), entryObj.getString("processseq")));
                        isError = true;
                    }
                } else {
                    // 转入小于转出
                    if (Integer.parseInt(entryObj.getString("input")) < Integer.parseInt(entryObj.getString("output"))) {
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”,转入工序不能小于转出工序。", "ProcessRouteValidator_200",
                            "bd-mpdm-opplugin"), entryObj.getString("processseq")));
                        isError = true;
                    }

                }
            }
            // 至少需要录入一条工序
            DynamicObjectCollection subEntryCol = entity.getDataEntity().getDynamicObjectCollection("processentry");
            // Each sequence must own at least one operation entry whose parent equals its sequence
            // number, compared as strings. The operation entries are scanned again for each
            // sequence.
            boolean isExist = false;
            for (int k = 0; k < subEntryCol.size(); k++) {
                DynamicObject subEntryObj = subEntryCol.get(k);
                if (processSeq.equals(subEntryObj.getString("parent"))) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列分录序列“%1$s”，至少需要录入一条工序。", "ProcessRouteValidator_201",
                    "bd-mpdm-opplugin"), entryObj.getString("processseq")));
                isError = true;
            }
        }
        return isError;
    }

    /**
     * 工序信息分录校验
     *
     * @param entity 实体
     * @return boolean
     */
    private boolean checkSubEntryData(ExtendedDataEntity entity) {
        // Checks each operation entry (processentry) and returns true if any error was added.
        // Besides required fields and value ranges, it ties each entry to an existing sequence,
        // looks up the activity control of the entry's work center through queryWorkCenter, and
        // checks the entry's validity dates.
        boolean isError = false;
        DynamicObjectCollection entryCol = entity.getDataEntity().getDynamicObjectCollection("processentry");
        if (entryCol.isEmpty()) {
            this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序分录不能为空。", "ProcessRouteValidator_142", "bd-mpdm-opplugin")));
            isError = true;
        }
        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject entryObj = entryCol.get(j);

            // 工序号
            String seq = entryObj.getString("operationno");
            if (seq.isEmpty()) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下存在工序号为空，请输入4位或4位以内的正整数。", "ProcessRouteValidator_202", "bd-mpdm-opplugin"),
                    entryObj.getString("parent")));
                isError = true;
            } else {
                // The pattern admits 1 to 9999 without leading zeros. "10" and "9999" pass, while
                // "0010", "0" and "10000" fail. checkEntryOperationNoData applies the same rule on
                // save.
                String pattern = "^[1-9][0-9]{0,3}$";
                Pattern p = Pattern.compile(pattern);

                if (!p.matcher(entryObj.getString("operationno")).find()) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”工序号不合法，请输入4位或4位以内的正整数。", "ProcessRouteValidator_203", "bd-mpdm-opplugin"),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            }
            // 工序序列可选值校验
            boolean flag = false;
            // An empty parent reports a missing sequence. Because flag then stays false, it also
            // reports "sequence does not exist" for the same entry.
            if (!this.isNull(entryObj.get("parent"))) {
                for (int j2 = 0; j2 < entity.getDataEntity().getDynamicObjectCollection("entryentity").size(); j2++) {
                    if (entryObj.get("parent")
                        .equals(entity.getDataEntity().getDynamicObjectCollection("entryentity").get(j2).getString("processseq"))) {
                        flag = true;
                        break;
                    }

                }

            } else {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序“%1$s”工序序列不能为空。", "ProcessRouteValidator_204", "bd-mpdm-opplugin"),
                    entryObj.getString("operationno")));
                isError = true;
            }
            if (!flag) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”不存在。", "ProcessRouteValidator_205", "bd-mpdm-opplugin"),
                    entryObj.getString("parent")));
                isError = true;
            }

            // 加工类型
            if ("1002".equals(entryObj.getString("machiningtype"))) {

                // 结算系数不能小于0
                if (entryObj.getBigDecimal("settlementcoefficient").compareTo(BigDecimal.ZERO) < 0) {
                    // The settlement coefficient is checked only for machining type "1002", and
                    // only against negative values.
                    this.addErrorMessage(entity,
                            String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”重叠批量不能小于0。", "ProcessRouteValidator_207", "bd-mpdm-opplugin"),
                            entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            } else if ("1003".equals(entryObj.getString("machiningtype"))) {

            }

            // 工作中心
            if (this.isNull(entryObj.getDynamicObject("workcenter"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”工作中心不能为空。", "ProcessRouteValidator_208",
                    "bd-mpdm-opplugin"), entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }
            // 生产组织
            if (this.isNull(entryObj.getDynamicObject("productionorg"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”的生产组织不能为空。", "ProcessRouteValidator_209", "bd-mpdm-opplugin"),
                    entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }
            // 工序说明
            if (this.isNull(entryObj.getString("operationdesc"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("“工序说明”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_210", "bd-mpdm-opplugin"),
                    entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }
            // 工序控制策略
            if (this.isNull(entryObj.getDynamicObject("oprctrlstrategy"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("“工序控制策略”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_211", "bd-mpdm-opplugin"),
                    entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }
            // 汇报上限比例
            if (this.isNull(entryObj.getBigDecimal("upperratio")) || entryObj.getBigDecimal("upperratio").compareTo(BigDecimal.ZERO) < 0) {
                // The upper and lower report ratios may be zero but not null or negative.
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("“汇报上限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_212", "bd-mpdm-opplugin"),
                    entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }
            // 汇报下限比例
            if (this.isNull(entryObj.getBigDecimal("floorratio")) || entryObj.getBigDecimal("floorratio").compareTo(BigDecimal.ZERO) < 0) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("“汇报下限比例”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_213", "bd-mpdm-opplugin"),
                    entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }
            // 基本批量
            if (this.isNull(entryObj.getBigDecimal("basebatchqty")) || entryObj.getBigDecimal("basebatchqty").compareTo(BigDecimal.ZERO) <= 0) {
                // Base batch, head quantity and operation quantity are rejected when null, zero or
                // negative, so each must be strictly positive.
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("“基本批量”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_214", "bd-mpdm-opplugin"),
                    entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }
            // 表头数量
            if (this.isNull(entryObj.getBigDecimal("headqty")) || entryObj.getBigDecimal("headqty").compareTo(BigDecimal.ZERO) <= 0) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("“表头数量”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_215", "bd-mpdm-opplugin"),
                    entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }
            // 表头单位
            if (this.isNull(entryObj.getDynamicObject("headunit"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("“表头单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_216", "bd-mpdm-opplugin"),
                    entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            // 工序数量
            if (this.isNull(entryObj.getBigDecimal("operationqty")) || entryObj.getBigDecimal("operationqty").compareTo(BigDecimal.ZERO) <= 0) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("“工序数量”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_217", "bd-mpdm-opplugin"),
                    entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }
            // 工序单位
            if (this.isNull(entryObj.getDynamicObject("operationunit"))) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("“工序单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_218", "bd-mpdm-opplugin"),
                    entryObj.getString("parent"), entryObj.getString("operationno")));
                isError = true;
            }

            // 工序启用拆分排程：“建议拆分数量”须大于0。
            // 工序未启用拆分排程：“建议拆分数”须大于等于0。
            if (entryObj.getBoolean("issplit")) {
                // With split scheduling on, the split quantity and the minimum work time must be
                // above zero. With it off, zero is allowed and only negative values fail.
                BigDecimal qty = entryObj.getBigDecimal("splitqty");
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序启用拆分排程，“建议拆分数量”须大于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_219", "bd-mpdm-opplugin"),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
                qty = entryObj.getBigDecimal("minworktime");
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序启用拆分排程，“最小加工时间”须大于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_220", "bd-mpdm-opplugin"),
                            entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            } else {
                BigDecimal qty = entryObj.getBigDecimal("splitqty");
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("“建议拆分数”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_221", "bd-mpdm-opplugin"),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
                qty = entryObj.getBigDecimal("minworktime");
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("“最小加工时间”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_222", "bd-mpdm-opplugin"),
                            entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            }

            // 重叠工序：校验“重叠最小时间”须大于0。
            // 重叠工序：校验“重叠批量”须大于0。
            // 重叠工序：校验“计量单位”不能为空。

            // 非重叠工序：校验“重叠最小时间”须大于等于0。
            // 非重叠工序：校验“重叠批量”须大于等于0。
            if (entryObj.getBoolean("isprocessoverlap")) {
                // Overlapping operations need a positive minimum overlap time, a positive overlap
                // quantity and an overlap unit. Non-overlapping ones reject only negative values
                // and do not need the unit.
                BigDecimal qty = entryObj.getBigDecimal("minoverlaptime");
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("重叠工序，“重叠最小时间”须大于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_223", "bd-mpdm-opplugin"),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
                qty = entryObj.getBigDecimal("overlapqty");
                if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("重叠工序，“重叠批量”须大于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_224", "bd-mpdm-opplugin"),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }

                if (this.isNull(entryObj.getDynamicObject("overlapunit"))) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("重叠工序，“计量单位”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_225", "bd-mpdm-opplugin"),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }

            } else {
                BigDecimal qty = entryObj.getBigDecimal("minoverlaptime");
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("“重叠最小时间”须大于等于0（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_226", "bd-mpdm-opplugin"),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
                qty = entryObj.getBigDecimal("overlapqty");
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”重叠批量不能小于0。", "ProcessRouteValidator_207", "bd-mpdm-opplugin"),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            }

            // 工序排程分录
            DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("subentryentity");
            // Every scheduling row under the operation must name a resource.
            for (int k = 0; k < subEntryCol.size(); k++) {
                DynamicObject subEntryObj = subEntryCol.get(k);
                if (this.isNull(subEntryObj.getDynamicObject("resource"))) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序排程分录中，“资源编码”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_227", "bd-mpdm-opplugin"),
                        entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }

            }

            // 工序活动分录：工序阶段、标准公式、基本数量、活动编码校验
            subEntryCol = entryObj.getDynamicObjectCollection("actentryentity");
            // 获取工作中心的工序活动控制数据
            Map<Object, Boolean> queryWorkCenter = this.queryWorkCenter(entryObj);
            // The activity map comes from the work-center cache and is keyed by process activity
            // pk, with true where route control is on. An entry without a work center gets an
            // empty map, so the stricter base-quantity rule below never applies to it.
            for (int k = 0; k < subEntryCol.size(); k++) {
                DynamicObject subEntryObj = subEntryCol.get(k);
                // 工序阶段不为空
                if (this.isNull(subEntryObj.getString("processstage"))) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序活动分录第%3$s行“工序阶段”不能为空（工序序列：%1$s；工序号：%2$s）。", "ProcessRouteValidator_229", "bd-mpdm-opplugin"),
                        entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
                    isError = true;
                }

                // 活动汇报量公式-标准公式不能为空。
                if (this.isNull(subEntryObj.getDynamicObject("standardformula"))) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”的工序活动子分录第“%3$s”行，“活动汇报量公式-标准公式”不能为空。",
                        "ProcessRouteValidator_230", "bd-mpdm-opplugin"), entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
                    isError = true;
                }
                // Both standard-formula fields of the activity row are required, each with its own
                // message.
                if (this.isNull(subEntryObj.getDynamicObject("standardformula1"))) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”的工序活动子分录第“%3$s”行，“活动汇报量公式-标准公式”不能为空。",
                        "ProcessRouteValidator_231", "bd-mpdm-opplugin"), entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
                    isError = true;
                }

                // 基本数量须大于等于0
                if (subEntryObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) < 0) {
                    // A negative base quantity fails for every activity row, whatever the work
                    // center says.
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”工序活动子分录第“%3$s”行基本数量应大于等于0。",
                        "ProcessRouteValidator_232", "bd-mpdm-opplugin"), entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
                    isError = true;
                }

                if (this.isNull(subEntryObj.getDynamicObject("activity"))) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”工序活动子分录第“%3$s”行活动编码不能为空。",
                        "ProcessRouteValidator_233", "bd-mpdm-opplugin"), entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
                    isError = true;
                } else {
                    // 工作中心对该活动开启工序控制时，基本数量须大于0
                    if (queryWorkCenter.containsKey(subEntryObj.getDynamicObject("activity").getPkValue())
                        && queryWorkCenter.get(subEntryObj.getDynamicObject("activity").getPkValue())) {
                        // 基本数量不能为0
                        if (BigDecimal.ZERO.compareTo(subEntryObj.getBigDecimal("baseqty")) >= 0) {
                            // Where the work center controls this activity, zero also fails. For
                            // example, baseqty 0 passes the general check above but is rejected
                            // here.
                            this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”工序活动子分录第“%3$s”行基本数量需要大于0。",
                                "ProcessRouteValidator_234", "bd-mpdm-opplugin"), entryObj.getString("parent"), entryObj.getString("operationno"), k + 1));
                            isError = true;
                        }
                    }
                }
            }
            Date entryvaliddate = entryObj.getDate("entryvaliddate");
            Date entryinvaliddate = entryObj.getDate("entryinvaliddate");
            // Compared only when both dates are set. Equal dates pass, because after() is strict.
            // The message shows both dates as yyyy-MM-dd HH:mm:ss.
            if (null != entryvaliddate && null != entryinvaliddate && entryvaliddate.after(entryinvaliddate)) {
                String failMsg = ResManager.loadKDString("工序信息分录的生效日期[%1$s]大于失效日期[%2$s]，请修改。", "ProcessRouteValidator_236", "bd-mpdm-opplugin");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                this.addErrorMessage(entity, String.format(failMsg, simpleDateFormat.format(entryvaliddate), simpleDateFormat.format(entryinvaliddate)));
                isError = true;
            }
        }
        return isError;
    }

    /**
     * Returns a map from process activity to route-control flag for the entry's work center. It
     * queries mpdm_workcentre at most once per work-center pk for the life of this validator and
     * keeps the result in workCenterMap. A cached map is returned as the same object, not a copy.
     */
    private Map<Object, Boolean> queryWorkCenter(DynamicObject entryObj) {
        Map<Object, Boolean> map = new HashMap<>(16);
        DynamicObject dynamicObject = entryObj.getDynamicObject("workcenter");
        if (dynamicObject != null) {
            if (this.workCenterMap.get(dynamicObject.getPkValue()) != null) {
                map = this.workCenterMap.get(dynamicObject.getPkValue());
            } else {
                DynamicObjectCollection col = QueryServiceHelper.query("mpdm_workcentre",
                    "id,processactivetable.processnumber processnumber,processactivetable.processroutecontrol processroutecontrol",
                    new QFilter[] {new QFilter("id", "=", dynamicObject.getPkValue())});
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject entry = col.get(i);
                    // Rows with a null or zero activity number are skipped. The flag is true only
                    // when processroutecontrol reads "1".
                    if (entry.get("processnumber") != null && entry.getLong("processnumber") != 0) {
                        map.put(entry.getLong("processnumber"), "1".equals(entry.getString("processroutecontrol")));
                    }
                }
                // Even an empty result is cached, and because an empty map is not null, a work
                // center without activities is not queried again.
                this.workCenterMap.put(dynamicObject.getPkValue(), map);
            }

        }
        return map;
    }

    // 保存校验：表头数据及工序号
    private void checkSaveData() {
        // 传递未绑定至实体的参数
        Map<String, String> param = new HashMap<String, String>(3);
        // ECO change routes (pdm_ecoroute) skip the header check, but every record, ECO or not,
        // has its operation numbers checked. The header check gets a null existRoute and, because
        // the operation is save, returns after the required fields.
        int n = this.dataEntities.length;
        for (int i = 0; i < n; i++) {
            DynamicObject route = this.dataEntities[i].getDataEntity();
            boolean isEcoRoute = this.isEcoRoute(route);
            boolean checkDataHead = false;
            if (!isEcoRoute) {
                // 表头数据校验
                checkDataHead = this.checkHeadData(this.dataEntities[i], param, null);
            }
            checkEntryOperationNoData(this.dataEntities[i]);
        }
    }

    // 工序分录工序校验
    private boolean checkEntryOperationNoData(ExtendedDataEntity entity) {
        // Checks only that operation entries exist and that each operation number matches the same
        // 1–9999 pattern as checkSubEntryData.
        boolean isError = false;
        DynamicObjectCollection entryCol = entity.getDataEntity().getDynamicObjectCollection("processentry");
        if (entryCol.isEmpty()) {
            this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序分录不能为空。", "ProcessRouteValidator_142", "bd-mpdm-opplugin")));
            isError = true;
        }
        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject entryObj = entryCol.get(j);

            // 工序号
            String seq = entryObj.getString("operationno");
            if (seq.isEmpty()) {
                this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下存在工序号为空，请输入4位或4位以内的正整数。", "ProcessRouteValidator_202", "bd-mpdm-opplugin"),
                        entryObj.getString("parent")));
                isError = true;
            } else {
                String pattern = "^[1-9][0-9]{0,3}$";
                Pattern p = Pattern.compile(pattern);
                if (!p.matcher(entryObj.getString("operationno")).find()) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("工序序列“%1$s”下工序“%2$s”工序号不合法，请输入4位或4位以内的正整数。", "ProcessRouteValidator_203", "bd-mpdm-opplugin"),
                            entryObj.getString("parent"), entryObj.getString("operationno")));
                    isError = true;
                }
            }
        }
        return isError;
    }

    // 提交校验：必填、合法性及重复性校验
    private void checkData() {
        // 待检查-分组去重
        List<ExtendedDataEntity> allDataList = new ArrayList<>(this.dataEntities.length);
        // 数据库数据
        ExistRouteEntity existRoute = this.getRouteByDatabase(allDataList);

        // getRouteByDatabase fills allDataList with main routes before non-main ones and returns
        // the stored keys. Each record is then checked in that order. When a record passes, its
        // key is added to the in-batch sets, so later records with the same key are rejected by
        // checkHeadData.
        StringBuilder keyBuilder = new StringBuilder();
        // 传递未绑定至实体的参数
        Map<String, String> param = new HashMap<>(3);
        for (int i = 0; i < allDataList.size(); i++) {
            boolean isEcoRoute = this.isEcoRoute(allDataList.get(i).getDataEntity());
            // 表头数据校验
            boolean checkDataHead = false;
            // ECO routes skip the header check and always get entry checks. Other routes get entry
            // checks only when the header passed. The assignment keeps the header result for the
            // caching test below.
            if (isEcoRoute || !(checkDataHead = this.checkHeadData(allDataList.get(i), param, existRoute))) {
                boolean checkEntryData = this.checkEntryData(allDataList.get(i));
                boolean checkSubEntryData = this.checkSubEntryData(allDataList.get(i));

                // 不是变更维护单，才会在工序路线进行重复性校验
                if (!isEcoRoute) {
                    keyBuilder.setLength(0);
                    // 报错数据不进入缓存集合中
                    if (!checkDataHead && !checkEntryData && !checkSubEntryData) {
                        DynamicObject obj = allDataList.get(i).getDataEntity();
                        // wbs
                        String wbsPk = obj.getDynamicObject("wbs") != null ? String.valueOf(obj.getDynamicObject("wbs").getPkValue()) : "0";
                        keyBuilder.append(obj.getDynamicObject("createorg").getPkValue().toString());
                        keyBuilder.append(obj.getDynamicObject("routeversion") == null ? "0" : obj.getDynamicObject("routeversion").getString("name"));
                        keyBuilder.append(wbsPk);
                        // The key is built here in the same layout checkHeadData uses: org,
                        // version, WBS, the replacement id for non-main routes, then the dimension
                        // values. It reads the param values set by checkHeadData for this same
                        // record.
                        if ("1".equals(param.get("ismain"))) {
                            if ("A".equals(param.get("type"))) {
                                keyBuilder.append(obj.getDynamicObject("material").getPkValue().toString());
                                keyBuilder.append(obj.getDynamicObject("auxproperty") == null ? "0" : obj.getDynamicObject("auxproperty").getPkValue().toString());
                                this.aMainSet.add(keyBuilder.toString());
                            } else if ("B".equals(param.get("type"))) {
                                keyBuilder.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
                                this.bMainSet.add(keyBuilder.toString());
                            } else {
                                keyBuilder.append(obj.getDynamicObject("group") == null ? "0" : obj.getDynamicObject("group").getPkValue().toString());
                                this.cMainSet.add(keyBuilder.toString());
                            }
                        } else {
                            long replaceID = obj.getLong("routereplaceid");
                            keyBuilder.append(replaceID);
                            if ("A".equals(param.get("type"))) {
                                keyBuilder.append(obj.getDynamicObject("material").getPkValue().toString());
                                keyBuilder.append(obj.getDynamicObject("auxproperty") == null ? "0" : obj.getDynamicObject("auxproperty").getPkValue().toString());
                                this.aReplaceSet.add(keyBuilder.toString());
                            } else if ("B".equals(param.get("type"))) {
                                keyBuilder.append(obj.getDynamicObject("materialgroup").getPkValue().toString());
                                this.bReplaceSet.add(keyBuilder.toString());
                            } else {
                                keyBuilder.append(obj.getDynamicObject("group") == null ? "0" : obj.getDynamicObject("group").getPkValue().toString());
                                this.cReplaceSet.add(keyBuilder.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据数据库，查询所有动态待校验工艺路线数据
     *
     * @param allDataList 待校验数据，主工艺路线在前
     * @return 存量工艺路线重复性数据
     */
    private ExistRouteEntity getRouteByDatabase(List<ExtendedDataEntity> allDataList) {
        // Splits the batch into main and non-main records. For non-ECO records only, it gathers
        // the creating orgs and the dimension ids by process type, using 0 when the reference is
        // missing. Stored routes matching those orgs and ids are then queried once per type.
        List<ExtendedDataEntity> isMainDataList = new ArrayList<>(this.dataEntities.length);
        List<ExtendedDataEntity> notMainDataList = new ArrayList<>(this.dataEntities.length);
        // 所有创建组织
        Set<Object> orgSet = new HashSet<>(this.dataEntities.length);
        Set<Long> materialIdSet = new HashSet<>(16);
        Set<Long> materialGroupIdSet = new HashSet<>(16);
        Set<Long> groupIdSet = new HashSet<>(16);
        int n = this.dataEntities.length;
        for (int i = 0; i < n; i++) {
            DynamicObject route = this.dataEntities[i].getDataEntity();
            if (route.getBoolean("ismainprocess")) {
                isMainDataList.add(this.dataEntities[i]);
            } else {
                notMainDataList.add(this.dataEntities[i]);
            }
            // 非变更维护单工艺路线，加入待校验集合中
            if (!this.isEcoRoute(route)) {
                String processtype = route.getString("processtype");
                if ("A".equals(processtype)) {
                    DynamicObject material = route.getDynamicObject("material");
                    materialIdSet.add(material == null ? 0 : material.getLong("id"));
                } else if ("B".equals(processtype)) {
                    DynamicObject materialGroup = route.getDynamicObject("materialgroup");
                    materialGroupIdSet.add(materialGroup == null ? 0 : materialGroup.getLong("id"));
                } else {
                    DynamicObject group = route.getDynamicObject("group");
                    groupIdSet.add(group == null ? 0 : group.getLong("id"));
                }
                // 工艺路线 所有创建组织集合
                if (!this.isNull(route.getDynamicObject("createorg"))) {
                    orgSet.add(route.getDynamicObject("createorg").getPkValue());
                }
            }
        }
        // Main routes are placed ahead of non-main ones in the caller's list. Within each group
        // the batch order is kept.
        allDataList.addAll(isMainDataList);
        allDataList.addAll(notMainDataList);
        // 存量工艺路线重复性数据
        ExistRouteEntity entity = new ExistRouteEntity();
        // With no creating org among non-ECO records, no query runs and an empty ExistRouteEntity
        // is returned. Each of the three passes handles one process type (i 0 → "A", 1 → "B", 2 →
        // "C") and is skipped when the batch has no ids of that type. Stored routes are limited to
        // the batch's orgs and to status "B" or "C".
        if (!orgSet.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                QFilter qfilter = new QFilter("createorg", "in", orgSet);
                qfilter.and(new QFilter("status", "in", Arrays.asList("B", "C")));
                if (i == 0) {
                    if (materialIdSet.isEmpty()) {
                        continue;
                    }
                    qfilter = qfilter.and(new QFilter("processtype", "=", "A"));
                    qfilter = qfilter.and(new QFilter("material", "in", materialIdSet));
                } else if (i == 1) {
                    if (materialGroupIdSet.isEmpty()) {
                        continue;
                    }
                    qfilter = qfilter.and(new QFilter("processtype", "=", "B"));
                    qfilter = qfilter.and(new QFilter("materialgroup", "in", materialGroupIdSet));
                } else {
                    if (groupIdSet.isEmpty()) {
                        continue;
                    }
                    qfilter = qfilter.and(new QFilter("processtype", "=", "C"));
                    qfilter = qfilter.and(new QFilter("group", "in", groupIdSet));
                }
                DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.entityKey,
                        "id,createorg.id createorg,ismainprocess ismainprocess,"
                                + "routeversion.name version,processtype processtype,material material,"
                                + "auxproperty auxproperty,materialgroup materialgroup,group group,routereplaceid routereplaceid,"
                                + "routereplace routereplace,wbs wbs",
                        new QFilter[] {qfilter}, null);

                // Each row's key follows the layout of checkHeadData: org, version name ("0" if
                // null), WBS ("0" if null), then the replacement id for non-main rows, then
                // material and auxiliary property, material group, or group.
                StringBuilder keyBuilder = new StringBuilder();
                for (Row row : queryDataSet) {
                    keyBuilder.setLength(0);
                    String processtype = row.getString("processtype");
                    boolean isMainprocess = row.getBoolean("ismainprocess");
                    Long id = row.getLong("id");
                    keyBuilder.append(row.getLong("createorg"));
                    keyBuilder.append(row.getString("version") == null ? "0" : row.getString("version"));
                    keyBuilder.append(row.getLong("wbs") == null ? "0" : row.getLong("wbs"));
                    if ("A".equals(processtype)) {
                        if (isMainprocess) {
                            keyBuilder.append(row.getLong("material"));
                            keyBuilder.append(row.getLong("auxproperty"));
                            // Ids of stored routes that share a key accumulate in one set.
                            // validateMainAUnique reads that set to decide whether the current
                            // route is the only holder.
                            HashSet<Long> mianASet = (HashSet<Long>) entity.getMainAMap().getOrDefault(keyBuilder.toString(), new HashSet<Long>(2));
                            mianASet.add(id);
                            entity.getMainAMap().put(keyBuilder.toString(), mianASet);
                        } else {
                            keyBuilder.append(row.getLong("routereplaceid"));
                            keyBuilder.append(row.getLong("material"));
                            keyBuilder.append(row.getLong("auxproperty"));
                            HashSet<Long> mianASet = (HashSet<Long>) entity.getNoMainAMap().getOrDefault(keyBuilder.toString(), new HashSet<Long>(2));
                            mianASet.add(id);
                            entity.getNoMainAMap().put(keyBuilder.toString(), mianASet);
                        }
                    } else if ("B".equals(processtype)) {
                        if (isMainprocess) {
                            keyBuilder.append(row.getLong("materialgroup"));
                            HashSet<Long> mianASet = (HashSet<Long>) entity.getMainBMap().getOrDefault(keyBuilder.toString(), new HashSet<Long>(2));
                            mianASet.add(id);
                            entity.getMainBMap().put(keyBuilder.toString(), mianASet);
                        } else {
                            keyBuilder.append(row.getLong("routereplaceid"));
                            keyBuilder.append(row.getLong("materialgroup"));
                            HashSet<Long> mianASet = (HashSet<Long>) entity.getNoMainBMap().getOrDefault(keyBuilder.toString(), new HashSet<Long>(2));
                            mianASet.add(id);
                            entity.getNoMainBMap().put(keyBuilder.toString(), mianASet);
                        }
                    } else {
                        if (isMainprocess) {
                            keyBuilder.append(row.getLong("group"));
                            HashSet<Long> mianASet = (HashSet<Long>) entity.getMainCMap().getOrDefault(keyBuilder.toString(), new HashSet<Long>(2));
                            mianASet.add(id);
                            entity.getMainCMap().put(keyBuilder.toString(), mianASet);
                        } else {
                            keyBuilder.append(row.getLong("routereplaceid"));
                            keyBuilder.append(row.getLong("group"));
                            HashSet<Long> mianASet = (HashSet<Long>) entity.getNoMainCMap().getOrDefault(keyBuilder.toString(), new HashSet<Long>(2));
                            mianASet.add(id);
                            entity.getNoMainCMap().put(keyBuilder.toString(), mianASet);
                        }
                    }
                }
                // Each pass's data set is closed after its rows are read.
                queryDataSet.close();
            }
        }
        return entity;
    }

    /**
     * A string counts as null when it is empty after trimming. Any other value, including a null
     * reference, counts as null only when it is null.
     */
    private boolean isNull(Object obj) {
        if (obj instanceof String) {
            return obj.toString().trim().length() == 0;
        } else {
            return obj == null;
        }
    }

    /**
     * 判断是否为PdmRoute实体
     *
     * @param route 工艺路线数据
     * @return 是否pdm_route实体
     */
    private boolean isPdmRoute(DynamicObject route) {
        // The entity type name is compared case-insensitively. Only pdm_route records take part in
        // the delete and unaudit checks.
        return "pdm_route".equalsIgnoreCase(route.getDynamicObjectType().getName());
    }

    /**
     * 判断是否为pdm_ecoroute实体数据
     *
     * @param route 工艺路线数据
     * @return 是否pdm_ecoroute实体
     */
    private boolean isEcoRoute(DynamicObject route) {
        // ECO route records skip the header and duplicate checks on save and submit, but their
        // entries are still checked.
        return "pdm_ecoroute".equalsIgnoreCase(route.getDynamicObjectType().getName());
    }

    /**
     * 删除：存在变更维护单，不能删除
     *
     */
    private void checkDeleteData() {
        // When no pdm_route record with an id is in the batch, the change-record query is skipped
        // entirely.
        Set<Long> routeIDSet = this.getRouteIdSet();
        String opKey = "delete";
        if (!routeIDSet.isEmpty()) {
            Set<Long> existsRouteIDSet = this.getExistsECNRouteIdSet(routeIDSet, opKey);
            this.checkExistsECN(existsRouteIDSet, opKey);
        }
    }

    /**
     * 获取工艺路线ids
     *
     * @return 工艺路线ID集合
     */
    private Set<Long> getRouteIdSet() {
        Set<Long> routeIDSet = new HashSet<>(16);
        int n = this.dataEntities.length;
        for (int i = 0; i < n; i++) {
            DynamicObject route = this.dataEntities[i].getDataEntity();
            Long routeId = route.getLong("id");
            // Records with a null or zero id are left out of the query.
            if (this.isPdmRoute(route) && routeId != null && !routeId.equals(0L)) {
                routeIDSet.add(routeId);
            }
        }
        return routeIDSet;
    }

    /**
     * The two bill statuses used to filter change records on unaudit. Delete applies no status
     * filter.
     */
    private Set<String> getUnAuditStatus() {
        Set<String> unAuditStatusSet = new HashSet<>(16);
        unAuditStatusSet.add("A");
        unAuditStatusSet.add("B");
        return unAuditStatusSet;
    }

    private boolean isUnAuditOpKey(String opKey) {
        return "unaudit".equals(opKey);
    }

    /**
     * Returns the ids of routes named in any change record's pentry route field. For unaudit, only
     * change records whose billstatus is "A" or "B" count.
     */
    private Set<Long> getExistsECNRouteIdSet(Set<Long> routeIDSet, String opKey) {
        Set<Long> existsRouteIDSet = new HashSet<>(16);
        String selectProperties = "pentry.pentryroute as routeid";
        QFilter qfilter = new QFilter("pentry.pentryroute", "in", routeIDSet);
        if (this.isUnAuditOpKey(opKey)) {
            qfilter = qfilter.and(new QFilter("billstatus", "in", this.getUnAuditStatus()));
        }
        DynamicObjectCollection ecoBills = QueryServiceHelper.query("pdm_bom_eco", selectProperties, new QFilter[] {qfilter});
        if (ecoBills != null && !ecoBills.isEmpty()) {
            for (DynamicObject ecnBill : ecoBills) {
                Long routeId = ecnBill.getLong("routeid");
                existsRouteIDSet.add(routeId);
            }
        }
        return existsRouteIDSet;
    }

    /**
     * 检查变更维护单
     *
     * @param existsRouteIDSet 存在变更维护单的工艺路线ID集合
     * @param opKey            操作标识
     * @return 校验通过返回true
     */
    private boolean checkExistsECN(Set<Long> existsRouteIDSet, String opKey) {
        // Adds one error per pdm_route record whose id is in the set, choosing the delete or
        // unaudit message by opKey. Returns false if any error was added, and true when the set is
        // empty or no record matches.
        boolean isCheck = Boolean.TRUE;
        if (!existsRouteIDSet.isEmpty()) {
            int n = this.dataEntities.length;
            for (int i = 0; i < n; i++) {
                DynamicObject route = this.dataEntities[i].getDataEntity();
                Long routeId = route.getLong("id");
                if (this.isPdmRoute(route) && existsRouteIDSet.contains(routeId)) {
                    String checkMsg = String.format(ResManager.loadKDString("工艺路线“%1$s”已经存在工程变更维护数据，不允许进行删除。",
                            "ProcessRouteValidator_235", "bd-mpdm-opplugin"), route.getString("number"));
                    if (this.isUnAuditOpKey(opKey)) {
                        checkMsg = String.format(ResManager.loadKDString("工艺路线“%1$s”已经存在未审核的工程变更维护数据，不允许进行反审核。",
                                "ProcessRouteValidator_237", "bd-mpdm-opplugin"), route.getString("number"));
                    }
                    this.addErrorMessage(this.dataEntities[i], checkMsg);
                    isCheck = Boolean.FALSE;
                }
            }
        }
        return isCheck;
    }

    /**
     * 反审核：
     * 1、存在未审核的变更维护单时，不允许反审核；
     * 2、工艺路线被锁定时，不允许反审核；
     */
    private void checkUnAuditData() {
        // On unaudit, if any change-record error was added, the lock check is skipped for the
        // whole batch.
        Set<Long> routeIDSet = this.getRouteIdSet();
        String opKey = "unaudit";
        if (!routeIDSet.isEmpty()) {
            Set<Long> existsRouteIDSet = this.getExistsECNRouteIdSet(routeIDSet, opKey);
            // 使用变更维护单检查
            if (!this.checkExistsECN(existsRouteIDSet, opKey)) {
                // 不用检查是否锁定
                return;
            }
            // 参数BomUnAuditCheckMutex开启时，不做锁定校验
            if (PdmParamSetHelper.getBooleanParamValue("BomUnAuditCheckMutex")) {
                // When the parameter BomUnAuditCheckMutex is true, no lock check is made.
                return;
            }
            // 检查工艺路线是否被锁定，锁定则报错
            List<String> ids = routeIDSet.stream().map(x -> x.toString()).collect(Collectors.toList());
            // Route ids are passed as strings, and each returned locked id is compared with
            // String.valueOf of the route id. A "modify" lock on pdm_route blocks unaudit for that
            // route.
            Set<String> lockIds = BomUtils.checkEntityIsLock(ids, "pdm_route", "modify");
            if (!lockIds.isEmpty()) {
                int n = this.dataEntities.length;
                for (int i = 0; i < n; i++) {
                    DynamicObject route = this.dataEntities[i].getDataEntity();
                    Long routeId = route.getLong("id");
                    if (this.isPdmRoute(route) && lockIds.contains(String.valueOf(routeId))) {
                        String checkMsg = String.format(
                                ResManager.loadKDString("工艺路线“%1$s”正在编辑中，已被锁定，无法反审核。", "ProcessRouteValidator_238", "bd-mpdm-opplugin"),
                                route.getString("number"));
                        this.addErrorMessage(this.dataEntities[i], checkMsg);
                    }
                }
            }
        }
    }

}
