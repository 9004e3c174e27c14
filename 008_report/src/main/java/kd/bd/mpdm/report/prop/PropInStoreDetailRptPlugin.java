/*
 * A report form plugin for an in-store detail report that prepares its query header and result
 * grid and reacts to user actions. When new data is created it picks a default organization and a
 * date range for the current month, and it rebuilds the saved grid layout so that some columns
 * start hidden. Order-number fields open a list of production orders filtered by the chosen
 * organization, and the selection comes back through closedCallBack into the same field. The
 * organization picker is limited by the user's permissions, queries are blocked until an
 * organization is set, and order hyperlinks open the matching order.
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
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.userconfig.GridConfigDAO;

public class PropInStoreDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
        HyperLinkClickListener {

    /**
     * Attaches this plugin to the two order-number text fields for clicks, to the organization
     * field for picker opening, and to the report grid for hyperlinks. Without it, beforeClick,
     * beforeF7Select and hyperLinkClick would never run.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit t = this.getControl("head_orderfrom");
        t.addClickListener(this);
        t = this.getControl("head_orderto");
        t.addClickListener(this);
        BasedataEdit edit = this.getControl("head_org");
        edit.addBeforeF7SelectListener(this);
        ReportList lstReport = getControl("reportlistap");
        lstReport.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setItemValueByID("head_org",
                ReportUtils.getDefaultHeadOrg(getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName()));
        // The begin time is day 1 of the current month and the end time is now, so on the 17th the
        // range runs from the 1st to the current moment. The add of zero months leaves the month
        // unchanged.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 0);
        cal.set(Calendar.DATE, 1);
        this.getModel().setValue("begintime", cal.getTime());
        this.getModel().setValue("endtime", new Date());
        // Runs after the header defaults are set, so every new report form rebuilds its column
        // layout.
        defaultHideFields();
    }

    /**
     * 默认隐藏字段
     */
    private void defaultHideFields() {
        // Column keys to hide on the first layout. These are unrelated to getHideFields, which
        // only governs sorting and filtering.
        Set<String> set = new HashSet<String>() {
            {
                add("requirebillno");
                add("requirebillseq");
                add("price");
                add("amount");
                add("remark");
            }
        };
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // The saved layout for this form's grid is deleted before it is read back, so the read
        // below usually comes back empty and the layout is rebuilt from the current report
        // columns.
        gridConfigDAO.deleteGridConfig(getView().getFormShowParameter().getFormId(), "reportlistap");
        List<GridConfigurationRow> gridConfig = gridConfigDAO.getGridConfig(getView().getFormShowParameter().getFormId(), "reportlistap");
        if (gridConfig.isEmpty()) {

            ReportList re = this.getControl("reportlistap");
            List<AbstractReportColumn> columns = re.getColumns();
            // Column groups and plain columns both become one row each, 50 wide, visible, with
            // default alignment. Only plain columns keep their own freeze flag. Columns with a
            // blank caption get no row.
            gridConfig = new ArrayList<>(10);
            for (AbstractReportColumn co : columns) {
                if (co instanceof ReportColumnGroup) {
                    ReportColumnGroup groupCo = (ReportColumnGroup) co;
                    LocaleString header = groupCo.getCaption();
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
                    ReportColumn rptCo = (ReportColumn) co;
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

            gridConfigDAO.saveGridConfig(getView().getFormShowParameter().getFormId(), "reportlistap", gridConfig);

        }

        // Only when no row is already hidden are the five default keys hidden and the layout saved
        // again. If any row is already hidden, the stored layout is left unchanged.
        boolean flag = false;
        for (GridConfigurationRow row : gridConfig) {
            if (row.isHide()) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            for (GridConfigurationRow row : gridConfig) {
                if (set.contains(row.getFieldKey())) {
                    row.setHide(true);
                }
            }
            gridConfigDAO.saveGridConfig(getView().getFormShowParameter().getFormId(), "reportlistap", gridConfig);

        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // Fields returned by getHideFields are skipped here, so they keep whatever sort and filter
        // flags the base class gave them. Every other column is made sortable and filterable.
        Set<String> hideFields = getHideFields();
        // The set is rebuilt on each call, so this matches column names against a fresh copy.
        for (SortAndFilterEvent sort : allColumns) {
            if (!hideFields.contains(sort.getColumnName())) {
                sort.setSort(true);
                sort.setFilter(true);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only the two order-number fields are handled here. Clicks from other sources fall
        // through with no effect.
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if ("head_orderfrom".equals(fieldKey)
                || "head_orderto".equals(fieldKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("head_org");
            // An organization must be chosen first because the order list is filtered by it.
            // Without one, the click is cancelled and a localized tip is shown.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先录入“生产组织”。", "PropInStoreDetailRptPlugin_0",
                                "bd-mpdm-report", new Object[0]));
                return;
            }
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("prop_mftorder", false);
            // The field key is used as the callback action id, so closedCallBack knows which of
            // the two fields receives the chosen bill number.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));

            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // The list shows only production orders in bill status C that belong to the selected
            // organization.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("org", "=", org.getPkValue()));
            getView().showForm(listShowParameter);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // A new value with more than one material in the from field turns the material range into
        // a list. The to field is then disabled and cleared so it does not conflict. With zero or
        // one material it is enabled again. Each change in the set is checked in turn, so the last
        // entry decides the final state.
        if ("head_materialfrom".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
                if (col != null && col.size() > 1) {
                    getView().setEnable(Boolean.FALSE, new String[]{"head_materialto"});
                    getModel().setValue("head_materialto", null);
                } else {
                    getView().setEnable(Boolean.TRUE, new String[]{"head_materialto"});
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        // Only the organization picker is narrowed. The two constant arguments are passed to the
        // permission service exactly as written.
        if ("head_org".equals(fieldName)) {
            long userID = RequestContext.get().getCurrUserId();
            String appId = getView().getFormShowParameter().getAppId();
            String entityNum = this.getModel().getDataEntityType().getName();
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, "04", appId, entityNum,
                    "47150e89000000ac");
            // Users with permission on all organizations see the picker unfiltered. Everyone else
            // sees only the organization ids returned by the permission lookup, and the picker is
            // asked to include sub-organizations.
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", result.getHasPermOrgs()));
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return means the list was closed without a selection, so the field keeps its
        // previous value.
        if (returnData == null) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        // Only the first selected row is used, and its bill number, not its id, is written into
        // the field named by the action id.
        getModel().setValue(actionId, list.get(0).getBillNo());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // A query with no organization in the filter shows a localized message with a title and
        // details, then returns false so the query does not run. Otherwise the base class makes
        // the final check.
        if (filter.getValue("head_org") == null) {
            this.getView()
                    .showMessage(
                            ResManager.loadKDString("请填写完整的查询条件。",
                                    "PropInStoreDetailRptPlugin_1", "bd-mpdm-report",
                                    new Object[0]),
                            ResManager.loadKDString("请填写“生产组织”。",
                                    "PropInStoreDetailRptPlugin_2", "bd-mpdm-report",
                                    new Object[0]), MessageTypes.Default);
            return false;
        }
        return super.verifyQuery(queryParam);
    }


    /**
     * Keys for which setSortAndFilter does not force sorting and filtering on. Each call returns a
     * new mutable set, so callers may change it freely.
     */
    public Set<String> getHideFields() {
        Set<String> hideSet = new HashSet<>(16);
        hideSet.add("productionorg");
        hideSet.add("customer");
        hideSet.add("currency");
        hideSet.add("productline");
        hideSet.add("storeorg");
        hideSet.add("transaction");
        hideSet.add("material");
        hideSet.add("unit");
        hideSet.add("baseunit");
        hideSet.add("assistantunit");
        hideSet.add("warehouse");
        hideSet.add("location");
        return hideSet;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Only cells in the mftorder column are links. The cell holds an order bill number, which
        // is resolved to the order's id before the form can open.
        if ("mftorder".equals(e.getFieldName())) {
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "prop_mftorder");
            DynamicObject obj = QueryServiceHelper.queryOne("prop_mftorder", "id",
                    new QFilter[]{new QFilter("billno", "=", e.getRowData().get(e.getFieldName()))});
            // A bill number with no matching order, for example because the order was deleted
            // after the report ran, produces a tip asking the user to query again, and no form
            // opens.
            if (obj == null) {
                getView()
                        .showTipNotification(
                                ResManager.loadKDString("工单数据已被删除，请重新查询。",
                                        "OrderExecuteDetailRptPlugin_16",
                                        "bd-mpdm-report", new Object[0]));
                return;
            }
            para.put("pkId", obj.getString("id"));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            // The order opens as a new tab in the main page rather than as a modal over the
            // report.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
    }

}
