/*
 * Drives a workbench page where production-order entries are split or restructured: it fills and
 * keeps consistent the before entry (beforesegmentrestruc), the result entry (endrestrucorder or
 * endsegment) and the return and feed child entries (endrestrucreturn, endrestrucfeed).
 * registerListener attaches F7, click and row-click listeners. beforeF7Select narrows each lookup
 * list by org, material, order or warehouse, and propertyChanged carries a changed field into the
 * fields that depend on it, such as master material, units, BOM, process route, project and WBS.
 * Picking an order runs showBillList, then closedCallBack, then updateOrderEntry, which copies the
 * chosen order entry into the selected before-entry row and recomputes quantities. The page-cache
 * flag doNoInvoke is set to "true" around writes made in code so propertyChanged ignores them, and
 * must be reset to "false" afterwards.
 */
package kd.bd.mpdm.formplugin.segresbench;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.business.splitandrestruct.util.SplitResBenchUtil;
import kd.bd.mpdm.business.splitresbench.SplitResBenchService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bd.mpdm.common.utils.DyObjUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 拆分重组结果工作台编辑插件
 */
public class SplitResWorkBenchEdit extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, RowClickEventListener {
    /**
     * Used only by updateSegAbleQty, to log the order-entry ids sent to the separable-quantity
     * calculation and the map it returns.
     */
    private static final Log logger = LogFactory.getLog(SplitResWorkBenchEdit.class);
    /**
     * Each ENTRYKEY_ array pairs a return-entry key with a feed-entry key. Index 0 is the return
     * entry and index 1 the feed entry, matching what getEntryType returns, so these arrays may
     * only be indexed with a type taken from a return or feed field; any other entry gives -1.
     */
    public static final String[] ENTRYKEY_MFTMATERIAL = new String[]{"retmftmaterial", "feedmftmaterial"};
    /**
     * Material inventory info, filled from MaterialInvInfoHelper for the current org when the
     * row's material changes, and cleared when the material is cleared.
     */
    public static final String[] ENTRYKEY_MATERIELINV = new String[]{"retmaterielinv", "feedmaterielinv"};
    /**
     * Master material of the row. It is set from the chosen material's masterid and is read back
     * to decide whether the auxiliary property field is editable.
     */
    public static final String[] ENTRYKEY_MFTMASTERID = new String[]{"retmftmaster", "feedmftmaster"};
    /**
     * Unit field, defaulted to the master material's base unit when the material changes.
     */
    public static final String[] ENTRYKEY_MATERIALUNITID = new String[]{"retmaterialunitid", "feedmaterialunitid"};
    public static final String[] ENTRYKEY_QTYDENOMINATOR = new String[]{"retqtydenominator", "feedqtydenominator"};
    /**
     * Both reason fields get an F7 listener, but beforeF7Select adds no filter for them.
     */
    public static final String[] ENTRYKEY_REASON = new String[]{"retreason", "feedreason"};
    public static final String[] ENTRYKEY_OPRPARENT = new String[]{"retoprparent", "feedoprparent"};
    public static final String[] ENTRYKEY_OPRNO = new String[]{"retoprno", "feedoprno"};
    /**
     * Supply org. Changing it clears the warehouse of the same entry, and the warehouse F7 is
     * refused while it is empty.
     */
    public static final String[] ENTRYKEY_SUPPLYORGID = new String[]{"retsupplyorgid", "feedsupplyorgid"};
    /**
     * Warehouse. Its F7 lists only warehouses set up for the row's supply org, and the location F7
     * requires it.
     */
    public static final String[] ENTRYKEY_WAREHOUSE = new String[]{"retwarehouse", "feedwarehouse"};
    public static final String[] ENTRYKEY_TRACKNUMBER = new String[]{"rettracknumber", "feedtracknumber"};
    public static final String[] ENTRYKEY_WBS = new String[]{"retwbs", "feedwbs"};
    public static final String[] ENTRYKEY_BDPROJECT = new String[]{"retbdproject", "feedbdproject"};
    public static final String[] ENTRYKEY_CONFIGUREDCODE = new String[]{"retconfiguredcode", "feedconfiguredcode"};
    public static final String[] ENTRYKEY_MANFTECH = new String[]{"retmanftech", "feedmanftech"};
    public static final String[] ENTRYKEY_REQUIRETYPE = new String[]{"retrequiretype", "feedrequiretype"};

    // 辅助属性ID
    public static final String[] ENTRYKEY_AUXPROPERTYID = new String[]{"retauxpropertyid", "feedauxpropertyid"};

    // 计划基本数量
    public static final String[] ENTRYKEY_PLANBASEQTY = new String[]{"retplanreturnbaseqty", "feedplanfeedbaseqty"};

    // 分录定义
    final static String beforeEntry = "beforesegmentrestruc";

    /**
     * After updateOrderEntry writes these fields between beginInit and endInit, it calls
     * updateView for each of them on the current row.
     */
    final static String[] updateFields = {"mftmaterial", "material", "materialname", "inwarbaseqty", "modelnum", "biztype"};
    /**
     * Copied one to one by name from the order entry to the before-entry row by the two-argument
     * closedCallBackByField. unit, baseunit and auxptyunit are set by ID there instead of by
     * value.
     */
    final static List<String> useFields = Arrays.asList("unit", "qty", "baseunit", "baseqty", "auxproperty", "auxptyunit",
            "auxptyqty", "batchno", "manuversion", "bomid", "processroute", "requiretype", "bdproject", "tracknumber",
            "configuredcode", "workcenter", "ecostcenter", "planbegintime", "planendtime", "planstatus", "taskstatus",
            "bizstatus", "rptqty");

    /**
     * Header or before-entry fields that also need an F7 listener, besides the return and feed
     * fields listed below.
     */
    public static final String[] beforeF7Key = new String[]{"billtype", "transactiontype", "mftmaterial", "bomid", "processroute"};

    // 需要注册beforef7事件的分录字段
    public static final String[] ENTRYKEY_REGISTERLISTENER = new String[]{
            "retmftmaterial", "feedmftmaterial",
            "retmaterialunitid", "feedmaterialunitid",
            "retreason", "feedreason",
            "retsupplyorgid", "feedsupplyorgid",
            "retwarehouse", "feedwarehouse",
            "rettracknumber", "feedtracknumber",
            "retwbs", "feedwbs",
            "retbdproject", "feedbdproject",
            "retconfiguredcode", "feedconfiguredcode",
            "retmanftech", "feedmanftech",
            "retrequiretype", "feedrequiretype",
            "retlocation", "feedlocation"};

    /**
     * Every control is fetched by key and null-checked before a listener is added, because the
     * entity pages handled here do not all contain the same entries and fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册分录的行点击事件
        EntryGrid entryGrid = getView().getControl(beforeEntry);
        // Row clicks on the before entry matter because getSelectEntryRowIndex reads the selected
        // row of this grid when an order is picked or a row is deleted.
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        // The return and feed grids of the result area get the same row-click listener when they
        // exist on the page.
        EntryGrid endrestrucreturn = getView().getControl("endrestrucreturn");
        EntryGrid endrestrucfeed = getView().getControl("endrestrucfeed");
        if (endrestrucreturn != null) {
            endrestrucreturn.addRowClickListener(this);
        }
        if (endrestrucfeed != null) {
            endrestrucfeed.addRowClickListener(this);
        }

        // 分录字段增加beforef7事件
        for (String Key : ENTRYKEY_REGISTERLISTENER) {
            BasedataEdit edit = getView().getControl(Key);
            if (edit != null) {
                edit.addBeforeF7SelectListener(this);
            }
        }
        // BOM, process route, material, bill type and transaction type F7s are routed through
        // beforeF7Select the same way.
        for (String Key : beforeF7Key) {
            BasedataEdit edit = getView().getControl(Key);
            if (edit != null) {
                edit.addBeforeF7SelectListener(this);
            }
        }

        // 供货组织
        BasedataEdit pbsupplyorg = this.getView().getControl("besupplyorg");
        if (pbsupplyorg != null) {
            pbsupplyorg.addBeforeF7SelectListener(this);
        }
        // 仓库
        BasedataEdit pbwarehouse = this.getView().getControl("bewarehouse");
        if (pbwarehouse != null) {
            pbwarehouse.addBeforeF7SelectListener(this);
        }
        // 仓位
        BasedataEdit pblocation = this.getView().getControl("belocation");
        if (pblocation != null) {
            pblocation.addBeforeF7SelectListener(this);
        }

        // 生产工单编号
        addClickListeners("srcbillno");
        // 退料批次开窗
        addClickListeners("retbatchno");
        // 补料批次开窗
        addClickListeners("feedbatchno");
    }

    /**
     * Adds nothing beyond the base class binding.
     */
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
    }

    /**
     * Sets the default production org on a new page, first from the request context and otherwise
     * from the user's permitted orgs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        RequestContext rc = RequestContext.get();
        long orgId = rc.getOrgId();

        // 如果上下文有当前组织,直接使用
        if (0L != orgId) {
            getView().getModel().setValue("org", orgId);
        } else {
            PermissionServiceHelper.clearAllCache();
            // The user id from the request context is parsed as a long; the app id comes from the
            // form show parameter and is passed with the permission item to the permission query.
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            String appId = ShowFormHelper.getBizAppId(getView().getFormShowParameter());
            //生产组织权限ID 47150e89000000ac
            String permItemId = "47150e89000000ac";
            List<Long> allPermissionOrgs = PermissionServiceHelper.
                    getAllPermissionOrgs(userId, appId, "pom_segreswork", permItemId);
            // Only the first permitted org is used. When the user has none, org stays empty and
            // the order list click later shows a tip asking for the org.
            if (allPermissionOrgs.size() > 0) {
                getView().getModel().setValue("org", allPermissionOrgs.get(0));
            }
        }
    }

    /**
     * Dispatches clicks from the listeners registered in registerListener; keys not handled here
     * are ignored.
     */
    @Override
    public void click(EventObject evt) {
        Control sourceField = (Control) evt.getSource();
        String key = sourceField.getKey();
        switch (key) {
            case "srcbillno":
                // The order list is filtered by org, so it is not opened until an org is chosen.
                DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
                if (org == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
                    break;
                }
                showBillList(sourceField.getKey());
                break;
            case "retbatchno":
            case "feedbatchno":
                // retbatchno belongs to the return entry and feedbatchno to the feed entry; the
                // lot list is shown for that entry and field.
                String entry = "retbatchno".equals(key) ? "endrestrucreturn" : "endrestrucfeed";
                SplitResBenchService.showPageLotMainfileList(this, this.getView(), this.getView().getModel(), entry, key);
                break;
        }
    }

    /**
     * Before a before-entry row is deleted, the result rows that depend on it are removed, so no
     * result row is left pointing at an order or material that has gone.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("beforedeleteentry".equals(key)) {
            String entityId = this.getView().getEntityId();
            // This is -1 when no before-entry row is selected.
            int currentRowIndex = getSelectEntryRowIndex(beforeEntry);
            switch (entityId) {
                case "pom_restructure_product":
                case "pom_segmentation_out":
                case "pom_segmentation_product":
                    // On the product and segmentation pages, result rows are linked to the before
                    // row through splitorderno, which must equal the deleted row's srcbillno.
                    String billNo = (String) this.getView().getModel().getValue("srcbillno", currentRowIndex);
                    if (billNo != null) {
                        // getSegResType maps segmentation pages to "seg", whose result entry is
                        // endsegment; restructure pages keep endrestrucorder.
                        String pageType = getSegResType(entityId);
                        String entryName = "endrestrucorder";
                        if ("seg".equals(pageType)) {
                            entryName = "endsegment";
                        }
                        DynamicObjectCollection afterDc = this.getView().getModel().getEntryEntity(entryName);
                        if (afterDc != null) {
                            // Matching row indexes are gathered first and deleted in one call, so
                            // indexes are not shifted by earlier deletions inside the stream.
                            int[] afterRows = afterDc.stream().filter(d -> d.getString("splitorderno").equals(billNo)).mapToInt(e1 -> afterDc.indexOf(e1)).toArray();
                            this.getView().getModel().deleteEntryRows(entryName, afterRows);
                            this.getView().updateView(entryName);
                        }
                    }
                    break;
                // On the inventory restructure page, result rows are linked by splitsourcematerial
                // instead, so they are matched against the mftmaterial value read without a row
                // index.
                case "pom_restructure_invent":
                    // 拆分组件删除后 重组结果删除原材料
                    DynamicObject oldMaterial = (DynamicObject) this.getView().getModel().getValue("mftmaterial");
                    clearEntryRowByMft(oldMaterial, "endrestrucorder");
                    break;
            }
        }
    }

    /**
     * After a segmentation or restructure run, the page refreshes through the dorefresh operation
     * when the result message passes SplitResBenchUtil.isRefreshQty. A null operation result skips
     * this.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        switch (operateKey) {
            case "dosegmentation":
            case "dorestruc":
                if (operationResult == null) {
                    break;
                }
                String message = operationResult.getMessage();
                if (SplitResBenchUtil.isRefreshQty(message)) {
                    this.getView().invokeOperation("dorefresh");
                }
                break;
        }
    }

    /**
     * The property's parent name is the entry that owns the field. getEntryType turns it into the
     * 0 or 1 index used with the ENTRYKEY_ arrays, and -1 for any other entry.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String fieldKey = e.getProperty().getName();
        String entry = e.getProperty().getParent().getName();
        int type = getEntryType(entry);

        switch (fieldKey) {
            case "retmftmaterial": //退料商品
                // The inventory restructure page does not require an order on the result row
                // before a return material can be chosen.
                if (!this.getView().getEntityId()
                        .equals("pom_restructure_invent")) {//重组结果不用校验工单
                    retMftMaterialBeforeF7Select(e);
                }
                break;
            case "retsupplyorgid"://退料供货组织
            case "feedsupplyorgid":
                retSupplyOrgBeforeF7Select(e);
                break;
            case "retwarehouse": //退料仓库
            case "feedwarehouse":
                retWarehouseBeforeF7Select(e);
                break;
            case "retlocation": //退料仓位
            case "feedlocation":
                locationBeforeF7Select(e);
                break;
            case "rettracknumber": //退料跟踪号
            case "feedtracknumber":
                retTrackNumberBeforeF7Select(e);
                break;
            case "retwbs": //退料项目任务
            case "feedwbs":
                wbsBeforeF7Select(e);
                break;
            case "retconfiguredcode": //退料配置
            case "feedconfiguredcode":
                // The configured code list is filtered by the material in the same return or feed
                // row.
                configuredCodeBeforeF7Select(e, ENTRYKEY_MFTMATERIAL[type]);
                break;
            case "retmanftech": //退料工艺
            case "feedmanftech":
                retmanftechBeforeF7Select(e);
                break;
            case "bomid": //BOM
                // BOM and process route filters resolve their field keys from the owning entry
                // through SplitResBenchService.getChangeFields.
                setBOMF7Filter(e, entry);
                break;
            case "processroute": //工艺路线
                processRouteBeforeF7Select(e, entry);
                break;
            case "retreason": //段重组原因 退料
            case "feedreason": //段重组原因 补料
                break;
            // 拆分分录
            case "besupplyorg": //供货组织
                supplyOrgFieldBeforeF7Select(e);
                break;
            case "bewarehouse": //仓库
                warehouseFieldBeforeF7Select(e);
                break;
            case "belocation": //仓位
                locationFieldBeforeF7Select(e);
                break;
            default:
                break;
        }
    }

    /**
     * New return and feed rows inherit requirement type, project, WBS, track number and configured
     * code from the result row they are added under.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IDataModel model = this.getView().getModel();

        String propertyName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            int rowIndex = rowDataEntity.getRowIndex();
            int type = getEntryType(propertyName);
            if (StringUtils.equals("endrestrucreturn", propertyName) || StringUtils.equals("endrestrucfeed", propertyName)) {
                int parentRowIndex = rowDataEntity.getParentRowIndex();
                // The parent of a return or feed row is its endrestrucorder row, which holds the
                // split values copied down.
                DynamicObject endrestrucorder = (DynamicObject) rowDataEntity.getDataEntity().getParent();
                DynamicObject splitrequiretype = endrestrucorder.getDynamicObject("splitrequiretype");
                DynamicObject splitbdproject = endrestrucorder.getDynamicObject("splitbdproject");
                DynamicObject splitwbs = endrestrucorder.getDynamicObject("splitwbs");
                DynamicObject splittracknumber = endrestrucorder.getDynamicObject("splittracknumber");
                DynamicObject splitconfiguredcode = endrestrucorder.getDynamicObject("splitconfiguredcode");
                model.setValue(ENTRYKEY_REQUIRETYPE[type], splitrequiretype, rowIndex);
                model.setValue(SplitResWorkBenchEdit.ENTRYKEY_BDPROJECT[type], splitbdproject, rowIndex);
                model.setValue(SplitResWorkBenchEdit.ENTRYKEY_WBS[type], splitwbs, rowIndex);
                model.setValue(SplitResWorkBenchEdit.ENTRYKEY_TRACKNUMBER[type], splittracknumber, rowIndex);
                model.setValue(SplitResWorkBenchEdit.ENTRYKEY_CONFIGUREDCODE[type], splitconfiguredcode, rowIndex);
            } else if ("beforesegmentrestruc".equals(propertyName)) {
                // A new before-entry row gets mftorderentryid -1. Because that is neither null nor
                // 0, typing an order number straight into srcbillno is undone by propertyChanged,
                // and the order has to be picked from the list.
                this.getView().getModel().setValue("mftorderentryid", -1L, rowIndex);
            }
            // Rows that have a bewarehouse field get their location field enabled or locked
            // straight away, based on the warehouse value already in the row.
            if (rowDataEntity.getDataEntity().containsProperty("bewarehouse")) {
                Object newObj = this.getModel().getValue("bewarehouse", rowIndex);
                lockLocationField(newObj, rowIndex);
            }
        }
    }

    /**
     * Keeps dependent fields consistent whenever a user edits a field; each ChangeData entry is
     * handled on its own row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Writes made in code set doNoInvoke to "true" first, so they return here without starting
        // the dependent updates again.
        if (Objects.equals("true", getPageCache().get("doNoInvoke"))) {
            return;
        }

        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            IDataModel model = this.getView().getModel();
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            // 变更的分录实体标识
            String entityName = e.getProperty().getParent().getName();
            int type = getEntryType(entityName);
            String pageId = this.getView().getEntityId();
            switch (propertyName) {
                // The clear-data prompt appears only when an org was already set. Setting the
                // first org needs no prompt.
                case "org":
                    if (oldValue != null) {
                        this.showOrgClearForm((DynamicObject) oldValue, (DynamicObject) newValue, "org");
                    }
                    // Cases end with continue to skip the integer check after the switch; only the
                    // cases that break reach it.
                    continue;
                case "retmftmaterial": //商品 退料
                case "feedmftmaterial": //商品 补料
                    // 物料变化时带出主物料、库存信息和基本单位
                    DynamicObject newMaterial = (DynamicObject) newValue;
                    // Clearing the material also clears master material, inventory info, WBS,
                    // project, requirement type and unit of the same row.
                    if (newValue == null) {

                        this.getView().getModel().setValue(ENTRYKEY_MFTMASTERID[type], null, rowIndex);

                        this.getView().getModel().setValue(ENTRYKEY_MATERIELINV[type], null, rowIndex);
                        this.getView().getModel().setValue(ENTRYKEY_WBS[type], null, rowIndex);
                        this.getView().getModel().setValue(ENTRYKEY_BDPROJECT[type], null, rowIndex);
                        this.getView().getModel().setValue(ENTRYKEY_REQUIRETYPE[type], null, rowIndex);
                        this.getView().getModel().setValue(ENTRYKEY_MATERIALUNITID[type], null, rowIndex);

                    } else {
                        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
                        DynamicObject masterid = (DynamicObject) newMaterial.get("masterid");
                        // Inventory info is looked up for the header org and the chosen material's
                        // master material.
                        DynamicObject materialInvInfo = MaterialInvInfoHelper.getMaterialInvInfo(org, masterid);
                        this.getView().getModel().setValue(ENTRYKEY_MATERIELINV[type], materialInvInfo, rowIndex);
                        this.getView().getModel().setValue(ENTRYKEY_MFTMASTERID[type], masterid, rowIndex);
                        // The unit defaults to the master material's base unit.
                        this.getView().getModel().setValue(ENTRYKEY_MATERIALUNITID[type], masterid.getDynamicObject("baseunit"), rowIndex);

                    }
                    // The master material is read back from the model so both branches share one
                    // call; a null value disables the auxiliary property field.
                    DynamicObject masterId = (DynamicObject) getView().getModel().getValue(ENTRYKEY_MFTMASTERID[type], rowIndex);
                    auxPropertyControl(rowIndex, masterId, entityName, ENTRYKEY_AUXPROPERTYID[type]);
                    continue;
                case "retbdproject":
                case "feedbdproject":
                    projectPropertyChange(((DynamicObject) newValue), ENTRYKEY_WBS[type], rowIndex);
                    continue;
                case "retwbs":
                case "feedwbs":
                    wbsPropertyChange((DynamicObject) newValue, ENTRYKEY_BDPROJECT[type], rowIndex);
                    continue;
                // Checks the planned return base quantity against the order entry's stock, which
                // needs the parent result row's splitorderseq and the row's return material.
                case "retplanreturnbaseqty":
                    if (newValue != null) {
                        BigDecimal returnbaseqty = (BigDecimal) newValue;
                        DynamicObject endrestrucreturn = model.getEntryRowEntity("endrestrucreturn", rowIndex);
                        DynamicObject endrestrucorder = (DynamicObject) endrestrucreturn.getParent();
                        if (endrestrucorder != null) {
                            DynamicObject orderentryid = endrestrucorder.getDynamicObject("splitorderseq");
                            if (orderentryid != null) {
                                DynamicObject material = endrestrucreturn.getDynamicObject("retmftmaterial");
                                // With no return material there is nothing to match in the stock
                                // entries, so the user is told to enter the material first.
                                if (material == null) {
                                    getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                                    continue;
                                }
                                DynamicObjectCollection entrys = QueryServiceHelper.query("pom_mftstock", "stockentry.materialid, stockentry.cansendqty", new QFilter[]{new QFilter("orderentryid.id", "=", orderentryid.get("id"))});
                                if (entrys != null) {
                                    // The first stock entry whose material id equals the return
                                    // material's id gives cansendqty; when none match, zero is
                                    // used.
                                    BigDecimal cansendqty = entrys.stream().filter(e1 -> e1.getLong("stockentry.materialid") == material.getLong("id")).map(d -> d.getBigDecimal("stockentry.cansendqty")).findFirst().orElse(BigDecimal.ZERO);
                                    if (returnbaseqty.compareTo(cansendqty) >= 0) {
                                    }
                                }
                            }
                        }
                    }
                    continue;
                // Handles an order number typed into the before entry; orders picked from the list
                // arrive through updateOrderEntry.
                case "srcbillno":

                    Object entryId = this.getView().getModel().getValue("mftorderentryid", rowIndex);
                    // An empty mftorderentryid (null or 0) means the row is not bound to an order
                    // entry yet, so the typed number is looked up. A row already bound, including
                    // a new row holding -1, has its old number restored and gets a tip.
                    if (entryId == null || Objects.equals(entryId, 0) || Objects.equals(entryId, 0L)) {

                        if (oldValue != null) {
                            String oldBillNo = oldValue.toString();
                            // Clearing totals and deleting result rows raises further change
                            // events, so the flag stays on until they finish.
                            getPageCache().put("doNoInvoke", "true");
                            // The separable totals of the row are cleared because they belonged to
                            // the old order.
                            clearEntryRow(beforeEntry, rowIndex);
                            String pageType = getSegResType(pageId);
                            String entryName = "endrestrucorder";
                            if ("seg".equals(pageType)) {
                                entryName = "endsegment";
                            }
                            DynamicObjectCollection afterDc = this.getView().getModel().getEntryEntity(entryName);
                            if (afterDc != null) {
                                // Result rows created for the old order are removed. They are
                                // matched on splitorderno, as in beforeDoOperation.
                                int[] afterRows = afterDc.stream().filter(d -> d.getString("splitorderno").equals(oldBillNo)).mapToInt(e1 -> afterDc.indexOf(e1)).toArray();
                                this.getView().getModel().deleteEntryRows(entryName, afterRows);
                                this.getView().updateView(beforeEntry);
                                this.getView().updateView(entryName);
                            }
                            getPageCache().put("doNoInvoke", "false");
                        }

                        // The new value is read back from the model rather than from the change
                        // data.
                        String orderno = (String) this.getView().getModel().getValue("srcbillno", rowIndex);
                        if (!StringUtils.isBlank(orderno)) {
                            QFilter filter = new QFilter("billno", "=", orderno);
                            List<QFilter> filters = getOrderFilter();
                            filters.add(filter);
                            QFilter[] filterArray = new QFilter[filters.size()];
                            // The typed number must belong to an order that passes getOrderFilter;
                            // otherwise srcbillno is cleared.
                            DynamicObject order = BusinessDataServiceHelper.loadSingle("pom_mftorder", "billno", filters.toArray(filterArray));
                            if (order == null) {
                                setOrderInfo(null, rowIndex);
                                continue;
                            }
                            // The number is written back as stored on the order, through
                            // setOrderInfo so this handler is not run again.
                            setOrderInfo(order.getString("billno"), rowIndex);
                        } else {
                            setOrderInfo(null, rowIndex);
                        }
                    } else {
                        setOrderInfo(oldValue, rowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("请选择生产工单。", "SplitResWorkBenchEdit_7", "bd-mpdm-formplugin", new Object[0]));
                    }
                    continue;
                case "mftmaterial":
                    // Material is handled here only on the inventory restructure page, where each
                    // before-entry material may appear once.
                    if ("pom_restructure_invent".equals(pageId)) {
                        DynamicObject material = (DynamicObject) newValue;
                        // A duplicate material is cleared with the flag set, so clearing it does
                        // not run this handler again.
                        if (checkInvMaterial(material, rowIndex)) {
                            getPageCache().put("doNoInvoke", "true");
                            this.getView().getModel().setValue("mftmaterial", null, rowIndex);
                            getPageCache().put("doNoInvoke", "false");
                            this.getView().showTipNotification(ResManager.loadKDString("当前所选物料已存在。", "SplitResWorkBenchEdit_9", "bd-mpdm-formplugin", new Object[0]));
                            continue;
                        } else {
                            // When the material is accepted, result rows linked to the old
                            // material through splitsourcematerial are removed before the new
                            // material's fields are filled.
                            clearEntryRowByMft((DynamicObject) oldValue, "endrestrucorder");
                        }
                        updateMaterialFields(material, rowIndex, entityName);
                    }
                    continue;
                case "splitrequiretype":
                case "requiretype":
                    // splitrequiretype is handled on every page, but requiretype only on the
                    // inventory restructure page; other cases skip.
                    if (!"splitrequiretype".equals(propertyName) && !"pom_restructure_invent".equals(pageId)) {
                        continue;
                    }
                    // 配置属性变化
                    String materialKey = "splitmaterial";
                    // On that page requiretype sits in the before entry next to mftmaterial;
                    // otherwise the result row's splitmaterial is used.
                    if ("pom_restructure_invent".equals(pageId) && "requiretype".equals(propertyName)) {
                        materialKey = "mftmaterial";
                    }
                    Map<String, String> fields = SplitResBenchService.getChangeFields(entityName);
                    // 重新带出工艺路线、BOM
                    DynamicObject mftmaterial = (DynamicObject) this.getView().getModel().getValue(materialKey, rowIndex);
                    // The process route and BOM are chosen again because both depend on
                    // requirement type. A null material gives a null master material for the BOM
                    // lookup.
                    setProcessRoute(fields, mftmaterial, rowIndex);
                    setBom(rowIndex, mftmaterial == null ? null : mftmaterial.getDynamicObject("masterid"), fields);
                    continue;
                // A new transaction type sets the row's biztype from the cached type's own
                // transactiontype field and recomputes the separable quantity.
                case "transactiontype":  // 事务处理变化
                    DynamicObject transactiontype = ((DynamicObject) newValue);
                    if (transactiontype != null) {
                        // The primary key is cast to Long, which assumes the transaction type id
                        // is a long.
                        long transId = (Long) transactiontype.getPkValue();
                        DynamicObject dataCacheByID = TransactionTypeQueryHelper.getDataCacheByID(transId);
                        DynamicObject bizType = dataCacheByID.getDynamicObject("transactiontype");
                        if (bizType != null) {
                            this.getView().getModel().setValue("biztype", bizType, rowIndex);
                        }

                        this.updateSegAbleQty(rowIndex);
                    }
                    continue;
                case "retsupplyorgid": //供货组织 退料
                case "feedsupplyorgid": //供货组织 补料
                    // Changing a return or feed supply org clears the warehouse in the same entry,
                    // since warehouses are filtered by supply org.
                    this.getView().getModel().setValue("retsupplyorgid".equals(propertyName) ? "retwarehouse" : "feedwarehouse", null, rowIndex);
                    continue;
                case "retoprno":
                case "feedoprno":
                    // The operation number must be numeric and larger than every number in the
                    // rows above. Example: rows above hold 10 and 20; entering 30 passes, while
                    // 15, 20 or "abc" is reset to "10" with a tip. On the first row the maximum is
                    // 0, so any positive number passes and "0" is reset.
                    String tooprno = newValue == null ? "" : newValue.toString();
                    if (StringUtils.isNotEmpty(tooprno) && tooprno.matches("\\d+")) {
                        int toprnoo = Integer.parseInt(tooprno);
                        // 获取之前行的工序号最大值，填写的工序号不大于最大值时重置为10
                        int maxTooprno = this.getMaxTooprno(rowIndex, propertyName);
                        if (toprnoo > maxTooprno) {
                            // break, not continue, so a valid number still goes through the
                            // integer check after the switch.
                            break;
                        }
                    }
                    this.getView().getModel().setValue(propertyName, "10", rowIndex);
                    this.getView().showTipNotification(ResManager.loadKDString("请根据当前已有工序号填写正确顺序排列的工序号。", "ResInProductEdit_0", "bd-mpdm-formplugin", new Object[0]));
                    continue;
                // Parent operation numbers do no checks of their own; they only go through the
                // integer check after the switch.
                case "retoprparent":
                case "feedoprparent":
                    break;
                case "besupplyorg": //供货组织
                    // A new before-entry supply org clears the warehouse; the bewarehouse handler
                    // then clears the location.
                    this.getModel().setValue("bewarehouse", null, rowIndex);
                    continue;
                case "bewarehouse": //仓库
                    this.getModel().setValue("belocation", null, rowIndex);
                    // The location is cleared and then enabled only if the new warehouse uses
                    // locations.
                    lockLocationField(newValue, rowIndex);
                    continue;
                default:
                    continue;
            }
            // Reached only by cases that break. A value that is not a positive digit string falls
            // back to the old value if that was one, else to "10" for operation numbers and "1"
            // for other fields; for example, "abc" replacing "20" becomes "20" again.
            if (!isInteger(newValue)) {
                Object val = newValue;
                if (isInteger(oldValue)) {
                    val = oldValue;
                } else if ("retoprno".equals(propertyName) || "feedoprno".equals(propertyName)) {
                    val = "10";
                } else {
                    val = "1";
                }
                // The value is written only when it differs from the new value, so a value that is
                // already valid does not cause another change event.
                if (val != newValue) {
                    this.getView().getModel().setValue(propertyName, val, rowIndex);
                }
            }
        }
    }

    /**
     * Receives list results. Only the srcbillno action loads the order; any action with no return
     * data, or diffbomimport, stops here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        String actionKey = e.getActionId();
        if (e.getReturnData() == null || "diffbomimport".equalsIgnoreCase(actionKey)) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        // Only the first selected row is used; showBillList opens the list without multi-select.
        Object pk = rows.get(0).getPrimaryKeyValue();
        String billNo = rows.get(0).getBillNo();
        DynamicObjectCollection dc = this.getView().getModel().getEntryEntity(beforeEntry);
        if (dc != null) {
            // An order number already in any before-entry row is refused, including the row being
            // edited, so the same order cannot be picked again for its own row.
            boolean check = dc.stream().anyMatch(d -> billNo.equals(d.getString("srcbillno")));
            if (check) {
                this.getView().showTipNotification(ResManager.loadKDString("生产工单编号不允许重复。", "SplitResWorkBenchEdit_8", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
        }
        // 生产工单编号
        if (StringUtils.equalsIgnoreCase("srcbillno", actionKey)) {
            // The order is written into the before-entry row selected in the grid, which is -1 if
            // none is selected.
            int currentRowIndex = getSelectEntryRowIndex(beforeEntry);
            DynamicObject mftorder = (DynamicObject) BusinessDataServiceHelper.loadSingle(pk, "pom_mftorder");
            updateOrderEntry(mftorder, rows, currentRowIndex);
        }

    }

    /**
     * Binds a before-entry row to the order entry picked from the list and copies that entry's
     * data into the row. A null order does nothing.
     */
    public void updateOrderEntry(DynamicObject mftorder, ListSelectedRowCollection rows, int currentRowIndex) {
        if (mftorder != null) {
            // mftorderentryid is cleared first so the srcbillno write below takes
            // propertyChanged's lookup path instead of being undone.
            this.getView().getModel().setValue("mftorderentryid", null, currentRowIndex);

            DynamicObjectCollection dc = mftorder.getDynamicObjectCollection("treeentryentity");

            Object entryId = rows.get(0).getEntryPrimaryKeyValue();
            // The chosen entry is found in the order's treeentryentity by the list row's entry
            // primary key; if it is not found, seq and the copied values are left out.
            DynamicObject entry = (DynamicObject) dc.stream().filter(d -> Objects.equals(entryId, d.getPkValue())).findFirst().orElse(null);
            if (entry != null) {
                int index = (int) entry.getInt("seq");
                this.getView().getModel().setValue("srcbillentryseq", index, currentRowIndex);
            }
            this.getView().getModel().setValue("srcbillno", rows.get(0).getBillNo(), currentRowIndex);
            // The entry id is stored as a Long, or 0 when the list row has no entry key, which
            // leaves the row unbound.
            this.getView().getModel().setValue("mftorderentryid", Long.valueOf(entryId == null ? "0" : entryId.toString()), currentRowIndex);
            DynamicObject transactiontype = mftorder.getDynamicObject("transactiontype");
            this.getView().getModel().setValue("transactiontype", transactiontype, currentRowIndex);
            // orderseq holds the order entry object itself. updateSegAbleQty later reads its
            // primary key as the entry id.
            this.getView().getModel().setValue("orderseq", entry, currentRowIndex);

            // Keys are properties of the order entry and values are the before-entry fields they
            // fill; for example stockqty fills inwarbaseqty.
            Map<String, String> fieldMap = new HashMap<>(4);
            String entityName = this.getView().getEntityId();
            // The copy below runs only on the product and segmentation pages, not on the inventory
            // restructure page.
            if ("pom_restructure_product".equals(entityName) || "pom_segmentation_out".equals(entityName) || "pom_segmentation_product".equals(entityName)) {
                fieldMap.put("producedept", "orderproducedept");
                fieldMap.put("stockqty", "inwarbaseqty");
                fieldMap.put("material", "mftmaterial");
                fieldMap.put("materielmasterid", "material");
                // The mapped writes are wrapped in beginInit and endInit, and the view is then
                // refreshed field by field through updateFields.
                this.getView().getModel().beginInit();
                this.closedCallBackByField(entry, fieldMap, currentRowIndex);
                this.getView().getModel().endInit();
                //根据field刷新界面
                for (String field : updateFields) {
                    this.getView().updateView(field, currentRowIndex);
                }

                // loadEntry 没有的字段处理
                this.getView().getModel().setValue("billtype", mftorder.getDynamicObject("billtype"), currentRowIndex);
                // biztype comes from the order's transaction type, which must be set on the order
                // here.
                this.getView().getModel().setValue("biztype", transactiontype.getDynamicObject("transactiontype"), currentRowIndex);
                this.getView().getModel().setValue("auxproperty", entry == null ? null : entry.getDynamicObject("auxproperty"), currentRowIndex);
                // Copies units, quantities, statuses and the other useFields, then derives report
                // base quantity, stock quantity and separable quantity from them.
                this.closedCallBackByField(entry, currentRowIndex);
                this.updateQty(entry, currentRowIndex);
                this.updateSegAbleQty(currentRowIndex);
            }
        }
    }

    /**
     * 获取生产工单过滤器
     *
     * @return java.util.List<kd.bos.orm.query.QFilter>
     */
    private List<QFilter> getOrderFilter() {
        IDataModel model = this.getView().getModel();
        QFilter planFilter = new QFilter("treeentryentity.planstatus", "in",
                new String[]{
                        ManuBillPlanStatusEnum.TRANSMIT.getValue(),
                        ManuBillPlanStatusEnum.PLANSURE.getValue()
                });
        QFilter bizFilter = new QFilter("treeentryentity.bizstatus", "=", ManuBillBizStatusEnum.NORMAL.getValue());
        QFilter auditFilter = new QFilter("billstatus", "=", "C");
        List<QFilter> filters = new ArrayList<>();

        QFilter orgFilter;
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            orgFilter = new QFilter("org.id", "=", org.getPkValue());
        } else {
            // With no org the filter asks for org id 0 instead of dropping the org condition.
            orgFilter = new QFilter("org.id", "=", 0L);
        }

        filters.add(planFilter);
        filters.add(bizFilter);
        filters.add(auditFilter);
        filters.add(orgFilter);
        return filters;
    }

    /**
     * Opens the order list for srcbillno; other keys leave entityNumber null and nothing opens.
     * Its filters differ from getOrderFilter: producttype "C" and isinitbill false are required,
     * and plan status is not checked.
     */
    private void showBillList(String sourcekey) {
        IDataModel model = this.getView().getModel();
        String entityNumber = null;
        if (StringUtils.equalsIgnoreCase(sourcekey, "srcbillno")) {
            entityNumber = "pom_mftorder";
        }
        if (!StringUtils.isEmpty(entityNumber)) {
            List<QFilter> qFilters = new ArrayList<QFilter>();
            qFilters.add(new QFilter("billstatus", "=", "C"));
            qFilters.add(new QFilter("treeentryentity.bizstatus", "=", ManuBillBizStatusEnum.NORMAL.getValue()));
            qFilters.add(new QFilter("isinitbill", "=", false));
            qFilters.add(new QFilter("treeentryentity.producttype", "=", "C"));
            QFilter orgFilter;
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                orgFilter = new QFilter("org", "=", org.getPkValue());
            } else {
                orgFilter = new QFilter("org", "=", 0L);
            }
            qFilters.add(orgFilter);
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
            showParameter.getListFilterParameter().setQFilters(qFilters);
            // The callback's action id is the source key, which closedCallBack compares with
            // "srcbillno".
            CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Writes srcbillno with doNoInvoke on, so the srcbillno handler in propertyChanged is not
     * started again; the flag is reset to "false" afterwards.
     */
    private void setOrderInfo(Object order, int currentRowIndex) {
        getPageCache().put("doNoInvoke", "true");
        this.getView().getModel().setValue("srcbillno", order, currentRowIndex);
        getPageCache().put("doNoInvoke", "false");
    }

    /**
     * 通用通过loadEntry数据包处理保存数据方法
     */
    private void closedCallBackByField(DynamicObject returnData, Map<String, String> fieldMap, int rowIndex) {
        if (returnData != null) {
            fieldMap.forEach((key, value) -> {
                Object sourceValue = returnData.get(key);
                this.getView().getModel().setValue(value, sourceValue, rowIndex);
            });
        }

    }

    /**
     * 通用赋值刷新字段方法
     */
    private void closedCallBackByField(DynamicObject returnData, int rowIndex) {
        if (returnData != null) {
            this.getView().getModel().setValue("unit", null, rowIndex);
            this.getView().getModel().setValue("baseunit", null, rowIndex);
            this.getView().getModel().setValue("auxptyunit", null, rowIndex);
            for (String field : useFields) {
                if (!("unit".equals(field) || "baseunit".equals(field) || "auxptyunit".equals(field))) {
                    this.getView().getModel().setValue(field, returnData.get(field), rowIndex);
                } else {
                    this.getView().getModel().setItemValueByID(field, returnData.getDynamicObject(field) == null ? 0 : returnData.getDynamicObject(field).getPkValue(), rowIndex);
                }
            }
        }

    }

    /**
     * 更新可拆分数量和可拆分基本数量
     *
     * @param rowIndex
     */
    public void updateSegAbleQty(int rowIndex) {
        DynamicObject transactiontype = (DynamicObject) this.getView().getModel().getValue("transactiontype", rowIndex);
        DynamicObject orderseq = (DynamicObject) this.getView().getModel().getValue("orderseq", rowIndex);
        if (transactiontype != null && orderseq != null) {
            DynamicObject material = (DynamicObject) this.getView().getModel().getValue("material", rowIndex);

            Set<Long> orderseqs = new HashSet<Long>();
            // The order entry id is the only key sent, and the separable base quantity is read
            // back from the result map with the same id.
            long entryOrderId = Long.parseLong(orderseq.getPkValue().toString());
            orderseqs.add(entryOrderId);
            OrderCommonService os = new OrderCommonService();
            logger.info("可拆分基本数量参数：{工单分录}：" + orderseqs);
            // 按工单分录id计算可拆分基本数量
            Map<Long, BigDecimal> separablebaseqtyMap = os.calSeparableBaseQty("pom_mftorder", orderseqs);
            logger.info("可拆分基本数量：" + separablebaseqtyMap);
            BigDecimal separablebaseqty = separablebaseqtyMap.get(entryOrderId);
            // 基本数量转为换算数量
            DynamicObject baseUnit = (DynamicObject) this.getView().getModel().getValue("baseunit", rowIndex);
            DynamicObject unit = (DynamicObject) this.getView().getModel().getValue("unit", rowIndex);
            // The base quantity is converted to the row's unit with the row's material. Example:
            // 120 in a base unit where one unit equals 12 base units gives 10.
            BigDecimal separableqty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, separablebaseqty, unit);

            this.getView().getModel().setValue("separablebaseqty", separablebaseqty, rowIndex);
            this.getView().getModel().setValue("separableqty", separableqty, rowIndex);

        }
    }

    /**
     * 按单位换算更新汇报基本数量和入库数量
     *
     * @param returnData
     * @param rowIndex
     */
    private void updateQty(DynamicObject returnData, int rowIndex) {
        if (returnData != null) {
            DynamicObject unit = returnData.getDynamicObject("unit");
            BigDecimal rptqty = returnData.getBigDecimal("rptqty");
            BigDecimal inwarbaseqty = returnData.getBigDecimal("stockqty");
            DynamicObject baseunit = returnData.getDynamicObject("baseunit");
            DynamicObject masteridObj = returnData.getDynamicObject("materielmasterid");

            BigDecimal rptbaseqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, unit, rptqty, baseunit);
            BigDecimal inwarqty = BillUnitAndQtytHelper.getDesQtyConv(masteridObj, baseunit, inwarbaseqty, unit);

            this.getView().getModel().setValue("rptbaseqty", rptbaseqty, rowIndex);
            this.getView().getModel().setValue("inwarqty", inwarqty, rowIndex);
        }
    }

    /**
     * 判断拆分重组对应的物料是否已存在
     *
     * @param material
     * @param rowIndex
     * @return boolean
     * @title checkInvMaterial
     */
    public boolean checkInvMaterial(DynamicObject material, int rowIndex) {
        DynamicObjectCollection dc = this.getView().getModel().getEntryEntity(beforeEntry);
        if (dc != null && !dc.isEmpty()) {
            // A cleared material never counts as a duplicate.
            if (material == null) {
                return false;
            }
            // 在副本中排除当前行，不改动分录数据
            List<DynamicObject> otherRows = new ArrayList<>(dc);
            // remove(int) removes by position, so rowIndex must be a valid index into the entry.
            otherRows.remove(rowIndex);
            return otherRows.stream().filter(d -> d.getDynamicObject("mftmaterial") != null).map(d -> d.
                    getDynamicObject("mftmaterial")).anyMatch(d -> d.getPkValue().equals(material.getPkValue()));
        }
        return false;
    }


    /**
     * Field keys come from SplitResBenchService.getChangeFields for the entry, so the same code
     * fills either the before entry or the result entry.
     */
    public void updateMaterialFields(DynamicObject mftMaterial, int rowIndex, String entryName) {
        Map<String, String> fields = SplitResBenchService.getChangeFields(entryName);

        String orgKey = "org";
        String masteridKey = fields.get("masteridKey");
        String unitKey = fields.get("unitKey");
        String baseunitKey = fields.get("baseunitKey");
        String auxptyunitKey = fields.get("auxptyunitKey");
        String auxpropertyKey = fields.get("auxpropertyKey");
        String producedeptKey = fields.get("producedeptKey");
        String transactiontypeKey = fields.get("transactiontypeKey");
        String requiretypeKey = fields.get("requiretypeKey");
        String wbsKey = fields.get("wbsKey");
        String processRouteKey = fields.get("processRouteKey");
        String bomKey = fields.get("bomKey");
        // On result entries, changing the material resets the split quantities to 0.
        if (!beforeEntry.equals(entryName)) {
            this.getView().getModel().setValue("splitqty", 0, rowIndex);
            this.getView().getModel().setValue("splitbaseqty", 0, rowIndex);
            this.getView().getModel().setValue("splitauxptyqty", 0, rowIndex);
        }

        if (mftMaterial != null) {

            DynamicObject org = (DynamicObject) this.getView().getModel().getValue(orgKey);
            // The master material is reloaded from the cache by the material's masterid, and the
            // units are taken from it, except the unit, which comes from the material's mftunit.
            DynamicObject bdMaterial = MaterialQueryHelper.getDataCacheByID(mftMaterial.getDynamicObject("masterid").getPkValue());
            this.getView().getModel().setValue(masteridKey, bdMaterial, rowIndex);
            this.getView().getModel().setValue(unitKey, mftMaterial.getDynamicObject("mftunit"), rowIndex);
            this.getView().getModel().setValue(baseunitKey, bdMaterial.getDynamicObject("baseunit"), rowIndex);
            this.getView().getModel().setValue(auxptyunitKey, bdMaterial.getDynamicObject("auxptyunit"), rowIndex);
            // Route and BOM defaults are set only on the inventory restructure page or in the
            // endrestrucorder entry; inventory info only in endrestrucorder.
            if ("pom_restructure_invent".equals(this.getView().getEntityId()) || "endrestrucorder".equals(entryName)) {
                if ("endrestrucorder".equals(entryName)) {
                    DynamicObject materialInvInfo = MaterialInvInfoHelper.getMaterialInvInfo(org, bdMaterial);
                    this.getView().getModel().setValue("splitmaterielinv", materialInvInfo, rowIndex);
                }
                setProcessRoute(fields, mftMaterial, rowIndex);
                setBom(rowIndex, mftMaterial.getDynamicObject("masterid"), fields);
            }
        } else {
            // Clearing the material clears units, auxiliary property, process route and BOM of the
            // row.
            if ("endrestrucorder".equals(entryName)) {
                this.getView().getModel().setValue("splitmaterielinv", null, rowIndex);
            }
            this.getView().getModel().setValue(masteridKey, null, rowIndex);
            this.getView().getModel().setValue(unitKey, null, rowIndex);
            this.getView().getModel().setValue(baseunitKey, null, rowIndex);
            this.getView().getModel().setValue(auxptyunitKey, null, rowIndex);
            this.getView().getModel().setValue(auxpropertyKey, null, rowIndex);
            this.getView().getModel().setValue(processRouteKey, null, rowIndex);
            this.getView().getModel().setValue(bomKey, null, rowIndex);
        }

    }

    /**
     * Sets a default process route only when SplitResBenchService.checkProcessRoute accepts the
     * row's transaction type; otherwise the current route stays.
     */
    public void setProcessRoute(Map<String, String> fields, DynamicObject mftMaterial, int rowIndex) {
        String processRouteKey = fields.get("processRouteKey");
        String transactiontypeKey = fields.get("transactiontypeKey");
        String requiretypeKey = fields.get("requiretypeKey");
        String wbsKey = fields.get("wbsKey");
        DynamicObject transactionType = (DynamicObject) this.getView().getModel().getValue(transactiontypeKey, rowIndex);
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
        if (SplitResBenchService.checkProcessRoute(transactionType)) {
            // Candidates are queried from the cache for the material, org, requirement type and
            // WBS, and filterByorderBy picks one of them.
            Map<Object, DynamicObject> processrouteMap = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftMaterial, org, null, null, (DynamicObject) this.getView().getModel().getValue(requiretypeKey, rowIndex), (DynamicObject) this.getView().getModel().getValue(wbsKey, rowIndex), null, null, null);
            OrderCommonService orderCommonService = new OrderCommonService();
            DynamicObject processroute = orderCommonService.filterByorderBy(processrouteMap);
            this.getView().getModel().setValue(processRouteKey, processroute, rowIndex);
        }
    }

    //项目变更 清空不属于该项目的项目任务
    public void projectPropertyChange(DynamicObject bdproject, String wbsKey, int rowIndex) {
        if (this.getView().getModel().getValue(wbsKey, rowIndex) != null) {
            DynamicObject wbs = (DynamicObject) this.getView().getModel().getValue(wbsKey, rowIndex);
            if (bdproject == null || !StringUtils.equals(bdproject.getString("number"), wbs.getString("project.number"))) {
                this.getView().getModel().setValue(wbsKey, null, rowIndex);
            }
        }
    }

    //wbs变更  项目带出
    public void wbsPropertyChange(DynamicObject wbs, String projectKey, int rowIndex) {
        if (wbs != null && !"0".equals(wbs.toString())) {
            this.getView().getModel().setValue(projectKey, wbs.get("project"), rowIndex);
        }
    }

    /**
     * 设置BOM默认值
     *
     * @param rowIndex
     * @param masterId
     */
    public void setBom(int rowIndex, DynamicObject masterId, Map<String, String> fields) {
        IDataModel model = this.getView().getModel();
        String orgKey = fields.get("orgKey");
        String bomtimeKey = fields.get("bomtimeKey");
        String manuversionKey = fields.get("manuversionKey");
        String configuredcodeKey = fields.get("configuredcodeKey");
        String auxpropertyKey = fields.get("auxpropertyKey");
        String requiretypeKey = fields.get("requiretypeKey");
        String wbsKey = fields.get("wbsKey");
        String bomKey = fields.get("bomKey");
        String transactiontypeKey = fields.get("transactiontypeKey");
        Date expendbomtime = (Date) model.getValue(bomtimeKey, rowIndex);
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        // The org must be set, because its id is read directly for the BOM lookup.
        DynamicObject org = (DynamicObject) model.getValue(orgKey);
        DynamicObject transactiontype = (DynamicObject) model.getValue(transactiontypeKey, rowIndex);
        Set<Long> bomTypeIDSet = this.getBomTypeIDSet(transactiontype);

        String orderByStr = "";
        DynamicObject manuversion = (DynamicObject) model.getValue(manuversionKey, rowIndex);
        if (manuversion != null) {
            manuversion = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
        }
        DynamicObject configcode = (DynamicObject) model.getValue(configuredcodeKey, rowIndex);
        // With no configured code the id passed is 0.
        Long configcodeId = configcode == null ? 0l : Long.parseLong(configcode.getPkValue().toString());
        DynamicObject auxproperty = (DynamicObject) model.getValue(auxpropertyKey, rowIndex);

        DynamicObject requireType = (DynamicObject) model.getValue(requiretypeKey, rowIndex);
        DynamicObject wbs = (DynamicObject) model.getValue(wbsKey, rowIndex);
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(masterId, org.getLong("id"), manuversion, bomTypeIDSet, auxproperty,
                configcodeId, requireType, wbs, null, null, expendbomtime, null, orderByStr);
        getView().getModel().setValue(bomKey, bom, rowIndex);
    }

    /**
     * Collects the fbasedataid_id of each BOM type on the transaction type; with no type, or no
     * BOM types, the set is empty.
     */
    private Set<Long> getBomTypeIDSet(DynamicObject transactiontype) {
        Set<Long> bomTypeIDSet = new HashSet<Long>(16);
        if (transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                bomTypeIDSet = new HashSet<Long>(16);
                for (DynamicObject dyn : bomtypes) {
                    bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
                }
            }
        }
        return bomTypeIDSet;
    }

    /**
     * Default production department: the transaction type's department if queryProduceDeptBoolean
     * accepts it for the org, else the material's departmentorgid if accepted, else null.
     */
    public void setDefaultDep(String entryName, int rowIndex) {
        String transactionKey = "splittransactiontype";
        String materialKey = "splitmaterial";
        String deptKdy = "splitproducedept";
        // The before entry uses its own keys; every other entry uses the split-prefixed keys.
        if ("beforesegmentrestruc".equals(entryName)) {
            transactionKey = "transactiontype";
            materialKey = "mftmaterial";
            deptKdy = "orderproducedept";
        }
        DynamicObject transactiontype = (DynamicObject) this.getView().getModel().getValue(transactionKey, rowIndex);
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
        DynamicObject material = (DynamicObject) this.getView().getModel().getValue(materialKey, rowIndex);
        DynamicObject producedept = null;
        if (transactiontype != null) {
            producedept = transactiontype.getDynamicObject("producedept");
        }
        if (producedept != null && SplitResBenchService.queryProduceDeptBoolean((Long) producedept.getPkValue(), org)) {
            this.getView().getModel().setValue(deptKdy, producedept, rowIndex);
        } else {
            DynamicObject departmentorg = material == null ? null : (DynamicObject) material.get("departmentorgid");
            if (departmentorg != null && SplitResBenchService.queryProduceDeptBoolean((Long) departmentorg.getPkValue(), org)) {
                this.getView().getModel().setValue(deptKdy, departmentorg, rowIndex);
            } else {
                this.getView().getModel().setValue(deptKdy, null, rowIndex);
            }

        }

    }

    /**
     * 项目任务过滤
     *
     * @param e
     */
    private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getView().getModel();
        String entry = e.getProperty().getParent().getName();
        int type = getEntryType(entry);
        String material = ENTRYKEY_MFTMATERIAL[type];
        String project = ENTRYKEY_BDPROJECT[type];
        int index = model.getEntryCurrentRowIndex(entry);
        DynamicObject entryRow = (DynamicObject) model.getEntryRowEntity(entry, index);
        if (model.getValue(material, index) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入组件编码。", "SplitResWorkBenchEdit_1", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        }
        if (model.getValue("org") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        }
        // With no project chosen, the WBS list gets no id filter.
        DynamicObject bdProject = entryRow.getDynamicObject(project);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (bdProject != null) {
            String projectNumber = bdProject.getString("number");
            ArrayList<Long> idList = new ArrayList<>();
            try {
                // WBS ids come from the BdWbsService queryBdWbs call for the project number;
                // entries without wbsId are skipped.
                Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.
                        invokeBizService("bd", "bd", "BdWbsService", "queryBdWbs", new Object[]{projectNumber, null, null, null, null});
                Boolean isSuccess = (Boolean) resultMap.get("success");
                if (isSuccess) {
                    ArrayList<Map<String, Object>> dataList =
                            (ArrayList<Map<String, Object>>) resultMap.get("data");
                    for (Map<String, Object> stringObjectMap : dataList) {
                        if (stringObjectMap.get("wbsId") != null) {
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                } else {
                    this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            } catch (Exception exception) {
                this.getView().showErrorNotification("An unexpected error occurred: " + exception.getMessage());
            }

            // When the call fails or finds nothing, idList is empty and the list is filtered to an
            // empty id set.
            QFilter qFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        showParameter.setMultiSelect(false);
    }

    /**
     * 根据物料是否启用辅助属性控制辅助属性字段是否可编辑
     */
    public void auxPropertyControl(int rowIndex, DynamicObject material, String entityName, String auxProp) {
        if (material != null) {
            boolean isuseauxpty = material.getBoolean("isuseauxpty");
            if (isuseauxpty) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, auxProp);
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, auxProp);
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, auxProp);
        }
    }

    // 段重组原因过滤：退料取A类，补料取B类
    private void reasonBeforeF7Select(BeforeF7SelectEvent e, String propName) {
        QFilter qFilter = new QFilter("group.groupattribute", "=", "retreason".equals(propName) ? "A" : "B")
                .and(new QFilter("enable", "=", "1"));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    // 配置号过滤
    public void configuredCodeBeforeF7Select(BeforeF7SelectEvent e, String materialName) {
        IDataModel model = this.getView().getModel();
        String entry = e.getProperty().getParent().getName();
        int type = getEntryType(entry);
        int rowIndex = e.getRow();
        DynamicObject material = (DynamicObject) model.getValue(materialName, rowIndex);
        if (material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入组件编码。", "SplitResWorkBenchEdit_1", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        Long materialId = material.getDynamicObject("masterid").getLong("id");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", materialId));
    }

    /**
     * 工序计划分录过滤
     *
     * @param e
     */
    private void retmanftechBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getView().getModel();
        int rowIndex = e.getRow();
        String entry = e.getProperty().getParent().getName();

        DynamicObject endrestrucreturn = (DynamicObject) model.getEntryRowEntity(entry, rowIndex);
        DynamicObject endrestrucorder = (DynamicObject) endrestrucreturn.getParent();

        DynamicObject splitorderseq = endrestrucorder.getDynamicObject("splitorderseq");
        DynamicObjectCollection mftEntry = QueryServiceHelper.query("sfc_manftech",
                "oprentryentity", new QFilter[]{new QFilter("mftentryseq.id", "=",
                        splitorderseq == null ? Long.valueOf("0") : splitorderseq.get("id"))});
        if (mftEntry != null) {
            long[] ids = mftEntry.stream().mapToLong(m -> m.getLong("oprentryentity")).toArray();
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // When no operation entry is found, the filter is id in 0 instead of an empty array.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids.length != 0 ? ids : Long.valueOf("0")));
        }
    }

    /**
     * 跟踪号过滤
     *
     * @param e
     */
    private void retTrackNumberBeforeF7Select(BeforeF7SelectEvent e) {

        QFilter trackstatusFilter = new QFilter("trackstatus", "=", "0");
        QFilter qfilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(trackstatusFilter.and(qfilter).and(enableFilter));
    }

    /**
     * A return or feed material can be chosen only after the parent result row has an order entry
     * in splitorderseq.
     */
    private void retMftMaterialBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getView().getModel();
        int rowIndex = e.getRow();
        String entry = e.getProperty().getParent().getName();
        DynamicObject endrestrucreturn = (DynamicObject) model.getEntryRowEntity(entry, rowIndex);
        DynamicObject endrestrucorder = (DynamicObject) endrestrucreturn.getParent();
        if (endrestrucorder != null) {
            DynamicObject orderentryid = endrestrucorder.getDynamicObject("splitorderseq");
            if (orderentryid == null) {
                // The row number in the tip is the current endrestrucorder row index plus one, so
                // index 0 reads as row 1.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先录入差异退料组件对应的第%1$s行工单信息。", "SplitResWorkBenchEdit_3", "bd-mpdm-formplugin", new Object[0]), model.getEntryCurrentRowIndex("endrestrucorder") + 1));
                e.setCancel(true);
            }
        }
    }

    // BOM编码
    public void setBOMF7Filter(BeforeF7SelectEvent evt, String entryName) {
        Map<String, String> fields = SplitResBenchService.getChangeFields(entryName);
        String materialKey = fields.get("materialKey");
        String transactiontypeKey = fields.get("transactiontypeKey");
        String configuredcodeKey = fields.get("configuredcodeKey");
        String bomtimeKey = fields.get("bomtimeKey");
        String wbsKey = fields.get("wbsKey");

        int rowIndex = evt.getRow();
        DynamicObject mftmaterial = (DynamicObject) this.getView().getModel().getValue(materialKey, rowIndex);
        // Without a material the list is not opened.
        if (mftmaterial == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
        } else {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // 物料相等
            QFilter qfilter = new QFilter("materialid", "=", mftmaterial.getDynamicObject("masterid").getPkValue());

            DynamicObject transactiontype = (DynamicObject) this.getView().getModel().getValue(transactiontypeKey, rowIndex);

            // BOM类型
            if (transactiontype != null) {
                DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
                if (CollectionUtils.isNotEmpty(bomtypes)) {
                    List<Object> pkValues = new ArrayList<Object>();
                    for (DynamicObject dyn : bomtypes) {
                        pkValues.add(dyn.get("fbasedataid_id"));
                    }
                    // BOM types come from the row's transaction type; with none, any type is
                    // allowed.
                    qfilter = qfilter.and(new QFilter("type", "in", pkValues));
                }
            }
            // 增加配置属性过滤条件
            DynamicObject configuredcode = (DynamicObject) this.getView().getModel().getValue(configuredcodeKey, rowIndex);
            QFilter qfilterConfig = null;
            if (null != configuredcode) {
                // A configured-code BOM is matched, or one whose type purpose is "B".
                qfilterConfig = new QFilter("configuredcode", "=", configuredcode.getPkValue());
                qfilterConfig.or(new QFilter("type.purpose", "=", "B"));
                qfilter = qfilter.and(qfilterConfig);
            }
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", "id,type,type.isversion,version", new QFilter[]{qfilter});
            DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
            boolean isenablematerialversion = false;
            if (bdmaterial != null) {
                bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
                isenablematerialversion = bdmaterial.getBoolean("isenablematerialversion");
            }
            List<Long> pkValues = new ArrayList<Long>();
            for (Map.Entry<Object, DynamicObject> entry : boms.entrySet()) {
                DynamicObject bom = entry.getValue();
                if (null != bom && null != bom.getDynamicObject("type")) {
                    // When neither material versioning nor BOM type versioning is on, the BOM is
                    // kept without any date check.
                    if (!isenablematerialversion && !bom.getDynamicObject("type").getBoolean("isversion")) {
                        pkValues.add(Long.valueOf(bom.getLong("id")));
                        continue;
                    }
                    // 启用版本控制时按BOM版本有效期过滤
                    Object exptendtimeObj = this.getView().getModel().getValue(bomtimeKey, rowIndex);
                    if (null == exptendtimeObj) {
                        continue;
                    }
                    Date expendbomtime = (Date) exptendtimeObj;

                    if (bom.getDynamicObject("version") == null) {
                        continue;
                    }
                    // 版本有效性校验
                    DynamicObject bomVersion = BomVersionQueryHelper.getDataCacheByID(bom.getDynamicObject("version").getPkValue());

                    Date effectDate = bomVersion.getDate("effectdate");
                    Date invalidDate = bomVersion.getDate("invaliddate");

                    // The version is kept only if both dates are set and the BOM time lies
                    // strictly between them; a BOM time equal to the effect date is dropped,
                    // because both checks are strict.
                    if (null != effectDate && null != invalidDate) {
                        // 展开时间须在生效日期与失效日期之间
                        if (expendbomtime.before(invalidDate) && expendbomtime.after(effectDate)) {
                            pkValues.add(Long.valueOf(bom.getLong("id")));
                        }
                    }
                }
            }
            qfilter = new QFilter("id", "in", pkValues);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            // 项目任务过滤
            DynamicObject wbs = (DynamicObject) this.getView().getModel().getValue(wbsKey, rowIndex);
            // With a WBS on the row, BOMs of that WBS, of WBS id 0, or with no WBS are listed.
            if (wbs != null) {
                QFilter qfilter3 = new QFilter("wbs", "=", wbs.getPkValue())
                        .or(new QFilter("wbs", "=", 0L))
                        .or(new QFilter("wbs", "is null", null));
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter3);
            }
        }
    }

    // 工艺路线过滤
    public void processRouteBeforeF7Select(BeforeF7SelectEvent e, String entryName) {
        Map<String, String> fields = SplitResBenchService.getChangeFields(entryName);
        String materialKey = fields.get("materialKey");
        String wbsKey = fields.get("wbsKey");
        int rowIndex = e.getRow();
        DynamicObject dept = (DynamicObject) this.getView().getModel().getValue("org");
        if (dept == null || "0".equals(dept.getPkValue().toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        DynamicObject mftmaterial = (DynamicObject) this.getView().getModel().getValue(materialKey, rowIndex);
        if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The route filter combines org base data, the material and its material groups; WBS is
        // then matched the same way as for BOMs.
        QFilter qfilter1 = this.getProcessRouteFilter(mftmaterial, dept);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        if (qfilter1 != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
        }
        DynamicObject wbs = (DynamicObject) this.getView().getModel().getValue(wbsKey, rowIndex);
        if (wbs != null) {
            QFilter qfilter2 = new QFilter("wbs", "=", wbs.getPkValue())
                    .or(new QFilter("wbs", "=", 0L))
                    .or(new QFilter("wbs", "is null", null));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter2);
        }
    }

    /**
     * Allows routes in status "C" for the org whose process type is "A" with this material, "B"
     * with one of the material's control groups (only when it has any), or "C".
     */
    private QFilter getProcessRouteFilter(DynamicObject mftmaterial, DynamicObject org) {
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue());
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");
        // The material is reloaded from the cache by primary key, so its mftcontrolentry groups
        // are available.
        mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());
        DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
        List<Long> grouplist = new ArrayList<>();
        for (DynamicObject group : materialgroup) {
            grouplist.add((Long) group.getDynamicObject("materialcontrol").getPkValue());
        }
        QFilter result = orgqFilter.and(new QFilter("status", "=", "C"));
        QFilter statusFilter = typeA.and(materialFilter);
        if (grouplist.size() > 0) {
            statusFilter.or(typeB.and(new QFilter("materialgroup", "in", grouplist)));
        }
        statusFilter.or(typeC);
        result.and(statusFilter);
        return result;
    }

    /**
     * 供货组织前置校验
     *
     * @param e
     */
    private void retSupplyOrgBeforeF7Select(BeforeF7SelectEvent e) {

        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
        if (org != null) {
            List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", Long.valueOf(org.getPkValue().toString()), true);
            e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
            showParameter.setMultiSelect(false);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "SplitResWorkBenchEdit_4", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * 仓库前置校验
     *
     * @param e
     */
    private void retWarehouseBeforeF7Select(BeforeF7SelectEvent e) {
        String entry = e.getProperty().getParent().getName();
        int rowIndex = e.getRow();
        int type = getEntryType(entry);

        DynamicObject supplyOrg = (DynamicObject) this.getView().getModel().getValue(ENTRYKEY_SUPPLYORGID[type], rowIndex);
        if (supplyOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“供货库存组织”。", "SplitResWorkBenchEdit_0", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            QFilter orgFilter = new QFilter("org.id", "=", supplyOrg.getPkValue());
            QFilter initstatusFilter = new QFilter("initstatus", "=", "B");
            QFilter qfilter = new QFilter("startstatus", "=", "B");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection col = QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[]{orgFilter, initstatusFilter, qfilter, enableFilter});
            ArrayList<Object> obj = new ArrayList<>();
            for (int i = 0; i < col.size(); i++) {
                obj.add(col.get(i).get("warehouse.id"));
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", obj));
        }
    }

    /**
     * 仓位前置校验
     *
     * @param e
     */
    public void locationBeforeF7Select(BeforeF7SelectEvent e) {
        String entry = e.getProperty().getParent().getName();
        int type = getEntryType(entry);
        int rowIndex = e.getRow();
        DynamicObject wareHouse = (DynamicObject) this.getView().getModel().getValue(ENTRYKEY_WAREHOUSE[type], rowIndex);
        if (wareHouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“仓库”，再录入“仓位”。", "SplitResWorkBenchEdit_5", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            setLocationFilter(wareHouse.getLong("id"), e);
        }
    }

    /**
     * Lists only the locations held in the warehouse's entryentity. When the warehouse has no
     * locations, no filter is added.
     */
    public void setLocationFilter(Long warehouseId, BeforeF7SelectEvent e) {
        // 仓位的基础资料，属于仓库的
        List<Object> locationList = new ArrayList<Object>();
        DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseId, "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : col) {
            DynamicObject location = dynamicObject.getDynamicObject("location");
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        if (!locationList.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            listShowParameter.setMultiSelect(false);
        }
    }


    /**
     * Handles the confirm box from showOrgClearForm; the routecompareimport callback id is not
     * JSON and is left alone.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        String callBack = e.getCallBackId();
        if ("routecompareimport".equalsIgnoreCase(callBack)) {
            return;
        }

        MessageBoxResult result = e.getResult();
        // The callback id is the JSON written by showOrgClearForm, holding callBackId, oldVal,
        // newVal and field.
        JSONObject obj = (JSONObject) JSONObject.parse(callBack);
        String callBackId = obj.getString("callBackId");
        String field = obj.getString("field");
        if ("orgChange".equals(callBackId)) {//生产组织
            // Yes clears the before entry and whichever result entry exists on the page; No writes
            // the old org back by ID with doNoInvoke on, so no new prompt appears.
            if (MessageBoxResult.Yes.equals(result)) {
                this.getModel().deleteEntryData(beforeEntry);
                if (this.getModel().getDataEntityType().getAllEntities().containsKey("endrestrucorder")) {
                    this.getModel().deleteEntryData("endrestrucorder");
                }
                if (this.getModel().getDataEntityType().getAllEntities().containsKey("endsegment")) {
                    this.getModel().deleteEntryData("endsegment");
                }
            } else {
                getPageCache().put("doNoInvoke", "true");
                Long oldOrg = Long.valueOf(obj.getString("oldVal"));
                this.getView().getModel().setItemValueByID(field, oldOrg);
                getPageCache().put("doNoInvoke", "false");
            }
        }
    }

    /**
     * 判断是否为非零的数字串
     *
     * @param str
     * @return boolean
     */
    public static boolean isInteger(Object str) {
        if (str == null || "0".equals(str.toString())) {
            return false;
        }

        // 默认不是整数
        boolean flag = false;
        Pattern pattern = Pattern.compile("[0-9]+");
        if (pattern.matcher(str.toString()).matches()) {
            flag = true;
        }
        return flag;
    }

    /**
     * 获取当前行之前各行的工序号最大值
     *
     * @param rowIndex
     * @param oprNo
     * @return int
     */
    public int getMaxTooprno(int rowIndex, String oprNo) {
        int maxTooprno = 0;
        for (int i = 0; i < rowIndex; i++) {
            String tooprno = this.getView().getModel().getValue(oprNo, i).toString();
            if (StringUtils.isNotEmpty(tooprno) && tooprno.matches("\\d+")) {
                maxTooprno = Math.max(maxTooprno, Integer.parseInt(tooprno));
            }

        }
        return maxTooprno;
    }

    /**
     * 切换组织时弹出清空数据确认框
     *
     * @param oldVal
     * @param newVal
     * @param field
     */
    public void showOrgClearForm(DynamicObject oldVal, DynamicObject newVal, String field) {
        JSONObject json = new JSONObject();
        json.put("callBackId", field + "Change");
        json.put("oldVal", oldVal != null ? oldVal.getPkValue() : null);
        json.put("newVal", newVal != null ? newVal.getPkValue() : null);
        json.put("field", field);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(), this);

        this.getView().showConfirm(ResManager.loadKDString("切换生产组织将会清空当前工作台页签所有数据，是否切换？", "SplitResWorkBenchEdit_6",
                "bd-mpdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * Clears only the row's separable totals; the entry argument is not read.
     */
    public void clearEntryRow(String entry, int rowIndex) {
        this.getView().getModel().setValue("totalseparableqty", null, rowIndex);
        this.getView().getModel().setValue("totalseparablebaseqty", null, rowIndex);
    }

    // 删除拆分组件后删除关联的原材料
    public void clearEntryRowByMft(DynamicObject oldMaterial, String entry) {
        if (oldMaterial != null) {
            DynamicObjectCollection afterDc = this.getView().getModel().getEntryEntity(entry);
            if (afterDc != null && !afterDc.isEmpty()) {
                int[] afterRows = afterDc.stream().filter(d ->
                                d.getDynamicObject("splitsourcematerial") != null && d.getDynamicObject("splitsourcematerial").getPkValue().equals(oldMaterial.getPkValue()))
                        .mapToInt(e1 -> afterDc.indexOf(e1)).toArray();
                this.getView().getModel().deleteEntryRows(entry, afterRows);
                this.getView().updateView(entry);
            }
        }
    }

    /**
     * Restructure pages give "res" and segmentation pages give "seg"; any other entity gives an
     * empty string, which callers treat like "res" when picking the result entry.
     */
    public String getSegResType(String entity) {
        if ("pom_restructure_product".equals(entity) || "pom_restructure_invent".equals(entity)) {
            return "res";
        } else if ("pom_segmentation_product".equals(entity) || "pom_segmentation_out".equals(entity)) {
            return "seg";
        }
        return "";
    }

    /**
     * Returns the first selected row of the grid, or -1 when nothing is selected.
     */
    public int getSelectEntryRowIndex(String entry) {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl(entry);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * 0 for the return entry, 1 for the feed entry, -1 for any other entry; the result indexes the
     * ENTRYKEY_ arrays.
     */
    public int getEntryType(String entryName) {
        if ("endrestrucreturn".equals(entryName)) {
            return 0;
        } else if ("endrestrucfeed".equals(entryName)) {
            return 1;
        }
        return -1;
    }

    /**
     * 供货组织过滤
     */
    private void supplyOrgFieldBeforeF7Select(BeforeF7SelectEvent e) {
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("org");
        if (supplyOrg != null) {
            List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", Long.valueOf(supplyOrg.getPkValue().toString()), true);
            e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
        }
    }

    /**
     * 按供货组织过滤仓库
     */
    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        int row = e.getRow();
        DynamicObject org = (DynamicObject) this.getModel().getValue("besupplyorg", row);
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“供货组织”。", "SplitResWorkBenchEdit_10", "bd-mpdm-formplugin", new Object[]{}));
            e.setCancel(true);
            return;
        }
        Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<>();
        for (Long warehouseid : warehouseids) {
            if (null != warehouseid) {
                ids.add(warehouseid);
            }
        }
        if (!ids.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * 仓库关联仓位
     */
    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        int row = e.getRow();
        List<Object> locationList = new ArrayList<>();
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("bewarehouse", row);
        if (warehouse == null) {
            e.setCancel(true);
            return;
        }
        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");

        for (int i = 0; i < col.size(); i++) {
            DynamicObject obj = (DynamicObject) col.get(i);
            DynamicObject location = (DynamicObject) obj.get("location");
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /**
     * 根据仓库是否启用仓位控制仓位字段是否可编辑
     */
    private void lockLocationField(Object newObj, int rowIndex) {
        Long dyObjId = DyObjUtils.getDyObjId(newObj);
        if (!DyObjUtils.isEmptyId(dyObjId)) {
            long warehouseId = dyObjId;
            DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            if (isopenlocation) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, "belocation");
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "belocation");
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "belocation");
        }
    }
}
