/*
 * Drives the filter panel of the kitting report form. It restricts and checks the choices for
 * production organization, material, kitting analysis bill and grouping dimensions, and keeps the
 * planopnumberid field in step with the chosen bill number. An organization must be set before a
 * material or a bill can be picked. The bill picker lists kitting analysis bills for that
 * organization that have a non-zero plan operation and belong to the current production domain,
 * and its result returns through closedCallBack. Changing the organization clears the bill number,
 * and each change of the bill number looks the bill up again.
 */
package kd.bd.mpdm.report.kitting;

import java.util.Arrays;
import java.util.Calendar;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.kitting.util.KittingAnalysisUtil;
import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KittingRptTpl extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Clicks on the bill number field go to beforeClick, which opens the kitting analysis bill
        // list.
        TextEdit textEditFrom = (TextEdit) this.getControl("head_cps_number");
        textEditFrom.addClickListener(this);

        // Both base data pickers report to beforeF7Select, which branches on the field name.
        BasedataEdit materialEdit = (BasedataEdit) this.getControl("head_material");
        materialEdit.addBeforeF7SelectListener(this);

        BasedataEdit orgEdit = (BasedataEdit) this.getControl("head_org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A new form starts with a default organization taken from ReportUtils for this app and
        // form, followed by the default date range.
        getModel().setItemValueByID("head_org", ReportUtils.getDefaultHeadOrg(getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName()));

        initDate();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();

        if("head_org".equals(fieldName))
        {
            // 没有全部组织权限时，只能选择有权限范围内的生产组织
            HasPermOrgResult orgResult = ReportUtils.getAllPermOrgs(getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName());
            // Users without all-organization permission see only organizations flagged as
            // producing and within their permitted set. Sub-organizations are included in the
            // list.
            if (!orgResult.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                QFilter fisFilter = new QFilter("fisproduce" , "=", "1").and(new QFilter("id","in",orgResult.getHasPermOrgs()));
                listShowParameter.getListFilterParameter().getQFilters().add(fisFilter);
                listShowParameter.setCustomParam("isIncludeAllSub" , Boolean.TRUE);
            }
        }else if("head_material".equalsIgnoreCase(fieldName)){
            DynamicObject orgf = (DynamicObject) this.getModel().getValue("head_org");

            // Cancelling the picker blocks material selection until an organization is entered.
            if(orgf == null)
            {
                getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "KittingRptTpl_1", "bd-mpdm-report", new Object[]{}));
                evt.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);

        Control source = (Control) e.getSource();
        String fieldKey = source.getKey();
        if ("head_cps_number".equals(fieldKey)) {
            DynamicObject orgf = (DynamicObject) this.getModel().getValue("head_org");

            // Without an organization the click is cancelled, because the bill list is filtered by
            // that organization.
            if(orgf == null)
            {
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "KittingRptTpl_1", "bd-mpdm-report", new Object[]{}));
                return;
            }
            // The list opens in single-select mode, and its result comes back under action id
            // "kittingAnalysis".
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("mpdm_kittinganalysis", false);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "kittingAnalysis"));

            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("org.id", "=", orgf.getPkValue()));
            // Bills whose plan operation id is 0 are left out, because the list plugin needs a
            // plan operation to query.
            filters.add(new QFilter("planopnumber.id", "!=", 0L));
            filters.add(new QFilter("productiondomain", "=", KittingAnalysisUtil.getProductionDomain(getView())));

            getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData != null) {
            if ("kittingAnalysis".equals(actionId)) {
                ListSelectedRowCollection lists = (ListSelectedRowCollection) returnData;
                // 获取单号
                String billNo = lists.get(0).getBillNo();
                this.getModel().setValue("head_cps_number", billNo);
                // The lookup also requires the current production domain. When no bill matches,
                // both planopnumberid and the bill number are reset.
                DynamicObject one = BusinessDataServiceHelper.loadSingle("mpdm_kittinganalysis", "planopnumber", new QFilter[]{
                        new QFilter("billno", "=", billNo),
                        new QFilter("productiondomain", "=", KittingAnalysisUtil.getProductionDomain(getView()))
                });
                if (one != null) {
                    this.getModel().setValue("planopnumberid", one.getDynamicObject("planopnumber").getPkValue());
                } else {
                    this.getModel().setValue("planopnumberid", 0L);
                    this.getModel().setValue("head_cps_number", null);
                }
            }
        }
    }

    @Override
    public void setMergeColums(List<String> columns) {
        super.setMergeColums(columns);
        // Cells with equal values in these material and dimension columns are merged, which joins
        // the several lines emitted for one group.
        columns.add("material");
        columns.add("materialname");
        columns.add("materialmodel");
        columns.add("unit");
        columns.add("configuredcode");
        columns.add("tracknumber");
        columns.add("auxproperty");
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);

        // Null values pass without any dimension check.
        if(e.getValue()==null) {
            return;
        }
        Object source = e.getSource();
        if (source instanceof MulComboEdit) {
            MulComboEdit comboEdit = (MulComboEdit) source;
            if ("head_dimension".equals(comboEdit.getFieldKey())) {
                // The comma-separated selection must still include material. Otherwise the change
                // is cancelled and the field is redrawn to show the previous selection.
                Set<String> newFieldSet = Arrays.stream(e.getValue().toString().split(",")).filter(t -> !"".equals(t)).collect(Collectors.toSet());
                if (!newFieldSet.contains("material")) {
                    getView().showTipNotification(ResManager.loadKDString("“物料”为必选维度。", "KittingRptTpl_2", "bd-mpdm-report", new Object[]{}));
                    e.setCancel(true);
                    getView().updateView("head_dimension");
                    return;
                }
            } else if ("head_dimension1".equals(comboEdit.getFieldKey())) {
                // head_dimension1 uses e_-prefixed keys, so its required entry is "e_material".
                Set<String> newFieldSet = Arrays.stream(e.getValue().toString().split(",")).filter(t -> !"".equals(t)).collect(Collectors.toSet());
                if (!newFieldSet.contains("e_material")) {
                    getView().showTipNotification(ResManager.loadKDString("“物料”为必选维度。", "KittingRptTpl_2", "bd-mpdm-report", new Object[]{}));
                    e.setCancel(true);
                    getView().updateView("head_dimension1");
                    return;
                }
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        // 生产组织修改，清空齐套分析单
        if ("head_org".equals(propertyName)) {
            ChangeData changeSet = e.getChangeSet()[0];
            // The bill number is cleared only when a previous organization existed and the value
            // really changed. Setting the organization for the first time keeps the bill number.
            if (changeSet.getOldValue() != null && !changeSet.getOldValue().equals(changeSet.getNewValue())) {
                this.getModel().setValue("head_cps_number", null);
            }
        } else if ("head_cps_number".equals(propertyName)) {
            ChangeData changeSet = e.getChangeSet()[0];

            // An empty number resets planopnumberid to 0. Any other value is looked up by bill
            // number and production domain, and an unmatched number clears both fields.
            String billNo = changeSet.getNewValue() + "";
            if (StringUtils.isEmpty(billNo)) {
                // 删除单号，置为0
                this.getModel().setValue("planopnumberid", 0L);
            } else {
                // 重新选择单号
                DynamicObject one = BusinessDataServiceHelper.loadSingle("mpdm_kittinganalysis", "planopnumber", new QFilter[]{
                        new QFilter("billno", "=", billNo),
                        new QFilter("productiondomain", "=", KittingAnalysisUtil.getProductionDomain(getView()))
                });
                if (one != null) {
                    this.getModel().setValue("planopnumberid", one.getDynamicObject("planopnumber").getPkValue());
                } else {
                    this.getModel().setValue("planopnumberid", 0L);
                    this.getModel().setValue("head_cps_number", null);
                }
            }
        }
    }

    /**
     * 初始化开始时间和结束时间
     */
    private void initDate() {
        // The default range runs from the current moment to the same moment one month later.
        Calendar cal = Calendar.getInstance();               // 获得当前日期

        this.getModel().setValue("timebegin", cal.getTime());

        cal.add(Calendar.MONTH, 1);
        this.getModel().setValue("timeend", cal.getTime());
    }
}
