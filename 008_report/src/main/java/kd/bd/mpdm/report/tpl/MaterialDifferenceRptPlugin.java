/*
 * Drives the filter panel and result grid of a material-picking difference report that serves
 * either production or outsourced orders. The order and stock entities come from the form's
 * "order" and "stock" custom parameters, defaulting to pom_mftorder and pom_mftstock.
 * registerListener wires the order number fields, six basedata pickers and the grid's hyperlinks
 * to this class. beforeF7Select then narrows each picker by the chosen org, the entity domain, the
 * selected business types or the selected projects, while beforeClick opens an order list whose
 * pick comes back through closedCallBack. verifyQuery gathers all filter problems into one
 * message, beforeQuery passes both entity names on, and propertyChanged keeps linked filter fields
 * consistent.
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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bd.mpdm.report.prop.PropOrderExecuteDetailRptPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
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

/**
 * Also acts as the click listener for the order fields, the F7 listener for its pickers and the
 * hyperlink listener for the grid. Most behaviour branches on getOrderEntity, so one class serves
 * both order kinds.
 */
public class MaterialDifferenceRptPlugin
        extends AbstractReportFormPlugin
        implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * Shared logger, written to only when the WBS service call throws.
     */
    private static Log logger = LogFactory.getLog(MaterialDifferenceRptPlugin.class);

    /**
     * Keys of the project and WBS multi-select pickers; propertyChanged keeps the two linked in
     * both directions.
     */
    public static final String KEY_BDPROJECT = "bdproject"; //项目
    public static final String KEY_WBS = "wbs"; //wbs字段

    /**
     * Without these registrations the order fields open no list, the pickers get no filtering and
     * e_order cells do nothing. The casts assume the form defines each key with that control type;
     * a missing key or another type fails here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit t = (TextEdit) this.getControl("order");
        t.addClickListener(this);
        t = (TextEdit) this.getControl("orderto");
        t.addClickListener(this);
        BasedataEdit edit = (BasedataEdit) this.getControl("producedept");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getControl("transactproduct");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getControl("biztype");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getControl("org");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getControl(KEY_BDPROJECT);
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getControl(KEY_WBS);
        edit.addBeforeF7SelectListener(this);
        
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Only the outsourced order entity gets the outsourced prefix; any other value, including
        // the default pom_mftorder, takes the production branch.
        if ("om_mftorder".equals(getOrderEntity())) {
            TextEdit control = (TextEdit) this.getControl("order");
            // The field's current display name is the %s argument, so the caption becomes the
            // localized prefix followed by that name.
            control.setCaption(new LocaleString(String.format(ResManager.loadKDString("委外%s", "MaterialDifferenceRptPlugin_0", "bd-mpdm-report", new Object[0]), control.getDisplayName().getLocaleValue())));
            control = (TextEdit) this.getControl("orderto");
            control.setCaption(new LocaleString(String.format(ResManager.loadKDString("委外%s", "MaterialDifferenceRptPlugin_0", "bd-mpdm-report", new Object[0]), control.getDisplayName().getLocaleValue())));
        } else {
            TextEdit control = (TextEdit) this.getControl("order");
            control.setCaption(new LocaleString(String.format(ResManager.loadKDString("生产%s", "MaterialDifferenceRptPlugin_2", "bd-mpdm-report", new Object[0]), control.getDisplayName().getLocaleValue())));
            control = (TextEdit) this.getControl("orderto");
            control.setCaption(new LocaleString(String.format(ResManager.loadKDString("生产%s", "MaterialDifferenceRptPlugin_2", "bd-mpdm-report", new Object[0]), control.getDisplayName().getLocaleValue())));
            // Only the production branch replaces the summary dimension options and hides the
            // supplier and purchase fields; the outsourced form keeps its designed items.
            MulComboEdit mol = (MulComboEdit) this.getControl("grouptype");
            mol.setComboItems(getComboItem());
            this.getView().setVisible(Boolean.FALSE, new String[]{"supplier", "purchase"});
        }
    }

    /**
     * Builds eight options with values A, B and D to I (there is no C). F, G and H are added
     * hidden, so five can be picked. The capacity of 7 is only a hint and the list grows to eight.
     */
    private List<ComboItem> getComboItem() {
        List<ComboItem> items = new ArrayList<>(7);
        ComboItem item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("业务类型", "MaterialDifferenceRptPlugin_4", "bd-mpdm-report", new Object[0])));
        item1.setValue("A");
        items.add(item1);
        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("生产事务类型", "MaterialDifferenceRptPlugin_5", "bd-mpdm-report", new Object[0])));
        item1.setValue("B");
        items.add(item1);
        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("生产部门", "MaterialDifferenceRptPlugin_6", "bd-mpdm-report", new Object[0])));
        item1.setValue("D");
        items.add(item1);
        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("产品编码", "MaterialDifferenceRptPlugin_7", "bd-mpdm-report", new Object[0])));
        item1.setValue("E");
        items.add(item1);
        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("组件编码", "MaterialDifferenceRptPlugin_8", "bd-mpdm-report", new Object[0])));
        item1.setValue("F");
        item1.setItemVisible(false);
        items.add(item1);
        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("计划开工日期", "MaterialDifferenceRptPlugin_9", "bd-mpdm-report", new Object[0])));
        item1.setValue("G");
        item1.setItemVisible(false);
        items.add(item1);
        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("计划完工日期", "MaterialDifferenceRptPlugin_10", "bd-mpdm-report", new Object[0])));
        item1.setValue("H");
        item1.setItemVisible(false);
        items.add(item1);
        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("生产工单行", "MaterialDifferenceRptPlugin_11", "bd-mpdm-report", new Object[0])));
        item1.setValue("I");
        items.add(item1);
        return items;
    }

    /**
     * Sets defaults for a new filter: the org from ReportUtils for this app and entity, and both
     * date ranges from the first of the current month to now. Example: opened on the 17th at
     * 10:00, begintime and finishbegin become the 1st at 10:00, and endtime and finishend the
     * moment of opening.
     */
    public void afterCreateNewData(EventObject e) {
        this.getModel().setItemValueByID("org", ReportUtils.getDefaultHeadOrg(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName()));
        Calendar cal = Calendar.getInstance();
        cal.add(2, 0);
        // Calendar field 5 is DAY_OF_MONTH, so this moves to day 1 and keeps the time of day.
        cal.set(5, 1);

        this.getModel().setValue("begintime", cal.getTime());
        this.getModel().setValue("endtime", new Date());

        // The same Calendar gives finishbegin the same date as begintime, and finishend is created
        // after endtime, so the defaults pass both finish checks in verifyQueryImp.
        this.getModel().setValue("finishbegin", cal.getTime());
        this.getModel().setValue("finishend", new Date());
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if ("order".equals(fieldKey) || "orderto".equals(fieldKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MaterialDifferenceRptPlugin_12", "bd-mpdm-report", new Object[0]));
                return;
            }
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(getOrderEntity(), false);
            // The field key doubles as the callback action id, so closedCallBack knows which of
            // the two fields to fill.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // Lists only orders with billstatus C in the chosen org.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(new QFilter("org", "=", org.getPkValue()));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Writes the bill number of the first selected row into the field named by the action id. A
     * null return, when the list closes without a pick, leaves the field unchanged; the list was
     * opened single-select, so one row is expected.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        this.getModel().setValue(actionId, list.get(0).getBillNo());
    }

    /**
     * Sends the resolved entity names under "order" and "stock", so the query reads the same
     * entities the form was opened for.
     */
    public void beforeQuery(ReportQueryParam queryParam) {
        queryParam.getCustomParam().put("order", getOrderEntity());
        queryParam.getCustomParam().put("stock", getStockEntity());
    }

    /**
     * Returning false stops the query from running.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return verifyQueryImp(queryParam);
    }

    /**
     * Collects every problem into one buffer instead of stopping at the first, then shows it once
     * and returns false. An empty buffer lets the query run. The finish-date checks need both
     * start dates, so they run only while flag stays true.
     */
    private boolean verifyQueryImp(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        StringBuilder sb = new StringBuilder();
        if (filter.getValue("org") == null)
            sb.append(ResManager.loadKDString("“生产组织”不能为空。\n", "MaterialDifferenceRptPlugin_13", "bd-mpdm-report", new Object[0]));
        boolean flag = true;
        // A missing start bound skips the comparisons below, since before() cannot take a null
        // begintime or endtime.
        if ((filter.getValue("begintime") == null) || (filter.getValue("endtime") == null)) {
            sb.append(ResManager.loadKDString("“计划开工日期”不能为空。\n", "MaterialDifferenceRptPlugin_14", "bd-mpdm-report", new Object[0]));
            flag = false;
        }
        if (flag) {
            Date begintime = filter.getDate("begintime");
            Date endtime = filter.getDate("endtime");
            // Finish dates are optional and each bound is compared only when set. Example:
            // begintime on the 1st with finishbegin on the previous day adds the earliest-finish
            // message; finishend equal to endtime passes because before() is strict.
            if ((filter.getValue("finishbegin") != null) || (filter.getValue("finishend") != null)) {
                Date finishbegin = filter.getDate("finishbegin");
                Date finishend = filter.getDate("finishend");
                if (finishbegin != null && finishbegin.before(begintime)) {
                    sb.append(ResManager.loadKDString("最早计划完工日期不能早于最早计划开工日期。\n", "MaterialDifferenceRptPlugin_15", "bd-mpdm-report", new Object[0]));
                }
                if (finishend != null && finishend.before(endtime)) {
                    sb.append(ResManager.loadKDString("最晚计划完工日期不能早于最晚计划开工日期。\n", "MaterialDifferenceRptPlugin_16", "bd-mpdm-report", new Object[0]));
                }
            }
        }
        if (filter.getValue("bizstatus") == null) {
            sb.append(ResManager.loadKDString("“任务状态”不能为空。\n", "MaterialDifferenceRptPlugin_17", "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("planstatus") == null) {
            sb.append(ResManager.loadKDString("“计划状态”不能为空。\n", "MaterialDifferenceRptPlugin_18", "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("taskstatus") == null) {
            sb.append(ResManager.loadKDString("“任务状态”不能为空。\n", "MaterialDifferenceRptPlugin_19", "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("grouptype") == null) {
            // The last possible entry carries no trailing newline.
            sb.append(ResManager.loadKDString("“汇总维度”不能为空。", "MaterialDifferenceRptPlugin_20", "bd-mpdm-report", new Object[0]));
        }
        if (sb.length() != 0) {
            // The title asks for complete conditions; sb holds the details, one line per problem.
            this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。", "MaterialDifferenceRptPlugin_21", "bd-mpdm-report", new Object[0]), sb.toString(), MessageTypes.Default);

            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        if ("org".equals(fieldName)) {
            long userID = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            // Asks the permission service which orgs this user may use in this app and entity for
            // the given permission item; a user with all-org permission sees the unfiltered list.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // Restricts the list to the permitted org ids and sets isIncludeAllSub on the list
                // parameters.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", result.getHasPermOrgs()));
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            }
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "MaterialDifferenceRptPlugin_12", "bd-mpdm-report", new Object[0]));
                return;
            }
            // Assumes the org primary key is a Long; any other key type fails this cast.
            Long orgId = (Long) org.getPkValue();

            if ("producedept".equals(fieldName)) {
                beforeProduceDeptSelected(evt, orgId);
            } else if ("transactproduct".equals(fieldName)) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.setF7ClickByFilter(false);
                // The domain filter value depends on the order kind: the char '5' for the
                // outsourced entity and '3' otherwise.
                if ("om_mftorder".equals(getOrderEntity())) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactproduct.domain", "=", '5'));
                } else {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactproduct.domain", "=", '3'));
                }
                // With no business type chosen, only the domain filter applies. Otherwise the list
                // also narrows to products whose transactiontype id is among the chosen types,
                // read from each multi-select row's fbasedataid_id.
                if (this.getModel().getValue("biztype") == null || ((DynamicObjectCollection) this.getModel().getValue("biztype")).size() == 0) {
                    return;
                }
                DynamicObjectCollection col = (DynamicObjectCollection) this.getModel().getValue("biztype");
                Set<Object> idSet = new HashSet<>(col.size());
                col.forEach(obj -> {
                    idSet.add(obj.getLong("fbasedataid_id"));
                });
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactiontype.id", "in", idSet));
            } else if ("biztype".equals(fieldName)) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // Same domain split as for transaction products, applied to the business type
                // list's own domain field.
                if ("om_mftorder".equals(getOrderEntity())) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("domain", "=", '5'));
                } else {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("domain", "=", '3'));
                }
            }
        }
        // Reached only after the org check passed, since a missing org returns earlier.
        if (KEY_WBS.equals(fieldName)) {
            this.wbsFilter(evt);
        }
    }
    
    /**
     * 工作分解项
     */
    private void wbsFilter(BeforeF7SelectEvent e) {
        // Projects are read from the data entity, and rows whose referenced id is 0 are skipped.
        DynamicObjectCollection bdProject =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_BDPROJECT);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // With no project chosen, the WBS list stays unfiltered and only multi-select is turned
        // on.
        if (bdProject!=null&&bdProject.size()>0) {
            Set<Long> projectIds = bdProject.stream().filter(dynamicObject -> !dynamicObject.get("fbasedataid.id").equals(0L))
                    .map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
            QFilter qFilter;
            Set<Long> idset =new HashSet<>(projectIds.size());
            try {
                // Calls queryBdWbsForProject on the bd app's BdWbsService with the project ids and
                // four null arguments. The reply map carries success, data and errorMsg.
                Map<String,Object> resultMap=(Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService", "queryBdWbsForProject", new Object[]{projectIds, null, null,null,null});
                Boolean isSuccess = (Boolean) resultMap.get("success");
                // On success, each data row's wbsId is added; rows without one are skipped, and
                // toString lets numeric or string ids both convert.
                if (isSuccess) {
                    ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) resultMap.get("data");
                    for (Map<String, Object> stringObjectMap : dataList) {
                        if (stringObjectMap.get("wbsId")!=null){
                            idset.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                }else{
                    // After a failed reply or an exception, the filter below is still built from
                    // the ids gathered so far, which in that case is the empty set.
                    getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }
            }catch (Exception exception){
                logger.error("WBS service call failed", exception);
                getView().showErrorNotification(ResManager.loadKDString("查询WBS失败。", "MaterialDifferenceRptPlugin_25", "bd-mpdm-report", new Object[0]));
            }
            qFilter = new QFilter("id", "in", idset);
            // setFilter sets the list's main filter, unlike the other pickers, which add to the
            // QFilter list.
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        // WBS is always multi-select, with or without a project.
        showParameter.setMultiSelect(true);
    }

    /**
     * Delegates to the static helper of PropOrderExecuteDetailRptPlugin, so department filtering
     * by org is shared with that report.
     */
    private void beforeProduceDeptSelected(BeforeF7SelectEvent evt, Long orgId) {
        PropOrderExecuteDetailRptPlugin.beforeProduceDeptSelected(evt, orgId);
    }

    /**
     * Any non-null "order" custom parameter is used through toString; without one, pom_mftorder is
     * used.
     */
    private String getOrderEntity() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("order") != null) {
            return customParams.get("order").toString();
        }
        return "pom_mftorder";
    }

    /**
     * Resolved the same way from "stock", defaulting to pom_mftstock; beforeQuery sends both
     * names.
     */
    private String getStockEntity() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("stock") != null) {
            return customParams.get("stock").toString();
        }
        return "pom_mftstock";
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        ReportList li = (ReportList) this.getControl("reportlistap");
        List<AbstractReportColumn> columns = li.getColumns();
        // Field keys of sortable columns, matched against each event's column name.
        Set<String> set = new HashSet<>(columns.size());
        for (AbstractReportColumn co : columns) {
            if (co instanceof ReportColumnGroup) {
                ReportColumnGroup groupCo = (ReportColumnGroup) co;
                for (AbstractReportColumn childCo : groupCo.getChildren()) {
                    if (childCo instanceof ReportColumn) {
                        ReportColumn rptCo = (ReportColumn) childCo;

                        String refBasedataProp = rptCo.getRefBasedataProp();
                        if (refBasedataProp == null) {
                            set.add(rptCo.getFieldKey());
                        }
                    }
                }
            } else {
                ReportColumn rptCo = (ReportColumn) co;
                String refBasedataProp = rptCo.getRefBasedataProp();
                if (refBasedataProp == null) {
                    set.add(rptCo.getFieldKey());
                }
            }
        }
        for (SortAndFilterEvent sort : allColumns) {
            // Columns not in the set keep their current sort setting.
            if (set.contains(sort.getColumnName()))
                sort.setSort(true);
        }
    }

    /**
     * Sets the window title from the app id: the outsourced title under app "om", the production
     * title otherwise. Captions elsewhere follow the "order" custom parameter, so the two choices
     * are made independently.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        String appId = e.getFormShowParameter().getAppId();
        if ("om".equals(appId))
            e.getFormShowParameter().setCaption(ResManager.loadKDString("委外领料差异表", "MaterialDifferenceRptPlugin_22", "bd-mpdm-report", new Object[0]));
        else
            e.getFormShowParameter().setCaption(ResManager.loadKDString("生产领料差异表", "MaterialDifferenceRptPlugin_23", "bd-mpdm-report", new Object[0]));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if ("e_order".equals(e.getFieldName())) {
            Map<String, Object> para = new HashMap<>();
            para.put("formId",getOrderEntity());
            DynamicObject obj=QueryServiceHelper.queryOne(getOrderEntity(),"id",new QFilter[]{new QFilter("billno","=",e.getRowData().get(e.getFieldName()))});
            // Null means no order with that bill number exists any more, so the user is told to
            // query again.
            if(obj==null){
                this.getView().showTipNotification(ResManager.loadKDString("工单数据已被删除，请重新查询。", "MaterialDifferenceRptPlugin_24", "bd-mpdm-report", new Object[0]));
                return;
            }
            para.put("pkId",obj.getString("id"));
            // The form to open is built from the formId and pkId entries of the map.
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Choosing transaction products sets biztype to their distinct transaction types. The
        // HashSet drops duplicates, so three products over two types give biztype two entries. An
        // empty or cleared selection leaves biztype as it was.
        if ("transactproduct".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
                if (col != null && col.size() != 0) {
                    Set<Object> idSet = new HashSet<>(col.size());//transactiontype
                    col.forEach(obj -> {
                        idSet.add(obj.get("fbasedataid.transactiontype"));
                    });
                    DynamicObjectCollection co = new DynamicObjectCollection();
                    idSet.forEach(o -> {
                        // Assumes fbasedataid.transactiontype holds a DynamicObject.
                        co.add((DynamicObject) o);
                    });
                    this.getModel().setValue("biztype", co);
                }
            }
        }
        else if ("product".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
                // With more than one product chosen, the range end productto is disabled and
                // cleared; zero or one product re-enables it.
                if (col != null && col.size() > 1) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"productto"});
                    this.getModel().setValue("productto", null);
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"productto"});
                }
            }
        }
        else if ("material".equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
                // Same rule for materials and materialto.
                if (col != null && col.size() > 1) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"materialto"});
                    this.getModel().setValue("materialto", null);
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"materialto"});
                }
            }
        }
        else if (KEY_BDPROJECT.equals(propertyName)) {
            // WBS is cleared between beginInit and endInit, so this change does not raise
            // propertyChanged for wbs and cannot rewrite the projects just chosen. updateView then
            // refreshes the field on screen.
            this.getModel().beginInit();
            this.getModel().setValue(KEY_WBS,null);
            this.getModel().endInit();
            this.getView().updateView("wbs");
        }
        else if (KEY_WBS.equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (ChangeData changeData : changeArr) {
                DynamicObjectCollection newValue = (DynamicObjectCollection) changeData.getNewValue();
                if (newValue != null && newValue.size() > 0) {
                    // Picking WBS rebuilds the project list from each WBS's project, without
                    // duplicates and skipping WBS that have none. The rows are written straight
                    // onto the data entity rather than through setValue, so the project branch
                    // does not run and clear the WBS again. updateView then shows the result.
                    Set<DynamicObject> dc = newValue.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid.project"))
                            .filter(Objects::nonNull).collect(Collectors.toSet());
                    DynamicObjectCollection projectdc = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_BDPROJECT);
                    projectdc.clear();
                    dc.forEach(d->projectdc.addNew().set("fbasedataid",d));
                    this.getView().updateView(KEY_BDPROJECT);
                } else {
                   // Emptying WBS clears the projects through setValue, which runs the project
                   // branch and clears the already empty WBS.
                   this.getModel().setValue(KEY_BDPROJECT,null);
                }
            }
        }
    }
    
    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("e_difference");
        cellStyleRule.setForeColor("#FD6C6A");
        cellStyleRule.setDegree(100);
        cellStyleRule.setCondition("e_difference > 0");
        cellStyleRules.add(cellStyleRule);
        CellStyleRule cellStyleRule1 = new CellStyleRule();
        cellStyleRule1.setFieldKey("e_differenceratio");
        cellStyleRule1.setForeColor("#FD6C6A");
        cellStyleRule1.setDegree(100);
        cellStyleRule1.setCondition("e_differenceratio > 0");
        cellStyleRules.add(cellStyleRule1);
    }

}
