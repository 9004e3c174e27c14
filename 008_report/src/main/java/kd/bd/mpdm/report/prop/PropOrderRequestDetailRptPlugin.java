/*
 * Drives the filter panel and display of a report over production orders. It fills a default
 * organization and current-month date ranges on new data, limits the organization and order
 * pickers, and validates the filter before a query runs. Clicking an order field opens an order
 * list filtered to the chosen organization. The close callback writes the picked bill numbers back
 * joined by ";", and propertyChanged then enables the matching "to" field only while at most one
 * value is chosen. An organization must be set before the order pickers can open, and verifyQuery
 * rejects queries missing any required status or with inverted date bounds.
 */
package kd.bd.mpdm.report.prop;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bd.mpdm.common.propmft.consts.RequestReportConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * Acts both as the report form plugin and as the F7 select listener that it registers on the
 * organization field.
 */
public class PropOrderRequestDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners on the two order text fields route their clicks to beforeClick, which
        // opens a list picker for these fields.
        TextEdit textEditFrom = this.getControl("head_orderfrom");
        textEditFrom.addClickListener(this);
        TextEdit textEditTo = this.getControl("head_orderto");
        textEditTo.addClickListener(this);

        // 生产组织
        BasedataEdit basedataEdit = this.getControl("head_org");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 新增后带出默认生产组织。
     **/
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The default organization is looked up by the app id and this form's entity name, the
        // same pair beforeF7Select uses for its permission check.
        this.getModel()
                .setItemValueByID("head_org", ReportUtils.getDefaultHeadOrg(this.getView().getFormShowParameter().getAppId(),this.getModel().getDataEntityType().getName()));

        // Runs after the organization is set, so a new report starts with both date ranges
        // covering the current month.
        initDate();
    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        super.setCellStyleRules(cellStyleRules);

        // 可为负数的行，这些字段需标红
        for (String needModifyField : RequestReportConsts.NEED_MODIFY_FIELDS) {
            // One red rule per field, applied only on rows whose iscannegative flag is true.
            CellStyleRule cellStyleRule = new CellStyleRule();
            cellStyleRule.setFieldKey(needModifyField);
            cellStyleRule.setForeColor("#FF0000");
            cellStyleRule.setDegree(100);
            cellStyleRule.setCondition("iscannegative = true");
            cellStyleRules.add(cellStyleRule);
        }
        // 大于100 或小于100，需标红。
        for (String needModifyField : RequestReportConsts.NEED_MODIFY_FIELDS_2) {
            CellStyleRule cellStyleRule = new CellStyleRule();
            cellStyleRule.setFieldKey(needModifyField);
            cellStyleRule.setForeColor("#FF0000");
            cellStyleRule.setDegree(100);
            // Marks any value other than exactly 100: 99.5 or 101 turns red, while 100 keeps the
            // default colour.
            cellStyleRule.setCondition(needModifyField + " < 100 or " + needModifyField + " > 100");
            cellStyleRules.add(cellStyleRule);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("head_org".equals(evt.getProperty().getName())) {
            HasPermOrgResult orgResult = ReportUtils.getAllPermOrgs(this.getView().getFormShowParameter().getAppId(),this.getModel().getDataEntityType().getName());
            // With permission to all organizations, no filter is added and the picker lists
            // everything.
            if (!orgResult.hasAllOrgPerm()) {
                // 没有全部组织权限时，只能选择有权限的生产组织
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // Restricts the choices to producing organizations the user has permission for;
                // the filter is appended to any filters the list already carries.
                QFilter fisFilter = new QFilter("fisproduce", "=", "1")
                        .and(new QFilter("id", "in", orgResult.getHasPermOrgs()));
                listShowParameter.getListFilterParameter().getQFilters().add(fisFilter);
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);
        Control source = (Control) e.getSource();
        String fieldKey = source.getKey();
        // Clicks on other controls pass through untouched.
        if ("head_orderfrom".equals(fieldKey) || "head_orderto".equals(fieldKey)) {
            DynamicObject orgf = (DynamicObject) this.getModel().getValue("head_org");
            if (orgf == null) {
                // Cancelling stops the click, so no order list opens without an organization to
                // filter by.
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。",
                        "PropOrderProdWIPRptPlugin_1",
                        "bd-mpdm-report",
                        new Object[0]));
                return;
            }

            // The flag passed is true only for the "from" field, so the two fields open the order
            // list with different settings.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("prop_mftorder", "head_orderfrom".equals(fieldKey));

            // The field key becomes the callback's action id, which closedCallBack uses to decide
            // which field to fill.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));

            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // Lists only orders of the selected organization, and only when that organization is
            // flagged as producing.
            filters.add(new QFilter("org.id", "=", orgf.getPkValue()));
            filters.add((new QFilter("org.fisproduce", "=", Boolean.TRUE)));
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A null return means the list was closed without a choice, so the field keeps its value.
        if (returnData != null && ("head_orderfrom".equals(actionId) || "head_orderto".equals(actionId))) {
            ListSelectedRowCollection lists = (ListSelectedRowCollection) returnData;
            // A set drops repeated bill numbers, e.g. rows MO1, MO1, MO2 become "MO1;MO2". The
            // joined order follows the HashSet, not the order of selection.
            Set<String> billNos = new HashSet<>();
            lists.forEach(row -> billNos.add(row.getBillNo()));
            StringJoiner sJoinerBillno = new StringJoiner(";");
            billNos.forEach(sJoinerBillno::add);
            // Setting the value fires propertyChanged, which counts the ";"-separated numbers to
            // enable or disable head_orderto.
            this.getModel()
                    .setValue("head_orderfrom".equals(actionId) ? "head_orderfrom" : "head_orderto",
                            sJoinerBillno.toString());
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent sort : allColumns) {
            // Columns listed in HIDE_FIELDS keep whatever sort and filter settings the superclass
            // left.
            if (!RequestReportConsts.HIDE_FIELDS.contains(sort.getColumnName())) {
                sort.setSort(true);
                sort.setFilter(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String field = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // A cleared value returns here; clearing the first order field re-enables the second.
        if (changeSet.length < 1 || changeSet[0].getNewValue() == null) {
            if ("head_orderfrom".equals(field)) {
                ReportUtils.setFieldEnable(this.getView(), true, "head_orderto");
            }
            return;
        }
        // Assumes head_orderfrom carries a String and the product and material fields carry
        // collections; any other type would fail the casts below.
        Object newValue = changeSet[0].getNewValue();
        if ("head_orderfrom".equals(field)) {
            String[] billNos = ((String) newValue).split(";");
            // A single bill number keeps head_orderto usable as a range end; "MO1;MO2" splits into
            // two and disables it.
            ReportUtils.setFieldEnable(this.getView(), billNos.length <= 1, "head_orderto");
        } else if ("head_productfrom".equals(field) || "head_materialfrom".equals(field)) {
            DynamicObjectCollection materials = ((DynamicObjectCollection) newValue);
            // Product and material ranges follow the same rule: choosing more than one item in a
            // "from" field disables its "to" partner.
            ReportUtils.setFieldEnable(this.getView(), materials.size() <= 1, "head_productfrom".equals(field) ? "head_productto" : "head_materialto");
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        // Each failed check appends its own line, so the user sees every problem at once rather
        // than only the first.
        StringBuilder sb = new StringBuilder();
        // “生产组织”
        if (filter.getValue("head_org") == null) {
            sb.append(ResManager.loadKDString("“生产组织”不能为空。\r\n",
                    "PropOrderProdWIPRptPlugin_2",
                    "bd-mpdm-report",
                    new Object[0]));
        }
        // “单据状态”
        if (filter.getValue("head_billstatus") == null) {
            sb.append(ResManager.loadKDString("“单据状态”不能为空。\r\n",
                    "PropOrderRequestDetailRptPlugin_10",
                    "bd-mpdm-report",
                    new Object[0]));
        }
        // “业务状态”
        if (filter.getValue("head_bizstatus") == null) {
            sb.append(ResManager.loadKDString("“业务状态”不能为空。\r\n",
                    "PropOrderProdWIPRptPlugin_3",
                    "bd-mpdm-report",
                    new Object[0]));
        }
        // “计划状态”
        if (filter.getValue("head_planstatus") == null) {
            sb.append(ResManager.loadKDString("“计划状态”不能为空。\r\n",
                    "PropOrderProdWIPRptPlugin_4",
                    "bd-mpdm-report",
                    new Object[0]));
        }
        // “任务状态”
        if (filter.getValue("head_taskstatus") == null) {
            sb.append(ResManager.loadKDString("“任务状态”不能为空。\r\n",
                    "PropOrderProdWIPRptPlugin_5",
                    "bd-mpdm-report",
                    new Object[0]));
        }
        // “领料状态”
        if (filter.getValue("head_pickstatus") == null) {
            sb.append(ResManager.loadKDString("“领料状态”不能为空。\r\n",
                    "PropOrderProdWIPRptPlugin_6",
                    "bd-mpdm-report",
                    new Object[0]));
        }
        // Finish dates are compared only when both planned start bounds are present; otherwise the
        // date checks are skipped.
        if (filter.getValue("pbtbegin") != null && filter.getValue("pbtend") != null) {
            Date begintime = filter.getDate("pbtbegin");
            Date endtime = filter.getDate("pbtend");
            if (filter.getValue("petbegin") != null || filter.getValue("petend") != null) {
                Date finishbegin = filter.getDate("petbegin");
                Date finishend = filter.getDate("petend");
                // before is strict, so equal dates pass; for example, a start-from of June 1 with
                // a finish-from of May 31 is rejected.
                if (finishbegin != null && finishbegin.before(begintime)) {
                    sb.append(ResManager.loadKDString("最早计划完工日期须晚于等于最早计划开工日期。\r\n",
                            "PropOrderProdWIPRptPlugin_7",
                            "bd-mpdm-report",
                            new Object[0]));
                }
                // Compares the latest bounds the same way; a finish end of June 29 against a start
                // end of June 30 is rejected.
                if (finishend != null && finishend.before(endtime)) {
                    sb.append(ResManager.loadKDString("最晚计划完工日期须晚于等于最晚计划开工日期。",
                            "PropOrderProdWIPRptPlugin_8",
                            "bd-mpdm-report",
                            new Object[0]));
                }
            }
        }
        // Any collected message blocks the query and shows the summary title with the details
        // beneath.
        if (sb.length() != 0) {
            this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。",
                            "PropOrderProdWIPRptPlugin_9",
                            "bd-mpdm-report",
                            new Object[0]),
                    sb.toString(),
                    MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * 默认日期为当月
     */
    private void initDate() {
        // Both ranges get the same first and last day of the month, so the default filter passes
        // the date checks in verifyQuery.
        Date begin = ReportUtils.firstDayOfTheMonth();
        Date end = ReportUtils.lastDayOfTheMonth();
        this.getModel().setValue("pbtbegin", begin);
        this.getModel().setValue("pbtend", end);
        this.getModel().setValue("petbegin", begin);
        this.getModel().setValue("petend", end);
    }
}
