package kd.bd.mpdm.formplugin.mftorder;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.mftorder.MftOrderModTimeUtils;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.common.enums.DomainEnum;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.DomainIgnoreValSeUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener,
        RowClickEventListener, BeforeF7SelectListener {

    private void propChangeManuVersion(final ChangeData cd) {
        int rowIndex = cd.getRowIndex();
        Object newValue = cd.getNewValue();
        if (newValue != null) {
        	String type = (String)this.getModel().getValue("producttype", rowIndex);
        	// Only type C rows react to a new manuversion. A null value is ignored altogether.
        	if(!StringUtils.equals("C", type)) {
        		return;
        	}

        	DynamicObject manuversion = (DynamicObject)newValue;
            DynamicObject loadSingle = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
            DynamicObject versionBom = (DynamicObject)loadSingle.get("bom");
            DynamicObject versionProcessroute = (DynamicObject)loadSingle.get("processroute");
            DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");

            // The BOM type is checked before the route. On a mismatch manuversion is cleared, and
            // workcenter is also cleared except on prop_mftorder.
            boolean isRight = this.checkManuVersionBOMType(versionBom);
            if(!isRight) {
                this.getView().showTipNotification(ResManager.loadKDString("生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。", "MftOrderEditTpl_12", "bd-mpdm-formplugin", new Object[0]));
                this.getModel().setValue("manuversion", null);
                if(!this.getView().getEntityId().equals("prop_mftorder")) {
                    this.getModel().setValue("workcenter", null);
                }
                return;
            }

            // The version's route must match the filter built from this row's material and the
            // header org.
            QFilter routeQfilter = getProcessRouteFilter(material, org);
            boolean isRightroute = this.checkManuVersionRoute(versionProcessroute, routeQfilter);
            if(!isRightroute) {
                this.getView().showTipNotification(ResManager.loadKDString("生产版本中的工艺路线不符合物料过滤条件，请重新选择。", "MftOrderEditTpl_13", "bd-mpdm-formplugin", new Object[0]));
                this.getModel().setValue("manuversion", null);
                return;
            }
            // 物料清单
            DynamicObject bom = MsBomQueryHelper.getDataCacheByID(versionBom.getLong("id"));
            // If the BOM lookup returns null, bomid is left as it was and no entries are created
            // from the BOM. A BOM that is found but not enabled ("1") clears bomid.
            if (null != bom) {
                String bomEnable = bom.getString("enable");
                if (StringUtils.equals("1", bomEnable)) {
                    this.getModel().setValue("bomid", bom.getPkValue(), rowIndex);
                } else {
                    this.getModel().setValue("bomid", null, rowIndex);
                }
            }
            // 工艺路线
            if (versionProcessroute != null) {
                DynamicObject processroute = MsProcessRouteQueryHelper.getDataCacheByID(versionProcessroute.get("id"));
                if (null != processroute) {
                    String processrouteEnable = processroute.getString("enable");
                    if (versionProcessroute != null && StringUtils.equals("1", processrouteEnable)) {
                        getModel().setItemValueByID("processroute", versionProcessroute.getPkValue(), rowIndex);
                    } else {
                        // A route that is not enabled is cleared through DomainIgnoreValSeUtil
                        // with the PROP domain name rather than with a plain setValue.
                        DomainIgnoreValSeUtil.setValue(this.getModel(), "processroute", null, rowIndex, new String[]{DomainEnum.PROP.getName()});
                    }
                }
            }
            // The ECN version is set from the material's master record and the loaded manuversion.
            DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            DynamicObject pkmaterial = mftmaterial.getDynamicObject("masterid");
            setECNVersionByExpandDate(rowIndex, pkmaterial, loadSingle);
            if(null != bom) {
                autoCreateEntryByBOM(rowIndex);
            }
        }
    }

    private void setMaterialInvInfo(int rowIndex) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("inwardept", rowIndex);
        DynamicObject master = (DynamicObject) this.getModel().getValue("materielmasterid", rowIndex);
        // The inventory info is looked up with the row's inwardept as the org.
        DynamicObject materialInvInfo = MaterialInvInfoHelper.getMaterialInvInfo(org, master);
        this.getModel().setValue("materielinv", materialInvInfo, rowIndex);
    }

    /**
     * 设置工厂和该质检组织下物料是否检验
     * @param entryentity 分录数据
     * @param mftOrg 组织
     * @param i 分录行
     */
    private void fillEntryQualityorg(DynamicObject entryentity, DynamicObject mftOrg, int i) {
        // With no entry or no org, neither qualityorg nor isinspection is set.
        if (null == entryentity || null == mftOrg) {
            return;
        }

        // 质检组织
        DynamicObject qualityorg = entryentity.getDynamicObject("qualityorg");

        long initOrgId = 0;

        // An existing quality org on the row is kept. Only an empty one is looked up from the org
        // id, and that lookup decides initOrgId.
        if (null == qualityorg) {
            // 根据组织获取质检组织
            long mftOrgId = mftOrg.getLong("id");
            initOrgId = OrderQualityOrgService.queryFisqcInitOrgId(mftOrgId,
                    "fisqc", "06");
        } else {
            // 不为空
            initOrgId = qualityorg.getLong("id");
        }
        getModel().setValue("qualityorg", initOrgId, i);
        // 是否检验(组织+物料来确定根据这2个字段取物料的质检组织)
        boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(
                entryentity.getDynamicObject("material"), initOrgId);
        getModel().setValue("isinspection", isinspection, i);
    }

    private void filterQualityOrg(BeforeF7SelectEvent evt) {
        ListShowParameter  listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // 带出下级组织
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);

        listShowParameter.setMultiSelect(false);

        // 获取生产工单明细行
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // With no selected row, only sub-org inclusion and single select apply, and the list stays
        // unfiltered.
        if (entryGrid.getSelectRows().length==0){
            return;
        }
        // 获取生产工单
        DynamicObject mftOrderReportBill = this.getModel().getDataEntity();

        // 获取生产工单的生产组织
        DynamicObject mftOrg = (DynamicObject) mftOrderReportBill.get("org");
        // 生产组织为空时，不做任何处理
        if (null == mftOrg){
            return;
        }

        // 获取生产组织主数据id用于查询质检组织
        Long mftOrgId = mftOrg.getLong("masterid");

        // 符合过滤条件并有效的组织列表
        List<Long> rangeList = OrderQualityOrgService.queryFisqcRangeList(mftOrgId,"fisqc", "06");
        // A null or empty range list adds no filter, so every org in the list can be picked.
        if(null != rangeList && rangeList.size()>0){
            QFilter qfilter = new QFilter("id", "in", rangeList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }

    }

    /**
     * 修改关闭时间
     */
    private void modclosetime() {

        TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        if(selectRows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        // 生产工单
        DynamicObject mftOrderBill = this.getModel().getDataEntity();
        // When no row info results, no form opens and no message is shown.
        List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);
        if (rowInfos.size()>0){
            String formId = "mpdm_ordermodetime";

            String jsonString = SerializationUtils.toJsonString(rowInfos);
            // All three time and date actions store their rows under the same cache key, so the
            // last action opened overwrites the earlier one.
            getPageCache().put("billAndSelectRowMapList",jsonString);

            FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(ResManager.loadKDString("修改关闭时间", "MftOrderEditTpl_49", "bd-mpdm-formplugin", new Object[0]), this, "modCloseTime", formId);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 修改下达时间
     */
    private void modtransmittime() {
        // 未选中行时提示并返回
        TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        if(selectRows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        // 生产工单
        DynamicObject mftOrderBill = this.getModel().getDataEntity();
        List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);
        if (rowInfos.size()>0){
            String formId = "mpdm_ordermodetime";

            String jsonString = SerializationUtils.toJsonString(rowInfos);
            getPageCache().put("billAndSelectRowMapList",jsonString);

            FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(ResManager.loadKDString("修改下达时间", "MftOrderEditTpl_50", "bd-mpdm-formplugin", new Object[0]), this, "modTransmitTime", formId);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * 修改记账日期
     */
    private void modBookDate() {
        // 未选中行时提示并返回
        TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        if(selectRows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        // 生产工单
        DynamicObject mftOrderBill = this.getModel().getDataEntity();
        List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);
        if (rowInfos.size()>0){
            String formId = "mpdm_ordermodedate";

            String jsonString = SerializationUtils.toJsonString(rowInfos);
            getPageCache().put("billAndSelectRowMapList",jsonString);

            FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(ResManager.loadKDString("修改记账日期", "MftOrderEditTpl_56", "bd-mpdm-formplugin", new Object[0]), this, "modBookDate", formId);
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityName = e.getEntryProp().getName();

        // The entry collection read here is searched below for the parent of each added child row.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("treeentryentity");
        if (StringUtils.equals("treeentryentity", entityName)) {
            DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
            DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
            if(transactiontype != null){
                DynamicObject producedept = transactiontype.getDynamicObject("producedept");
                // The department from the transaction type goes only onto the first added row, and
                // only when it passes queryProducedeptBoolean.
                if (producedept != null && queryProducedeptBoolean((Long) producedept.getPkValue())){
                    this.getModel().setValue("producedept", producedept, e.getRowDataEntities()[0].getRowIndex());
                }

            }

            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                DynamicObject entryDyObj = rowDataEntity.getDataEntity();

                long pid = entryDyObj.getLong("pid");
                // A non-zero pid marks a child row. It gets type A and copies tracknumber,
                // bdproject and wbs from the row whose id equals pid. If no such row exists, those
                // fields stay unchanged. Rows without a parent get type C.
                if (pid != 0) {
                    getModel().setValue("producttype", "A", rowIndex);
                    for (DynamicObject entry : entrys) {
                        long entryId = entry.getLong("id");
                        if (entryId == pid) {
                            getModel().setValue("tracknumber", entry.get("tracknumber"), rowIndex);
                            getModel().setValue("bdproject", entry.get("bdproject"), rowIndex);
                            getModel().setValue("wbs", entry.get("wbs"), rowIndex);
                            break;
                        }
                    }
                } else {
                    getModel().setValue("producttype", "C", rowIndex);
                }
                this.getView().updateView("producttype", rowIndex);
                // 子单据体质检组织填充
                fillEntryQualityorg(entryDyObj, mftOrg, rowIndex);
            }
        }
    }

    private void queryBomAndSet(int rowIndex) {
        DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
        DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
        DynamicObject pkmaterial = mftmaterial.getDynamicObject("masterid");
        DynamicObject manuversion = (DynamicObject)this.getModel().getValue("manuversion", rowIndex);
        Date expendbomtime = (Date)this.getModel().getValue("expendbomtime", rowIndex);
        // When no expand time is set, the BOM is looked up as of now.
        if(expendbomtime == null) {
            expendbomtime = new Date();
        }

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Set<Long> bomTypeIDSet = this.getBomTypeIDSet();
        DynamicObject auxproprtty = (DynamicObject) this.getModel().getValue("auxproperty", rowIndex);
        String selectProperties = "auxproperty,number,enable,id,ecn,type,version,yieldrate";
        String orderByStr = "";
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, org.getLong("id"), manuversion, bomTypeIDSet, expendbomtime, selectProperties, orderByStr, auxproprtty);

        if(bom != null) {
            this.getModel().setValue("bomid", bom.getPkValue(), rowIndex);
        } else {
            // The flag is "true" only around this fallback write and is put back to "false" right
            // after it.
            this.getPageCache().put("isIgnoreChangeListener", "true");
            // With no matching BOM, the BOM of the manuversion value is used instead. If that is
            // empty, bomid is cleared.
            DynamicObject manuVersion = (DynamicObject)this.getModel().getValue("manuversion");
            if(manuVersion != null) {
                this.getModel().setValue("bomid", manuVersion.get("bom"), rowIndex);
            } else {
                this.getModel().setValue("bomid", null, rowIndex);
            }
            this.getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    /**
     * Gathers coproduct materials only from type C rows whose BOM is a coproduct BOM. It resolves
     * them first to manufacturing materials and then to their master materials. The result holds
     * "materialMap" and "mftMap", and mftMap may be null.
     */
    private Map<String, Map> initBatchQueryMap(DynamicObjectCollection orderEntryEntitys) {
        Map<String, Map> returnMap = new HashMap(16);
        Set<Object> mftIDSet = new HashSet(16);
        Set<Object> mIDSet = new HashSet(16);

        for(DynamicObject orderEntry : orderEntryEntitys) {
            String productType = orderEntry.getString("producttype");
            if(!StringUtils.equals("C", productType)) {
                continue;
            }
            DynamicObject bom = orderEntry.getDynamicObject("bomid");
            // 仅取联副产品bom
            if(bom != null && bom.getBoolean("iscoproduct")) {
                DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry");

                for(DynamicObject coproduct : bomentry) {
                    DynamicObject dymftmaterial = (DynamicObject) coproduct.get("copentrymaterial");
                    mftIDSet.add(dymftmaterial.getPkValue());
                }
            }
        }

        Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheBySet(mftIDSet);
        if(null != mftMap) {
            for(Map.Entry<Object, DynamicObject> entry : mftMap.entrySet()) {
                DynamicObject mftMaterialInfo = entry.getValue();
                DynamicObject material = (DynamicObject)mftMaterialInfo.get("masterid");
                mIDSet.add(material.getPkValue());
            }
        }

        // The master-material lookup runs even when the id set is empty.
        Map<Object, DynamicObject> materialMap = MaterialQueryHelper.getDataCacheBySet(mIDSet);
        returnMap.put("materialMap", materialMap);
        returnMap.put("mftMap", mftMap);
        return returnMap;

    }

    private Set<Long> queryProducedeptList(){
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org, the lookup runs with id 0.
        Long orgId = 0l;
        if (org != null){
            orgId = (Long)org.getPkValue();
        }
        Set<Long> idSet = new HashSet<>(16);
        idSet = Sets.newHashSet(OrgUnitServiceHelper.getAllToOrg("15", "01", orgId));
        return idSet;
    }

    private boolean queryProducedeptBoolean(Long producedeptId){
        Set<Long> idSets = queryProducedeptList();
        // An empty org set means no restriction, so any producedept is accepted.
        return  idSets.isEmpty() ? true : idSets.contains(producedeptId);
    }

    /**
     * 计算产出率与产出数量
     * @param rowIndex
     */
    private void setYieldrateAll(int rowIndex) {
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
        BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
        BigDecimal yieldrate = BigDecimal.ONE;
        // Without a BOM, the yield comes from the material plan info. Without plan info, yieldrate
        // stays 1 and qty becomes 0, so the scrap quantity is 0.
        if (bom == null) {
            DynamicObject planinfo = getMaterialPlanInfo(rowIndex);
            if (planinfo != null) {
                yieldrate = (BigDecimal) planinfo.get("yield");
            } else {
                qty = BigDecimal.ZERO;
            }
        } else {
            // The BOM's yieldrate is used as is. A null value is later treated as 0.
            yieldrate = (BigDecimal) bom.get("yieldrate");
        }
        // 设置产出率
        setYieldrate(rowIndex, yieldrate);
        // 设置产出数量
        setYieldrateQty(rowIndex, qty, yieldrate);
    }

    /**
     * 产出率
     *
     * @param rowIndex
     * @param yieldrate
     */
    private void setYieldrate(int rowIndex, BigDecimal yieldrate) {
        if (null == yieldrate) {
            yieldrate = BigDecimal.ZERO;
        }
        // 产出率
        IDataModel model = this.getModel();
        // The row value and the header value are written together in init mode. updateView then
        // refreshes the header field on screen.
        model.beginInit();
        model.setValue("entryyieldrate", yieldrate);
        model.setValue("yieldrate", yieldrate, rowIndex);
        model.endInit();
        IFormView view = this.getView();
        view.updateView("entryyieldrate");
    }

    /**
     * 产出率数量 折损数量
     * 折损数量 = 主产品数量 * (1 - 产出率)
     *
     * @param rowIndex
     * @param qty
     * @param yieldrate
     */
    private void setYieldrateQty(int rowIndex, BigDecimal qty, BigDecimal yieldrate) {
        if (null == yieldrate) {
            yieldrate = BigDecimal.ZERO;
        }
        if (null == qty) {
            qty = BigDecimal.ZERO;
        }

        // 产出率
        IDataModel model = this.getModel();
        // Both the row value and the header value are written in init mode. The view is refreshed
        // by hand after endInit.
        model.beginInit();

        // 主产品数量*(1-产出率)
        BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO : qty.multiply(
            BigDecimal.valueOf(1).subtract(new BigDecimal(yieldrate.toString())));
        model.setValue("estscrapqty", estscrapqty, rowIndex);
        model.setValue("entryestscrapqty", estscrapqty);
        model.endInit();
        IFormView view = this.getView();
        view.updateView("entryestscrapqty");
    }

    /**
     * 辅助属性单位变更-动态
     * 当辅助属性单位为空时辅助属性数量清空
     * @param changeData
     */
    private void auxPtyUnitChange(ChangeData changeData) {
         Object auxptyUnit =  changeData.getNewValue();
         if (null == auxptyUnit){
             getModel().setValue("auxptyqty",0,changeData.getRowIndex());
         }else {
             long auxptyId = getId(auxptyUnit);
             // An id of 0 or less counts as an empty unit and also zeroes auxptyqty.
             if (auxptyId <= 0){
                 getModel().setValue("auxptyqty",0,changeData.getRowIndex());
             }
         }
    }

    private long getId(Object newValue){
        return null == newValue? 0l :((DynamicObject) newValue).getLong("id");
    }

    /**
     * Any other order name maps to sfc_manftech. A null orderName throws NullPointerException in
     * the string switch.
     */
    public static String getTargetTechName(String orderName) {
        String techName;
        switch (orderName) {
            case "om_mftorder":
                techName = "om_mfttechnics";
                break;
            case "prop_mftorder":
                techName = "prop_manftech";
                break;
            default:
                techName = "sfc_manftech";
        }
        return techName;
    }
}
