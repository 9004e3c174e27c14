package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.enums.DomainEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.DomainIgnoreValSeUtil;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Bill edit plugin for manufacturing orders. Its tree entry holds main-product rows (producttype
 * "C") and child rows that point to their main row through pid. The helpers below copy main-row
 * values to the child rows, lock fields and build F7 filters.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

    /** 变更字段，有子行的单据头变更 */
    private static final String[] HEADFIELDS = {"entryoutputoperation",
            "entryauxproperty", "entryinwardept", "entrywarehouse",
            "entrylocation", "entryiscontrolqty",
            "entryrcvinhighlimit", "entryrcvinlowlimit",
            "entryyieldrate"
    };

    private void autoChangeCoproduct(int rowIndex, String changekey) {
        long rowid = (long) getModel().getValue("treeentryentity.id", rowIndex);
        int rowCount = getModel().getEntryRowCount("treeentryentity");
        Map<String, Map> mMap = initBatchQueryMap(getModel().getEntryEntity("treeentryentity"));
        Map<Object, DynamicObject> mftMap = mMap == null ? null : mMap.get("mftMap");
        Map<Object, DynamicObject> materialMap = mMap == null ? null : mMap.get("materialMap");
        // Walks backwards because the "deleteentry" case removes rows. Deleting row i only shifts
        // rows after i, and those have already been visited, so no row is skipped.
        for (int i = rowCount - 1; i >= 0; i--) {
            String producttype = (String) getModel().getValue("producttype", i);
            // Only rows that are not main rows are touched. A child row belongs to this main row
            // when its pid equals the main row's entry id. A null pid is read as 0.
            if (!"C".equals(producttype)) {
                long pid = null == getModel().getValue("pid", i) ? 0 : (long) getModel().getValue("pid", i);
                if (rowid == pid) {
                    switch (changekey) {
                        case "planbegintime":
                            // 联产品计划开始时间
                            Object begintime = getModel().getValue("planbegintime", rowIndex);
                            getModel().setValue("planbegintime", begintime, i);
                            break;
                        case "planendtime":
                            // 联产品计划结束时间
                            Object endtime = getModel().getValue("planendtime", rowIndex);
                            getModel().setValue("planendtime", endtime, i);
                            break;
                        case "expendbomtime":
                            // 联产品展开bom时间
                            Object expandbomtime = getModel().getValue("expendbomtime", rowIndex);
                            getModel().setValue("expendbomtime", expandbomtime, i);
                            break;
                        case "processroute":
                            // 联产品工艺路线
                            Object process = getModel().getValue("processroute", rowIndex);
                            // The route is written through DomainIgnoreValSeUtil with the PROP
                            // domain name instead of a plain setValue. The field is then disabled
                            // on the child row, so it can only follow the main row.
                            DomainIgnoreValSeUtil.setValue(getModel(), "processroute", process, i, new String[]{DomainEnum.PROP.getName()});
                            getView().setEnable(false, i, new String[]{"processroute"});
                            break;
                        case "routereplace":
                            // 工艺路线替代
                            Object routereplace = getModel().getValue("routereplace", rowIndex);
                            getModel().setValue("routereplace", routereplace, i);
                            getView().setEnable(false, i, new String[]{"routereplace"});
                            break;
                        case "producedept":
                            // 生产部门
                            Object producedetp = getModel().getValue("producedept", rowIndex);
                            getModel().setValue("producedept", producedetp, i);
                            break;
                        case "inwardept":
                            // 入库部门
                            Object inwardept = getModel().getValue("inwardept", rowIndex);
                            getModel().setValue("inwardept", inwardept, i);
                            break;
                        case "srcbillno":
                            // 源单编号
                            String entitytype = getModel().getDataEntityType().getName();
                            // Source bill data is copied only on the change-bill entity types. On
                            // normal orders this key does nothing.
                            if ("pom_xmftorder".equals(entitytype)
                                    || StringUtils.equals("om_xmftorder", entitytype)
                                    || "prop_xmftorder".equals(entitytype)) {
                                Object srcbillno = getModel().getValue("srcbillno", rowIndex);
                                Object srcbillid = getModel().getValue("srcbillid", rowIndex);
                                getModel().setValue("srcbillid", srcbillid, i);
                                // On prop_xmftorder the child row gets the source id as its
                                // mftorder reference, and the main row's product line if one is
                                // set, instead of the srcbillno text.
                                if(!"prop_xmftorder".equals(entitytype)){
                                    getModel().setValue("srcbillno", srcbillno, i);
                                }else {
                                    DynamicObject productline = (DynamicObject)getModel().getValue("productline", rowIndex);
                                    getModel().setItemValueByID("mftorder", srcbillid, i);
                                    if(productline!=null){
                                        getModel().setItemValueByID("productline", productline.getPkValue(), i);
                                    }
                                }
                                Object planstatus = getModel().getValue("planstatus", rowIndex);
                                Object plantime = getModel().getValue("plansuretime", rowIndex);
                                getModel().setValue("planstatus", planstatus, i);
                                getModel().setValue("plansuretime", plantime, i);
                                Object taskstatus = getModel().getValue("taskstatus", rowIndex);
                                getModel().setValue("taskstatus", taskstatus, i);
                                Object transmittime = getModel().getValue("transmittime", rowIndex);
                                getModel().setValue("transmittime", transmittime, i);
                                Object startworktime = getModel().getValue("startworktime", rowIndex);
                                getModel().setValue("startworktime", startworktime, i);
                            }
                            break;
                        case "workcenter":
                            // 同步生产工作中心到联产品行
                            Object workcenter = getModel().getValue("workcenter", rowIndex);
                            getModel().setValue("workcenter", workcenter, i);
                            break;
                        case "tracknumber":
                            // 同步生产跟踪号到联产品行
                            Object tracknumber = getModel().getValue("tracknumber", rowIndex);
                            getModel().setValue("tracknumber", tracknumber, i);
                            break;
                        case "bdproject":
                            // 同步项目到联产品行
                            Object bdProject = getModel().getValue("bdproject", rowIndex);
                            getModel().setValue("bdproject", bdProject, i);
                            break;
                        case "planscope":
                            // 同步计划范围到联产品行
                            Object planscope = getModel().getValue("planscope", rowIndex);
                            getModel().setValue("planscope", planscope, i);
                            break;
                        case "supplyrule":
                            // 同步生产供应手段到联产品行
                            Object supplyrule = getModel().getValue("supplyrule", rowIndex);
                            getModel().setValue("supplyrule", supplyrule, i);
                            break;
                        // Child base quantity = coproduct quantity on the main row's BOM × main
                        // base quantity. For example, a copentryqty of 0.5 with a main baseqty of
                        // 10, at base-unit precision 2, gives 5.00. The entry qty is then
                        // converted from that base quantity.
                        case "qty":
                            BigDecimal mainBaseQty = (BigDecimal) getModel().getValue("baseqty",rowIndex);
                            DynamicObject bom = (DynamicObject) getModel().getValue("bomid", rowIndex);
                            DynamicObject copmaterial = (DynamicObject) getModel().getValue("material", i);
                            // Without a BOM on the main row or a material on the child row there
                            // is nothing to look up, so the child quantities stay as they are.
                            if(copmaterial==null||bom==null){
                                break;
                            }
                            QFilter qFilter = new QFilter("id", "=",bom.getLong("id"));
                            qFilter.and(new QFilter("copentry.copentrymaterial", "=", copmaterial.getPkValue()));
                            DynamicObjectCollection coproduct = QueryServiceHelper.query(
                                    "pdm_mftbom", "copentry.copentryqty", new QFilter[]{qFilter});
                            // If the child material is not a coproduct of that BOM, the child row
                            // keeps its current quantities.
                            if(coproduct==null||coproduct.isEmpty()){
                                break;
                            }
                            DynamicObject entryentity = getModel().getEntryRowEntity("treeentryentity", i);
                            DynamicObject mftmaterial = entryentity.getDynamicObject("material");
                            DynamicObject material = mftmaterial.getDynamicObject("masterid");
                            DynamicObject baseunitDO = entryentity.getDynamicObject("baseunit");
                            DynamicObject unitDO = entryentity.getDynamicObject("unit");
                            //按物料单位精度对基本数量进行小数点精度处理
                            int precision = baseunitDO.getInt("precision");
                            String precisionAccount = baseunitDO.getString("precisionaccount");
                            // Only the first coproduct row returned is used when the BOM lists the
                            // material more than once.
                            mainBaseQty = ((DynamicObject) coproduct.get(0)).getBigDecimal("copentry.copentryqty")
                                    .multiply(mainBaseQty)
                                    .setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                            getModel().setValue("baseqty",mainBaseQty,i);
                            BigDecimal mainQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, mainBaseQty, unitDO);
                            getModel().setValue("qty", mainQty, i);

                            //同步辅助数量
                            if(null != entryentity){
                                AuxQtyAndUnitHelper.changeUntAndQty(entryentity, null == entryentity.getDynamicObject("material")
                                        ? null : entryentity.getDynamicObject("material").getDynamicObject("masterid"),
                                        entryentity.getDynamicObject("auxptyunit"), "baseqty", "baseunit", "auxptyqty");
                                this.getView().updateView("auxptyqty",i);
                            }
                            String entityType = getModel().getDataEntityType().getName();
                            // Plan quantity follows the new quantity on plain orders. On change
                            // bills it does so only when the main row's changetype is "A".
                            if (StringUtils.equals("pom_mftorder", entityType)
                                    || StringUtils.equals("om_mftorder", entityType)
                                    || StringUtils.equals("prop_mftorder", entityType)
                                    || (StringUtils.equals("pom_xmftorder", entityType)
                                    && StringUtils.equals("A", getModel().getValue("changetype", rowIndex).toString()))
                                    || (StringUtils.equals("prop_xmftorder", entityType)
                                    && StringUtils.equals("A", getModel().getValue("changetype", rowIndex).toString()))
                                    || (StringUtils.equals("om_xmftorder", entityType)
                                    && StringUtils.equals("A", getModel().getValue("changetype", rowIndex).toString()))) {
                                getModel().setValue("planqty", mainQty, i);
                            }
                            break;
                        case "deleteentry" :
                            getModel().deleteEntryRow("treeentryentity", i);
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * 保存后锁定物料和生产类型
     */
    private void lockMaterialAfterSave() {

        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount > 0) {
            // Only main-product rows are checked against stock records. Child rows keep whatever
            // enable state they already have.
            Set<Long> entryidSet = new HashSet<Long>(16);

            for (int i = 0; i < entryRowCount; i++) {
                String producttype = (String) this.getModel().getValue("producttype", i);
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    Object entryPK = this.getModel().getValue("treeentryentity.id", i);
                    entryidSet.add((Long) entryPK);
                }
            }

            Map<Long, Long> stockMap = new HashMap<Long, Long>(16);
            if (!entryidSet.isEmpty()) {

                String orderName = this.getModel().getDataEntityType().getName();
                // prop_mftorder reads prop_mftstock. Every other entity type reads pom_mftstock.
                String stockName = "pom_mftstock";
                if ("prop_mftorder".equals(orderName)) {
                    stockName = "prop_mftstock";
                }

                QFilter qFilter = new QFilter("orderentryid", "in", entryidSet);
                DataSet dataSet = QueryServiceHelper.queryDataSet("queryStockData", stockName, "id,orderentryid",
                        new QFilter[]{qFilter}, "");
                try {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        Long id = row.getLong("id");
                        Long orderentryid = row.getLong("orderentryid");
                        // Only the presence of an order entry id matters. When several stock
                        // records share one entry, later ones simply overwrite earlier ones in the
                        // map.
                        stockMap.put(orderentryid, id);
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            }

            for (int i = 0; i < entryRowCount; i++) {
                String producttype = (String) this.getModel().getValue("producttype", i);
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    Long entryPK = (Long) this.getModel().getValue("treeentryentity.id", i);
                    // A main row that already has a stock record gets material and product type
                    // locked. Otherwise both are re-enabled, so a row unlocks again once it no
                    // longer has a record.
                    if (stockMap.containsKey(entryPK)) {
                        // 锁定
                        getView().setEnable(false, i, new String[] {"material","producttype"});
                    } else {
                        getView().setEnable(true, i, new String[] {"material","producttype"});
                    }
                }
            }
        }
    }

    /**
     * 清空分录不匹配的Bom
     *
     * @param newbomtype 新的BOM类型
     */
    private void clearEntryBOM(DynamicObjectCollection newbomtype) {

        List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(newbomtype);

        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount > 0) {
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", i);
                // A BOM is cleared when its type is not among the newly chosen BOM types. Rows
                // without a BOM are left alone.
                if (null != bom && !pkValues.contains(bom.getDynamicObject("type").getPkValue())) {
                    clearEntryField("bomid", i);
                }
            }
        }
    }

    /**
     * 清空实体字段
     */
    private void clearEntryField(String colName, int rowIndex) {
        // The page-cache flag is raised around the write so that a change handler checking
        // "isIgnoreChangeListener" can skip the clear. It is set back to "false" afterwards, not
        // removed.
        getPageCache().put("isIgnoreChangeListener", "true");
        this.getModel().setValue(colName, null, rowIndex);
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 得到当前明细行所属主产品的序号
     *
     * @param childIndex 子产品序号
     * @return 所属主产品序号
     */
    private int getParentRowIndex(int childIndex) {
        // A null pid becomes 0.
        long pid = null == getModel().getValue("pid", childIndex) ? 0 : (long) getModel().getValue("pid", childIndex);
        // 倒序查找所属主产品行
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        for (int i = rowCount - 1; i >= 0; i--) {
            String producttype = (String) getModel().getValue("producttype", i);
            // 如果是主产品
            if ("C".equals(producttype)) {
                long rowid = (long) getModel().getValue("treeentryentity.id", i);
                if (rowid == pid) {
                    return i;
                }
            }
        }
        // -1 means no main row has this row's pid, for example when the row is itself a main row.
        return -1;
    }

    /**
     * 获得该生产单所在生产组织的委外协同组织或者生产组织的下游组织
     *
     * @param mftOrg 生产组织
     */
    private List<Long> getInwareOrgFilter(Long mftOrg){
        // The result may be empty. Callers get an empty list rather than null when no organisation
        // is found.
        List<Long> filterList = new ArrayList<>();

        if(checkOrgIsAccount(mftOrg)){
            //如果生产组织是核算组织
            //获得所有下游模式组织
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg(
                    "10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        }else{
            //如果生产组织不是核算组织，获得所有核算上游模式组织
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                //如果没有上游组织,就查询其公司的所有下游模式组织
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                // If the company lookup returns nothing, 0 is used as the starting organisation.
                Object fromOrg = (map != null && !map.isEmpty())?map.get("id"):0L;
                Long longFromOrg = (Long) fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg(
                        "10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }else{
                //存在上游组织，就获得上游组织(多上游时，取第一个)的所有下游模式组织
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg(
                        "10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }
        return filterList;
    }

    /**
     * 组织是否是核算组织
     *
     * @param orgid 组织
     * @return *
     * true：是核算组织
     * false：不是核算组织
     */
    private boolean checkOrgIsAccount(Long orgid) {
        // Read from the cache.
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        return dyOrg.getBoolean("fisaccounting");
    }

    /**
     * 生产工艺路线过滤
     */
    private QFilter getProcessRouteFilter(DynamicObject mftmaterial, DynamicObject org) {

        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue());
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");

        // 缓存过滤
        mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");

        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());

        DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
        List<Long> grouplist = new ArrayList<>();
        for (DynamicObject group : materialgroup) {
            grouplist.add((Long) group.getDynamicObject("materialcontrol").getPkValue());

        }

        // Audited routes (status "C") usable by the org that also match one of three cases: type A
        // routes for this exact material, type B routes for one of its control groups, or type C
        // routes with no material condition.
        QFilter result = orgqFilter.and(new QFilter("status", "=", "C"));
        QFilter statusFilter = typeA.and(materialFilter);
        // The type B branch is added only when the material has control groups, so no "in" filter
        // with an empty list is built.
        if (grouplist.size() > 0) {
            statusFilter.or(typeB.and(new QFilter("materialgroup", "in", grouplist)));
        }
        statusFilter.or(typeC);
        result.and(statusFilter);
        return result;
    }

    /**
     * 生产工艺路线带出
     */
    private DynamicObject getProcessRoute(DynamicObject mftmaterial, DynamicObject org) {

        // 只查取生产路线，及字段
        String selectProperties = "id,routeversion.effectdate";
        // Only id and the route version effect date are queried, enough for filterByorderBy to
        // choose one route.
        Object invokeBizService = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, org, selectProperties);
        if (invokeBizService != null) {
            Map<Object, DynamicObject> processrouteMap = (Map<Object, DynamicObject>) invokeBizService;
            OrderCommonService orderCommonService = new OrderCommonService();
            return orderCommonService.filterByorderBy(processrouteMap);
        }
        // null when the route query returns nothing.
        return null;
    }

    /**
     * 判断是否为主子表字段
     */
    private boolean isHeadField(String fieldname) {
        // True for header-level fields that are changed on rows that have child rows.
        List<String> headfields = Arrays.asList(HEADFIELDS);
        if (headfields.contains(fieldname)) {
            return true;
        }
        return false;
    }

    /**
     * 数量或单位变更时同步辅助数量与计划数量
     */
    private void changeQtyOrUnit(String propName,  Object newValue, int rowIndex) {
        if (StringUtils.equals("unit", propName)) {
            // qty is editable only while a unit is set.
            getView().setEnable(newValue != null, rowIndex, new String[]{"qty"});
        }
        IDataModel bill = this.getModel();

        Object material = bill.getValue("material", rowIndex);
        // Throws before anything is recalculated, so no quantity changes without a material.
        if (StringUtils.isBlank(material)) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择“物料信息”。", "MftOrderEditTpl_37", "bd-mpdm-formplugin", new Object[0]));
        }

        // Recalculates auxiliary quantity and unit first, then plan quantity from the resulting
        // qty. After that the three quantity fields are refreshed on the view.
        AuxQtyAndUnitHelper.setAucBizQtyAndUnit(bill, rowIndex, propName, newValue);
        assignPlanQty(this.getView().getModel().getValue("qty", rowIndex), rowIndex);
        this.getView().updateView("qty", rowIndex);
        this.getView().updateView("baseqty", rowIndex);
        this.getView().updateView("auxptyqty", rowIndex);

    }

    /**
     * 检查组织权限
     */
    private boolean validateOrgPermission(ListShowParameter listShowParameter, List<QFilter> filters, String keyEntity) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object orgPkValue = org.getPkValue();
        Long userId = RequestContext.get().getCurrUserId();
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        String permItemId = "47150e89000000ac";
        long produceOrgId = Long.parseLong(orgPkValue.toString());
        int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, keyEntity, permItemId);
        // Only a result of exactly 1 from checkPermission counts as permitted.
        if (checkPermission != 1) {
            return false;
        }
        return true;
    }

    /**
     * 赋值计划数量
     */
    private void assignPlanQty(Object newValue, int rowIndex) {
        String entityType = getModel().getDataEntityType().getName();
        // Plan quantity follows qty on pom_mftorder and om_mftorder. On pom_xmftorder and
        // om_xmftorder it does so only when the row's changetype is "A". The prop entity types are
        // not in this list.
        if (StringUtils.equals("pom_mftorder", entityType) || StringUtils.equals("om_mftorder", entityType) || (StringUtils.equals("pom_xmftorder", entityType) && StringUtils.equals("A", getModel().getValue("changetype", rowIndex).toString())) || (StringUtils.equals("om_xmftorder", entityType) && StringUtils.equals("A", getModel().getValue("changetype", rowIndex).toString()))) {
            getModel().setValue("planqty", newValue, rowIndex);
        }
    }
}
