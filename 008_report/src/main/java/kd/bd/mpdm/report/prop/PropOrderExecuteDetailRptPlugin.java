/*
 * Drives a report form that lists execution details of production orders: it fills in default
 * filter values when the form is created, prepares a saved column layout for the result grid, and
 * validates the filter before each query runs. The production organization is the shared gate. The
 * order, department, transaction-product and business-type pickers refuse to open until it is set,
 * and most of them filter their lists by its id. A picked order number comes back through the
 * close callback, keyed by the field that opened the picker. A hyperlink on an order number in the
 * grid opens that order in a new tab, while cell colours and column sorting are set by threshold
 * and key rules.
 */
package kd.bd.mpdm.report.prop;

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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.userconfig.GridConfigDAO;

/**
 * Acts as the click listener for the two order text fields, the before-F7 listener for four
 * reference fields and the hyperlink listener for the result grid; registerListener wires up all
 * three roles.
 */
public class PropOrderExecuteDetailRptPlugin extends AbstractReportFormPlugin
        implements BeforeF7SelectListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Clicks on either order field go to beforeClick, which tells them apart by control key
        // and then uses that key as the callback action id.
        TextEdit t = (TextEdit) this.getControl("order");
        t.addClickListener(this);
        t = (TextEdit) this.getControl("orderto");
        t.addClickListener(this);

        // Each of these four reference fields sends its picker through beforeF7Select, which
        // branches on the property name.
        BasedataEdit edit = (BasedataEdit) this.getControl("producedept");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getControl("transactproduct");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getControl("biztype");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getControl("org");
        edit.addBeforeF7SelectListener(this);

        // Hyperlink clicks in the result grid go to hyperLinkClick, which acts on the order-number
        // column and ignores the rest.
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets the default production organization through the shared report helper, passing the
        // app id and this form's entity name.
        getModel().setItemValueByID("org", ReportUtils.getDefaultHeadOrg(getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName()));
        // The calendar starts at the current moment and is moved to day 1 of this month, so both
        // date ranges run from the first of the month to now; opened on the 17th, begintime and
        // finishbegin are the 1st and endtime and finishend are the 17th.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 0);
        cal.set(Calendar.DATE, 1);
        getModel().setValue("begintime", cal.getTime());
        getModel().setValue("endtime", new Date());
        // Giving the finish range the same bounds as the start range lets the defaults pass
        // verifyQueryImp's check that no finish bound is earlier than its matching start bound.
        getModel().setValue("finishbegin", cal.getTime());
        getModel().setValue("finishend", new Date());
        // The layout is prepared each time new data is created; initColumns skips the build step
        // when a layout is already saved.
        initColumns();
    }

    /**
     * Makes sure the result grid has a saved column layout for this form id. When none is stored,
     * it builds one from the grid's designed columns and saves it. When the layout has no hidden
     * column, it hides a fixed set of field keys and saves again.
     */
    protected void initColumns() {
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        List<GridConfigurationRow> gridConfig = gridConfigDAO
                .getGridConfig(this.getView().getFormShowParameter().getFormId(), "reportlistap");
        // An empty list means no layout is stored yet for this form and grid.
        if (gridConfig.isEmpty()) {
            ReportList re = (ReportList) this.getControl("reportlistap");
            List<AbstractReportColumn> columns = re.getColumns();
            gridConfig = new ArrayList<>(10);
            for (AbstractReportColumn co : columns) {
                // Column groups and plain columns produce the same row, except that a group's
                // freeze flag is always false while a plain column keeps its designed freeze
                // setting.
                if (co instanceof ReportColumnGroup) {
                    ReportColumnGroup groupCo = (ReportColumnGroup) co;
                    LocaleString header = groupCo.getCaption();
                    // A column whose caption is blank in the current locale is left out of the
                    // saved layout.
                    if (!StringUtils.isBlank(header.getLocaleValue())) {
                        GridConfigurationRow gridConfigurationRow = new GridConfigurationRow();
                        gridConfigurationRow.setFieldKey(groupCo.getFieldKey());
                        gridConfigurationRow.setFieldName(header);
                        // Every built column starts 50 wide, with default alignment, and visible.
                        gridConfigurationRow.setColWidth(50);
                        gridConfigurationRow.setFreeze(false);
                        gridConfigurationRow.setTextAlign("default");
                        gridConfigurationRow.setHide(false);
                        gridConfig.add(gridConfigurationRow);
                    }
                } else {
                    ReportColumn rptCo = (ReportColumn) co;
                    LocaleString header = rptCo.getCaption();
                    if (!StringUtils.isBlank(header.getLocaleValue())) {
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
            }
            // Once this is saved, later calls find the layout and skip the build.
            gridConfigDAO
                    .saveGridConfig(getView().getFormShowParameter().getFormId(), "reportlistap", gridConfig);
        }
        // flag records whether any row is already hidden; one hidden row is enough to skip the
        // default hiding below, so a layout that already hides something stays as it is.
        boolean flag = false;
        for (GridConfigurationRow row : gridConfig) {
            if (row.isHide()) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            // Double-brace initialization creates an anonymous HashSet subclass that holds the
            // keys hidden by default.
            Set<String> set = new HashSet<String>() {
                {
                    add("e_receiveaddress");
                    add("e_deliverydate");
                    add("e_orderremark");
                    add("entryfieldgroupap4");
                }
            };
            // Only rows whose key is in the set are hidden, and a key missing from the layout
            // changes nothing. If no key matches, the unchanged layout is saved anyway and the
            // check runs again on the next creation.
            for (GridConfigurationRow row : gridConfig) {
                if (set.contains(row.getFieldKey())) {
                    row.setHide(true);
                }
            }
            gridConfigDAO
                    .saveGridConfig(getView().getFormShowParameter().getFormId(), "reportlistap", gridConfig);
        }
    }

    /**
     * For either order field, opens the prop_mftorder list filtered to the chosen organization.
     * When no organization is set, it cancels the click and shows a tip instead.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if ("order".equals(fieldKey) || "orderto".equals(fieldKey)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                // Cancelling the click keeps the picker closed, so it never opens without an
                // organization to filter by.
                evt.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("请先录入“生产组织”。", "PropOrderExecuteDetailRptPlugin_4",
                                "bd-mpdm-report", new Object[0]));
                return;
            }
            ListShowParameter listShowParameter =
                    ShowFormHelper.createShowListForm("prop_mftorder", false);
            // The field key becomes the callback action id, and closedCallBack writes into the
            // model field of that name, so order and orderto each receive their own pick.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // Both conditions apply together: the list shows only bills with billstatus C that
            // belong to the selected organization.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("org", "=", org.getPkValue()));
            getView().showForm(listShowParameter);
        }
    }

    /**
     * Closing the picker without a selection gives null return data and leaves the field
     * unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        // Only the first selected row is read, so a multi-row selection keeps just the first bill
        // number.
        getModel().setValue(actionId, list.get(0).getBillNo());
    }

    /**
     * Returning false stops the query; the checks themselves are in verifyQueryImp.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verifyQueryImp(queryParam);
    }

    /**
     * Collects one message for every missing or inconsistent filter value rather than stopping at
     * the first. When any were collected it shows them together in one dialog and returns false;
     * otherwise it returns true.
     */
    private boolean verifyQueryImp(ReportQueryParam queryParam) {
        // 获取过滤条件信息
        FilterInfo filter = queryParam.getFilter();
        StringBuilder sb = new StringBuilder();
        if (filter.getValue("org") == null) {
            sb.append(ResManager.loadKDString("“生产组织”不能为空。", "PropOrderExecuteDetailRptPlugin_5",
                    "bd-mpdm-report", new Object[0]));
        }
        // flag guards the date comparisons, which run only when both start dates are present,
        // because Date.before throws on a null argument.
        boolean flag = true;
        if (filter.getValue("begintime") == null || filter.getValue("endtime") == null) {
            sb.append(ResManager.loadKDString("“计划开工日期”不能为空。", "PropOrderExecuteDetailRptPlugin_6",
                    "bd-mpdm-report", new Object[0]));
            flag = false;
        }
        if (flag) {
            Date begintime = filter.getDate("begintime");
            Date endtime = filter.getDate("endtime");
            // Each finish bound is checked against its matching start bound and may be empty on
            // its own. For example, begintime on the 1st with finishbegin on the last day of the
            // previous month adds the first message, while an empty finishend skips the second
            // check.
            if (filter.getValue("finishbegin") != null || filter.getValue("finishend") != null) {
                Date finishbegin = filter.getDate("finishbegin");
                Date finishend = filter.getDate("finishend");
                if (finishbegin != null && finishbegin.before(begintime)) {
                    sb.append(ResManager.loadKDString("最早计划完工日期须晚于等于最早计划开工日期。",
                            "PropOrderExecuteDetailRptPlugin_7", "bd-mpdm-report", new Object[0]));
                }
                if (finishend != null && finishend.before(endtime)) {
                    sb.append(ResManager.loadKDString("最晚计划完工日期须晚于等于最晚计划开工日期。",
                            "PropOrderExecuteDetailRptPlugin_8", "bd-mpdm-report", new Object[0]));
                }
            }
        }
        // Each of the six status filters is required, and every missing one adds its own message.
        if (filter.getValue("billstatus") == null) {
            sb.append(ResManager.loadKDString("“单据状态”不能为空。", "PropOrderExecuteDetailRptPlugin_9",
                    "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("bizstatus") == null) {
            sb.append(ResManager.loadKDString("“业务状态”不能为空。", "PropOrderExecuteDetailRptPlugin_10",
                    "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("planstatus") == null) {
            sb.append(ResManager.loadKDString("“计划状态”不能为空。", "PropOrderExecuteDetailRptPlugin_11",
                    "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("taskstatus") == null) {
            sb.append(ResManager.loadKDString("“任务状态”不能为空。", "PropOrderExecuteDetailRptPlugin_12",
                    "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("inwarehousestatus") == null) {
            sb.append(ResManager.loadKDString("入库状态不能为空。", "PropOrderExecuteDetailRptPlugin_13",
                    "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("pickstatus") == null) {
            sb.append(ResManager.loadKDString("“领料状态”不能为空。", "PropOrderExecuteDetailRptPlugin_14",
                    "bd-mpdm-report", new Object[0]));
        }
        // The collected messages become the detail text of a single dialog whose title asks the
        // user to complete the query conditions.
        if (sb.length() != 0) {
            getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。",
                    "PropOrderExecuteDetailRptPlugin_15", "bd-mpdm-report", new Object[0]), sb.toString(),
                    MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Looks up the order id by the bill number shown in the clicked cell and opens that record's
     * form in a new main tab. When the lookup finds nothing, a tip says the order data was deleted
     * and asks the user to query again.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if ("e_order".equals(e.getFieldName())) {
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "prop_mftorder");
            // The lookup key is the bill number displayed in the clicked cell of the report row.
            DynamicObject obj = QueryServiceHelper.queryOne("prop_mftorder", "id", new QFilter[] {
                    new QFilter("billno", "=", e.getRowData().get(e.getFieldName())) });
            if (obj == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("工单数据已被删除，请重新查询。",
                                "PropOrderExecuteDetailRptPlugin_16", "bd-mpdm-report", new Object[0]));
                return;
            }
            // formId and pkId in the map tell createFormShowParameter which form to open and which
            // record to load.
            para.put("pkId", obj.getString("id"));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Narrows each reference picker before it opens. The organization picker is limited by the
     * user's permissions, and every other picker first requires an organization and then applies
     * rules for its own field.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        if ("org".equals(fieldName)) {
            long userID = RequestContext.get().getCurrUserId();
            String appId = getView().getFormShowParameter().getAppId();
            String entityNum = getModel().getDataEntityType().getName();
            // Asks the permission service for the organizations the current user may access, for
            // this app id and entity name together with the fixed codes shown.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, "04",
                    appId, entityNum, "47150e89000000ac");
            // When the user has rights to every organization, no filter is added. Otherwise the
            // list is limited to the permitted ids, and the isIncludeAllSub custom parameter is
            // set on the picker.
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", result.getHasPermOrgs()));
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        } else {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                evt.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("请先录入“生产组织”。", "PropOrderExecuteDetailRptPlugin_4",
                                "bd-mpdm-report", new Object[0]));
                return;
            }
            // The cast requires the organization's primary key to be a Long.
            Long orgId = (Long) org.getPkValue();
            if ("producedept".equals(fieldName)) {
                beforeProduceDeptSelected(evt, orgId);
            } else if ("transactproduct".equals(fieldName)) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.setF7ClickByFilter(false);
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("transactiontype.transactproduct.domain", "=", '9'));
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("transactproduct.createorg", "=", orgId));
                // When business types are already chosen, products are further limited to those
                // types. Otherwise they are limited to every business type with domain '9', and
                // when no such type exists no type filter is added.
                if (getModel().getValue("biztype") != null && ((DynamicObjectCollection) getModel()
                        .getValue("biztype")).size() != 0) {
                    DynamicObjectCollection col = (DynamicObjectCollection) getModel().getValue("biztype");
                    Set<Object> idSet = new HashSet<>(col.size());
                    // Business type ids come from each multi-select row's fbasedataid_id field.
                    col.forEach(obj -> idSet.add(obj.getLong("fbasedataid_id")));
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("transactiontype.id", "in", idSet));
                } else {
                    QFilter biztypeqf = new QFilter("domain", "=", '9');
                    DynamicObjectCollection query =
                            QueryServiceHelper.query("bd_biztype", "id", biztypeqf.toArray());
                    Set<Object> idSet = new HashSet<>(query.size());
                    query.forEach(obj -> idSet.add(obj.getLong("id")));
                    if (!idSet.isEmpty()) {
                        listShowParameter.getListFilterParameter().getQFilters()
                                .add(new QFilter("transactiontype.id", "in", idSet));
                    }
                }
            } else if ("biztype".equals(fieldName)) {
                // The business-type picker is limited to domain '9', the same domain used above
                // for business types when no type is chosen for the product filter.
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("domain", "=", '9'));
            }
        }
    }

    /**
     * Limits the department picker to workshops. Workshop setup records visible to the
     * organization, with status C and enabled, supply the workshop organization ids. When there
     * are none, the organizations that getAllToOrg returns for this organization are used, and
     * when that list is also empty no filter is added.
     */
    public static void beforeProduceDeptSelected(BeforeF7SelectEvent evt, Long orgId) {
        // 优先取车间档案车间，如果没有取车间组织车间
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObjectCollection col = QueryServiceHelper.query("mpdm_workshopsetup", "workshoporg",
                new QFilter[] { qFilter });
        if (!col.isEmpty()) {
            Set<Long> idSet = new HashSet<>(col.size());
            // workshoporg is read as a string and parsed by Long.valueOf, so each value must be a
            // numeric id.
            col.forEach(o -> idSet.add(Long.valueOf(o.getString("workshoporg"))));
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", idSet));
        } else {
            List<Long> toOrg =
                    OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
            if (!toOrg.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", toOrg));
            }
        }
    }

    /**
     * Keeps dependent filter fields in step: choosing transaction products fills the business-type
     * field from their transaction types, and choosing several materials disables the materialto
     * field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("transactproduct".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
                // An empty or cleared product selection leaves the business types as they are.
                if (col != null && col.size() != 0) {
                    Set<Object> idSet = new HashSet<>(col.size());
                    // Each selected product adds its transaction type to the set, and the
                    // collection built from it replaces the whole business-type value.
                    col.forEach(obj -> idSet.add(obj.get("fbasedataid.transactiontype")));
                    DynamicObjectCollection co = new DynamicObjectCollection();
                    idSet.forEach(o -> co.add((DynamicObject) o));
                    getModel().setValue("biztype", co);
                }
            }
        } else if ("material".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
                // Two or more materials disable and clear materialto; zero or one re-enables it
                // and keeps its current value.
                if (col != null && col.size() > 1) {
                    this.getView().setEnable(Boolean.FALSE, "materialto");
                    this.getModel().setValue("materialto", null);
                } else {
                    this.getView().setEnable(Boolean.TRUE, "materialto");
                }
            }
        }
    }

    /**
     * Adds four rules that colour a cell's text red when that cell's own condition holds; every
     * rule uses the same colour and degree 100.
     */
    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        CellStyleRule cellStyleRule = new CellStyleRule();
        // RGB red is #FD6C6A
        // 完工入库比率小于100，字段变为红色
        cellStyleRule.setFieldKey("e_finishrate");
        cellStyleRule.setForeColor("#FD6C6A");
        cellStyleRule.setDegree(100);
        // Conditions are written over the row's field keys; for example, an e_finishrate of 95
        // turns red, while 100 keeps the default colour.
        cellStyleRule.setCondition("e_finishrate < 100");
        cellStyleRules.add(cellStyleRule);
        // 转换率小于100，字段变为红色
        CellStyleRule cellStyleRule1 = new CellStyleRule();
        cellStyleRule1.setFieldKey("e_conversionrate");
        cellStyleRule1.setForeColor("#FD6C6A");
        cellStyleRule1.setDegree(100);
        cellStyleRule1.setCondition("e_conversionrate < 100");
        cellStyleRules.add(cellStyleRule1);
        // 总开工超期时长大于0，字段变为红色
        CellStyleRule cellStyleRule2 = new CellStyleRule();
        cellStyleRule2.setFieldKey("e_starterrortime");
        cellStyleRule2.setForeColor("#FD6C6A");
        cellStyleRule2.setDegree(100);
        cellStyleRule2.setCondition("e_starterrortime > 0");
        cellStyleRules.add(cellStyleRule2);
        // 总完工超期时长大于0，字段变为红色
        CellStyleRule cellStyleRule3 = new CellStyleRule();
        cellStyleRule3.setFieldKey("e_finisherrortime");
        cellStyleRule3.setForeColor("#FD6C6A");
        cellStyleRule3.setDegree(100);
        cellStyleRule3.setCondition("e_finisherrortime > 0");
        cellStyleRules.add(cellStyleRule3);
    }

    /**
     * The base class sets up the columns first. This override then turns on sorting and filtering
     * for every column not named by getHideFields, and leaves the listed columns as the base class
     * set them.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        Set<String> hideFields = getHideFields();
        // 没有隐藏的字段都可以筛选和排序
        for (SortAndFilterEvent sort : allColumns) {
            if (!hideFields.contains(sort.getColumnName())) {
                sort.setSort(true);
                sort.setFilter(true);
            }
        }
    }

    /**
     * Builds a new set on each call, holding the eleven column keys that setSortAndFilter leaves
     * out of sorting and filtering; these keys are separate from the ones initColumns hides.
     */
    public Set<String> getHideFields() {
        Set<String> hideSet = new HashSet<>(16);
        hideSet.add("e_transactproduct");
        hideSet.add("e_org");
        hideSet.add("e_biztype");
        hideSet.add("e_material");
        hideSet.add("e_producedept");
        hideSet.add("e_unit");
        hideSet.add("e_baseunit");
        hideSet.add("e_auxptyunit");
        hideSet.add("e_creator");
        hideSet.add("e_modifier");
        hideSet.add("e_auditor");
        return hideSet;
    }
}
