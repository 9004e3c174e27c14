/*
 * Drives the filter form of a material-requisition summary report that serves either production or
 * outsourced work orders, chosen by the form's "order" custom parameter (default "pom_mftorder").
 * Listeners registered up front send clicks on the two order-number fields to beforeClick, lookups
 * on six basedata fields to beforeF7Select, and report hyperlinks to hyperLinkClick. The order
 * entity decides captions, lookup filters, grouping options, the drill-down target, and the
 * "order" value passed to the query in beforeQuery. Most lookups need the organisation field set
 * first. Project and WBS fields are kept in step with each other in propertyChanged.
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
 * Description 委外/生产领料汇总表
 */
@SuppressWarnings("unchecked")
public class ReqOutGroupRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Used only in wbsFilter to record a failed WBS service call together with its exception.
     */
    private static Log logger = LogFactory.getLog(ReqOutGroupRptPlugin.class);


    /**
     * Field key of the multi-valued project filter; a change to it clears the WBS field in
     * propertyChanged.
     */
    public static final String KEY_BDPROJECT = "bdproject";

    /**
     * Field key of the multi-valued WBS filter; its lookup is narrowed to the selected projects in
     * wbsFilter.
     */
    public static final String KEY_WBS       = "wbs";

    /**
     * Description
     * 注册控件监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Each control fetched below must exist on the form, since the returned control is used
        // without a null check.
        super.registerListener(e);
        //加注册监听
        TextEdit t = this.getControl("order");
        t.addClickListener(this);
        t = this.getControl("orderto");
        t.addClickListener(this);
        // 注册生产部门的F7过滤
        BasedataEdit edit = this.getControl("producedept");
        edit.addBeforeF7SelectListener(this);

        // 注册产品编码的F7过滤
        edit = this.getControl("transactproduct");
        edit.addBeforeF7SelectListener(this);

        //注册业务类型
        edit = this.getControl("biztype");
        edit.addBeforeF7SelectListener(this);

        //生产组织按权限过滤
        edit = this.getControl("org");
        edit.addBeforeF7SelectListener(this);

        edit = this.getControl(KEY_BDPROJECT);
        edit.addBeforeF7SelectListener(this);

        edit = this.getControl(KEY_WBS);
        edit.addBeforeF7SelectListener(this);

        // Hyperlink clicks in the result grid go to hyperLinkClick, which handles only the e_order
        // column.
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Both order fields get a prefixed caption, so each caption reads as the entity prefix
        // followed by the field's own display name.
        if ("om_mftorder".equals(this.getOrderEntity())) {
            TextEdit control = this.getControl("order");
            control.setCaption(new LocaleString(String.format(ResManager.loadKDString("委外%s", "ReqOutGroupRptPlugin_2",
                    "bd-mpdm-report", new Object[0]), control.getDisplayName().getLocaleValue())));
            control = this.getControl("orderto");
            control.setCaption(new LocaleString(String.format(ResManager.loadKDString("委外%s", "ReqOutGroupRptPlugin_2",
                    "bd-mpdm-report", new Object[0]), control.getDisplayName().getLocaleValue())));
        } else {
            TextEdit control = this.getControl("order");
            control.setCaption(new LocaleString(String.format(ResManager.loadKDString("生产%s", "ReqOutGroupRptPlugin_4",
                    "bd-mpdm-report", new Object[0]), control.getDisplayName().getLocaleValue())));
            control = this.getControl("orderto");
            control.setCaption(new LocaleString(String.format(ResManager.loadKDString("生产%s", "ReqOutGroupRptPlugin_4",
                    "bd-mpdm-report", new Object[0]), control.getDisplayName().getLocaleValue())));

            // For production orders the grouping combo is rebuilt from getComboItem, and the
            // supplier and purchase fields are hidden; the outsourced branch keeps the grouping
            // items defined on the form.
            MulComboEdit mol = this.getControl("grouptype");
            mol.setComboItems(this.getComboItem());

            this.getView().setVisible(Boolean.FALSE, new String[]{"supplier", "purchase"});
        }
    }

    /**
     * Builds the grouping options for production orders: seven items with values A, B, D, E, F, G
     * and H, of which E, G and H are added hidden, so only A, B, D and F can be picked.
     */
    private List<ComboItem> getComboItem() {
        List<ComboItem> items = new ArrayList<>(7);
        ComboItem item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("业务类型", "ReqOutGroupRptPlugin_6",
                "bd-mpdm-report", new Object[0])));
        item1.setValue("A");
        items.add(item1);

        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("生产事务类型", "ReqOutGroupRptPlugin_7",
                "bd-mpdm-report", new Object[0])));
        item1.setValue("B");
        items.add(item1);

        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("生产部门", "ReqOutGroupRptPlugin_8",
                "bd-mpdm-report", new Object[0])));
        item1.setValue("D");
        items.add(item1);

        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("产品编码", "ReqOutGroupRptPlugin_9",
                "bd-mpdm-report", new Object[0])));
        item1.setValue("E");
        item1.setItemVisible(false);
        items.add(item1);

        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("生产工单行", "ReqOutGroupRptPlugin_10",
                "bd-mpdm-report", new Object[0])));
        item1.setValue("F");
        items.add(item1);

        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("计划开工日期", "ReqOutGroupRptPlugin_11",
                "bd-mpdm-report", new Object[0])));
        item1.setValue("G");
        item1.setItemVisible(false);
        items.add(item1);

        item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("计划完工日期", "ReqOutGroupRptPlugin_12",
                "bd-mpdm-report", new Object[0])));
        item1.setValue("H");
        item1.setItemVisible(false);
        items.add(item1);

        return items;
    }

    /**
     * 创建新数据后的处理事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //获取默认的生产组织
        this.getModel().setItemValueByID("org", ReportUtils.getDefaultHeadOrg(this.getView().getFormShowParameter().getAppId(), getModel().getDataEntityType().getName()));
        // Takes the current moment; adding zero months keeps the current month, and setting DATE
        // to 1 moves it to the first while keeping the time of day, so on the 15th at 10:30 the
        // start date becomes the 1st at 10:30.
        Calendar cal = Calendar.getInstance();
        //设置月初
        cal.add(Calendar.MONTH, 0);
        cal.set(Calendar.DATE, 1);
        this.getModel().setValue("begintime", cal.getTime());
        //日期范围默认到当前日期
        this.getModel().setValue("endtime", new Date());
        //计划完工时间从本月一号到当前日期
        this.getModel().setValue("finishbegin", cal.getTime());
        // Both date ranges default to the same window, from the first of the month to now, so they
        // pass the finish-versus-start checks in verifyQueryImp.
        this.getModel().setValue("finishend", new Date());
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // One handler serves both order fields; the field key is reused below as the callback
        // action id so the picked number goes back into the field that was clicked.
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        // 工单编码输入框点击事件
        if ("order".equals(fieldKey) || "orderto".equals(fieldKey)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // Without an organisation the order list cannot be limited to one org, so the click is
            // cancelled and a tip is shown instead.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "ReqOutGroupRptPlugin_1",
                        "bd-mpdm-report", new Object[0]));
                return;
            }

            // 创建并设置弹出列表单据页面的的标识参数
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(getOrderEntity(), false);

            // 设置列表单据页面的的返回目标事件
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));

            // 获取、设置单据的过滤条件
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // 1，单据状态过滤
            filters.add(new QFilter("billstatus", "=", "C"));
            // 获取到当前生产组织，将单据过滤到该组织内
            filters.add(new QFilter("org", "=", org.getPkValue()));
            // 呈现弹出一个展示工单列表的页面
            this.getView().showForm(listShowParameter);
        }
    }

    // 弹出工单列表页面的返回事件，将所选单据编号回填到触发字段
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The action id equals the key of the order field that opened the list ("order" or
        // "orderto"), set in beforeClick.
        String actionId = evt.getActionId(); // 获取前层传来的actionId
        Object returnData = evt.getReturnData();
        // A null return means the list was closed without a selection, and the field is left as it
        // was.
        if (returnData == null)
            return;
        // 获取弹出的页面中的选择行
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        // Only the first selected row is used; its bill number, not its id, is written into the
        // text field.
        getModel().setValue(actionId, list.get(0).getBillNo());

    }

    /**
     * @Description 查询前构造自定义参数
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        //存工单的实体名称
        queryParam.getCustomParam().put("order", this.getOrderEntity());
    }

    /**
     * Description   查询校验
     **/
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returning false stops the query; verifyQueryImp gathers all problems first so the user
        // sees them in one message.
        return verifyQueryImp(queryParam);
    }

    /**
     * Appends one line per problem to a single buffer instead of returning at the first one, so a
     * form missing both the organisation and the grouping produces a two-line message.
     */
    private boolean verifyQueryImp(ReportQueryParam queryParam) {

        //按照选择的条件取值过滤数据并验证
        FilterInfo filter = queryParam.getFilter();
        StringBuilder sb = new StringBuilder();
        if (filter.getValue("org") == null) {
            sb.append(ResManager.loadKDString("“生产组织”不能为空。\n", "ReqOutGroupRptPlugin_13",
                    "bd-mpdm-report", new Object[0]));
        }
        // The flag marks whether both start dates are present; the finish-date comparisons below
        // need begintime and endtime as reference points.
        boolean flag = true;
        if (filter.getValue("begintime") == null || filter.getValue("endtime") == null) {
            // 没有计划开工，排除校验
            sb.append(ResManager.loadKDString("“计划开工日期”不能为空。\n",
                    "ReqOutGroupRptPlugin_14", "bd-mpdm-report", new Object[0]));
            flag = false;
        }
        if (flag) {
            Date begintime = filter.getDate("begintime");
            Date endtime = filter.getDate("endtime");
            // Each finish bound is compared only when it is set; for example, with begintime on
            // the 1st and finishbegin on the previous day, the first message is added.
            if (filter.getValue("finishbegin") != null
                    || filter.getValue("finishend") != null) {
                Date finishbegin = filter.getDate("finishbegin");
                Date finishend = filter.getDate("finishend");
                if (finishbegin != null && finishbegin.before(begintime)) {
                    sb.append(ResManager.loadKDString("最早计划完工日期不能早于最早计划开工日期。\n",
                            "ReqOutGroupRptPlugin_15", "bd-mpdm-report", new Object[0]));
                }
                // The latest finish date is compared with endtime, so a finishend of yesterday
                // against an endtime of today is reported.
                if (finishend != null && finishend.before(endtime)) {
                    sb.append(ResManager.loadKDString("最晚计划完工日期不能早于最晚计划开工日期。\n",
                            "ReqOutGroupRptPlugin_16", "bd-mpdm-report", new Object[0]));
                }
            }

        }

        if (filter.getValue("bizstatus") == null) {
            sb.append(ResManager.loadKDString("“业务状态”不能为空。\n",
                    "ReqOutGroupRptPlugin_17", "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("planstatus") == null) {
            sb.append(ResManager.loadKDString("“计划状态”不能为空。\n",
                    "ReqOutGroupRptPlugin_18", "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("taskstatus") == null) {
            sb.append(ResManager.loadKDString("“任务状态”不能为空。\n",
                    "ReqOutGroupRptPlugin_19", "bd-mpdm-report", new Object[0]));
        }
        if (filter.getValue("grouptype") == null) {
            sb.append(ResManager.loadKDString("“汇总维度”不能为空。\n",
                    "ReqOutGroupRptPlugin_20", "bd-mpdm-report", new Object[0]));
        }

        // An empty buffer means every check passed.
        if (sb.length() != 0) {
            //提示加文本
            this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。", "ReqOutGroupRptPlugin_21",
                    "bd-mpdm-report", new Object[]{}), sb.toString(), MessageTypes.Default);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // All six registered lookups arrive here; the organisation lookup is filtered by
        // permission, and every other lookup first requires an organisation.
        String fieldName = evt.getProperty().getName();
        if ("org".equals(fieldName)) {
            // 生产组织按用户权限过滤
            long userID = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            // Asks the permission service which organisations the current user may access in this
            // app for this report entity and the given permission item.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId, getModel().getDataEntityType()
                    .getName(), "47150e89000000ac");

            // Users with rights on every organisation keep the unfiltered list; others see only
            // permitted ids, with all sub-organisations included.
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", result.getHasPermOrgs()));
                //包含所有下级组织
                listShowParameter.setCustomParam("isIncludeAllSub", true);
            }
        } else {
            //生产部门，产品编码，业务类型获取走生产组织
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "ReqOutGroupRptPlugin_1",
                        "bd-mpdm-report", new Object[0]));
                return;
            }
            // The organisation's primary key is cast to Long, so it is expected to be a long key.
            Long orgId = (Long) org.getPkValue();
            if ("producedept".equals(fieldName)) {
                beforeProduceDeptSelected(evt, orgId);
            } else if ("transactproduct".equals(fieldName)) {
                // Product lookups are limited by the domain value for the current order entity
                // and, when business types are already picked, to products whose transaction type
                // is among them.
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.setF7ClickByFilter(false);
                if ("om_mftorder".equals(this.getOrderEntity())) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactproduct.domain", "=", '5'));
                } else {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactproduct.domain", "=", '3'));
                }
                // The multi-valued biztype field yields a collection whose rows hold the chosen
                // type id under "fbasedataid_id"; duplicate ids collapse in the set.
                if (this.getModel().getValue("biztype") != null && ((DynamicObjectCollection) this.getModel().getValue("biztype")).size() != 0) {
                    DynamicObjectCollection col = (DynamicObjectCollection) this.getModel().getValue("biztype");
                    Set<Object> idSet = new HashSet<>(col.size());
                    col.forEach(obj -> {
                        idSet.add(obj.getLong("fbasedataid_id"));
                    });
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("transactiontype.id", "in", idSet));
                }
            } else if ("biztype".equals(fieldName)) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // Business types use the same domain split as products, with the value chosen by
                // the order entity.
                if ("om_mftorder".equals(this.getOrderEntity())) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("domain", "=", '5'));
                } else {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("domain", "=", '3'));
                }
            }
        }
        // The WBS lookup first passes the organisation check in the else branch above, so it is
        // cancelled when no organisation is set.
        if (KEY_WBS.equals(fieldName)) {
            //wbs过滤
            wbsFilter(evt);
        }
    }

    //wbs过滤
    private void wbsFilter(BeforeF7SelectEvent e) {

        // Reads the selected projects straight from the data entity; when none are selected the
        // WBS list is left unfiltered apart from allowing multiple selection.
        DynamicObjectCollection bdProject = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_BDPROJECT);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (bdProject != null && bdProject.size() > 0) {
            //过滤出项目id
            Set<Long> projectIds = bdProject.stream().filter(dynamicObject -> !dynamicObject.get("fbasedataid.id").equals(0L)).map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
            // Starts empty, so a failed or empty service result leaves the WBS list filtered to no
            // ids at all.
            Set<Long> idset = new HashSet<>(projectIds.size());
            // Any exception, including a missing "success" key unboxed to null, is logged and shown
            // to the user; the filter below is still applied with whatever ids were collected, possibly none.
            try {
                //调用WBS服务查询项目下的WBS
                Map<String, Object> resultMap = (Map) DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService", "queryBdWbsForProject", new Object[]{projectIds, null, null, null, null});
                //判断是否成功
                Boolean isSuccess = (Boolean) resultMap.get("success");
                // On success every returned entry with a wbsId is parsed as a long id; on failure
                // the service's errorMsg is shown.
                if (isSuccess) {
                    //取出结果
                    ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) resultMap.get("data");
                    for (Map<String, Object> stringObjectMap : dataList) {
                        if (stringObjectMap.get("wbsId") != null) {
                            idset.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
                        }
                    }
                } else {
                    //调用接口出错，弹出错误
                    this.getView().showErrorNotification(resultMap.get("errorMsg").toString());
                }

            } catch (Exception exception) {
                logger.error("WBS service call failed", exception);
                this.getView().showErrorNotification(ResManager.loadKDString("查询WBS失败。", "ReqOutGroupRptPlugin_25",
                        "bd-mpdm-report", new Object[0]));
            }
            // The WBS id filter is set with setFilter, separate from the QFilters list that the
            // other lookups append to.
            QFilter qFilter = new QFilter("id", "in", idset);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        //重写默认单选参数
        showParameter.setMultiSelect(true);

    }

    /**
     * 生产部门的F7弹出前处理：车间档案的车间，没有时取车间组织
     */
    private void beforeProduceDeptSelected(BeforeF7SelectEvent evt, Long orgId) {
        // Delegates to the static helper of the execution-detail report, so both reports narrow
        // the department lookup the same way for the given organisation.
        PropOrderExecuteDetailRptPlugin.beforeProduceDeptSelected(evt, orgId);
    }

    /**
     * 获取工单实体标识
     */
    private String getOrderEntity() {
        // The "order" custom parameter picks the work order entity; when it is missing the
        // production order entity is used, and "om_mftorder" switches the form to the outsourced
        // variant.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("order") != null) {
            return customParams.get("order").toString();
        }
        return "pom_mftorder";
    }

    /**
     * @Description 非链接字段可排序和筛选
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // Makes report columns sortable only when they are plain fields, meaning their
        // refBasedataProp is null; basedata-reference columns stay unsortable.
        ReportList li = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = li.getColumns();
        Set<String> set = new HashSet<>(columns.size());
        for (AbstractReportColumn co : columns) {
            // Column groups are opened one level deep; a child that is itself a group is skipped.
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
                // Any column that is not a group is treated as a ReportColumn.
                ReportColumn rptCo = (ReportColumn) co;
                String refBasedataProp = rptCo.getRefBasedataProp();
                if (refBasedataProp == null) {
                    set.add(rptCo.getFieldKey());
                }
            }
        }
        // Only events whose column name is in the collected set are switched on; the rest keep
        // their existing setting.
        for (SortAndFilterEvent sort : allColumns) {
            if (set.contains(sort.getColumnName())) {
                sort.setSort(true);
            }
        }
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption is chosen by app id ("om" gives the outsourced title), not by the order
        // custom parameter used elsewhere.
        String appId = e.getFormShowParameter().getAppId();
        if ("om".equals(appId)) {
            e.getFormShowParameter().setCaption(ResManager.loadKDString("委外领料汇总表", "ReqOutGroupRptPlugin_22",
                    "bd-mpdm-report", new Object[0]));
        } else {
            e.getFormShowParameter().setCaption(ResManager.loadKDString("生产领料汇总表", "ReqOutGroupRptPlugin_23",
                    "bd-mpdm-report", new Object[0]));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The e_order cell holds the order's bill number, which is turned into an id by looking
        // the order up in the current order entity.
        if ("e_order".equals(e.getFieldName())) {
            //跳转到单据详情页
            Map<String, Object> para = new HashMap<>();
            para.put("formId", this.getOrderEntity());
            //根据单号查询工单
            DynamicObject obj = QueryServiceHelper.queryOne(this.getOrderEntity(),
                    "id", new QFilter[]{new QFilter("billno", "=", e.getRowData().get(e.getFieldName()))});
            // No match means the order was deleted after the report ran, so the user is told to
            // query again.
            if (obj == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("工单数据已被删除，请重新查询。", "ReqOutGroupRptPlugin_24",
                                "bd-mpdm-report", new Object[0]));
                return;
            }
            para.put("pkId", obj.getString("id"));
            // The detail page is opened from formId and pkId in a new main tab.
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //在新页签打开工单详情
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propertyName = e.getProperty().getName();
        // Picking products fills business types with the distinct transaction types of those
        // products; clearing the products leaves business types unchanged.
        if ("transactproduct".equals(propertyName)) {  //产品编码变更后，业务类型获取对应的值，
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
                if (col == null || col.size() == 0) {
                } else {
                    Set<Object> idSet = new HashSet<>(col.size());
                    col.forEach(obj -> {
                        idSet.add(obj.get("fbasedataid.transactiontype"));
                    });
                    // The collected transaction type objects are put into a fresh collection and
                    // written with setValue, so the biztype field ends up holding exactly those
                    // types.
                    DynamicObjectCollection co = new DynamicObjectCollection();
                    idSet.forEach(o -> {
                        co.add((DynamicObject) o);
                    });
                    this.getModel().setValue("biztype", co);
                }
            }
        } else if ("material".equals(propertyName)) {  //如果物料选了多行，则物料至不可维护
            ChangeData[] changeArr = e.getChangeSet();
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                DynamicObjectCollection col = (DynamicObjectCollection) changedata.getNewValue();
                // A single material keeps the upper-bound material field usable; picking two or
                // more disables it and clears its value.
                if (col == null || col.size() <= 1) {
                    this.getView().setEnable(true, new String[]{"materialto"});
                } else {
                    this.getView().setEnable(false, "materialto");
                    this.getModel().setValue("materialto", null);
                }
            }
        } else if (KEY_BDPROJECT.equals(propertyName)) {
            //项目字段修改， wbs字段清空
            this.getModel().beginInit();
            // Clearing WBS inside beginInit/endInit keeps the change from being handled as a user
            // edit, which would reach the WBS branch below and set bdproject to null; updateView
            // then refreshes the control.
            this.getModel().setValue(KEY_WBS, null);
            this.getModel().endInit();
            this.getView().updateView(KEY_WBS);
        } else if (KEY_WBS.equals(propertyName)) {
            ChangeData[] changeArr = e.getChangeSet();
            for (ChangeData changeData : changeArr) {
                DynamicObjectCollection newValue = (DynamicObjectCollection) changeData.getNewValue();
                // A non-empty WBS selection rebuilds the project list from the distinct non-null
                // projects of the chosen WBS, for example two WBS under one project give one
                // project row.
                if (newValue != null && newValue.size() > 0) {
                    //获取到wbs关联的项目
                    Set<DynamicObject> dc = newValue.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid.project")).filter(Objects::nonNull).collect(Collectors.toSet());
                    //替换项目
                    DynamicObjectCollection projectdc = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_BDPROJECT);
                    // The project rows are replaced directly on the data entity rather than
                    // through setValue, so the project branch above is not triggered and the WBS
                    // just chosen is kept.
                    projectdc.clear();
                    dc.forEach(d -> projectdc.addNew().set("fbasedataid", d));

                    this.getView().updateView(KEY_BDPROJECT);
                } else {
                    // An empty WBS selection clears the projects through setValue, which runs the
                    // project branch and clears WBS again.
                    this.getModel().setValue(KEY_BDPROJECT, null);
                }
            }

        }
    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // Colours e_ratio cells with the given fore colour when the ratio is below 100, so for
        // example a ratio of 95 is highlighted and 100 is not.
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("e_ratio");
        cellStyleRule.setForeColor("#FD6C6A");
        cellStyleRule.setDegree(100);
        cellStyleRule.setCondition("e_ratio < 100");
        cellStyleRules.add(cellStyleRule);
    }


}
