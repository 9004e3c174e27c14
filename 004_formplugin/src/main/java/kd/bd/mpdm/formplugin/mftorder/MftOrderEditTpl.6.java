package kd.bd.mpdm.formplugin.mftorder;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Edit plug-in for manufacturing orders. beforeF7Select narrows each F7 list by field key. Entry
 * fields take the first selected row of treeentryentity.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(MftOrderEditTpl.class);

    /**
     * Operation keys recognised by isBizOperation.
     */
    private static Set<String> bizOp = Sets.newHashSet("keep", "cancel", "multransmit", "hold", "error",
            "transmit", "untransmit", "beginwork", "unbeginwork",
            "endwork", "unendwork", "hangup", "unhangup", "shut", "unshut", "calmaterial");

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String source = con.getKey();
        if ("entrylocation".equals(source)) {//库位
            List<Object> locationList = new ArrayList<>();
            DynamicObject warehouse = (DynamicObject) this.getModel().getValue("entrywarehouse");
            if (warehouse != null) {
                // Loads the warehouse from cache so its location entries can be read. Locations
                // are limited to those listed on the warehouse, and entries with no location are
                // skipped.
                warehouse = BusinessDataServiceHelper.loadSingleFromCache(warehouse.getPkValue(), "bd_warehouse");
                DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = (DynamicObject) col.get(i);
                    DynamicObject location = (DynamicObject) obj.get("location");
                    if (location != null) {
                        locationList.add(location.getPkValue());
                    }
                }
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
        if ("unit".equals(source)) {
            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            // No selected entry row means no row to read the material from. The list then opens
            // without a unit filter.
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];//选中行

            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                        "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The field holds production material data. Its masterid leads to the material master,
            // which carries the base unit.
            mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
            DynamicObject material = (DynamicObject) mftmaterial.get("masterid");
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());

            DynamicObject baseunitDO = material.getDynamicObject("baseunit");
            Long mid = material.getLong("id");
            // A material without a base unit passes 0 as the base unit id.
            Long buid = baseunitDO == null ? 0L : baseunitDO.getLong("id");
            List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(mid, buid, "1", Boolean.FALSE);

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
            listShowParameter.getListFilterParameter().getQFilters().add(fixconFilter);
        }

        if ("bomid".equals(source)) {
            this.setBOMF7Filter(evt);
        }

        if ("entrywarehouse".equals(source)) {//仓库
            DynamicObject org = (DynamicObject) this.getModel().getValue("entryinwardept");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“入库组织”。",
                        "MftOrderEditTpl_10", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The organization key is read as text and parsed, so any numeric key type works.
            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
            List<Long> ids = new ArrayList<>();
            for (Long warehouseid : warehouseids) {
                if (warehouseid != null) {
                    ids.add(warehouseid);
                }
            }

            if (!ids.isEmpty()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", "in", ids);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }else {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // With no warehouse ids for the inward organization, the list is narrowed to id 0
                // so that no warehouse is offered, instead of adding no filter and showing every
                // warehouse.
                QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }

        if ("material".equals(source)) {//物料
            this.setMaterialF7Filter(evt);
        }
        if ("processroute".equals(source)) {//工艺路线
            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];//选中行

            DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
            // A primary key of "0" counts as not entered, the same as null.
            if (dept == null || "0".equals(dept.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。",
                        "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                        "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter qfilter1 = getProcessRouteFilter(mftmaterial, dept);

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (qfilter1 != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
            }

            DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs", rowIndex);
            if (wbs != null) {
                // Besides routes for the row's WBS, routes with WBS 0 or no WBS stay selectable. A
                // route tied to a different WBS is hidden.
                QFilter qfilter2 = (new QFilter("wbs", "=", wbs.getPkValue())).or(new QFilter("wbs", "=", 0L)).or(new QFilter("wbs", "is null", null));
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter2);
            }
        }
        if ("routereplace".equals(source)) {//工艺路线替代维护

            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];//选中行
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                        "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject material = mftmaterial.getDynamicObject("masterid");
            QFilter qfilter1 = new QFilter("material", "=", material.getPkValue());

            DynamicObject route = (DynamicObject) this.getModel().getValue("processroute");
            if (route != null) {
                DynamicObject routereplace = route.getDynamicObject("routereplace");
                if (routereplace != null) {
                    qfilter1.and(new QFilter("routereplace", "=", routereplace.getPkValue()));
                } else {
                    // The selected route has no replacement group, so a condition comparing 1 with
                    // 1 by != is added to the material filter. idSet is then built only from rows
                    // that also pass it. With no route chosen, the query is filtered by material
                    // alone.
                    qfilter1.and(new QFilter("1", "!=", Long.valueOf("1")));
                }
            }
            DynamicObjectCollection col = QueryServiceHelper.query("pdm_route", "id,routereplace.id", new QFilter[]{qfilter1});
            // Several routes can share one replacement group, and the set keeps each group id
            // once.
            Set<Long> idSet = new HashSet<>(col.size());
            for (int i = 0; i < col.size(); i++) {
                DynamicObject obj = (DynamicObject) col.get(i);
                idSet.add(Long.valueOf(obj.getString("routereplace.id")));
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
        }
        if ("manuversion".equals(source)) {//版本
            this.setManuversionF7Filter(evt);
        }

        if ("producedept".equals(source)) {//车间用

            Set<Long> idSet = this.queryProducedeptList();

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (!idSet.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            }
            // Passed to the list form as a custom parameter. The same is set for org and
            // entryinwardept.
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }

        if ("org".equals(source)) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }

        //入库组织根据委托组织和生产组织进行筛选
        if ("entryinwardept".equals(source)) {

            EntryGrid entryGrid = this.getView().getControl("treeentryentity");//分录
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];//选中行
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                        "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");//生产组织
            DynamicObjectType ObjectType = this.getModel().getDataEntity().getDynamicObjectType();
            DataEntityPropertyCollection properties = ObjectType.getProperties();
            List<Long> inwareOrgFilter = new ArrayList<>(16);
            // Not every bill using this template has entrustdept or supplyrule, so the entity type
            // is checked before either value is read.
            if (properties.containsKey("entrustdept")) {
                DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept");//委托组织
                if (entrustdept != null) {
                    inwareOrgFilter.addAll(getInwareOrgFilter((Long) entrustdept.getPkValue()));
                }
            }
            // Bills without a supplyrule field keep "" here and so are handled as not "C".
            String supplyrule = "";
            if (properties.containsKey("supplyrule")) {
                supplyrule = (String) this.getModel().getValue("supplyrule", rowIndex);//投料类型
            }
            // Supply rule "C" leaves out the production organization's inward organizations, so
            // only those from the entrusting organization remain. If neither organization adds
            // any, the filter is "id in" an empty list.
            if (!"C".equals(supplyrule) && org != null) {
                inwareOrgFilter.addAll(getInwareOrgFilter((Long) org.getPkValue()));
            }

            //库存组织查询逻辑
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", inwareOrgFilter));
        }

        if ("entryoutputoperation".equals(source)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");//生产组织
            if (org == null) {
                return;
            }
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workprocedure", org.getLong("id"));
            // Only work procedures with status "C" and enable "1" are offered, on top of the
            // organization's base-data filter.
            baseDataFilter.and(new QFilter("status", "=", "C"));
            baseDataFilter.and(new QFilter("enable", "=", "1"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
        }

        //设定预设结构代码条件
        if ("configuredcode".equals(source)){
            // Configured codes are filtered by the master material, not by the production material
            // record.
            configuredCodeBeforeF7Select(evt);
        }

        //品质组织过滤
        if ("qualityorg".equals(source)){
            this.filterQualityOrg(evt);
        }

        if ("wbs".equals(source)){
            wbsBeforeF7Select(evt);
        }
    }

    /**
     * 项目任务环节
     */
    private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("treeentryentity");
        DynamicObject entryRow = model.getEntryRowEntity("treeentryentity", index);
        DynamicObject bdProject = entryRow.getDynamicObject("bdproject");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        // Both checks run before returning, so a missing material and a missing organization can
        // each show a tip. The project filter below is still applied after a cancel.
        if(this.getModel().getValue("material", index) == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                    "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        }
        if(this.getModel().getValue("org") == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。",
                    "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        }
        // Without a project on the row, no id filter is set and the only change is single
        // selection.
        if(bdProject != null){
            String projectNumber = (bdProject).getString("number");
            ArrayList<Long> idList = new ArrayList<>();
            // Any failure of the WBS service is caught and logged, including a missing "success"
            // entry. idList then stays empty and the list is filtered by an empty id set.
            try {
                Map<String, Object> resultMap = (Map)DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService", "queryBdWbs", new Object[]{projectNumber, null, null, null, null});
                Boolean isSuccess = (Boolean)resultMap.get("success");
                if (isSuccess) {
                    ArrayList<Map<String, Object>> dataList = (ArrayList)resultMap.get("data");
                    for (Map<String, Object> stringObjectMap : dataList) {
                        if(stringObjectMap.get("wbsId") != null){
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                } else {
                    this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            } catch (Exception exception) {
                logger.error(ResManager.loadKDString("wbs服务调用失败。", "MftOrderEditTpl_67", "bd-mpdm-formplugin", new Object[0]));
            }
            QFilter qFilter = new QFilter("id", "in", idList);
            // setFilter replaces the list filter. Other cases in beforeF7Select add to
            // getQFilters() instead.
            showParameter.getListFilterParameter().setFilter(qFilter);

        }
        showParameter.setMultiSelect(false);

    }

    /**
     * Fills bomid and, when checkProcessroute() allows, processroute for one entry row. Only rows
     * with product type "C" are filled. The head org must be set, because its id is read without a
     * null check.
     */
    private void setBomAndProcessRoute(int rowIndex){
        //产品类型不为C时，不带出bom和工艺路线
        Object producttype = getModel().getValue("producttype", rowIndex);
        if (!"C".equals(producttype)) {
            return;
        }
        DynamicObject wbs = (DynamicObject) getModel().getValue("wbs", rowIndex);
        DynamicObject entryRow = getModel().getEntryRowEntity("treeentryentity", rowIndex);
        DynamicObject requireType = null;
        if (entryRow.containsProperty("requiretype")) {
            requireType = (DynamicObject) getModel().getValue("requiretype");
        }
        Date expendbomtime = (Date) getModel().getValue("expendbomtime", rowIndex);
        // With no BOM expansion time on the row, the BOM is looked up as of the current time.
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        Set<Long> bomTypeIDSet = this.getBomTypeIDSet();
        String orderByStr = "";
        DynamicObject manuversion= (DynamicObject) getModel().getValue("manuversion", rowIndex);
        if (manuversion != null){
            manuversion = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
        }
        DynamicObject configcode = (DynamicObject)getModel().getValue("configuredcode", rowIndex);
        // A row without a configured code looks up the BOM with code id 0.
        Long configcodeId = configcode == null ? 0L : Long.parseLong(configcode.getPkValue().toString());
        DynamicObject material = (DynamicObject)getModel().getValue("material", rowIndex);
        DynamicObject masterMaterial = null;
        // With no material, a null master material is passed to the BOM lookup.
        if (material != null){
            masterMaterial = (DynamicObject)material.get("masterid");
        }
        DynamicObject auxproprtty = (DynamicObject)getModel().getValue("auxproperty", rowIndex);
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(masterMaterial, Long.valueOf(org.getLong("id")), manuversion, bomTypeIDSet, auxproprtty, configcodeId, requireType, wbs, null, null, expendbomtime, null, orderByStr);
        getModel().setValue("bomid", bom, rowIndex);
        //调用工艺路线
        if(checkProcessroute()){
            Map<Object, DynamicObject> map = MsProcessRouteQueryHelper.queryRouteMapFromCache(material, org, null, null, requireType, wbs, null, null, null);
            OrderCommonService orderCommonService = new OrderCommonService();
            // Picks one route from the cached route map by its order rule. The result may be null,
            // which clears processroute.
            DynamicObject processRouteId = orderCommonService.filterByorderBy(map);
            this.getModel().setValue("processroute", processRouteId, rowIndex);
        }
        getModel().setValue("bomid", bom, rowIndex);
    }

    private void configuredCodeBeforeF7Select(BeforeF7SelectEvent e){
        DynamicObject material = (DynamicObject)this.getModel().getValue("material");
        if(material == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“物料编码”。",
                    "MftOrderEditTpl_47", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Configured codes are keyed by the master material id, so the masterid of the production
        // material is used.
        Long materialId = (material.getDynamicObject("masterid")).getLong("id");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", materialId));
    }

    /**
     * True only when the transaction type lists BOM types and the BOM's type is among them.
     * Returns false when the list is empty or the BOM has no type. The head transactiontype must
     * be set.
     */
    private boolean checkManuVersionBOMType(DynamicObject versionBom) {
        DynamicObject transtype = (DynamicObject)this.getModel().getValue("transactiontype");
        DynamicObject transtypeload = TransactionTypeQueryHelper.getDataCacheByID(transtype.getPkValue());
        DynamicObjectCollection transbomtypes = transtypeload.getDynamicObjectCollection("bomtypes");
        if (CollectionUtils.isEmpty(transbomtypes)) {
            return false;
        }
        DynamicObject bomload = MsBomQueryHelper.getDataCacheByID(versionBom.getPkValue());
        DynamicObject bomtype = bomload.getDynamicObject("type");
        if (bomtype != null && MulBaseDataUtils.getPkValuesByMulData(transbomtypes).contains(bomtype.getPkValue())) {
            return true;
        }
        return false;
    }

    /**
     * A version with no route passes. Otherwise the route must exist in pdm_route and also meet
     * routeFilter.
     */
    private boolean checkManuVersionRoute(DynamicObject versionRoute, QFilter routeFilter) {
        if (versionRoute == null) {
            return true;
        }
        QFilter qFilter = new QFilter("id", "=", versionRoute.getPkValue());
        return QueryServiceHelper.exists("pdm_route", new QFilter[]{qFilter, routeFilter});
    }

    /**
     * Only keys in bizOp return true. null and unknown keys return false.
     */
    public static boolean isBizOperation(String key) {
        if (bizOp.contains(key)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

}
