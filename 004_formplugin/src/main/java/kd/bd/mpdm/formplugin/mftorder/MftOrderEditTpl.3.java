package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.manuversion.AutoSetManuVersionParamHelper;
import kd.bd.mpdm.business.manuversion.IAutoSetManuVersionParamExt;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.common.enums.DomainEnum;
import kd.bd.mpdm.common.mftorder.utils.ConfigBomToStockUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.DomainIgnoreValSeUtil;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 单据界面插件
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(MftOrderEditTpl.class);

    /***
     * 自动匹配生产版本
     */
    private void setManuVersion(int rowIndex) {
        // Matches a production version for one row. It only runs when a transaction type is set
        // and it either requires a version or plan scope is enabled. A missing material, material
        // master or BOM expand time clears manuversion.
        IDataModel thModel = this.getModel();
        //生产事务类型
        DynamicObject manuVersionDyn = (DynamicObject) thModel.getValue("transactiontype");
        if (manuVersionDyn == null) {
            return;
        }
        //生产事务类型勾选了必填生产版本或者启用了计划范围
        boolean isVersionReq = manuVersionDyn.getBoolean("versionreq");
        boolean isEnablePlanScope = (boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanScopeService", "isEnablePlanScope", new Object[]{});
        if (!isEnablePlanScope && !isVersionReq) {
            return;
        }
        DynamicObject org = (DynamicObject) thModel.getValue("org");
        DynamicObject materialInfoDyn = (DynamicObject) thModel.getValue("material", rowIndex); // 生产物料
        if (materialInfoDyn == null) {
            thModel.setValue("manuversion", null, rowIndex);
            return;
        }
        DynamicObject materialDyn = (DynamicObject) thModel.getValue("materielmasterid", rowIndex); // 物料基本信息
        if (materialDyn == null) {
            thModel.setValue("manuversion", null, rowIndex);
            return;
        }
        BigDecimal qtyDec = (BigDecimal) thModel.getValue("baseqty", rowIndex); // 数量
        // A zero with scale prints as "0E-10" (scale 10) or "0.0000" (scale 4). Both are turned
        // into a plain 0 before being sent for matching. Other zero scales, such as "0.00", pass
        // through unchanged.
        if ("0E-10".equals(qtyDec.toString()) || "0.0000".equals(qtyDec.toString())) {
            qtyDec = BigDecimal.valueOf(0L);
        }

        Date expBomDat = (Date) thModel.getValue("expendbomtime", rowIndex); // 展开BOM时间
        if (expBomDat == null) {
            thModel.setValue("manuversion", null, rowIndex);
            return;
        }
        List<Map<String, Object>> params = new ArrayList(16);
        Map<String, Object> map = new HashMap(16);
        map.put("bizorg", org.getPkValue());
        map.put("materialInfo", materialInfoDyn.getPkValue());
        map.put("material", materialDyn.getPkValue());
        map.put("bomdate", expBomDat);
        // Work center takes part in matching for every entity except prop_mftorder.
        if (getView().getEntityId().equals("prop_mftorder") == false) {
            DynamicObject workCenterDyn = (DynamicObject) thModel.getValue("workcenter", rowIndex);
            if (workCenterDyn != null) {
                map.put("workcenter", workCenterDyn.getPkValue());
            }
        }
        //取生产订单上的配置、辅助属性进行版本匹配
        DynamicObject configureDyn = (DynamicObject) thModel.getValue("configuredcode", rowIndex);
        if (configureDyn != null) {
            map.put("configure", configureDyn.getPkValue());
        }
        DynamicObject auxPropertyDyn = (DynamicObject) thModel.getValue("auxproperty", rowIndex);
        if (auxPropertyDyn != null) {
            map.put("auxproperty", auxPropertyDyn.getPkValue());
        }
        map.put("qty", qtyDec);
        // 默认版本匹配规则扩展点
        PluginProxy<IAutoSetManuVersionParamExt> newExtPlugin = AutoSetManuVersionParamHelper.genExtPluginxy();
        if (newExtPlugin != null) {
            // The extension runs after all default keys are set, so it can read or override them
            // before the map is sent.
            newExtPlugin.callReplace(extParam -> _lambda$setManuVersion$0(map, thModel, rowIndex, extParam));
        }
        params.add(map);

        // 根据制造业务组织、物料主档,计算基准日期生效的生产版本
        Map<Object, Map<Object, Set<DynamicObject>>> resMap = (Map) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});
        if (!resMap.isEmpty()) {
            // 生产物料id到版本的映射
            Map<Object, Set<DynamicObject>> materailAndVersionDyn = resMap.get(org.getPkValue());
            logger.info("materailAndVersionDyn size = " + materailAndVersionDyn.size());
            Set<DynamicObject> versions = materailAndVersionDyn.get(materialDyn.getPkValue());

            // If the result has entries but none for this material, manuversion and scheduler are
            // left as they were.
            if (versions != null && versions.size() > 0) {
                // Takes the first element of a Set, so which version wins depends on the set's
                // iteration order when several match.
                DynamicObject version = (DynamicObject) versions.toArray()[0];
                Object pkValue = version.get("id");
                logger.info("versionId = " + pkValue);
                // Reloaded from cache so the full version record, including person, is available.
                DynamicObject versionDyn = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pdm_manuversion");
                thModel.setValue("manuversion", versionDyn, rowIndex);
                DynamicObject scheduler = (DynamicObject) thModel.getValue("scheduler", rowIndex);
                // Scheduler is only filled when empty. The version's person is tried first, then
                // the material's person.
                if (scheduler == null) {
                    if (versionDyn.get("person") != null) {
                        DynamicObject dynScheduler = (DynamicObject) versionDyn.get("person");
                        thModel.setValue("scheduler", dynScheduler, rowIndex);
                    } else {
                        //生产版本没有带出名称，带出物料的计划员
                        setSchedulerForPropChange(thModel, rowIndex);
                    }
                }
            }
        } else {
            //没有带出版本，带出物料的计划员
            setSchedulerForPropChange(thModel, rowIndex);
            // 没匹配到版本
            thModel.setValue("manuversion", null, rowIndex);
        }
    }

    /**
     * 物料变更默认带出计划员
     *
     * @param thModel
     */
    private void setSchedulerForPropChange(IDataModel thModel, int rowIndex) {
        // If the material has no person, scheduler keeps its current value.
        DynamicObject materialManu = (DynamicObject) thModel.getValue("material", rowIndex);
        if (materialManu != null && materialManu.get("person") != null) {
            DynamicObject person = (DynamicObject) materialManu.get("person");
            thModel.setValue("scheduler", person, rowIndex);
        }
    }

    /**
     * 清空使用BOM中不含物料配置形态的BOM
     *
     * @param newValue
     * @param rowIndex
     */
    private void propChangeConfigCode(Object newValue, int rowIndex) {
        // 取得当前选物料行对象
        DynamicObject dynamicObject = getModel().getEntryRowEntity("treeentryentity", rowIndex);
        // 获取当前BOM
        DynamicObject bom = (DynamicObject) dynamicObject.getDynamicObject("bomid");
        // Clears the row's BOM when its configured code no longer fits. Super BOMs are always
        // kept. A BOM without a configured code is cleared whatever the new value is.
        if (null == bom) {
            return;
        }
        // 判断是否是超级BOM
        boolean issuperBom = ConfigBomToStockUtils.chkIsSuperBomType(bom);
        if (issuperBom) {
            return;
        }
        DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
        if (null == configuredcode) {
            getModel().setValue("bomid", null, rowIndex);
            return;
        }
        // A cleared configured code keeps a BOM that has one.
        if (null == newValue) {
            return;
        }
        Object newPkvalue = ((DynamicObject) newValue).getPkValue();
        // Both pks are compared as Long values.
        if (!((Long) newPkvalue).equals((Long) configuredcode.getPkValue())) {
            getModel().setValue("bomid", null, rowIndex);
        }
    }

    /**
     * @Description 按单据状态（D、A）控制界面的可用和可见
     * @param val
     */
    private void setEnableViseble(Object val) {
        // Only states "D" and "A" change the view; any other value leaves it as it is.
        if ("D".equals(val)) {
            getView().setEnable(false, new String[]{"contentpanelflex", "pagepanel"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_del", "bar_save", "bar_submit"});
            getView().setVisible(Boolean.TRUE, new String[]{"bar_refresh"});
        }
        if ("A".equals(val)) {
            getView().setEnable(true, new String[]{"contentpanelflex", "pagepanel"});
            getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "bar_submit"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_refresh"});
        }
    }

    /* *生产事务类型改变
     */
    private void propChangeTransactionType(ChangeData cd) {
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();

        DynamicObject transactiontype = (DynamicObject) newValue; // 获取生产事务类型
        if (transactiontype != null) {
            // 从缓存中获取生产事务类型
            long pkValue = (long) transactiontype.getPkValue();
            transactiontype = TransactionTypeQueryHelper.getDataCacheByID(pkValue);
            DynamicObject bizType = (DynamicObject) transactiontype.get("transactiontype");
            String bizTypeName = "";
            if (bizType != null) {
                bizTypeName = bizType.getString("name");
            }
            getModel().setValue("biztype", bizTypeName); // 带出业务类型
            DynamicObjectCollection newbomtype = transactiontype.getDynamicObjectCollection("bomtypes");
            String stockmaterials = transactiontype.getString("stockmaterials");
            // With materials expanded by BOM ("A"), a transaction type with no BOM types is
            // rejected and the old value is restored.
            if (CollectionUtils.isEmpty(newbomtype) && "A".equals(stockmaterials)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("生产事务类型（%1$s ）的用料清单为按BOM展开，BOM类型不能为空。",
                                "MftOrderEditTpl_57", "bd-mpdm-formplugin"), transactiontype.getString("name")));
                // The flag is set around the revert so the change listener ignores the
                // programmatic reset of transactiontype. It must go back to "false" afterwards, or
                // later user edits would be ignored too.
                getPageCache().put("isIgnoreChangeListener", "true");
                getModel().setValue("transactiontype", oldValue);
                getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            if (oldValue != null) {
                // 工单分录对应的BOM按生产事务类型带出的BOM类型
                DynamicObjectCollection oldbomtype = ((DynamicObject) oldValue).getDynamicObjectCollection("bomtypes");
                // Entry BOMs are cleared when exactly one side has BOM types, or when both have
                // them but some old type is missing from the new list. When both are empty, or
                // oldValue is null, the BOMs are kept.
                if ((CollectionUtils.isEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype))
                        || (CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isEmpty(newbomtype))
                        || (CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype) && !compareBomtypes(oldbomtype, newbomtype))) {
                    // 更换生产事务类型，清空物料行明细中的BOM信息
                    clearEntryBOM(newbomtype);
                }
            }

            DynamicObject producedept = transactiontype.getDynamicObject("producedept"); // 获取生产部门并设置
            // The transaction type's department overrides every row only when
            // queryProducedeptBoolean accepts it. Otherwise each row is reset from its own
            // material.
            if (producedept != null && queryProducedeptBoolean((long) producedept.getPkValue())) {
                for (int i = 0; i < getModel().getEntryEntity("treeentryentity").size(); i++) {
                    getModel().setValue("producedept", producedept, i);
                }
            } else {
                resetProducedeptByMftinfo();
            }
        } else {
            getModel().setValue("biztype", null);
            resetProducedeptByMftinfo();
        }
    }

    /**
     * Each row is cleared first, then refilled from its material's department if accepted. Rows
     * without a material stay empty.
     */
    private void resetProducedeptByMftinfo() {
        for (int i = 0; i < getModel().getEntryEntity("treeentryentity").size(); i++) {
            getModel().setValue("producedept", null, i);
            DynamicObject material = (DynamicObject) getModel().getValue("material", i);
            if (material != null) {
                DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
                if (mftmaterial != null) {
                    DynamicObject departmentorg = (DynamicObject) mftmaterial.get("departmentorgid");
                    if (departmentorg != null && queryProducedeptBoolean((long) departmentorg.getPkValue())) {
                        getModel().setValue("producedept", departmentorg, i);
                    }
                }
            }
        }
    }

    /**
     * Returns true when every old BOM type id is also in the new list. Extra new ids are ignored,
     * and an empty old list gives true. For example, old {1,2} and new {1,2,3} gives true, while
     * old {1,3} and new {1,2} gives false.
     */
    private boolean compareBomtypes(DynamicObjectCollection oldbomtypes, DynamicObjectCollection newbomtypes) {
        List<Long> newBomtypePks = MulBaseDataUtils.getPkValuesByMulData(newbomtypes);
        for (DynamicObject oldBomType : oldbomtypes) {
            if (!(newBomtypePks.contains(oldBomType.getLong("fbasedataid_id")))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 展开BOM时间变化：校验是否在BOM有效期内，并耦合副产品
     *
     * @param cd
     */
    private void propChangeExpandBOMTime(ChangeData cd) {
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
        // A cleared expand time or a row without a BOM is not checked.
        if (bom == null || newValue == null) { // 若展开BOM时间被清空,则不处理
            return;
        }
        bom = MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
        DynamicObject bomversion = (DynamicObject) bom.get("version");
        // BOMs without a version have no validity range to check.
        if (bomversion == null) {
            return;
        }
        // 获取生效期和失效期
        bomversion = BusinessDataServiceHelper.loadSingleFromCache(bomversion.getPkValue(), "bd_bomversion");
        Date effectdate = (Date) bomversion.getDate("effectdate");
        Date invaliddate = (Date) bomversion.getDate("invaliddate");
        Date expendbomtime = (Date) newValue;
        // The effective date is inclusive and the invalid date exclusive. A time equal to
        // effectdate is accepted; one equal to invaliddate is rejected and reverted to the old
        // value.
        if (expendbomtime.compareTo(effectdate) < 0 || expendbomtime.compareTo(invaliddate) >= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("展开时间修改后不在BOM有效期内，请重新修改。",
                    "MftOrderEditTpl_1", "bd-mpdm-formplugin"));
            this.getModel().setValue("expendbomtime", oldValue, rowIndex);
        }

        //耦合副产品
        autoChangeCoproduct(rowIndex, "expendbomtime");
    }

    /**
     * @Description 按物料字段的值改变后的变化
     */
    private void propChangeMaterial(ChangeData cd) {
        // Nothing is filled until a transaction type is chosen, because later steps read its
        // producedept.
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        Object otransactype = getModel().getValue("transactiontype");
        if (otransactype == null) {
            return;
        }
        DynamicObject material = (DynamicObject) newValue;
        DynamicObject oldmaterial = (DynamicObject) oldValue;
        if (material != null) {
            // Yield, scrap, version, route, unit and configured code are reset only when the
            // material really changes. Re-selecting the same material keeps them.
            if (oldmaterial == null || !material.getPkValue().equals(oldmaterial.getPkValue())) {
                // 重选物料,重新计算损耗
                getModel().setValue("entryyieldrate", null); // 预估损耗率
                getModel().setValue("yieldrate", 0, rowIndex);
                getModel().setValue("estscrapqty", 0, rowIndex); // 预估损耗数量
                getModel().setValue("entryestscrapqty", null); // 预估损耗基础数量
                getModel().setValue("manuversion", null, rowIndex); // 选择生产物料将版本置空
                DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex,
                        new String[]{DomainEnum.PROP.getName()}); // 清空主工艺路线
                getModel().setValue("unit", null, rowIndex); // 基本单位
                getModel().setValue("configuredcode", null, rowIndex);// 配置代码清空
            }
            DynamicObject dept = (DynamicObject) getModel().getValue("org");
            long deptId = dept == null ? 0 : (long) dept.getPkValue();
            DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            // From here on, material is reassigned three times: first the manufacturing material,
            // then its master, then the full material record for the aux property lock.
            getModel().setValue("entrymaterial", material);
            material = (DynamicObject) mftmaterial.get("masterid");
            getModel().setValue("materielmasterid", material, rowIndex);
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            setAuxpropLock(material);
            getModel().setValue("unit", mftmaterial.get("mftunit"), rowIndex); // 基本单位
            Object pid = getModel().getValue("pid", rowIndex);
            // 从父节点取生产部门
            if (pid != null && Long.parseLong(pid.toString()) != 0) {
                DynamicObjectCollection entryEntity = (DynamicObjectCollection) getModel().getEntryEntity("treeentryentity");
                for (DynamicObject entryObj : entryEntity) {
                    Long id = entryObj.getLong("id");
                    if (pid.equals(id)) {

                        // seq is 1-based and row indexes are 0-based, so the parent at seq 3 is
                        // row 2. Its producedept is copied to this child row.
                        Object deparOrg = getModel().getValue("producedept", entryObj.getInt("seq") - 1);
                        getModel().setValue("producedept", deparOrg, rowIndex); // 生产部门
                        break;
                    }
                }
                // 取生产事务类型中的生产部门
            } else {
                // If the transaction type's department is not accepted, the material's department
                // is used; if neither is accepted, the field is cleared.
                DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
                DynamicObject producedept = transactiontype.getDynamicObject("producedept");
                if (producedept != null && queryProducedeptBoolean((long) producedept.getPkValue())) {
                    getModel().setValue("producedept", producedept, rowIndex);
                } else {
                    // 取物料的生产部门
                    DynamicObject departmentorg = (DynamicObject) mftmaterial.get("departmentorgid");
                    if (departmentorg != null && queryProducedeptBoolean((long) departmentorg.getPkValue())) {
                        getModel().setValue("producedept", departmentorg, rowIndex);
                    } else {
                        // 取不到就设为空
                        getModel().setValue("producedept", null, rowIndex);
                    }
                }
            }
            getModel().setValue("iscontrolqty", mftmaterial.get("isstoragelimit"), rowIndex);
            getModel().setValue("entryiscontrolqty", mftmaterial.get("isstoragelimit"));
            // 入库上限
            getModel().setValue("rcvinhighlimit", mftmaterial.get("rcvinhighlimit"), rowIndex);
            getModel().setValue("entryrcvinhighlimit", mftmaterial.get("rcvinhighlimit"));
            // 入库下限
            getModel().setValue("rcvinlowlimit", mftmaterial.get("rcvinlowlimit"), rowIndex);
            getModel().setValue("entryrcvinlowlimit", mftmaterial.get("rcvinlowlimit"));
            // 是否控制汇报数，基础资料带出
            getModel().setValue("isconreportqty", mftmaterial.get("isreportlimit"), rowIndex);
            // 汇报上限比例，基础资料带出
            getModel().setValue("repmaxrate", mftmaterial.get("rpthighlimit"), rowIndex);
            // 汇报下限比例，基础资料带出
            getModel().setValue("repminrate", mftmaterial.get("rptlowlimit"), rowIndex);
            // 物料切换时带出物料仓库、仓位、规格型号等信息
            setMaterialInvInfo(rowIndex);

            // 如果设置了需要带出主工艺路线才进行带出
            if (this.checkProcessroute()) {
                // 进行自动查找
                Map<Object, DynamicObject> processrouteMap = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, dept, null, null,
                        (DynamicObject) this.getModel().getValue("requiretype", rowIndex),
                        (DynamicObject) this.getModel().getValue("wbs", rowIndex), null, null, null);
                // 根据条件过滤
                OrderCommonService orderCommonService = new OrderCommonService();
                DynamicObject processroute = orderCommonService.filterByorderBy(processrouteMap);
                if (processroute != null) {
                    DomainIgnoreValSeUtil.setValue(getModel(), "processroute", processroute.getPkValue(), rowIndex, // 主工艺路线
                            new String[]{DomainEnum.PROP.getName()});
                }
            }

            // Read back after the steps above, so it holds whatever version the row has at this
            // point.
            DynamicObject manuversion = (DynamicObject) getModel().getValue("manuversion", rowIndex); // 选择 生产物料后会自动带出生产版本
            setECNVersionByExpandDate(rowIndex, mftmaterial.getDynamicObject("masterid"), manuversion);
            setYieldrateAll(rowIndex);

            // 计划时间变化
            calPlanEndTime(rowIndex);
            // 检验属性
            DynamicObject qualityorg = (DynamicObject) getModel().getValue("qualityorg", rowIndex);
            // Without a quality org, id 0 is passed to the inspection lookup.
            long qualityorgId = qualityorg == null ? 0 : (long) qualityorg.getPkValue();
            boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial, qualityorgId);
            getModel().setValue("isinspection", isinspection, rowIndex);
            // 按当前数量重新处理数量相关字段
            changeQtyOrUnit("qty", getModel().getValue("qty", rowIndex), rowIndex);
        } else {
            // With the material cleared, everything derived from it is emptied, and the entry aux
            // property is disabled. Producedept still follows the transaction type if it is
            // accepted.
            getModel().setValue("materielmasterid", null, rowIndex);
            // 物料清空时,BOM也清空
            getModel().setValue("bomid", null, rowIndex);
            // 取生产事务类型中的生产部门
            DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
            DynamicObject producedept = transactiontype.getDynamicObject("producedept");
            if (producedept != null && queryProducedeptBoolean((long) producedept.getPkValue())) {
                getModel().setValue("producedept", producedept, rowIndex);
            } else {
                getModel().setValue("producedept", null, rowIndex);
            }

            getModel().setValue("unit", null, rowIndex); // 基本单位
            DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex,
                    new String[]{DomainEnum.PROP.getName()}); // 清空主工艺路线
            getModel().setValue("entrymaterial", null);
            getModel().setValue("entryauxproperty", null);
            getView().setEnable(Boolean.FALSE, new String[]{"entryauxproperty"});
            getModel().setValue("entryyieldrate", null); // 预估损耗率
            getModel().setValue("yieldrate", 0, rowIndex);
            getModel().setValue("estscrapqty", 0, rowIndex); // 预估损耗数量
            getModel().setValue("entryestscrapqty", null); // 预估损耗基础数量
            getModel().setValue("entryinwardept", null); // 入库部门位置
            getModel().setValue("inwardept", null, rowIndex);

            getModel().setValue("entrywarehouse", null); // 仓库位置
            getModel().setValue("warehouse", null, rowIndex);

            getModel().setValue("isinspection", null, rowIndex);// 检验属性清空
            getModel().setValue("isconreportqty", null, rowIndex); // 是否控制汇报数
            getModel().setValue("repmaxrate", null, rowIndex); // 汇报上限比例
            getModel().setValue("repminrate", null, rowIndex); // 汇报下限比例
            getModel().setValue("configuredcode", null, rowIndex);// 配置代码清空
        }
    }

}
