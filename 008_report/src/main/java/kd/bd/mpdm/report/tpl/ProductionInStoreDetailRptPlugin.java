/*
 * Form plugin for the production inbound detail report. It sets filter defaults, controls which
 * filter lookups are shown, validates the filter, and configures the grid before the query plugin
 * runs. Clicking a manufacturing order field opens a pom_mftorder list restricted to the chosen
 * production organization. closedCallBack then writes the picked bill number back into the clicked
 * field. The production organization and WBS lookups are narrowed in beforeF7Select. Project and
 * WBS selections are kept consistent in propertyChanged. verifyQuery refuses to run without a
 * production organization.
 */
package kd.bd.mpdm.report.tpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.userconfig.GridConfigDAO;

/**
 * 生产入库明细表报表插件
 */
public class ProductionInStoreDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ProductionInStoreDetailRptPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Click listeners on both order fields route clicks to beforeClick, which opens the order
        // list.
        TextEdit t=(TextEdit)this.getControl("head_orderfrom");
        t.addClickListener(this);
        t=(TextEdit)this.getControl("head_orderto");
        t.addClickListener(this);
        BasedataEdit edit = (BasedataEdit)this.getControl("head_org");
        edit.addBeforeF7SelectListener(this);
        BasedataEdit wbs = (BasedataEdit)this.getControl("head_wbs");
        // The WBS control is optional on the form, so its listener is added only when the control
        // exists.
        if (wbs!=null){
            wbs.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 设置生产组织默认值
        getModel().setItemValueByID("head_org",ReportUtils.getDefaultHeadOrg(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName()));

        // 默认时间范围
        Calendar cal = Calendar.getInstance();
        // Start defaults to the first day of the current month while keeping the current time of
        // day. The query truncates it to midnight. For example, opening on the 20th queries from
        // the 1st 00:00 to the 21st 00:00.
        cal.add(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        this.getModel().setValue("begintime", cal.getTime());
        this.getModel().setValue("endtime", new Date());


        // Applies the default hidden columns after the filter defaults are set.
        this.defaultHideFields();
    }

    /**
     * 默认情况下应该隐藏的字段
     */
    private void defaultHideFields() {
        // 默认隐藏的字段
        Set<String> set = new HashSet<String>() {
            {
                add("requirebillno");
                add("requirebillseq");
                add("customer");
                add("customername");
                add("price");
                add("amount");
                add("remark");
                add("creator");
                add("createtime");
                add("modifier");
                add("modifytime");
                add("auditor");
                add("audittime");
            }
        };
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // 删除原本的配置，重新配置
        gridConfigDAO.deleteGridConfig(this.getView().getFormShowParameter().getFormId(), "reportlistap");
        // Read back right after the delete, so normally empty. In that case a fresh configuration
        // is built from the report list's columns.
        List<GridConfigurationRow> gridConfig = gridConfigDAO.getGridConfig(this.getView().getFormShowParameter().getFormId(), "reportlistap");
        if (gridConfig.isEmpty()) {
            ReportList re = (ReportList)this.getControl("reportlistap");
            List<AbstractReportColumn> columns = re.getColumns();
            gridConfig = new ArrayList<GridConfigurationRow>(10);
            for (AbstractReportColumn co : columns) {
                // Column groups are never frozen. Plain columns keep their own freeze flag.
                // Columns with a blank caption get no configuration row.
                if (co instanceof ReportColumnGroup) {
                    ReportColumnGroup groupCo = (ReportColumnGroup)co;
                    LocaleString header = groupCo.getCaption();
                    if (!StringUtils.isBlank(header.getLocaleValue())) {
                        GridConfigurationRow gridConfigurationRow = new GridConfigurationRow();
                        gridConfigurationRow.setFieldKey(groupCo.getFieldKey());
                        gridConfigurationRow.setFieldName(header);
                        gridConfigurationRow.setColWidth(50);
                        gridConfigurationRow.setFreeze(false);
                        gridConfigurationRow.setTextAlign("default");
                        gridConfigurationRow.setHide(false);
                        gridConfig.add(gridConfigurationRow);
                    }
                }
                else {
                    ReportColumn rptCo = (ReportColumn)co;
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
            // Saved first with every column visible, then possibly saved again below with the
            // defaults hidden.
            gridConfigDAO.saveGridConfig(this.getView().getFormShowParameter().getFormId(), "reportlistap", gridConfig);
        }
        // Defaults are applied only when no row is hidden yet, so an existing hidden choice is
        // left as it is.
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
            gridConfigDAO.saveGridConfig(this.getView().getFormShowParameter().getFormId(), "reportlistap", gridConfig);
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // After the base settings, every column except the three listed is made sortable. Those
        // three keep whatever the base call set.
        super.setSortAndFilter(allColumns);
        Set<String> noSortFields = new HashSet<String>();
        noSortFields.add("customername");
        noSortFields.add("materialname");
        noSortFields.add("model");
        for (SortAndFilterEvent event : allColumns) {
            String columnName = event.getColumnName();
            if (noSortFields.contains(columnName)) {
                continue;
            }
            event.setSort(true);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The control key doubles as the callback action ID, telling closedCallBack which field to
        // fill.
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        // 生产订单
        if ("head_orderfrom".equals(fieldKey) || "head_orderto".equals(fieldKey)) {
            // The order list is restricted by this organization, so the click is cancelled when
            // none is chosen.
            DynamicObject org = (DynamicObject)this.getModel().getValue("head_org");
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("“生产组织”不能为空。", "ProductionInStoreDetailRptPlugin_0", "bd-mpdm-report", new Object[0]));
                return;
            }
            // Only audited manufacturing orders of the chosen organization are offered.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mftorder", false);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("org", "=", org.getPkValue()));
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Changing the project clears the WBS selection.
        if ("head_bdproject".equals(propertyName)) {
            this.getModel().setValue("head_wbs", (Object)null);
        } else if ("head_wbs".equals(propertyName)) {
            DynamicObjectCollection headWbs = (DynamicObjectCollection)this.getModel().getValue("head_wbs");
            // The reverse direction fills projects from the selected WBS entries. Entries without
            // a project are skipped.
            if (headWbs.size() > 0) {
                DynamicObjectCollection projects = new DynamicObjectCollection();
                headWbs.stream().filter((x) -> {
                    return x.get("fbasedataid.project") != null;
                }).forEach((x) -> {
                    projects.add(x.getDynamicObject("fbasedataid.project"));
                });
                // Wrapping the set in beginInit and endInit keeps this change from raising
                // propertyChanged for head_bdproject. Without it, head_wbs would be cleared again.
                // updateView then refreshes the field on screen.
                this.getModel().beginInit();
                this.getModel().setValue("head_bdproject", projects);
                this.getModel().endInit();
                this.getView().updateView("head_bdproject");
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        if ("head_org".equals(fieldName)) {
            long userID = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            // Looks up the organizations the current user has permission for in this app and
            // report entity.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(userID), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            // With permission on all organizations the lookup is left unfiltered. Otherwise it is
            // limited to the permitted IDs, and sub-organizations are included.
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", result.getHasPermOrgs()));
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        }

        if ("head_wbs".equals(fieldName)) {
            this.wbsBeforeF7Select(evt);
        }
    }

    /**
     * Limits the WBS lookup to WBS entries of the selected projects. With no project selected, the
     * lookup is left unfiltered.
     */
    private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObjectCollection headProject = (DynamicObjectCollection)this.getModel().getValue("head_bdproject");
        Set<Long> projectSet = new HashSet<>();
        headProject.forEach((x) -> {
            projectSet.add((Long)x.get("fbasedataid.id"));
        });
        if (projectSet.size() > 0) {
            ArrayList<Long> idList = new ArrayList<>();

            try {
                // Fetches WBS IDs for the selected projects from a bd business service. The result
                // map carries success, data and errorMsg keys.
                Map<String, Object> resultMap = (Map)DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService", "queryBdWbsForProject", new Object[]{projectSet, null, null, null, null});
                Boolean isSuccess = (Boolean)resultMap.get("success");
                // Only entries with a non-null wbsId are collected.
                if (isSuccess) {
                    ArrayList<Map<String, Object>> dataList = (ArrayList)resultMap.get("data");
                    for (Map<String, Object> stringObjectMap : dataList) {
                        if (stringObjectMap.get("wbsId") != null) {
                            idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                } else {
                    this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            } catch (Exception exception) {
                logger.error("WBS service call failed", exception);
                this.getView().showErrorNotification(ResManager.loadKDString("查询WBS失败。", "ProductionInStoreDetailRptPlugin_3", "bd-mpdm-report", new Object[0]));
            }

            // Reached after success, error or exception alike. When the service failed, idList is
            // still empty, and this filter replaces the list's existing filter.
            QFilter qFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null return means the list was closed without a selection, and the field is left
        // unchanged.
        if (returnData == null) {
            return;
        }

        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        // actionId is the clicked field key ("head_orderfrom" or "head_orderto"). That field
        // receives the first selected row's bill number.
        this.getModel().setValue(actionId, list.get(0).getBillNo());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // Mirrors the check in beforeClick. Returning false stops the query after the message is
        // shown.
        if (filter.getValue("head_org") == null) {
            this.getView().showMessage(
                    ResManager.loadKDString("请填写完整的查询条件。", "ProductionInStoreDetailRptPlugin_1",
                            "bd-mpdm-report", new Object[0]),
                    ResManager.loadKDString("“生产组织”不能为空。", "ProductionInStoreDetailRptPlugin_2",
                            "bd-mpdm-report", new Object[0]),
                    MessageTypes.Default);
            return false;
        }

        // Any other checks are left to the base class.
        return super.verifyQuery(queryParam);
    }
}
