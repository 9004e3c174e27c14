/*
 * Backs the edit form for the rows produced by a split or a restructure, i.e. the after-split
 * entries filled from a selected row of the "beforesegmentrestruc" entry. When a user adds an
 * after row, afterAddRow copies material, order references, planning fields and a default quantity
 * from the selected before row and fills in cost and organisation defaults. Quantity edits are
 * checked against the before row's separable quantity and converted to base and auxiliary units.
 * The running totals are then written back to the matching before rows through
 * updateTotalResSegQty, which is keyed by order number or, on the restructure-inventory page, by
 * material. The F7 hooks narrow each lookup by the organisation, warehouse or order already
 * entered on the row, and checkCostFieldMustInput reports orders that already have downstream
 * documents while cost fields are still incomplete.
 */
package kd.bd.mpdm.formplugin.segresbench;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.splitandrestruct.query.SplitResIdQuery;
import kd.bd.mpdm.business.splitresbench.SplitResBenchService;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @Description 分割改制后分录编辑模板
 */
public class AfterSplitResTplEdit extends SplitResWorkBenchEdit {

    /**
     * Keys of the two after entries; getAfterEntryType maps them to 0 and 1, and afterAddRow,
     * afterDoOperation and the dorefresh branch use them to pick which grid's rows to total.
     */
    static final String afterResEntry = "endrestrucorder";  //分割后改制单列表
    static final String afterSegEntry = "endsegment";       //分割后生成工单列表
    /**
     * Page entity ids, compared with getEntityId() or the data entity type name; the _INVENT page
     * totals by source material and skips the separable-quantity limit, while the other three
     * total by production order number.
     */
    static final String ENTITY_RES_PRODUCT = "pom_restructure_product";
    static final String ENTITY_RES_INVENT = "pom_restructure_invent";
    static final String ENTITY_SEG_PRODUCT = "pom_segmentation_product";
    static final String ENTITY_SEG_OUT = "pom_segmentation_out";
    //基本使用到的字段
    static final List<String> useFields = Arrays.asList("material", "unit", "qty", "baseunit", "baseqty",
            "auxptyunit", "auxptyqty", "batchno", "manuversion", "bomid", "processroute", "requiretype",
            "bdproject", "tracknumber", "configuredcode", "workcenter", "planbegintime", "planendtime",
            "planstatus", "taskstatus", "bizstatus", "rptqty");
    //下游追溯校验单据
    public static final String[] downPageKey = {"im_mdc_mftproorder", "im_mdc_mftreturnorder",
            "im_mdc_mftfeedorder", "im_mdc_mftmanuinbill",
            "im_mdc_mftreturnbill", "pom_mftorderreport",
            "sfc_processreportbill"};

    /**
     * Besides the superclass listeners, this adds a row-click listener on the restructure
     * after-entry grid and click listeners on two text fields; the grid lookup is null-checked
     * because a page may not contain that entry.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl(afterResEntry);
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        // Only "splitbatchno" has a handler in click; clicks on "splitorderno" fall to the default
        // branch here and are left to the superclass.
        this.addClickListeners("splitbatchno");
        this.addClickListeners("splitorderno");
    }

    /**
     * Dispatches on the clicked control's key after the superclass has handled the click.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sourceField = (Control) evt.getSource();
        String key = sourceField.getKey();
        switch (key) {
            case "splitbatchno":
                // The batch field sits inside an entry, so its entry key is read from the TextEdit
                // and passed on so that the lot list can write back to the right grid.
                String entry = ((TextEdit) sourceField).getEntryKey();
                SplitResBenchService.showPageLotMainfileList(this, this.getView(), this.getView().getModel(), entry, key);
                break;
            default:
                break;
        }
    }

    /**
     * Guards the new-row operations: an after row can only be added once a before row is selected
     * and carries enough source data, and a before row needs the production org.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The org is read before the key checks because only the "beforenewentry" branch at the
        // end uses it.
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
        final String key = ((AbstractOperate) e.getSource()).getOperateKey();
        // 新增分割后或改制后工单信息时
        if ("ordernewentry".equals(key) || "endnewentry".equals(key)) {
            //判断是否勾选了分割前生产订单
            if (this.getSelectEntryRowIndex("beforesegmentrestruc") == -1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一行分割前或改制前的生产工单分录，再新增分割后或改制后的工单信息。", "AfterSplitResTplEdit_0", "bd-mpdm-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                //获取分割前选择的生产工单
                int index = this.getSelectEntryRowIndex("beforesegmentrestruc");
                // The before row is fetched by the selected index; on the restructure-inventory
                // page that row must have a material, and on other pages it must have a source
                // bill number, since afterAddRow copies exactly these values into the new row.
                DynamicObject beforeEntry = this.getView().getModel().getEntryRowEntity("beforesegmentrestruc", index);
                if (ENTITY_RES_INVENT.equals(this.getView().getEntityId())) {
                    if (beforeEntry.getDynamicObject("mftmaterial") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请录入改制前的物料编码。", "AfterSplitResTplEdit_8", "bd-mpdm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                } else {
                    // Both null and the empty string count as a missing bill number.
                    if (beforeEntry.getString("srcbillno") == null || "".equals(beforeEntry.getString("srcbillno"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请录入分割或改制前的生产工单信息。", "AfterSplitResTplEdit_7", "bd-mpdm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
            }
        }
        //工单表内的新增行中，生产组织还未选择的话，不能进行新增操作
        if (null == org && "beforenewentry".equals(key)) {
            // This check is independent of the ones above, so it runs for "beforenewentry" even
            // when nothing else applies.
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * After deletes and refreshes, the before rows' total separable quantities are recomputed,
     * because those totals are derived from the after rows and would otherwise keep counting rows
     * that are gone.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        final String key = ((AbstractOperate) e.getSource()).getOperateKey();
        // Each delete operation recomputes only the entry it acts on.
        if ("orderdeleteentry".equals(key)) {
            updateEntryTotalQty(afterResEntry);
        } else if ("enddeleteentry".equals(key)) {
            updateEntryTotalQty(afterSegEntry);
        }
        //刷新后重新计算总可分割数量
        if ("dorefresh".equals(key)) {  //刷新按钮
            // On refresh the page type ("res" or "seg" from getSegResType) decides which after
            // entry feeds the totals; any other result leaves the totals untouched.
            String entityId = this.getView().getEntityId();
            if ("res".equals(getSegResType(entityId))) {
                updateEntryTotalQty(afterResEntry);
            } else if ("seg".equals(getSegResType(entityId))) {
                updateEntryTotalQty(afterSegEntry);
            }
            //修改完表体的总可分割数量的展示，再去更新单个分割后工单可录入的分割数量
            int rows = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("beforesegmentrestruc").getRowCount();
            for (int i = 0; i < rows; i++) {
                this.updateSegAbleQty(i);
            }
        }
    }

    /**
     * Adds lookup filters for the after-entry fields, one helper per field key; the keys not
     * listed here get only the superclass behaviour.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String fieldKey = e.getProperty().getName();
        // The parent entity name is the entry that holds the field; the BOM and process-route
        // filters need it to read sibling values on the same row.
        String entry = e.getProperty().getParent().getName();
        //分割后生产工单基础数据过滤条件
        switch (fieldKey) {
            case "splitmaterial":
                beforeSplitMaterialF7(e);
                break;
            case "splitcostwarehouse":
                beforeWareHouseF7(e, "splitcostorg");
                break;
            case "splitcostlocation":
                beforeLocationF7(e, "splitcostwarehouse");
                break;
            case "splitwarehouse":
                beforeWareHouseF7(e, "splitinwardept");
                break;
            case "splitlocation":
                beforeLocationF7(e, "splitwarehouse");
                break;
            case "splitcostmaterial":
                beforeCostMaterialF7(e);
                break;
            // The manufacturing-version field is matched so that it bypasses the default branch,
            // but it adds no filter of its own.
            case "splitmanuversion":
                break;
            case "splitbomid":
                super.setBOMF7Filter(e, entry);
                break;
            case "splitprocessroute":
                super.processRouteBeforeF7Select(e, entry);
                break;
            case "splitproducedept":
                this.beforeSplitProduceDeptF7(e);
                break;
            case "splitoprno":
                this.beforeSplitOprnoF7(e);
                break;
            case "splitcostorg":
                // The cost settlement org only has single selection enforced here; it gets no
                // extra filter.
                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
                listShowParameter.setMultiSelect(false);
                break;
            case "splitinwardept":
                beforeSplitInWareOrgF7(e);
                break;
            case "supplyorg":
                beforeSupplyOrgF7(e);
                break;
            case "splitomsupplier":
                this.beforeOmSupplierF7(e);
                break;
            case "splitconfiguredcode":
                super.configuredCodeBeforeF7Select(e, "splitmaterial");
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to edits in the after entries: material changes refresh dependent fields, quantity
     * changes are validated and converted, and org and project changes cascade to their dependent
     * fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getView().getModel();
        String propertyName = e.getProperty().getName();
        // pageName is the page's data entity type and selects the validation rules, while
        // entityName (set per change) is the entry holding the edited field and is used for row
        // reads and totals.
        String pageName = this.getView().getModel().getDataEntityType().getName();
        for (ChangeData changeData : e.getChangeSet()) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            // Each ChangeData carries its own row index, so a batch change is processed row by
            // row.
            String entityName = e.getProperty().getParent().getName();
            switch (propertyName) {
                case "splitmaterial":
                    DynamicObject newMaterial = (DynamicObject) newValue;
                    super.updateMaterialFields(newMaterial, rowIndex, entityName);
                    //辅助属性控制
                    super.auxPropertyControl(rowIndex, (DynamicObject) this.getView().getModel().getValue("splitmftmaster", rowIndex), entityName, "splitauxproperty");
                    break;
                case "splitqty":
                    // A cleared quantity is treated as zero for both the new and the old value, so
                    // the comparisons below never meet null.
                    BigDecimal splitqty = (newValue == null) ? BigDecimal.ZERO : (BigDecimal) newValue;
                    BigDecimal oldQty = oldValue == null ? BigDecimal.ZERO : (BigDecimal) oldValue;
                    //在改制设计、分割设计生成分割后工单界面，修改分割数量时，判断是否超过可分割的数量
                    if (ENTITY_RES_PRODUCT.equals(pageName) || ENTITY_SEG_PRODUCT.equals(pageName) || ENTITY_SEG_OUT.equals(pageName)) {
                        // The after row is linked to its before row through the production order
                        // entry id, not through the row position.
                        Object entryid = model.getValue("splitmftorderentryid", rowIndex);
                        // If no before row matches, both the limit and the running total default
                        // to zero, so any positive quantity fails the first check below.
                        BigDecimal separableqty = (BigDecimal) model.getEntryEntity("beforesegmentrestruc").stream()
                                .filter(b -> Objects.equals(b.getLong("mftorderentryid"), entryid)).map(b -> b.getBigDecimal("separableqty"))
                                .findFirst().orElse(BigDecimal.ZERO);
                        BigDecimal separtotalqty = (BigDecimal) model.getEntryEntity("beforesegmentrestruc").stream()
                                .filter(b -> Objects.equals(b.getLong("mftorderentryid"), entryid)).map(b -> b.getBigDecimal("totalseparableqty"))
                                .findFirst().orElse(BigDecimal.ZERO);
                        //当前行的分割数量不能大于可分割数量
                        if (splitqty.compareTo(separableqty) > 0) {
                            // First rule: a single row may not exceed the separable quantity. For
                            // example, with separable 100, entering 120 restores the previous
                            // value and stops processing for this change.
                            this.getView().getModel().setValue("splitqty", oldValue, rowIndex);
                            this.getView().showTipNotification(ResManager.loadKDString("可分割改制数量超出或不足，请修改。", "AfterSplitResTplEdit_1", "bd-mpdm-formplugin", new Object[0]));
                            break;
                        }
                        // Second rule: the total without this row's old value plus the new value
                        // must stay within the limit. With separable 100, a stored total 60 that
                        // includes this row's old 20, and a new value 70, the result is 60 + 70 −
                        // 20 = 110 > 100, so the quantity is set to 0 rather than restored.
                        if (separtotalqty.add(splitqty).subtract(oldQty).compareTo(separableqty) > 0) {
                            this.getView().getModel().setValue("splitqty", 0, rowIndex);
                            this.getView().showTipNotification(ResManager.loadKDString("当前输入数量将导致总计分割改制数量超出可分割改制数量上限，请修改。", "AfterSplitResTplEdit_9", "bd-mpdm-formplugin", new Object[0]));
                            break;
                        }
                        // The material is read from "splitmftmaster", not "splitmaterial"; without
                        // it the unit conversion below cannot run, so the change ends with a
                        // prompt.
                        DynamicObject splitmaterial = (DynamicObject) this.getView().getModel().getValue("splitmftmaster", rowIndex);
                        //输入或修改数量后反算基本数量
                        if (splitmaterial == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                            break;
                        }
                        DynamicObject material = MaterialQueryHelper.getDataCacheByID(splitmaterial.getPkValue());
                        DynamicObject auxptyUnit = (DynamicObject) this.getView().getModel().getValue("splitauxptyunit", rowIndex);
                        DynamicObject baseUnit = (DynamicObject) this.getView().getModel().getValue("splitbaseunit", rowIndex);
                        DynamicObject splitUnit = (DynamicObject) this.getView().getModel().getValue("splitunit", rowIndex);
                        // The entered quantity is converted from the row's unit to its base unit
                        // with the material's conversion data, and the auxiliary quantity is then
                        // derived from that stored base quantity, so the order of these two set
                        // calls matters.
                        BigDecimal baseSplitQty = BillUnitAndQtytHelper.getDesQtyConv(material, splitUnit, splitqty, baseUnit);
                        this.getView().getModel().setValue("splitbaseqty", baseSplitQty, rowIndex);
                        // 辅助属性数量计算
                        BigDecimal auxQty = AuxQtyAndUnitHelper.changeUntAndQty(model.getEntryRowEntity(entityName,
                                rowIndex), material, auxptyUnit, "splitbaseqty", "splitbaseunit", "splitauxptyqty");
                        // updateView is called explicitly so that the recalculated auxiliary
                        // quantity shows on the grid row at once.
                        this.getView().getModel().setValue("splitauxptyqty", auxQty, rowIndex);
                        this.getView().updateView("splitauxptyqty", rowIndex);
                        Object order = this.getView().getModel().getValue("splitorderno", rowIndex);
                        // A missing order number becomes "", which makes updateTotalResSegQty
                        // return without changing totals on these pages.
                        updateTotalResSegQty(order == null ? "" : order.toString(), null, entityName);
                    } else if (ENTITY_RES_INVENT.equals(pageName)) {
                        // The restructure-inventory page applies no separable-quantity limit; it
                        // only converts units and then totals by source material instead of by
                        // order number.
                        DynamicObject splitmaterial = (DynamicObject) this.getView().getModel().getValue("splitmftmaster", rowIndex);
                        //输入或修改数量后反算基本数量
                        if (splitmaterial == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                            break;
                        }
                        DynamicObject material = MaterialQueryHelper.getDataCacheByID(splitmaterial.getPkValue());
                        DynamicObject auxptyUnit = (DynamicObject) this.getView().getModel().getValue("splitauxptyunit", rowIndex);
                        DynamicObject baseUnit = (DynamicObject) this.getView().getModel().getValue("splitbaseunit", rowIndex);
                        DynamicObject splitUnit = (DynamicObject) this.getView().getModel().getValue("splitunit", rowIndex);
                        BigDecimal baseSplitQty = BillUnitAndQtytHelper.getDesQtyConv(material, splitUnit, splitqty, baseUnit);
                        this.getView().getModel().setValue("splitbaseqty", baseSplitQty, rowIndex);
                        // 辅助属性数量计算
                        BigDecimal auxQty = AuxQtyAndUnitHelper.changeUntAndQty(model.getEntryRowEntity(entityName,
                                rowIndex), material, auxptyUnit, "splitbaseqty", "splitbaseunit", "splitauxptyqty");
                        this.getView().getModel().setValue("splitauxptyqty", auxQty, rowIndex);
                        this.getView().updateView("splitauxptyqty", rowIndex);
                        // Totals are keyed by the row's source material, so every before row with
                        // that material receives the new sum.
                        this.updateTotalResSegQty("", (DynamicObject) this.getView().getModel().getValue("splitsourcematerial", rowIndex), entityName);
                    }
                    break;
                case "splittransactiontype":
                    // The superclass default department is applied before the business type is
                    // copied, including when the transaction type is cleared.
                    super.setDefaultDep(entityName, rowIndex);
                    DynamicObject transactiontype = (DynamicObject) newValue;
                    //取事务类型上的业务类型
                    if (transactiontype != null) {
                        // The selected value is reloaded from the transaction type cache so that
                        // its "transactiontype" reference is available; splitbiztype is written
                        // only when that reference is non-null, so clearing keeps the old business
                        // type.
                        long transId = (long) transactiontype.getPkValue();
                        transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
                        DynamicObject bizType = (DynamicObject) transactiontype.get("transactiontype");
                        if (bizType != null) {
                            this.getView().getModel().setValue("splitbiztype", bizType, rowIndex);
                        }
                    }
                    break;
                case "splitbdproject":
                    //只适用于改制设计
                    if ("res".equals(getSegResType(entityName))) {
                        // Project and WBS keep each other in step through the superclass helpers,
                        // and only when getSegResType returns "res" for the entry name.
                        super.projectPropertyChange((DynamicObject) newValue, "splitwbs", rowIndex);
                    }
                    break;
                case "splitwbs":
                    //只适用于改制设计
                    if ("res".equals(getSegResType(entityName))) {
                        super.wbsPropertyChange((DynamicObject) newValue, "splitbdproject", rowIndex);
                    }
                    break;
                case "splitcostorg":
                    //成本结转组织变化时，清空并重新带出成本仓库、成本仓位、成本物料
                    this.getView().getModel().setValue("splitcostwarehouse", null, rowIndex);
                    this.getView().getModel().setValue("splitcostlocation", null, rowIndex);
                    this.getView().getModel().setValue("splitcostmaterial", null, rowIndex);
                    // After the three dependent fields are cleared, defaults are filled again from
                    // the org's default settings with updateOrg false, so the org the user just
                    // picked is not overwritten.
                    updateCostProperty(rowIndex, Boolean.FALSE);
                    break;
                case "splitinwardept":
                    // A new inbound org makes the chosen warehouse invalid, so it is cleared; the
                    // location is not touched here.
                    this.getView().getModel().setValue("splitwarehouse", null, rowIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Seeds each newly added after row from the before row selected in "beforesegmentrestruc";
     * beforeDoOperation has already made sure such a row is selected and filled.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if (afterResEntry.equals(entryName) || afterSegEntry.equals(entryName)) {
            IDataModel model = this.getView().getModel();
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            String entityName = this.getView().getModel().getDataEntityType().getName();
            //新增行时，取分割前数据
            int beforeRowIndex = this.getSelectEntryRowIndex("beforesegmentrestruc");
            // All rows added in one event copy from the same before row, because the selected
            // index is read once before the loop.
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                // The before row is fetched inside the loop, but since beforeRowIndex does not
                // change it is the same row each time.
                DynamicObject beforesegmentrestruc = (DynamicObject) model.getEntryRowEntity("beforesegmentrestruc", beforeRowIndex);
                //根据分割、改制单据类型，分别取value值
                if (afterResEntry.equals(entryName)) {
                    // Restructure rows get the cost defaults, including the cost org, before the
                    // page check, so they are applied even on pages where getSegResType is not
                    // "res".
                    updateCostProperty(rowIndex, Boolean.TRUE);
                    if ("res".equals(getSegResType(entityName))) {
                        DynamicObject mftmaterial = beforesegmentrestruc.getDynamicObject("mftmaterial");
                        if (ENTITY_RES_PRODUCT.equals(entityName)) {
                            this.getView().getModel().setValue("splitmaterial", mftmaterial, rowIndex);
                            //设置默认字段
                            this.setDefaultFields(beforesegmentrestruc, rowIndex);
                            BigDecimal separableqty = beforesegmentrestruc.getBigDecimal("separableqty");
                            BigDecimal separtotalqty = beforesegmentrestruc.getBigDecimal("totalseparableqty");
                            // The default quantity is whatever is still unallocated, floored at
                            // zero: separable 100 with a total of 60 gives 40, and a total of 110
                            // gives 0.
                            BigDecimal defaultqty = separableqty.subtract(separtotalqty);
                            this.getView().getModel().setValue("splitqty", defaultqty.compareTo(BigDecimal.ZERO) > 0 ? defaultqty : BigDecimal.ZERO, rowIndex);
                            this.getView().getModel().setValue("splitbatchno", beforesegmentrestruc.getString("batchno"), rowIndex);
                            this.getView().getModel().setValue("splitmanuversion", beforesegmentrestruc.getDynamicObject("manuversion"), rowIndex);
                            this.getView().getModel().setValue("splitprocessroute", beforesegmentrestruc.getDynamicObject("processroute"), rowIndex);
                            this.getView().getModel().setValue("splitbomid", beforesegmentrestruc.getDynamicObject("bomid"), rowIndex);
                        } else if (ENTITY_RES_INVENT.equals(entityName)) {
                            // The inventory page copies the material into "splitsourcematerial"
                            // rather than "splitmaterial", which is the key updateTotalResSegQty
                            // totals by; the name display field is refreshed by hand.
                            this.getView().getModel().setValue("splitsourcematerial", mftmaterial, rowIndex);
                            this.getView().updateView("splitsourcematerialname", rowIndex);
                            // On this page the quantity starts at 0 and no setDefaultFields call
                            // is made, so only the order references below are copied.
                            this.getView().getModel().setValue("splitqty", 0, rowIndex);
                            this.getView().getModel().setValue("splitorderno", beforesegmentrestruc.getString("srcbillno"), rowIndex);
                            this.getView().getModel().setValue("splitorderentryno", beforesegmentrestruc.getString("srcbillentryseq"), rowIndex);
                            this.getView().getModel().setValue("splitorderseq", beforesegmentrestruc.getDynamicObject("orderseq"), rowIndex);
                            this.getView().getModel().setValue("splitmftorderentryid", beforesegmentrestruc.getLong("mftorderentryid"), rowIndex);
                        }
                    }
                } else {
                    // Split rows get the shared defaults first, then cost defaults including the
                    // cost org, then material and quantities.
                    this.setDefaultFields(beforesegmentrestruc, rowIndex);
                    updateCostProperty(rowIndex, Boolean.TRUE);
                    DynamicObject mftMaterial = beforesegmentrestruc.getDynamicObject("mftmaterial");
                    this.getView().getModel().setValue("splitmaterial", mftMaterial, rowIndex);
                    //事务类型只在生成分割后工单中使用
                    if (ENTITY_SEG_PRODUCT.equals(entityName)) {
                        this.getView().getModel().setValue("splittransactiontype", beforesegmentrestruc.getDynamicObject("transactiontype"), rowIndex);
                        this.getView().getModel().setValue("splitbiztype", beforesegmentrestruc.getDynamicObject("biztype"), rowIndex);
                        this.getView().getModel().setValue("splitbilltype", beforesegmentrestruc.getDynamicObject("billtype"), rowIndex);
                    }

                    // The auxiliary property is copied with a plain get, so its value is copied as
                    // stored.
                    this.getView().getModel().setValue("splitauxproperty", beforesegmentrestruc.get("auxproperty"), rowIndex);
                    BigDecimal separableqty = beforesegmentrestruc.getBigDecimal("separableqty");
                    BigDecimal separtotalqty = beforesegmentrestruc.getBigDecimal("totalseparableqty");
                    BigDecimal defaultqty = separableqty.subtract(separtotalqty);
                    this.getView().getModel().setValue("splitqty", defaultqty.compareTo(BigDecimal.ZERO) > 0 ? defaultqty : BigDecimal.ZERO, rowIndex);
                    this.getView().getModel().setValue("splitbatchno", beforesegmentrestruc.getString("batchno"), rowIndex);
                    this.getView().getModel().setValue("splitmanuversion", beforesegmentrestruc.getDynamicObject("manuversion"), rowIndex);
                    this.getView().getModel().setValue("splitprocessroute", beforesegmentrestruc.getDynamicObject("processroute"), rowIndex);
                    this.getView().getModel().setValue("splitbomid", beforesegmentrestruc.getDynamicObject("bomid"), rowIndex);
                    // The org is read without a null check; it is only used in the two page
                    // branches below.
                    DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
                    //按页面类型默认带出补货组织或采购组织
                    if (ENTITY_SEG_PRODUCT.equals(entityName)) {
                        // On the production page the supply org is the production org itself when
                        // it has the inventory function; otherwise an org looked up from it by
                        // SplitResIdQuery is set by id.
                        if (SplitResIdQuery.checkOrgFunction(org.getLong("id"), "fisinventory")) {
                            this.getView().getModel().setValue("supplyorg", org, rowIndex);
                        } else {  //向上筛选库存组织
                            Long id = SplitResIdQuery.getOrgForFormDefValue(org.getLong("id"), "04", "05", "toorg");
                            this.getView().getModel().setItemValueByID("supplyorg", id, rowIndex);
                        }
                    } else if (ENTITY_SEG_OUT.equals(entityName)) {
                        // On the outsourcing page the purchase org follows the same pattern, using
                        // the purchase function and a different lookup code pair.
                        if (SplitResIdQuery.checkOrgFunction(org.getLong("id"), "fispurchase")) {
                            this.getView().getModel().setValue("splitpurchaseorg", org, rowIndex);
                        } else {   //向上筛选采购组织
                            Long id = SplitResIdQuery.getOrgForFormDefValue(org.getLong("id"), "", "02", "toorg");
                            this.getView().getModel().setItemValueByID("splitpurchaseorg", id, rowIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds nothing beyond the superclass callback.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    /**
     * Filters the warehouse lookup by the org field named in fromOrg and cancels the lookup with a
     * prompt when that org is still empty; the prompt text depends on which org field is missing.
     */
    public void beforeWareHouseF7(BeforeF7SelectEvent e, String fromOrg) {
        int rowIndex = e.getRow();
        DynamicObject costSetOrg = (DynamicObject) this.getView().getModel().getValue(fromOrg, rowIndex);
        if (costSetOrg == null) {
            String tips = ResManager.loadKDString("请先录入“入库组织”。", "AfterSplitResTplEdit_4", "bd-mpdm-formplugin", new Object[0]);
            // The inbound-org message is the default and is replaced only for the cost settlement
            // org.
            if ("splitcostorg".equals(fromOrg)) {
                tips = ResManager.loadKDString("请先录入“成本结转组织”。", "AfterSplitResTplEdit_2", "bd-mpdm-formplugin", new Object[0]);
            }
            this.getView().showTipNotification(tips);
            e.setCancel(true);
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if ("splitcostorg".equals(fromOrg)) {
            // Cost warehouses are restricted to those created by the cost settlement org.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("createorg", "=", costSetOrg.getLong("id")));
        } else if ("splitinwardept".equals(fromOrg)) {
            // Inbound warehouses come from WarehouseHelper for the inbound org; null ids in the
            // returned array are dropped before the in-filter is built.
            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs(Long.parseLong(costSetOrg.getPkValue().toString()));
            List<Long> ids = new ArrayList<>();
            for (Long warehouseid : warehouseids) {
                if (warehouseid != null) {
                    ids.add(warehouseid);
                }
            }
            QFilter qfilter;
            if (!ids.isEmpty()) {
                qfilter = new QFilter("id", "in", ids);
            } else {
                // With no warehouse ids, an equality filter on id 0 is used in place of an empty
                // in-list.
                qfilter = new QFilter("id", "=", Long.valueOf("0"));
            }
            showParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
        // Single selection is set on every path that reaches here, including a fromOrg that
        // matches neither branch and so adds no filter.
        showParameter.setMultiSelect(false);
    }

    /**
     * Requires the warehouse named in fromWareHouse before a location can be chosen, then
     * delegates the location filter to the superclass with that warehouse's id.
     */
    public void beforeLocationF7(BeforeF7SelectEvent e, String fromWareHouse) {
        int rowIndex = e.getRow();
        DynamicObject costWareHouse = (DynamicObject) this.getView().getModel().getValue(fromWareHouse, rowIndex);
        if (costWareHouse == null) {
            String tips = ResManager.loadKDString("请先录入“仓库”，再录入“仓位”。", "AfterSplitResTplEdit_5", "bd-mpdm-formplugin", new Object[0]);
            if ("splitcostwarehouse".equals(fromWareHouse)) {
                tips = ResManager.loadKDString("请先录入“成本结转仓库”，再录入“成本结转仓位”。", "AfterSplitResTplEdit_3", "bd-mpdm-formplugin", new Object[0]);
            }
            this.getView().showTipNotification(tips);
            e.setCancel(true);
            return;
        }
        // setLocationFilter receives the warehouse's "id" value read as a long.
        setLocationFilter(costWareHouse.getLong("id"), e);
    }

    /**
     * Limits material selection to the production org's scope and cancels the lookup when no
     * production org is set.
     */
    public void beforeSplitMaterialF7(BeforeF7SelectEvent e) {
        //录入生产组织时，分割物料只能选生产组织使用组织内的物料，否则进行提示
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The filter is the platform's base-data filter for "bd_materialmftinfo" in the production
        // org.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", org.getLong("id"));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(orgFilter);
    }

    /**
     * Cost settlement material needs the row's cost settlement org; the allowed ids come from
     * SplitResIdQuery for that org.
     */
    public void beforeCostMaterialF7(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        DynamicObject costsetorg = (DynamicObject) this.getView().getModel().getValue("splitcostorg", rowIndex);
        if (costsetorg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“成本结转组织”。", "AfterSplitResTplEdit_2", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The set is passed straight into the in-filter, so an empty set leaves nothing
        // selectable.
        Set<Long> ids = SplitResIdQuery.getCostMaterialInfoSet(costsetorg.getLong("id"));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        showParameter.setMultiSelect(false);
    }

    /**
     * Restricts the production department lookup to the departments that SplitResBenchService
     * returns for the header org.
     */
    public void beforeSplitProduceDeptF7(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
        Set<Long> idSet = SplitResBenchService.queryProduceDeptList(org);
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        // An empty department set adds no id filter, so the list is then unrestricted by this
        // method.
        if (!idSet.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
        }
        // The custom parameter "isIncludeAllSub" is always set to true, whether or not an id
        // filter was added.
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        listShowParameter.setMultiSelect(false);
    }

    /**
     * Builds the operation lookup from the manufacturing tech record linked to the row's order
     * sequence: only operations under process sequences of type "A" and not excluded by the status
     * filter can be picked.
     */
    public void beforeSplitOprnoF7(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        DynamicObject orderseq = (DynamicObject) this.getView().getModel().getValue("splitorderseq", rowIndex);
        // The manufacturing tech record is found by matching "mftentryseq" to the order sequence's
        // id.
        QFilter qfilter = new QFilter("mftentryseq", "=", orderseq.getLong("id"));
        DynamicObject manftech = BusinessDataServiceHelper.loadSingleFromCache("sfc_manftech", new QFilter[]{qfilter});
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        if (manftech != null && !manftech.getDynamicObjectCollection("proentryentity").isEmpty()) {
            DynamicObjectCollection proentryentity = manftech.getDynamicObjectCollection("proentryentity");
            // Process sequence numbers are collected only from "proentryentity" rows whose
            // "processseqtype" is "A".
            Set<String> processSeqSet = proentryentity.stream().filter(p -> "A".equals(p.getString("processseqtype"))).map(p -> p.getString("processseq")).collect(Collectors.toSet());
            DynamicObjectCollection mftEntry = manftech.getDynamicObjectCollection("oprentryentity");
            // Base filter on every path with a tech record: "oprinvalid" false and "oprstatus"
            // neither "F" nor "G".
            QFilter qFilter = new QFilter("oprinvalid", "=", false);
            qFilter.and("oprstatus", "!=", "F");
            qFilter.and("oprstatus", "!=", "G");
            if (mftEntry != null && !mftEntry.isEmpty()) {
                // Operation rows are kept when their "oprparent" is one of the collected sequence
                // numbers, and their primary keys become the allowed ids.
                long[] ids = mftEntry.stream().filter(m -> processSeqSet.contains(m.getString("oprparent"))).mapToLong(m -> (Long) m.getPkValue()).toArray();
                if (ids != null && ids.length > 0) {
                    listShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(new QFilter("id", "in", ids)));
                } else {
                    // An empty id list is added on purpose, so that the lookup shows nothing when
                    // no operation qualifies.
                    listShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(new QFilter("id", "in", new long[0])));
                }
            } else {
                listShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(new QFilter("id", "in", new long[0])));
            }
        } else {
            // Without a tech record or process rows, the lookup is closed with an empty id list
            // and no status filter.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", new long[0]));
        }
        listShowParameter.setMultiSelect(false);
    }

    /**
     * Limits the inbound org lookup to the org ids that SplitResIdQuery derives from the header
     * production org.
     */
    public void beforeSplitInWareOrgF7(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
        // The result is wrapped in a new HashSet; if that set is empty, no id filter is added.
        Set<Long> idSet = Sets.newHashSet(SplitResIdQuery.getInWareOrgFilter(Long.valueOf(org.getPkValue().toString())));
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        if (!idSet.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
        }
        listShowParameter.setMultiSelect(false);
    }

    /**
     * Limits the supply org lookup to the orgs that OrgUnitServiceHelper returns for the
     * production org with the codes "04" and "05".
     */
    public void beforeSupplyOrgF7(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
        Long mftId = Long.valueOf(org.getPkValue().toString());
        // An empty result adds no id filter, so the lookup is then unrestricted by this method.
        Set<Long> idSet = Sets.newHashSet(OrgUnitServiceHelper.getAllToOrg("04", "05", mftId));
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        if (!idSet.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
        }
        if (SplitResIdQuery.checkOrgFunction(mftId, "fisinventory")) {
            idSet.add(mftId);
        }
        listShowParameter.setMultiSelect(false);
    }

    /**
     * Supplier lookup depends on the row's purchase org and is cancelled with a prompt when that
     * org is missing.
     */
    public void beforeOmSupplierF7(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        DynamicObject purOrg = (DynamicObject) this.getView().getModel().getValue("splitpurchaseorg", rowIndex);
        if (purOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入采购组织。", "AfterSplitResTplEdit_6", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        Long purId = Long.valueOf(purOrg.getPkValue().toString());
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        // Suppliers are those visible to the purchase org under the base-data filter, further
        // limited to "purchasehold" false.
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", purId).and(new QFilter("purchasehold", "=", Boolean.FALSE));
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        listShowParameter.setMultiSelect(false);
    }

    /**
     * @Description:根据分割前分录设置默认字段
     * @param beforesegmentrestruc 分割前分录行
     * @param rowIndex 分割后分录行号
     */
    public void setDefaultFields(DynamicObject beforesegmentrestruc, int rowIndex) {
        // A null before row leaves the after row unchanged, so no order references or planning
        // defaults are written.
        if (beforesegmentrestruc != null) {
            DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
            this.getView().getModel().setValue("splitorderno", beforesegmentrestruc.getString("srcbillno"), rowIndex);
            this.getView().getModel().setValue("splitorderentryno", beforesegmentrestruc.getString("srcbillentryseq"), rowIndex);
            this.getView().getModel().setValue("splitorderseq", beforesegmentrestruc.getDynamicObject("orderseq"), rowIndex);
            this.getView().getModel().setValue("splitmftorderentryid", beforesegmentrestruc.getLong("mftorderentryid"), rowIndex);
            //判断分割物料的生产部门是否在当前生产组织的使用组织内
            Set<Long> idSet = SplitResBenchService.queryProduceDeptList(org);
            DynamicObject splitProduceDept = beforesegmentrestruc.getDynamicObject("orderproducedept");
            //不在可选生产部门范围内时不带出生产部门
            if (!idSet.isEmpty() && splitProduceDept != null) {
                // The production department is copied only if it is in the allowed set; with dept
                // set {1, 2}, a copied dept 3 becomes null. An empty set or a null department
                // leaves the value as it is.
                splitProduceDept = idSet.contains(splitProduceDept.getPkValue()) ? splitProduceDept : null;
            }
            this.getView().getModel().setValue("splitproducedept", splitProduceDept, rowIndex);
            // The remaining planning fields are copied as-is; the inbound org is then chosen from
            // the production org by setDefOrgByIn.
            this.getView().getModel().setValue("splitrequiretype", beforesegmentrestruc.getDynamicObject("requiretype"), rowIndex);
            this.getView().getModel().setValue("splitbdproject", beforesegmentrestruc.getDynamicObject("bdproject"), rowIndex);
            this.getView().getModel().setValue("splitwbs", beforesegmentrestruc.getDynamicObject("wbs"), rowIndex);
            this.getView().getModel().setValue("splittracknumber", beforesegmentrestruc.getDynamicObject("tracknumber"), rowIndex);
            this.getView().getModel().setValue("splitconfiguredcode", beforesegmentrestruc.getDynamicObject("configuredcode"), rowIndex);
            this.getView().getModel().setValue("splitworkcenter", beforesegmentrestruc.getDynamicObject("workcenter"), rowIndex);
            this.getView().getModel().setValue("splitecostcenter", beforesegmentrestruc.getDynamicObject("ecostcenter"), rowIndex);
            //按生产组织默认带出入库组织
            setDefOrgByIn(org, "splitinwardept", rowIndex);
        }
    }

    /**
     * @Description:在分割后工单分录修改行分割数量
     * 或在分割后改制分录中增加行时，反算总可分割数量和总可分割基本数量
     * @param order
     * @param material
     */
    public void updateTotalResSegQty(String order, DynamicObject material, String entryName) {
        // Recomputes the running totals on the before rows from the after entry named by
        // entryName; an empty or null after entry changes nothing, which is why
        // updateEntryTotalQty zeroes the totals itself in that case.
        DynamicObjectCollection dc = this.getView().getModel().getEntryEntity(entryName);
        if (dc != null && !dc.isEmpty()) {
            //非改制设计：按生产工单号汇总分割数量以及分割基本数量
            if (!this.getView().getEntityId().equals(ENTITY_RES_INVENT)) {
                // On non-inventory pages the totals are keyed by order number, so a null or empty
                // order means there is nothing to total.
                if (order == null || "".equals(order)) {
                    return;
                }
                // Rows with a null quantity are skipped. For example, after rows for order X with
                // quantities 30 and 20, plus one null, give 50.
                BigDecimal newQty = dc.stream().filter(e -> order.equals(e.getString("splitorderno"))).map(row1 -> row1.getBigDecimal("splitqty")).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal newBaseQty = dc.stream().filter(e -> order.equals(e.getString("splitorderno"))).map(row1 -> row1.getBigDecimal("splitbaseqty")).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
                DynamicObjectCollection beforeDc = this.getView().getModel().getEntryEntity("beforesegmentrestruc");
                if (beforeDc != null) {
                    //同一工单号的多行分割前分录都写入汇总值
                    int[] rowIndex = beforeDc.stream().filter(e -> order.equals(e.getString("srcbillno"))).mapToInt(e -> e.getInt("seq") - 1).toArray();
                    // The same sum goes to every before row with that source bill number; the
                    // row's "seq" value minus one is used as the row index.
                    for (int row : rowIndex) {
                        this.getView().getModel().setValue("totalseparableqty", newQty, row);
                        this.getView().getModel().setValue("totalseparablebaseqty", newBaseQty, row);
                    }
                }
                //改制设计：按物料汇总分割数量以及分割基本数量
            } else {
                // On the inventory page the totals are keyed by material, and a null material
                // returns early.
                if (material == null) {
                    return;
                }
                // After rows without a source material are excluded, and materials are compared by
                // primary key.
                BigDecimal newQty = dc.stream().filter(e -> e.getDynamicObject("splitsourcematerial") != null && material.getPkValue().equals(e.getDynamicObject("splitsourcematerial").getPkValue())).map(row1 -> row1.getBigDecimal("splitqty")).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal newBaseQty = dc.stream().filter(e -> e.getDynamicObject("splitsourcematerial") != null && material.getPkValue().equals(e.getDynamicObject("splitsourcematerial").getPkValue())).map(row1 -> row1.getBigDecimal("splitbaseqty")).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
                DynamicObjectCollection beforeDc = this.getView().getModel().getEntryEntity("beforesegmentrestruc");
                if (beforeDc != null) {
                    //同一物料的多行分割前分录都写入汇总值
                    int[] rowIndex = beforeDc.stream().filter(e -> e.getDynamicObject("mftmaterial") != null && material.getPkValue().equals(e.getDynamicObject("mftmaterial").getPkValue())).mapToInt(e -> e.getInt("seq") - 1).toArray();
                    // Every before row whose "mftmaterial" has that key receives the same totals.
                    for (int row : rowIndex) {
                        this.getView().getModel().setValue("totalseparableqty", newQty, row);
                        this.getView().getModel().setValue("totalseparablebaseqty", newBaseQty, row);
                    }
                }
            }
        }
    }

    /**
     * @Description:更新分割前分录的总可分割数量以及总可分割基本数量
     * @param afterEntry
     */
    public void updateEntryTotalQty(String afterEntry) {
        // Rebuilds the totals on all before rows from the given after entry; it is called after
        // deletes and refreshes, when rows may have disappeared.
        String entity = this.getView().getEntityId();
        DynamicObjectCollection dc = this.getView().getModel().getEntryEntity(afterEntry);
        // updateTotalResSegQty does nothing for an empty entry, so here every before row is set to
        // zero directly.
        if (dc.isEmpty()) {
            int rows = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("beforesegmentrestruc").getRowCount();
            for (int i = 0; i < rows; i++) {
                //分割后分录为空时，总可分割数量和总可分割基本数量都置零
                this.getView().getModel().setValue("totalseparableqty", 0, i);
                this.getView().getModel().setValue("totalseparablebaseqty", 0, i);
            }
        } else {
            //获取分割前分录值
            DynamicObjectCollection beforeDc = this.getView().getModel().getEntryEntity("beforesegmentrestruc");
            if (beforeDc != null && beforeDc.size() > 0) {
                //改制设计
                if (ENTITY_RES_INVENT.equals(entity)) {
                    // One pass per before row; before rows that share a material or bill number
                    // are recomputed more than once, and each pass writes the same result.
                    DynamicObject[] materials = beforeDc.stream().map(d -> d.getDynamicObject("mftmaterial")).toArray(DynamicObject[]::new);
                    for (DynamicObject material : materials) {
                        updateTotalResSegQty("", material, afterEntry);
                    }
                } else {
                    //分割设计
                    String[] billNos = beforeDc.stream().map(d -> d.getString("srcbillno")).toArray(String[]::new);
                    // Each bill number is totalled separately, so before rows for orders with no
                    // after rows are not reset on this path.
                    for (String billno : billNos) {
                        updateTotalResSegQty(billno, null, afterEntry);
                    }
                }
            }
        }
    }

    /**
     * @Description:根据生产组织的默认组织设置，带出“成本结转组织”、“成本结转仓库”、“成本结转仓位”、“成本结转物料”
     * @param index
     * @param updateOrg 是否同时带出成本结转组织
     */
    public void updateCostProperty(int index, boolean updateOrg) {
        // Fills the row's cost fields from the "fmm_defaultorg" record created by the header org;
        // nothing happens without a header org.
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
        if (org != null) {
            // The default settings record is loaded from cache by its "createorg" id.
            DynamicObject orgProperty = BusinessDataServiceHelper.loadSingleFromCache("fmm_defaultorg", new QFilter[]{new QFilter("createorg", "=", org.getLong("id"))});
            if (orgProperty != null) {
                // updateOrg is false when the user has just chosen the cost org, so only the
                // fields that depend on it are refilled.
                if (updateOrg) {
                    //成本组织
                    this.getView().getModel().setValue("splitcostorg", orgProperty.getDynamicObject("costsetorg"), index);
                }
                //成本仓库
                DynamicObject warehouse = orgProperty.getDynamicObject("costwarehouse");
                // The cost location is filled only when the default warehouse has location
                // management on; otherwise the row's location is left as it is.
                this.getView().getModel().setValue("splitcostwarehouse", warehouse, index);
                //成本仓位
                if ((warehouse != null) && warehouse.getBoolean("isopenlocation")) {
                    this.getView().getModel().setValue("splitcostlocation", orgProperty.getDynamicObject("costlocation"), index);
                }
                //成本结转物料
                this.getView().getModel().setValue("splitcostmaterial", orgProperty.getDynamicObject("materiel"), index);
            } else if (updateOrg) {
                // Without a default settings record, only the cost org gets a fallback value,
                // chosen by setDefOrgByIn; warehouse, location and material stay as they are.
                this.setDefOrgByIn(org, "splitcostorg", index);
            }
        }
    }

    /**
     * @Description:按生产组织的职能设置默认组织
     * @param org
     * @param setOrg
     * @param index
     */
    public void setDefOrgByIn(DynamicObject org, String setOrg, int index) {
        // Chooses a default org for the field setOrg from the production org's functions: the org
        // itself when it has the inventory function; otherwise a lookup through SplitResIdQuery,
        // starting from the org itself if it is an accounting org, or from its settlement org if
        // not.
        DynamicObject mftOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(org.getLong("id")), "bos_org");
        if (mftOrg.getBoolean("fisinventory")) {
            this.getView().getModel().setValue(setOrg, org, index);
        } else if (mftOrg.getBoolean("fisaccounting")) {
            long id = SplitResIdQuery.getOrgForFormDefValue(org.getLong("id"), "10", "05", "toorg");
            this.getView().getModel().setItemValueByID(setOrg, id, index);
        } else {
            // getSettleOrgIdByMftOrg returns the company id, or 0 when no company is found, and
            // that value is passed to the lookup as is.
            Long accountId = getSettleOrgIdByMftOrg(mftOrg);
            long id = SplitResIdQuery.getOrgForFormDefValue(accountId, "10", "05", "toorg");
            this.getView().getModel().setItemValueByID(setOrg, id, index);
        }
    }

    /**
     * @Description:成本页签未录全时，返回已存在下游单据的生产工单号
     * @param afterEntry
     * @return: java.lang.String
     */
    public String checkCostFieldMustInput(DynamicObjectCollection afterEntry) {
        // Returns "" when every after row has its cost fields complete. Otherwise it returns a
        // comma-separated list of the orders named in the entry that already have downstream
        // documents of the kinds in downPageKey; "" means there is nothing to report.
        if (afterEntry != null) {
            // A row is incomplete when cost org, warehouse, material or ratio is missing, or when
            // the warehouse uses locations and no location is set; the earlier null test keeps the
            // isopenlocation read from running on a null warehouse.
            boolean costCheck = afterEntry.stream().anyMatch(d -> d.getDynamicObject("splitcostorg") == null || d.getDynamicObject("splitcostwarehouse") == null || d.getDynamicObject("splitcostmaterial") == null || d.get("splitcostratio") == null || (d.getDynamicObject("splitcostwarehouse").getBoolean("isopenlocation") && d.getDynamicObject("splitcostlocation") == null));
            if (!costCheck) {
                return "";
            }
            // Order numbers are de-duplicated before the query, so each order is looked up once.
            String[] billNos = afterEntry.stream().map(d -> d.getString("splitorderno")).distinct().toArray(String[]::new);
            if (billNos.length == 0) {
                return "";
            }
            // 查询分割后分录关联的生产工单
            DynamicObjectCollection orders = QueryServiceHelper.query("pom_mftorder", "id, billno", new QFilter[]{new QFilter("billno", "in", billNos)});
            // The matching orders' ids feed the downstream link lookup, which yields one node per
            // source row with its target nodes.
            if (null != orders) {
                List<BFRowLinkDownNode> nodes = BFTrackerServiceHelper.loadLinkDownNodes("pom_mftorder", orders.stream().map(m -> m.getLong("id")).toArray(Long[]::new), null);
                List<Long> downPageId = new ArrayList<>(8);
                Set<Long> checkOrderSet = new HashSet<>(8);
                // Each key in downPageKey is turned into its main table id, because the link nodes
                // identify target documents by table id, not by entity key.
                for (String key: downPageKey) {
                    downPageId.add(EntityMetadataCache.loadMainTableDefine(key).getTableId());
                }
                for (BFRowLinkDownNode node: nodes) {
                    // An order is marked as soon as any of its target nodes belongs to one of
                    // those tables; the set holds the source order ids.
                    node.getTNodes().forEach((k, v) -> {
                        if (downPageId.contains(k.getMainTableId())) {
                            checkOrderSet.add(node.getRowId().getBillId());
                        }
                    });
                }
                if (!checkOrderSet.isEmpty()) {
                    // Marked ids are mapped back to bill numbers, e.g. orders A and B marked gives
                    // "A,B".
                    String[] checkBills = orders.stream().filter(o -> checkOrderSet.contains(o.getLong("id"))).map(o -> o.getString("billno")).toArray(String[]::new);
                    String tipsOrder = (checkBills.length == 0) ? "" : String.join(",", checkBills);
                    return tipsOrder;
                }
            }
        }
        return "";
    }

    /**
     * Returns the production org's own id when it is an accounting org, otherwise the id of its
     * company, or 0L when no company map is returned.
     */
    public Long getSettleOrgIdByMftOrg(DynamicObject mftOrg) {
        Long settleOrgId = 0L;
        //生产组织本身是核算组织时取自身
        if (mftOrg.getBoolean("fisaccounting")) {
            settleOrgId = mftOrg.getLong("id");
        } else {
            //否则取生产组织所属公司，取不到时为0
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg.getLong("id"), Boolean.FALSE, Boolean.TRUE);
            // The company id is taken from the "id" key of the returned map and cast to Long.
            Object fromOrg = ((map != null) && !map.isEmpty()) ? ((Map<String, Object>) map).get("id") : 0L;
            settleOrgId = (Long) fromOrg;
        }
        return settleOrgId;
    }


    /**
     * @Description:获取当前页面类型：改制设计 or 分割设计
     * @param entity
     * @return: java.lang.String
     */
    @Override
    public String getSegResType(String entity) {
        // Delegates to the superclass; the result ("res", "seg" or another value) is what the
        // branches in this class compare against.
        return super.getSegResType(entity);
    }

    /**
     * @Description：获取分割后改制后的表体类型
     * @return int
     */
    public int getAfterEntryType(String  entryName){
        // Returns 0 for the restructure after entry, 1 for the split after entry and -1 for any
        // other entry name.
        if(afterResEntry.equals(entryName)){
            return 0;
        }else if(afterSegEntry.equals(entryName)){
            return 1;
        }
        return -1;
    }
}
