/*
 * Runs the form side of a work order execution detail report that serves both production and
 * outsourced orders. The order entity comes from the "order" custom parameter, defaulting to
 * "pom_mftorder", and decides the captions, the F7 filters, the hyperlink target and the value
 * passed to the query in beforeQuery. Creating new data fills default organization and date
 * filters and prepares the saved column layout. F7 pickers other than the organization need the
 * organization chosen first. Field changes keep material, transaction product, business type,
 * project and WBS filters consistent, and verifyQuery blocks a query until the required filters
 * are filled.
 */
package kd.bd.mpdm.report.tpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bd.mpdm.report.prop.PropOrderExecuteDetailRptPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.userconfig.GridConfigDAO;

/**
 * Acts as its own click, F7 and hyperlink listener, so the handlers below run only for controls
 * that registerListener has attached.
 */
public class OrderExecuteDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
    HyperLinkClickListener {
    /**
     * Used only in wbsBeforeF7Select to log a failed WBS service call before the error notice is
     * shown.
     */
    private static final Log logger = LogFactory.getLog(OrderExecuteDetailRptPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Both order-number text fields route clicks to beforeClick, which opens an order list
        // instead of accepting free typing.
        TextEdit t = this.getControl("order");
        t.addClickListener(this);

        t = this.getControl("orderto");
        t.addClickListener(this);

        BasedataEdit edit = this.getControl("producedept");
        edit.addBeforeF7SelectListener(this);

        edit = this.getControl("transactproduct");
        edit.addBeforeF7SelectListener(this);

        edit = this.getControl("biztype");
        edit.addBeforeF7SelectListener(this);

        // 控制生产组织为有权限的组织机构
        edit = this.getControl("org");
        edit.addBeforeF7SelectListener(this);

        BasedataEdit wbs = this.getControl("wbs");
        // The WBS control is null-checked because getControl can return nothing when the form has
        // no such field; the other controls are assumed present.
        if (wbs != null) {
            wbs.addBeforeF7SelectListener(this);
        }

        // Hyperlink clicks in the report grid reach hyperLinkClick, which opens the clicked order
        // bill.
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Outsourced orders ("om_mftorder") prefix both order captions with the outsourcing word
        // and keep the supplier filter; every other entity gets the production prefix and hides
        // the supplier field.
        if ("om_mftorder".equals(this.getOrderEntity())) {
            TextEdit control = this.getControl("order");
            control.setCaption(new LocaleString(
                String.format(ResManager.loadKDString("委外%s", "OrderExecuteDetailRptPlugin_0",
                    "bd-mpdm-report"), control.getDisplayName().getLocaleValue())));

            control = this.getControl("orderto");
            control.setCaption(new LocaleString(
                String.format(ResManager.loadKDString("委外%s", "OrderExecuteDetailRptPlugin_0",
                    "bd-mpdm-report"), control.getDisplayName().getLocaleValue())));
        } else {
            TextEdit control = this.getControl("order");
            control.setCaption(new LocaleString(
                String.format(ResManager.loadKDString("生产%s", "OrderExecuteDetailRptPlugin_2",
                    "bd-mpdm-report"), control.getDisplayName().getLocaleValue())));

            control = this.getControl("orderto");
            control.setCaption(new LocaleString(
                String.format(ResManager.loadKDString("生产%s", "OrderExecuteDetailRptPlugin_2",
                    "bd-mpdm-report"), control.getDisplayName().getLocaleValue())));
            // Supplier is hidden here only; in the outsourcing branch it keeps whatever visibility
            // the form layout gives it.
            this.getView()
                .setVisible(Boolean.FALSE,
                    new String[] {
                        "supplier"
                    });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults the organization from the app id and this form's entity name, so the
        // org-dependent pickers and verifyQuery's organization check can be satisfied without user
        // input.
        this.getModel().setItemValueByID("org",
            ReportUtils.getDefaultHeadOrg(this.getView().getFormShowParameter().getAppId(),
                this.getModel().getDataEntityType().getName()));

        // Adding zero months leaves the current month, so after setting day 1 the start is the
        // first of this month; opened on the 20th, both start dates become the 1st and both end
        // dates become today.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        this.getModel().setValue("begintime", cal.getTime());
        this.getModel().setValue("endtime", new Date());

        // The planned finish range reuses the same start, which keeps verifyQuery's rule that the
        // earliest finish is not before the earliest start satisfied by default.
        this.getModel().setValue("finishbegin", cal.getTime());
        this.getModel().setValue("finishend", new Date());
        // Runs after the defaults so the grid layout is prepared when the report first opens.
        this.initColumns();
    }

    /**
     * Builds or adjusts the user's saved grid layout for "reportlistap", keyed by form id. With no
     * saved layout, one row is created for each top-level column or group that has a non-blank
     * caption, all with width 50 and default alignment, and saved. Then, if no row is hidden, a
     * fixed set of keys is hidden and saved again. So any time the stored layout has no hidden
     * column, for example after a user unhides everything, these columns are hidden once more.
     */
    protected void initColumns() {
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        List<GridConfigurationRow> gridConfig =
            gridConfigDAO.getGridConfig(this.getView().getFormShowParameter().getFormId(), "reportlistap");
        if (gridConfig.isEmpty()) {
            ReportList re = this.getControl("reportlistap");
            List<AbstractReportColumn> columns = re.getColumns();
            gridConfig = new ArrayList<>(10);
            for (AbstractReportColumn co : columns) {
                // Groups keep no freeze flag of their own and are stored unfrozen; plain columns
                // copy their freeze setting.
                if (co instanceof ReportColumnGroup) {
                    ReportColumnGroup groupCo = (ReportColumnGroup)co;
                    LocaleString header = groupCo.getCaption();
                    // Columns without a caption for the current locale are left out of the layout
                    // entirely.
                    if (StringUtils.isBlank(header.getLocaleValue())) {
                        continue;
                    }
                    GridConfigurationRow gridConfigurationRow = new GridConfigurationRow();
                    gridConfigurationRow.setFieldKey(groupCo.getFieldKey());
                    gridConfigurationRow.setFieldName(header);
                    gridConfigurationRow.setColWidth(50);
                    gridConfigurationRow.setFreeze(false);
                    gridConfigurationRow.setTextAlign("default");
                    gridConfigurationRow.setHide(false);
                    gridConfig.add(gridConfigurationRow);
                } else {
                    // Any top-level column that is not a group is cast to ReportColumn, so the
                    // grid is assumed to hold only these two kinds.
                    ReportColumn rptCo = (ReportColumn)co;
                    LocaleString header = rptCo.getCaption();
                    if (StringUtils.isBlank(header.getLocaleValue())) {
                        continue;
                    }
                    GridConfigurationRow gridConfigurationRow = new GridConfigurationRow();
                    gridConfigurationRow.setFieldKey(rptCo.getFieldKey());
                    gridConfigurationRow.setFieldName(header);
                    gridConfigurationRow.setColWidth(50);
                    gridConfigurationRow.setFreeze(rptCo.isFreeze());
                    gridConfigurationRow.setTextAlign("default");
                    gridConfigurationRow.setHide(false);
                    gridConfig.add(gridConfigurationRow);
                }

            }
            gridConfigDAO.saveGridConfig(this.getView().getFormShowParameter().getFormId(), "reportlistap", gridConfig);
        }

        // The flag marks that the layout already has at least one hidden row, which is taken as a
        // layout the user has already shaped.
        boolean flag = false;
        for (GridConfigurationRow row : gridConfig) {
            if (row.isHide()) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            // Keys matched here are field keys of layout rows; since only top-level columns and
            // groups get rows, a key names either a top-level column or a whole group such as
            // "entryfieldgroupap4".
            Set<String> set = new HashSet<String>() {
                {
                    add("length");
                    add("width");
                    add("e_customer");
                    add("e_customername");
                    add("e_address");
                    add("e_receiveaddress");
                    add("e_deliverydate");
                    add("e_orderremark");
                    add("e_saleremark");
                    add("entryfieldgroupap4");
                }
            };
            for (GridConfigurationRow row : gridConfig) {
                if (set.contains(row.getFieldKey())) {
                    row.setHide(true);
                }
            }
            // Saves again so the hidden defaults persist; on the next open a hidden row exists and
            // this block is skipped.
            gridConfigDAO.saveGridConfig(this.getView().getFormShowParameter().getFormId(), "reportlistap", gridConfig);
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        // Only the two order-number fields open the order list; other clickable controls pass
        // through untouched.
        if ("order".equals(fieldKey) || "orderto".equals(fieldKey)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            // The list is filtered by organization, so without one the click is cancelled and the
            // user is told to fill the organization first.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先录入“生产组织”。", "OrderExecuteDetailRptPlugin_4", "bd-mpdm-report"));
                return;
            }

            ListShowParameter listShowParameter =
                ShowFormHelper.createShowListForm(this.getOrderEntity(), false);
            // The field key becomes the callback action id, which lets closedCallBack write the
            // chosen bill number back into the same field that was clicked.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));

            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // Only orders with bill status "C" from the chosen organization are listed.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("org", "=", org.getPkValue()));

            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return means the list closed without a selection, so the field keeps its old
        // value.
        if (returnData == null) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection)returnData;
        // 这里只能选择一个
        this.getModel().setValue(actionId, list.get(0).getBillNo());
    }

    /**
     * Hands the order entity to the report query under the custom key "order", so the data side
     * reads the same production or outsourced entity that the form shows.
     */
    public void beforeQuery(ReportQueryParam queryParam) {
        queryParam.getCustomParam()
            .put("order", this.getOrderEntity());
    }

    /**
     * Returning false stops the query; the checks are in verifyQueryImp.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return this.verifyQueryImp(queryParam);
    }

    /**
     * Collects every problem into one buffer before deciding, so all missing filters are reported
     * together in a single message. For example, a missing organization and a missing bill status
     * give two sentences in one dialog, and the query returns false.
     */
    private boolean verifyQueryImp(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        StringBuilder sb = new StringBuilder();
        if (filter.getValue("org") == null) {
            sb.append(ResManager.loadKDString("“生产组织”不能为空。", "OrderExecuteDetailRptPlugin_5", "bd-mpdm-report"));
        }
        // The flag skips the finish-date comparison when either start date is missing, since
        // before() needs both dates.
        boolean flag = true;
        if (filter.getValue("begintime") == null || filter.getValue("endtime") == null) {
            sb.append(ResManager.loadKDString("“计划开工日期”不能为空。", "OrderExecuteDetailRptPlugin_6", "bd-mpdm-report"));
            flag = false;
        }
        if (flag) {
            Date begintime = filter.getDate("begintime");
            Date endtime = filter.getDate("endtime");

            // The finish range is optional; only the bounds actually given are compared against
            // the matching start bounds.
            if (filter.getValue("finishbegin") != null || filter.getValue("finishend") != null) {
                Date finishbegin = filter.getDate("finishbegin");
                Date finishend = filter.getDate("finishend");
                // Example: start from the 1st with earliest finish on the 28th of the previous
                // month adds an error; an earliest finish equal to the start passes because
                // before() is strict.
                if (finishbegin != null && finishbegin.before(begintime)) {
                    sb.append(ResManager.loadKDString("最早计划完工日期应晚于等于最早计划开工日期。",
                        "OrderExecuteDetailRptPlugin_7", "bd-mpdm-report"));
                }
                // The latest finish is checked against the latest start in the same way; finishing
                // on the same day as the latest start is allowed.
                if (finishend != null && finishend.before(endtime)) {
                    sb.append(ResManager.loadKDString("最晚计划完工日期应晚于等于最晚计划开工日期。",
                        "OrderExecuteDetailRptPlugin_8", "bd-mpdm-report"));
                }
            }
        }
        // Each status filter must hold some value; null counts as missing.
        if (filter.getValue("billstatus") == null) {
            sb.append(ResManager.loadKDString("“单据状态”不能为空。", "OrderExecuteDetailRptPlugin_9", "bd-mpdm-report"));
        }
        if (filter.getValue("bizstatus") == null) {
            sb.append(ResManager.loadKDString("“业务状态”不能为空。", "OrderExecuteDetailRptPlugin_10", "bd-mpdm-report"));
        }
        if (filter.getValue("planstatus") == null) {
            sb.append(ResManager.loadKDString("“计划状态”不能为空。", "OrderExecuteDetailRptPlugin_11", "bd-mpdm-report"));
        }
        if (filter.getValue("taskstatus") == null) {
            sb.append(ResManager.loadKDString("“任务状态”不能为空。", "OrderExecuteDetailRptPlugin_12", "bd-mpdm-report"));
        }
        if (filter.getValue("inwarehousestatus") == null) {
            sb.append(ResManager.loadKDString("入库状态不能为空。", "OrderExecuteDetailRptPlugin_13", "bd-mpdm-report"));
        }
        if (filter.getValue("pickstatus") == null) {
            sb.append(ResManager.loadKDString("“领料状态”不能为空。", "OrderExecuteDetailRptPlugin_14", "bd-mpdm-report"));
        }

        // Any text in the buffer means at least one check failed.
        if (sb.length() != 0) {
            this.getView()
                .showMessage(ResManager.loadKDString("请填写完整的查询条件。", "OrderExecuteDetailRptPlugin_15", "bd-mpdm-report"),
                    sb.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Only the order-number column is a link; its cell holds the bill number, not the primary
        // key.
        if ("e_order".equals(e.getFieldName())) {
            Map<String, Object> para = new HashMap<>();
            para.put("formId", this.getOrderEntity());

            // Looks up the id by bill number in the current order entity, because the form opens
            // by pkId.
            DynamicObject obj = QueryServiceHelper.queryOne(this.getOrderEntity(), "id", new QFilter[] {
                new QFilter("billno", "=", e.getRowData()
                    .get(e.getFieldName()))
            });
            // No match means the order has gone since the report ran, so the user is asked to
            // query again.
            if (obj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("工单数据已被删除，请重新查询。",
                    "OrderExecuteDetailRptPlugin_16", "bd-mpdm-report"));
                return;
            }
            para.put("pkId", obj.getString("id"));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            // The order opens in a new main tab, leaving the report page in place.
            showParameter.getOpenStyle()
                .setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    // F7选择前按字段设置过滤条件
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty()
            .getName();
        // The organization picker needs no prior selection; every other picker depends on the
        // chosen organization.
        if ("org".equals(propertyName)) {
            long userID = RequestContext.get()
                .getCurrUserId();
            String appId = this.getView().getFormShowParameter()
                .getAppId();
            // Reads which organizations the user holds the given permission item on, for this app
            // and this report entity.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId,
                this.getModel().getDataEntityType()
                    .getName(),
                "47150e89000000ac");
            // With permission on all organizations the list is left unfiltered; otherwise only
            // permitted ids are listed and "isIncludeAllSub" is passed to the list.
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();

                listShowParameter.getListFilterParameter()
                    .getQFilters()
                    .add(new QFilter("id", "in", result.getHasPermOrgs()));
                listShowParameter.setCustomParam("isIncludeAllSub", true);
            }
        } else {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先录入“生产组织”。", "OrderExecuteDetailRptPlugin_4", "bd-mpdm-report"));
                return;
            }
            // The primary key is cast to Long, so organization keys are expected to be long
            // values.
            Long orgId = (Long)org.getPkValue();
            if ("producedept".equals(propertyName)) {
                beforeProduceDeptSelected(evt, orgId);
            } else if ("transactproduct".equals(propertyName)) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();

                // Turns off F7 click-by-filter before adding the filters below.
                listShowParameter.setF7ClickByFilter(false);

                // Transaction products are narrowed by domain: '5' for outsourced orders, '3' for
                // any other order entity.
                if ("om_mftorder".equals(this.getOrderEntity())) {
                    listShowParameter.getListFilterParameter()
                        .getQFilters()
                        .add(new QFilter("transactproduct.domain", "=", Character.valueOf('5')));
                } else {
                    listShowParameter.getListFilterParameter()
                        .getQFilters()
                        .add(new QFilter("transactproduct.domain", "=", Character.valueOf('3')));
                }

                // When business types are already chosen, products are further limited to those
                // transaction types; propertyChanged fills business type from chosen products, so
                // the two filters stay consistent.
                if (this.getModel().getValue("biztype") != null
                    && ((DynamicObjectCollection)this.getModel().getValue("biztype")).size() != 0) {
                    DynamicObjectCollection col = (DynamicObjectCollection)this.getModel().getValue("biztype");
                    Set<Object> idSet = new HashSet<>(col.size());
                    col.forEach(obj -> {
                        // "fbasedataid_id" reads the referenced record's id from each row of the
                        // multi-select business type field.
                        idSet.add(obj.getLong("fbasedataid_id"));
                    });
                    listShowParameter.getListFilterParameter()
                        .getQFilters()
                        .add(new QFilter("transactiontype.id", "in", idSet));
                }
            } else if ("biztype".equals(propertyName)) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();

                // Business types use the same domain split as transaction products: '5' for
                // outsourced orders, '3' otherwise.
                if ("om_mftorder".equals(this.getOrderEntity())) {
                    listShowParameter.getListFilterParameter()
                        .getQFilters()
                        .add(new QFilter("domain", "=", Character.valueOf('5')));
                } else {
                    listShowParameter.getListFilterParameter()
                        .getQFilters()
                        .add(new QFilter("domain", "=", Character.valueOf('3')));
                }
            } else if ("wbs".equals(propertyName)) { // wbs 过滤
                this.wbsBeforeF7Select(evt);
            }
        }
    }

    /**
     * Limits the WBS picker to WBS records of the chosen projects, fetched from the "bd" business
     * service "BdWbsService". With no project chosen the set is empty and no filter is added, so
     * the list is unrestricted. On service failure or an exception an error is shown, and the
     * filter is still applied with the ids gathered so far, possibly none.
     */
    private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObjectCollection headProject = (DynamicObjectCollection)this.getModel().getValue("bdproject");
        Set<Long> projectSet = new HashSet<>();
        // Gathers the id of each project chosen in the multi-select "bdproject" field.
        headProject.forEach(x -> {
            projectSet.add((Long)x.get("fbasedataid.id"));
        });

        if (projectSet.size() > 0) {
            ArrayList<Long> idList = new ArrayList<>();
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("bd", "bd",
                    "BdWbsService", "queryBdWbsForProject", new Object[] {
                        projectSet, null, null, null, null
                    });

                Boolean isSuccess = (Boolean)resultMap.get("success");
                if (isSuccess) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>)resultMap.get("data");
                    for (Map<String, Object> stringObjectMap : dataList) {
                        // Entries without a "wbsId" are skipped; ids are parsed from their string
                        // form so the map may hold any numeric type.
                        if (stringObjectMap.get("wbsId") != null) {
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                } else {
                    this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            } catch (Exception exception) {
                logger.error("WBS service call failed", exception);
                this.getView().showErrorNotification(
                    ResManager.loadKDString("查询WBS失败。", "OrderExecuteDetailRptPlugin_19", "bd-mpdm-report"));
            }

            QFilter qFilter = new QFilter("id", "in", idList);
            // setFilter replaces the list's main filter rather than adding to the QFilter list, as
            // the other pickers do.
            showParameter.getListFilterParameter()
                .setFilter(qFilter);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The title is chosen by the app the report opens from, while the entity used elsewhere
        // comes from the "order" custom parameter; "om" gives the outsourcing title, any other app
        // the production one.
        String appId = e.getFormShowParameter()
            .getAppId();
        // 根据应用修改标题
        if ("om".equals(appId)) {
            e.getFormShowParameter()
                .setCaption(ResManager.loadKDString("委外工单执行明细表", "OrderExecuteDetailRptPlugin_17", "bd-mpdm-report"));
        } else {
            e.getFormShowParameter()
                .setCaption(ResManager.loadKDString("生产工单执行明细表", "OrderExecuteDetailRptPlugin_18", "bd-mpdm-report"));
        }
    }

    /**
     * Department filtering is delegated to PropOrderExecuteDetailRptPlugin with the chosen
     * organization id.
     */
    private void beforeProduceDeptSelected(BeforeF7SelectEvent evt, Long orgId) {
        PropOrderExecuteDetailRptPlugin.beforeProduceDeptSelected(evt, orgId);
    }

    /**
     * The "order" custom parameter names the order entity; absent, it falls back to the production
     * order entity "pom_mftorder".
     */
    private String getOrderEntity() {
        Map<String, Object> customParams = this.getView().getFormShowParameter()
            .getCustomParams();
        if (customParams.get("order") != null) {
            return customParams.get("order")
                .toString();
        }
        return "pom_mftorder";
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        ReportList li = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = li.getColumns();
        Set<String> set = new HashSet<>(columns.size());
        for (AbstractReportColumn co : columns) {
            if (co instanceof ReportColumnGroup) {
                ReportColumnGroup groupCo = (ReportColumnGroup)co;
                for (AbstractReportColumn childCo : groupCo.getChildren()) {
                    if (childCo instanceof ReportColumn) {
                        ReportColumn rptCo = (ReportColumn)childCo;
                        String refBasedataProp = rptCo.getRefBasedataProp();

                        if (refBasedataProp == null) {
                            set.add(rptCo.getFieldKey());
                        }
                    }
                }
            } else {
                ReportColumn rptCo = (ReportColumn)co;
                String refBasedataProp = rptCo.getRefBasedataProp();

                if (refBasedataProp == null) {
                    set.add(rptCo.getFieldKey());
                }
            }

        }

        // Columns the grid reports but that are not in the collected set keep their existing sort
        // setting.
        for (SortAndFilterEvent sort : allColumns) {
            if (set.contains(sort.getColumnName())) {
                sort.setSort(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty()
            .getName();
        // Choosing transaction products fills business type with the distinct transaction types of
        // those products, replacing any previous business type choice; an emptied selection leaves
        // business type as it is.
        if ("transactproduct".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection)changedata.getNewValue();
                if (col == null || col.size() == 0) {
                    continue;
                }
                Set<Object> idSet = new HashSet<>(col.size());
                col.forEach(obj -> {
                    idSet.add(obj.get("fbasedataid.transactiontype"));
                });
                // The set's members are turned into a collection of basedata objects, the form
                // setValue takes for the multi-select business type field.
                DynamicObjectCollection co = new DynamicObjectCollection();
                idSet.forEach(o -> {
                    co.add((DynamicObject)o);
                });
                this.getModel().setValue("biztype", co);
            }
        } else if ("material".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection)changedata.getNewValue();
                // "materialto" only makes sense as the end of a single-material range: with zero
                // or one material it is enabled; with two or more it is disabled and cleared.
                if (col == null || col.size() <= 1) {
                    this.getView()
                        .setEnable(Boolean.TRUE, new String[] {
                            "materialto"
                        });
                } else {
                    this.getView()
                        .setEnable(Boolean.FALSE, new String[] {
                            "materialto"
                        });
                    this.getModel()
                        .setValue("materialto", null);
                }
            }
        } else if ("bdproject".equals(propertyName)) {
            // 项目变更后清空 wbs
            getModel().setValue("wbs", null);
        } else if ("wbs".equals(propertyName)) {
            // Choosing WBS fills the project field with the projects of those WBS records; entries
            // without a project are skipped and an empty WBS selection leaves projects alone.
            DynamicObjectCollection headWbs = (DynamicObjectCollection)this.getModel().getValue("wbs");
            if (headWbs.size() > 0) {
                DynamicObjectCollection projects = new DynamicObjectCollection();
                // 获取wbs所属项目
                headWbs.stream()
                    .filter(x -> x.get("fbasedataid.project") != null)
                    .forEach(x -> {
                        projects.add(x.getDynamicObject("fbasedataid.project"));
                    });

                // Setting projects between beginInit and endInit is meant to keep the
                // project-change branch above from running and clearing the WBS just chosen;
                // updateView then refreshes the project field on screen.
                this.getModel().beginInit();
                this.getModel().setValue("bdproject", projects);
                this.getModel().endInit();
                this.getView().updateView("bdproject");
            }
        }
    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("e_finishrate");
        cellStyleRule.setForeColor("#FD6C6A");
        cellStyleRule.setDegree(100);
        cellStyleRule.setCondition("e_finishrate < 100");
        cellStyleRules.add(cellStyleRule);

        CellStyleRule cellStyleRule1 = new CellStyleRule();
        cellStyleRule1.setFieldKey("e_conversionrate");
        cellStyleRule1.setForeColor("#FD6C6A");
        cellStyleRule1.setDegree(100);
        cellStyleRule1.setCondition("e_conversionrate < 100");
        cellStyleRules.add(cellStyleRule1);

        CellStyleRule cellStyleRule2 = new CellStyleRule();
        cellStyleRule2.setFieldKey("e_starterrortime");
        cellStyleRule2.setForeColor("#FD6C6A");
        cellStyleRule2.setDegree(100);
        cellStyleRule2.setCondition("e_starterrortime > 0");
        cellStyleRules.add(cellStyleRule2);

        CellStyleRule cellStyleRule3 = new CellStyleRule();
        cellStyleRule3.setFieldKey("e_finisherrortime");
        cellStyleRule3.setForeColor("#FD6C6A");
        cellStyleRule3.setDegree(100);
        cellStyleRule3.setCondition("e_finisherrortime > 0");
        cellStyleRules.add(cellStyleRule3);
    }

}
