package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.enums.DomainEnum;
import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.DomainIgnoreValSeUtil;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

import org.apache.commons.collections.CollectionUtils;

/**
 * 生产工单编辑插件
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Guard against re-entry. Handlers below call setValue, which fires this method again;
        // while the page-cache flag is "true" those nested events are ignored. Whoever sets it
        // must set it back to "false", or every later edit on the page is ignored.
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        String propertyName = e.getProperty().getName();
        // A transaction type change resets the ECN version on every main-product row that has a
        // material. Rows are rebuilt from the BOM only when the new type is not empty.
        if ("transactiontype".equals(propertyName)) { // 业务类型改变
            this.propChangeTransactionType(e.getChangeSet()[0]);

            //更改业务类型，重新获取ECN版本号及BOM明细
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntites = dataEntity.getDynamicObjectCollection("treeentryentity");//单据体
            for (int i = 0; i < entryEntites.size(); i++) {
                DynamicObject entryEntity = (DynamicObject) entryEntites.get(i);
                DynamicObject material = entryEntity.getDynamicObject("material");
                String productType = entryEntity.getString("producttype");
                if ("C".equals(productType) && material != null) {
                    DynamicObject manuversion = (DynamicObject) this.getModel().getValue("manuversion", i);//制造版本
                    this.setECNVersionByExpandDate(i, material.getDynamicObject("masterid"), manuversion);
                    if (e.getChangeSet()[0].getNewValue() != null) {
                        this.autoCreateEntryByBOM(i);// 更改根据BOM获取明细
                    }
                }
            }
        }

        EntryGrid entryGrid = getView().getControl("treeentryentity");
        // With no selected row, only planbegintime goes on. It has its own fallback path below
        // that does not need a selection.
        if (entryGrid.getSelectRows().length == 0 && !"planbegintime".equals(propertyName)) {
            return;
        }
        ChangeData cd = e.getChangeSet()[0];
        int rowIndex = cd.getRowIndex();
        // 如果是表头数据改变，设置行为表格选中行,如果不存在则不处理
        if (this.isHeadField(propertyName)) {
            // Header fields carry no row index, so the first selected grid row is used instead. -1
            // means nothing usable is selected.
            rowIndex = entryGrid.getSelectRows()[0];
            if (rowIndex == -1) {
                return;
            }
        }
        getPageCache().put("checkDataChange", "true");// 标记数据已更改
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        if ("expendbomtime".equals(propertyName)) { //BOM展开时间
            // The BOM expand time change and the manufacturing version refresh write several
            // fields. The guard keeps those writes from triggering their own handlers.
            getPageCache().put("isIgnoreChangeListener", "true");
            propChangeExpandBOMTime(cd);
            setManuVersion(rowIndex);
            getPageCache().put("isIgnoreChangeListener", "false");
        }
        if ("qty".equals(propertyName)) { // 数量改变
            this.propChangeQty(cd);
            this.setManuVersion(rowIndex);
        }
        if ("baseqty".equals(propertyName)) { // 基本单位数量改变
            this.propChangeBaseQty(cd);
        }
        if ("auxptyqty".equals(propertyName)) { // 辅助单位数量改变
            this.propChangeAuxptQty(cd);
        }
        if ("entryauxproperty".equals(propertyName)) { //辅助属性
            getModel().setValue("auxproperty", newValue, rowIndex);
            // Re-query the BOM only for a real new auxiliary property, meaning an id above 0 that
            // differs from the old one. Clearing it or re-picking the same one leaves the BOM as
            // it is.
            if (getId(newValue) > 0 && getId(newValue) != getId(oldValue)) {
                this.queryBomAndSet(rowIndex);
            }
            this.setManuVersion(rowIndex);
        }

        if ("entryinwardept".equals(propertyName)) { //入库部门
            getModel().setValue("inwardept", newValue, rowIndex);
            // Clearing the warehouse also clears the location, through the entrywarehouse branch's
            // own change event.
            getModel().setValue("entrywarehouse", null);
        }

        if ("entrywarehouse".equals(propertyName)) { // 入库仓库
            // With plan scope in use, the entry warehouse is not copied to the row and the
            // location is left alone.
            boolean usePlanscope = PlanScopeHelper.isUsePlanscope();// 计划范围
            if (!usePlanscope) {
                getModel().setValue("warehouse", newValue, rowIndex);
                getModel().setValue("entrylocation", null); // 变化时清空货位

                if (newValue != null) {
                    long warehouseId = (Long) ((DynamicObject) newValue).getPkValue();
                    DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
                    boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                    // Location entry is editable only when the chosen warehouse has location
                    // management turned on.
                    if (isopenlocation) {
                        this.getView().setEnable(Boolean.TRUE, new String[] { "entrylocation" });
                    } else {
                        this.getView().setEnable(Boolean.FALSE, new String[] { "entrylocation" });
                    }
                }
            }
        }

        if ("entrylocation".equals(propertyName)) { // 入库货位
            getModel().setValue("location", newValue, rowIndex);
        }

        if ("entryiscontrolqty".equals(propertyName)) { //收货控制
            getModel().setValue("iscontrolqty", newValue, rowIndex);
            if (Boolean.TRUE.equals(newValue)) {

                this.getView().setEnable(Boolean.TRUE, new String[] { "entryrcvinhighlimit", "entryrcvinlowlimit" });
                DynamicObject material = (DynamicObject) getModel().getValue("material");
                if (material == null) {
                    // This return leaves the whole handler, so none of the later property branches
                    // run for this change.
                    return;
                }
                DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
                getModel().setValue("rcvinhighlimit", mftmaterial.get("rcvinhighlimit"), rowIndex);
                getModel().setValue("entryrcvinhighlimit", mftmaterial.get("rcvinhighlimit"));

                getModel().setValue("rcvinlowlimit", mftmaterial.get("rcvinlowlimit"), rowIndex);
                getModel().setValue("entryrcvinlowlimit", mftmaterial.get("rcvinlowlimit"));

                // Recompute the receipt quantities from the limits just copied from the material's
                // manufacturing data.
                this.calHighQty(rowIndex);
                this.calLowQty(rowIndex);

            } else { //不控制，上下限设置成数量
                // The flag is held during these writes so that clearing the receipt limits does
                // not re-enter the entryrcvinhighlimit/entryrcvinlowlimit branches. Those branches
                // would run the limit checks and restore old values.
                getPageCache().put("isIgnoreChangeListener", "true");
                this.getView().setEnable(Boolean.FALSE, new String[] { "entryinwarmax", "entryinwarmin", "entryrcvinhighlimit", "entryrcvinlowlimit" });
                BigDecimal baseqty = (BigDecimal) getModel().getValue("baseqty", rowIndex);
                getModel().setValue("entryinwarmax", baseqty);
                getModel().setValue("entryinwarmin", baseqty);
                getModel().setValue("entryrcvinhighlimit", null);
                getModel().setValue("entryrcvinlowlimit", null);

                getModel().setValue("inwarmax", baseqty);
                getModel().setValue("inwarmin", baseqty);
                getModel().setValue("rcvinhighlimit", null);
                getModel().setValue("rcvinlowlimit", null);
                getPageCache().put("isIgnoreChangeListener", "false");
            }

        }

        if ("entryrcvinhighlimit".equals(propertyName)) { //收货上限
            // When the limit fails the check, both the header field and the row field go back to
            // the old value. Otherwise the row takes the new one.
            if (!this.calHighQty(rowIndex)) {
                getModel().setValue("entryrcvinhighlimit", oldValue);
                getModel().setValue("rcvinhighlimit", oldValue, rowIndex);
            } else {
                getModel().setValue("rcvinhighlimit", newValue, rowIndex);
            }
        }
        if ("entryrcvinlowlimit".equals(propertyName)) { //收货下限
            if (!this.calLowQty(rowIndex)) {
                getModel().setValue("entryrcvinlowlimit", oldValue);
                getModel().setValue("rcvinlowlimit", oldValue, rowIndex);
            } else {
                getModel().setValue("rcvinlowlimit", newValue, rowIndex);
            }
        }
        if ("entryoutputoperation".equals(propertyName)) { //产出工序
            getModel().setValue("outputoperation", newValue, rowIndex);
        }

        if ("producttype".equals(propertyName)) { // 产品类型
            Object value = getModel().getValue("pid", rowIndex);
            // A row whose pid is set and not "0" hangs under a main row, so it may never become a
            // main product ("C").
            if ("C".equals(newValue.toString()) && value != null && !"0".equals(value.toString())) {
                getPageCache().put("isIgnoreChangeListener", "true");
                // Put back the old product type with the guard on, so the revert does not run this
                // check again against its own value.
                getModel().setValue("producttype", oldValue, rowIndex);
                //还原旧值，不允许修改
                this.getView().showTipNotification(ResManager.loadKDString("联副产品分录行产品类型不能修改成主产品。", "MftOrderEditTpl_77", "bd-mpdm-formplugin", new Object[0]));
                getPageCache().put("isIgnoreChangeListener", "false");
                return;
            } else {
                //分录行给产品类型赋值之后处理，工序赋值，可编辑等属性
                if ("C".equals(newValue.toString())) {
                    this.getModel().setValue("entryoutputoperation", null);
                    this.getView().setEnable(Boolean.FALSE, new String[] { "entryoutputoperation" });
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] { "processroute" });
                } else {
                    DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex, new String[] { DomainEnum.PROP.getName() });
                    this.getView().setEnable(Boolean.TRUE, new String[] { "entryoutputoperation" });
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "processroute" });
                }
                // A product type change always clears the row's material, so the material has to
                // be chosen again for the new type.
                getModel().setValue("material", null, rowIndex);
            }
        }

        if ("material".equals(propertyName)) { // 物料改变
            this.propChangeMaterial(cd);
            this.setManuVersion(rowIndex);
        }

        if ("bomid".equals(propertyName)) {
            this.propChangeBOM(cd);
        }

        if ("unit".equals(propertyName)) { //  单位改变
            this.propChangeUnit(cd);
        }

        if (newValue == null && "processroute".equals(propertyName)) { //工艺路线清空时，工艺路线替换清空
            getModel().setValue("routereplace", null, rowIndex);
        }

        if ("planbegintime".equals(propertyName)) { // 计划开工时间
            if (entryGrid.getSelectRows().length != 0) {
                this.calPlanEndTime(rowIndex); //完工时间
                this.autoChangeCoproduct(rowIndex, "planbegintime"); //联副产品
            } else {
                // Fallback when no row is selected. The cache holds comma-separated row indices,
                // for example "0,3", and rows 0 and 3 get their end time and co-products
                // recalculated. The entry is then emptied so the same rows are not redone on the
                // next change.
                String planbegintimeentrySeqList = getView().getPageCache().get("planbegintimeentrySeqList"); //主产品的计划开工时间改写行上值
                if (StringUtils.isNotBlank(planbegintimeentrySeqList)) {
                    String[] split = planbegintimeentrySeqList.split(",");
                    for (String s : split) {
                        this.calPlanEndTime(Integer.parseInt(s)); //完工时间
                        this.autoChangeCoproduct(Integer.parseInt(s), "planbegintime"); //联副产品
                    }
                    getView().getPageCache().put("planbegintimeentrySeqList", "");
                }
            }
        }

        if ("planscope".equals(propertyName)) { //计划范围
            this.autoChangeCoproduct(rowIndex, propertyName);
        }

        if ("supplyrule".equals(propertyName)) { //供应规则
            this.autoChangeCoproduct(rowIndex, propertyName);
        }

        if ("workcenter".equals(propertyName)) { //制造车间
            if (newValue == null) {
                return;
            }
            this.autoChangeCoproduct(rowIndex, "workcenter");
            this.setManuVersion(rowIndex);
            Object mObj = getModel().getValue("manuversion", rowIndex);
            Object cObj = getModel().getValue("workcenter", rowIndex);
            Long manuCenterId = 0L;
            Long centerId = 0L;
            if (mObj != null) {
                manuCenterId = (Long) ((DynamicObject) getModel().getValue("manuversion", rowIndex)).get("workcenter.id");
            }

            if (cObj != null) {
                centerId = (Long) ((DynamicObject) getModel().getValue("workcenter", rowIndex)).get("id");
            }

        }

        if ("planendtime".equals(propertyName)) { //计划完工时间
            this.autoChangeCoproduct(rowIndex, "planendtime");
        }

        if ("processroute".equals(propertyName)) { // 工艺路线

            this.autoChangeCoproduct(rowIndex, "processroute");
            if (newValue != null) {
                DynamicObject route = (DynamicObject) newValue;
                if (route != null) {
                    // Reload the route from the cache to read its default route replacement.
                    route = MsProcessRouteQueryHelper.getDataCacheByID(route.getPkValue());
                }
                //工序路线替换默认值
                getModel().setValue("routereplace", route.get("routereplace"), rowIndex);
            }

        }

        if ("routereplace".equals(propertyName)) { // 工艺路线替换
            this.autoChangeCoproduct(rowIndex, "routereplace");
        }

        if ("producedept".equals(propertyName)) { // 生产部门
            this.autoChangeCoproduct(rowIndex, "producedept");
        }
        if ("tracknumber".equals(propertyName)) { //跟踪号
            this.autoChangeCoproduct(rowIndex, "tracknumber");
        }

        if ("inwardept".equals(propertyName)) { //入库部门
            this.autoChangeCoproduct(rowIndex, "inwardept");
            this.setMaterialInvInfo(rowIndex);
        }

        if ("srcbillno".equals(propertyName)) { //源单编号
            this.autoChangeCoproduct(rowIndex, "srcbillno");
        }

        //良率改变影响数量计算
        if ("entryyieldrate".equals(propertyName)) {
            IDataModel model = this.getModel();
            int entryRowIndex = model.getEntryCurrentRowIndex("treeentryentity");
            // The yield rate goes to the grid's current entry row, and the quantity is recomputed
            // from that row's qty and yield rate.
            model.setValue("yieldrate", newValue, entryRowIndex);
            this.setYieldrateQty(rowIndex, DynamicObjDataUtil.getDataModelBigDecimalData(model, "qty", entryRowIndex), DynamicObjDataUtil.getDataModelBigDecimalData(model, "yieldrate", entryRowIndex));
        }

        if ("manuversion".equals(propertyName)) {// 制造版本号改变
            this.propChangeManuVersion(cd);
        }

        if ("configuredcode".equals(propertyName)) {// 配置编码
            this.propChangeConfigCode(newValue, rowIndex);
            this.setManuVersion(rowIndex);
            this.setBom(rowIndex);
        }

        if ("billstatus".equals(propertyName)) {
            this.setEnableViseble(e.getChangeSet()[0].getNewValue());
        }

        if ("batchno".equals(propertyName)) {
            // Changing the batch number strips full-width spaces and trims the value, then clears
            // the lot. The guard keeps the cleaned value from coming back through this branch.
            getPageCache().put("isIgnoreChangeListener", "true");
            DynamicObject dynamicObject = getModel().getEntryRowEntity("treeentryentity", rowIndex);
            String lotnumber = dynamicObject.getString("batchno");
            if (lotnumber != null) {
                lotnumber = lotnumber.replaceAll("　", "").trim();
                getModel().setValue("batchno", lotnumber, rowIndex);
            }
            getModel().setValue("lot", null, rowIndex);
            getPageCache().put("isIgnoreChangeListener", "false");
        }

        if ("qualityorg".equals(propertyName)) { // 质检组织
            this.propChangeQualityorg(cd);
        }

        if ("bdproject".equals(propertyName)) { // 项目
            this.autoChangeCoproduct(rowIndex, "bdproject");
            //1.如果手工输入项目与wbs相同则无需改
            //2.如果手工输入项目与wbs不同则清空wbs
            if (getModel().getValue("wbs", rowIndex) != null) {
                DynamicObject wbs = (DynamicObject) getModel().getValue("wbs", rowIndex);
                // Keep the WBS only when the new project's number equals the WBS's project number.
                // Clearing the project also clears the WBS.
                if (newValue == null || !StringUtils.equals(((DynamicObject) newValue).getString("number"), wbs.getString("project.number"))) {
                    getModel().setValue("wbs", null, rowIndex);
                }
            }
        }

        if ("wbs".equals(propertyName)) { // 项目WBS改变

            DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // A WBS value that is null or prints as "0" counts as cleared.
            if (newValue != null && !"0".equals(newValue.toString())) {
                DynamicObject wbs = (DynamicObject) newValue;
                getModel().setValue("bdproject", wbs.get("project"), rowIndex);
                this.setBomAndProcessRoute(rowIndex);
            } else {
                // Once the WBS is cleared, a transaction type that links routes picks the route
                // again by requirement type. The WBS filter is now empty.
                if (this.checkProcessroute()) {
                    Map<Object, DynamicObject> map = MsProcessRouteQueryHelper.queryRouteMapFromCache(material, org, null, null, (DynamicObject) getModel().getValue("requiretype", rowIndex), (DynamicObject) getModel().getValue("wbs", rowIndex), null, null, null);

                    OrderCommonService orderCommonService = new OrderCommonService();
                    DynamicObject processRouteId = orderCommonService.filterByorderBy(map);
                    getModel().setValue("processroute", processRouteId, rowIndex);

                }

            }
            this.setBom(rowIndex);

            //联产品分录行赋值项目WBS
            String type = (String) this.getModel().getValue("producttype", rowIndex);
            if ("C".equals(type)) {
                // Copy the main row's WBS to every non-main row whose pid equals this row's entry
                // id.
                long rowid = (long) this.getModel().getValue("treeentryentity.id", rowIndex); //联副产品分录标识
                int rowCount = this.getModel().getEntryRowCount("treeentryentity");

                for (int i = rowCount - 1; i >= 0; i--) {
                    String producttype = (String) this.getModel().getValue("producttype", i);
                    if (!"C".equals(producttype)) {
                        long pid = null == this.getModel().getValue("pid", i) ? 0 : ((Long) this.getModel().getValue("pid", i));
                        if (rowid == pid) {
                            this.getModel().setValue("wbs", this.getModel().getValue("wbs", rowIndex), i);
                        }
                    }
                }
            }
        }

        // Reset the guard at the end of every pass that gets this far. The early returns (no
        // selected row, header change without a row, no material, rejected product type, empty
        // work center) skip this reset.
        getPageCache().put("isIgnoreChangeListener", "false");
        ChangeData[] changeSet = e.getChangeSet();
        // This runs once per changed row. Auxiliary unit changes use each change's own data, while
        // requiretype always works on rowIndex taken from the first change.
        for (ChangeData changeData : changeSet) {
            switch (propertyName) {
                case "auxptyunit":// 辅助单位
                    this.auxPtyUnitChange(changeData);
                    break;
                case "requiretype":
                    DynamicObject material = (DynamicObject) getModel().getValue("material", rowIndex);
                    DynamicObject org = (DynamicObject) getModel().getValue("org");

                    DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");

                    if (this.checkProcessroute()) {
                        Map<Object, DynamicObject> map = MsProcessRouteQueryHelper.queryRouteMapFromCache(material, org, null, null, (DynamicObject) getModel().getValue("requiretype", rowIndex), (DynamicObject) getModel().getValue("wbs", rowIndex), null, null, null);

                        OrderCommonService orderCommonService = new OrderCommonService();
                        DynamicObject processRouteId = orderCommonService.filterByorderBy(map);
                        getModel().setValue("processroute", processRouteId, rowIndex);
                    }
                    this.setBom(rowIndex);
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * 判断业务类型中是否配置了关联工序路线
     */
    private boolean checkProcessroute() {
        // True when the transaction type has either isprocedure or isproceduremust set.
        // isproceduremust is read only if the type carries that property, and an empty type gives
        // false.
        DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
        if (transactiontype != null) {
            boolean isprocedure = transactiontype.getBoolean("isprocedure");//工序关联工序路线

            boolean isproceduremust = transactiontype.containsProperty("isproceduremust") && transactiontype.getBoolean("isproceduremust");//工序关联工序路线
            if (isprocedure || isproceduremust) {  //关联工序路线
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前行分录的bom
     */
    private void setBom(int rowIndex) {
        // Only main-product rows ("C") get a BOM assigned. Other rows keep their bomid.
        Object producttype = this.getModel().getValue("producttype", rowIndex);
        if (!"C".equals(producttype)) { //仅处理主产品bom
            return;
        }
        Date expendbomtime = (Date) this.getModel().getValue("expendbomtime", rowIndex);
        // Without a BOM expand time, the BOM is looked up as of now.
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Set<Long> bomTypeIDSet = this.getBomTypeIDSet();
        String orderByStr = "";
        //制造版本
        DynamicObject manuversion = (DynamicObject) this.getModel().getValue("manuversion", rowIndex);
        if (manuversion != null) {
            manuversion = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
        }
        // 配置编码
        DynamicObject configcode = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
        // No configuration code is passed on as id 0.
        Long configcodeId = configcode == null ? 0L : Long.parseLong(configcode.getPkValue().toString());
        // 物料
        DynamicObject master = (DynamicObject) this.getModel().getValue("materielmasterid", rowIndex);
        // 辅助属性
        DynamicObject auxproprtty = (DynamicObject) this.getModel().getValue("auxproperty", rowIndex);

        DynamicObject entryRow = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        DynamicObject requireType = null;
        // The requirement type is read from the header value, but only when the entry row defines
        // that property.
        if (entryRow.containsProperty("requiretype")) {
            requireType = (DynamicObject) this.getModel().getValue("requiretype");
        }

        DynamicObject bom = MsBomQueryHelper.getBomFromCache(master, org.getLong("id"), manuversion, bomTypeIDSet, auxproprtty, configcodeId, requireType, DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "wbs"), null, null, expendbomtime, null, orderByStr);

        this.getModel().setValue("bomid", bom, rowIndex);
    }

    /**
     * 获取业务类型BOM类型
     */
    private Set<Long> getBomTypeIDSet() {
        // Empty when there is no transaction type or it lists no BOM types. The set holds the
        // fbasedataid_id of each bomtypes entry.
        Set<Long> bomTypeIDSet = new HashSet<>(16);
        DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
        if (transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                bomTypeIDSet = new HashSet<>(16);
                for (DynamicObject dyn : bomtypes) {
                    bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
                }
            }
        }
        return bomTypeIDSet;
    }

}
